/*
 * Keeps app-wide state for the editor and sets it up once in onCreate. It opens the default
 * preferences and starts the in-app billing helper. When setup succeeds, it queries both SKUs and
 * stores each owned one as a boolean flag under "speed" or "adfree", which isSpeedValid and
 * isAdfreePurchaseValid read back. It also lists nine numbered asset folders into listarray,
 * decodes eight images from folder "8" into drawablearray, creates the video folder and clears
 * Glide's disk cache on a background thread. Purchases start in dialogForInApp and end in
 * mPurchaseFinishedListener, which stores the flag, dismisses the progress dialog and reports to
 * the caller's callback.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.PrivaVia.YouCutVideoEditor.billing.IabHelper;
import com.PrivaVia.YouCutVideoEditor.billing.IabResult;
import com.PrivaVia.YouCutVideoEditor.billing.Inventory;
import com.PrivaVia.YouCutVideoEditor.billing.Purchase;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getContext returns null if it is called before the application has been
     * created.
     */
    private static Context mContext;
    public static String VIDEO_PATH = "/sdcard/YouCutEditor";
    /**
     * Each SKU is both queried at startup and compared against the SKU of a finished purchase.
     */
    public static String SKU_SPEED = "com.privavia.youcutvideoeditor.speed";
    public static String SKU_ADFREE = "com.privavia.youcutvideoeditor.adfree";
    public ArrayList<Drawable> drawablearray;
    IabHelper mHelper;
    /**
     * Request code handed to launchPurchaseFlow for every purchase started here.
     */
    public static final int SKU_REQUEST = 5104;
    /**
     * Eight slots, filled in order from the first eight file names of asset folder "8".
     */
    Drawable[] drawable = new Drawable[8];
    /**
     * Holds nine lists in folder order, so index i holds the file names of asset folder "i" (index
     * 8 is folder "8").
     */
    public ArrayList<ArrayList<String>> listarray;
    public ArrayList<String> listImages1;
    public ArrayList<String> listImages2;
    public ArrayList<String> listImages3;
    public ArrayList<String> listImages4;
    public ArrayList<String> listImages5;
    public ArrayList<String> listImages6;
    public ArrayList<String> listImages7;
    public ArrayList<String> listImages8;
    public ArrayList<String> listImages9;
    String base64encodedkey;
    ProgressDialog upgradeDialog;
    boolean mIsPremium;
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    /**
     * Replaced on each dialogForInApp call, so only the most recent caller hears the purchase
     * result.
     */
    ICallBack callback;

    public IabHelper getHelper() {
        return mHelper;
    }

    /**
     * Glide's clearDiskCache must run off the main thread, which is why onCreate starts this on a
     * new Thread.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            Glide.get(MyApplication.this).clearDiskCache();
        }
    };


    /**
     * Shows an indeterminate progress dialog over the activity and starts the purchase flow for
     * the given SKU. The dialog stays up until mPurchaseFinishedListener dismisses it.
     */
    public void dialogForInApp(Activity activity, String sku, ICallBack iCallBack) {
        callback = iCallBack;
        upgradeDialog = ProgressDialog.show(activity, "Please wait", "Upgrade transaction in process", true);
        String payload = "";
        mHelper.launchPurchaseFlow(activity, sku, SKU_REQUEST, mPurchaseFinishedListener, payload);
    }


    /**
     * Reads the stored flag and defaults to false when no purchase has ever been recorded.
     */
    public boolean isSpeedValid() {
        return prefs.getBoolean("speed", false);
    }


    public boolean isAdfreePurchaseValid() {
        return prefs.getBoolean("adfree", false);
    }
    /**
     * On failure, it dismisses the dialog and reports false. On success, the SKU that matches
     * SKU_SPEED or SKU_ADFREE gets its preference flag set to true, the dialog is dismissed and
     * true is reported.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Returns early if the helper has been cleared, without touching the dialog or the
            // callback.
            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.d("Error purchasing: ", "" + result);
                upgradeDialog.dismiss();
                if (callback != null) {
                    callback.onComplete(false);
                }
            }
            if (result.isSuccess()) {

                if (info.getSku().equals(SKU_SPEED)) {
                    Log.d("Thank you for upgrade", "");
                    mIsPremium = true;
                    setSpeedPurchaseValid(true);
                    upgradeDialog.dismiss();
                    if (callback != null) {
                        callback.onComplete(true);
                    }


                }
                if (info.getSku().equals(SKU_ADFREE)) {
                    Log.d("Thank you for upgrade", "");
                    mIsPremium = true;
                    setAdfreePurchaseValid(true);
                    upgradeDialog.dismiss();
                    if (callback != null) {
                        callback.onComplete(true);
                    }
                }
            }
        }

    };
    /**
     * Only ever sets flags to true and never clears them. A flag stored in an earlier run
     * therefore stays true even if this query no longer finds the purchase.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d("PAY", "Query inventory finished.");
            if (mHelper == null) return;
            if (result.isFailure()) {
                Log.d("result", "" + result);

            } else if (result.isSuccess()) {
                // does the user have the premium upgrade?
                Log.d("Purchase Value", "" + inventory.hasPurchase(SKU_SPEED));
                Log.d("Purchase Value", "" + inventory.hasPurchase(SKU_ADFREE));
                if (inventory.hasPurchase(SKU_SPEED))
                    setSpeedPurchaseValid(true);
                if (inventory.hasPurchase(SKU_ADFREE))
                    setAdfreePurchaseValid(true);


                inventory.getPurchase(SKU_ADFREE);
                inventory.getPurchase(SKU_SPEED);


            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = this;
        // The licence key is the five key resources, each trimmed, joined in order key1 to key5;
        // changing the order changes the key.
        base64encodedkey = getResources().getString(R.string.key1).trim() + getResources().getString(R.string.key2).trim() + getResources().getString(R.string.key3).trim() + getResources().getString(R.string.key4).trim() + getResources().getString(R.string.key5).trim();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A single editor is kept and reused by both purchase setters.
        edit = prefs.edit();
        mHelper = new IabHelper(this, base64encodedkey);
        mHelper.enableDebugLogging(false);


        // Setup completes asynchronously, so the inventory query runs only after a successful
        // setup. Until then, the flags read from preferences are those saved earlier.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    Log.d("billing", "" + result);
                } else if (result.isSuccess()) {
                    ArrayList<String> additionalSkuList = new ArrayList<String>();
                    additionalSkuList.add(SKU_SPEED);
                    additionalSkuList.add(SKU_ADFREE);
                    mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
                }
            }
        });

        listarray = new ArrayList<>();
        drawablearray = new ArrayList<>();
        try {
            // Each call lists the file names in one asset folder. If any call throws, none of the
            // nine lists is added to listarray.
            String[] files1 = getAssets().list("0");
            String[] files2 = getAssets().list("1");
            String[] files3 = getAssets().list("2");
            String[] files4 = getAssets().list("3");
            String[] files5 = getAssets().list("4");
            String[] files6 = getAssets().list("5");
            String[] files7 = getAssets().list("6");
            String[] files8 = getAssets().list("7");
            String[] files9 = getAssets().list("8");

            listImages1 = new ArrayList<>(Arrays.asList(files1));
            listImages2 = new ArrayList<>(Arrays.asList(files2));
            listImages3 = new ArrayList<>(Arrays.asList(files3));
            listImages4 = new ArrayList<>(Arrays.asList(files4));
            listImages5 = new ArrayList<>(Arrays.asList(files5));
            listImages6 = new ArrayList<>(Arrays.asList(files6));
            listImages7 = new ArrayList<>(Arrays.asList(files7));
            listImages8 = new ArrayList<>(Arrays.asList(files8));
            listImages9 = new ArrayList<>(Arrays.asList(files9));

            listarray.add(listImages1);
            listarray.add(listImages2);
            listarray.add(listImages3);
            listarray.add(listImages4);
            listarray.add(listImages5);
            listarray.add(listImages6);
            listarray.add(listImages7);
            listarray.add(listImages8);
            listarray.add(listImages9);
        } catch (IOException e) {
            e.printStackTrace();

        }

        try {
            // Uses the first eight names of folder "8". If there are fewer than eight, get throws
            // and the catch below leaves drawablearray empty, because the copy loop comes after
            // the decoding.
            InputStream ims1 = getAssets().open("8/" + listImages9.get(0));
            InputStream ims2 = getAssets().open("8/" + listImages9.get(1));
            InputStream ims3 = getAssets().open("8/" + listImages9.get(2));
            InputStream ims4 = getAssets().open("8/" + listImages9.get(3));
            InputStream ims5 = getAssets().open("8/" + listImages9.get(4));
            InputStream ims6 = getAssets().open("8/" + listImages9.get(5));
            InputStream ims7 = getAssets().open("8/" + listImages9.get(6));
            InputStream ims8 = getAssets().open("8/" + listImages9.get(7));


            drawable[0] = Drawable.createFromStream(ims1, null);
            drawable[1] = Drawable.createFromStream(ims2, null);
            drawable[2] = Drawable.createFromStream(ims3, null);
            drawable[3] = Drawable.createFromStream(ims4, null);
            drawable[4] = Drawable.createFromStream(ims5, null);
            drawable[5] = Drawable.createFromStream(ims6, null);
            drawable[6] = Drawable.createFromStream(ims7, null);
            drawable[7] = Drawable.createFromStream(ims8, null);
            // Each stream is closed only after every drawable has been decoded from it.
            for (InputStream ims : new InputStream[]{ims1, ims2, ims3, ims4, ims5, ims6, ims7, ims8}) {
                ims.close();
            }

            // Assign images to ArrayList
            for (int i = 0; i < 8; i++) {
                drawablearray.add(drawable[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // mkdirs also creates any missing parent folders. An existing folder is left untouched.
        File videoedit = new File(VIDEO_PATH);
        if (!videoedit.exists()) {
            videoedit.mkdirs();
        }
        new Thread(runnable).start();
    }

    public static Context getContext() {
        return mContext;
    }


    /**
     * apply writes to disk asynchronously, but the in-memory preferences update at once, so
     * isSpeedValid sees the new value right away.
     */
    public void setSpeedPurchaseValid(boolean valid) {
        edit.putBoolean("speed", valid);
        edit.apply();

    }

    public void setAdfreePurchaseValid(boolean valid) {
        edit.putBoolean("adfree", valid);
        edit.apply();

    }
}
