// Stand-in for the in-app billing helper's Inventory: always empty, nothing is owned.

package com.PrivaVia.YouCutVideoEditor.billing;

public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
