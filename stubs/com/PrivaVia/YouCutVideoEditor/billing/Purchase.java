// Stand-in for the in-app billing helper's Purchase. The billing stand-in never completes a
// purchase, so it never hands one out.

package com.PrivaVia.YouCutVideoEditor.billing;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
