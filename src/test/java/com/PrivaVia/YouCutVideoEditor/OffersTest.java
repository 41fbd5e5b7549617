/*
 * Checks the offers dialog opened from the home screen. Every row of the dialog is clicked in
 * turn; each click must close the dialog and leave the "adfree" and "speed" preferences false,
 * with the banner and offers button shown. A second test writes those preferences directly and
 * calls HomeFragment's refresh methods to check which rows, banners and buttons each one hides.
 * Both tests reach the dialog through openOffers and HomeFragment's child fragment manager.
 */
package com.PrivaVia.YouCutVideoEditor;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.PrivaVia.YouCutVideoEditor.ui.HomeFragment;
import com.PrivaVia.YouCutVideoEditor.ui.PurchaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offers from home: the billing stand-in never sells, so every row ends unpaid; only test
 * code sets "paid", to check what ad-free and speed hide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OffersTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own freshly set-up
     * activity.
     */
    private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * The default preferences of the activity, where the tests read and write "adfree" and
     * "speed".
     */
    private SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

    @Test
    public void everyPurchaseEndsUnpaidAndDialogsClose() {
        // The close cross is included, so closing without choosing is checked the same way as each
        // purchase row.
        for (int row : new int[]{R.id.adfree, R.id.watermark, R.id.savewithwater, R.id.buyall, R.id.cross}) {
            Dialog offers = openOffers().getDialog();
            // The banner is GONE while the dialog shows and must be VISIBLE again once it closes.
            assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
            offers.findViewById(row).performClick();
            Screen.settle();
            assertFalse(offers.isShowing());
            // No follow-up dialog may be left showing either.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(home().getChildFragmentManager().findFragmentByTag(PurchaseFragment.class.getName()));
            // No row may set either preference.
            assertFalse(prefs.getBoolean("adfree", false) || prefs.getBoolean("speed", false));
            assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnOffers).getVisibility());
        }
        // With no active network, showAdView hides the banner even though nothing was bought.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.showAdView();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void paidSetByTestHidesBannerAndOffers() {
        // The test calls addFree itself after the write instead of relying on anything noticing
        // the change.
        prefs.edit().putBoolean("adfree", true).commit();
        home().addFree();
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // Ad-free alone hides the banner but keeps the offers button.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnOffers).getVisibility());
        Dialog offers = openOffers().getDialog();
        // With "adfree" set, the ad-free and save-without-watermark rows become INVISIBLE (still
        // taking space), while watermark and buy-all stay.
        assertEquals(View.INVISIBLE, offers.findViewById(R.id.adfree).getVisibility());
        assertEquals(View.INVISIBLE, offers.findViewById(R.id.savewithwater).getVisibility());
        assertEquals(View.VISIBLE, offers.findViewById(R.id.watermark).getVisibility());
        assertEquals(View.VISIBLE, offers.findViewById(R.id.buyall).getVisibility());
        offers.findViewById(R.id.cross).performClick();
        Screen.settle();
        // Unlike the unpaid case, closing the dialog leaves the banner hidden.
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());

        prefs.edit().putBoolean("speed", true).commit();
        // Setting "speed" as well and refreshing hides the offers button.
        home().updateValue();
        assertEquals(View.GONE, main.findViewById(R.id.btnOffers).getVisibility());
    }

    private HomeFragment home() {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
    }

    /**
     * Clicks the offers button, then finds the dialog fragment in HomeFragment's child manager by
     * the PurchaseFragment class name and asserts it is showing. The fragment is returned, so
     * callers can reach its dialog.
     */
    private DialogFragment openOffers() {
        Screen.settle();
        main.findViewById(R.id.btnOffers).performClick();
        Screen.settle();
        DialogFragment offers = (DialogFragment) home().getChildFragmentManager().findFragmentByTag(PurchaseFragment.class.getName());
        assertTrue(offers.getDialog().isShowing());
        return offers;
    }
}
