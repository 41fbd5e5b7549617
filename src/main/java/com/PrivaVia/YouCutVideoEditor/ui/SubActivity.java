/*
 * Hosts one editing fragment, chosen by the launching intent's action string, which is compared
 * against fragment class names, and passes it the intent extras. It shows or hides a banner ad
 * based on connectivity and an ad-free purchase. It sets the toolbar and menu items for the hosted
 * fragment and forwards back presses to it. Activity results go to the billing helper first, and
 * otherwise to a visible NextActivity fragment.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.MyApplication;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SubActivity extends BaseActivity {

    public static final int PHOTO_EDIT=101;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private String tag;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER")
                .addTestDevice("INSERT_YOUR_TEST_DEVICE_ID_HERE")
                .build();
        adView.loadAd(adRequest);
        showAdView();

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        // The action carries the class name of the fragment to show; onPrepareOptionsMenu and
        // onBackPressed compare it with, or look fragments up by, those class names.
        tag = getIntent().getAction();
        Bundle bundle = getIntent().getExtras();

        replaceFragment(tag, null, bundle);
    }
    /**
     * Shows the banner only when online and no ad-free purchase is valid; offline it is always
     * hidden.
     */
    public void showAdView() {
        if (checkInternet()) {
            if (isAdfreeValid()) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
            }
        } else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Same rule as showAdView() but with the caller deciding instead of the connectivity check;
     * false always hides the banner.
     */
    public void showAdView(boolean show) {
        if (show) {
            if (isAdfreeValid()) {
                adView.setVisibility(View.GONE);
            } else {
                adView.setVisibility(View.VISIBLE);
            }
        } else {
            adView.setVisibility(View.GONE);
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Each hosted screen gets its own toolbar state. All four branches show only the done
        // item, the slideshow screen also shows settings, and an unknown tag leaves the menu
        // unchanged.
        if (VideoTrimFrag.class.getName().equals(tag)) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showMenuDelete(false);
            showMenuDone(true);
            showMenuReset(false);
            showMenuSetting(false);
        } else if (CompressFrag.class.getName().equals(tag)) {
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showMenuDelete(false);
            showMenuDone(true);
            showMenuReset(false);
            showMenuSetting(false);
        }else if (SpeedClass.class.getName().equals(tag)) {
            getSupportActionBar().hide();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showMenuDelete(false);
            showMenuDone(true);
            showMenuReset(false);
            showMenuSetting(false);
        } else if (NextActivity.class.getName().equals(tag)) {

            getSupportActionBar().show();
            getSupportActionBar().setTitle("SlideShow");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            showMenuDelete(false);
            showMenuDone(true);
            showMenuReset(false);
            showMenuSetting(true);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results go to the billing helper first and reach the base class only if the
        // helper does not consume them.
        if (requestCode == MyApplication.SKU_REQUEST) {
            if (!((MyApplication) getApplication()).getHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            // Other results are also passed to the slideshow fragment, but only while it is
            // visible.
            NextActivity nextActivity = (NextActivity) getSupportFragmentManager().findFragmentByTag(NextActivity.class.getName());
            if (nextActivity != null && nextActivity.isVisible()) {
                nextActivity.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    public boolean isSpeedValid() {
        return ((MyApplication) getApplication()).isSpeedValid();
    }

    public boolean isAdfreeValid() {
        return ((MyApplication) getApplication()).isAdfreePurchaseValid();
    }

    @Override
    public void onBackPressed() {
        VideoTrimFrag videoTrimFrag = (VideoTrimFrag) getSupportFragmentManager().findFragmentByTag(VideoTrimFrag.class.getName());
        CompressFrag compressFrag = (CompressFrag) getSupportFragmentManager().findFragmentByTag(CompressFrag.class.getName());
        SpeedClass speedFrag = (SpeedClass) getSupportFragmentManager().findFragmentByTag(SpeedClass.class.getName());
        NextActivity nextActivity = (NextActivity) getSupportFragmentManager().findFragmentByTag(NextActivity.class.getName());


        // The first visible fragment in this order handles back; if none is visible the activity
        // closes with a slide-out animation.
        if (videoTrimFrag != null && videoTrimFrag.isVisible()) {
            videoTrimFrag.onBackPressed();
        }  else if (compressFrag != null && compressFrag.isVisible()) {
            compressFrag.onBackPressed();
        } else if (speedFrag != null && speedFrag.isVisible()) {
            speedFrag.onBackPressed();
        }else if (nextActivity != null && nextActivity.isVisible()) {
            nextActivity.onBackPressed();

        }  else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }
}
