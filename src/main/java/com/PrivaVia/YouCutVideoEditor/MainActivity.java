package com.PrivaVia.YouCutVideoEditor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.PrivaVia.YouCutVideoEditor.baseclass.BaseActivity;
import com.PrivaVia.YouCutVideoEditor.ui.EditFrag;
import com.PrivaVia.YouCutVideoEditor.ui.HomeFragment;
import com.PrivaVia.YouCutVideoEditor.ui.SubActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The launcher. It hosts HomeFragment, then EditFrag, in R.id.container.
 */
public class MainActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);

        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        showAdView();

        if (savedInstanceState == null) {
            replaceFragment(HomeFragment.class.getName(), null, null);
        }
    }

    /**
     * The banner is shown only when there is internet access and no valid ad-free purchase;
     * otherwise it is hidden.
     */
    public void showAdView() {
        showAdView(checkInternet());
    }

    /**
     * Same rule, except the caller decides visibility in place of the connectivity check.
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

    public boolean isSpeedValid() {
        return ((MyApplication) getApplication()).isSpeedValid();
    }

    public boolean isAdfreeValid() {
        return ((MyApplication) getApplication()).isAdfreePurchaseValid();
    }

    /**
     * Opens the fragment named by fragmentClassName in SubActivity. The result comes back to this
     * activity and is passed on to EditFrag in onActivityResult.
     */
    public void launchSubActivityForResult(String fragmentClassName, Bundle args, int requestCode) {
        Intent intent = new Intent(this, SubActivity.class);
        intent.setAction(fragmentClassName);
        if (args != null) {
            intent.putExtras(args);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results are offered to the application's helper first. They reach the default
        // handling only if the helper does not consume them.
        if (requestCode == MyApplication.SKU_REQUEST) {
            if (!((MyApplication) getApplication()).getHelper().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            // super delivers the results of requests a fragment started itself. The requests this
            // activity started for EditFrag (trim, compress, speed, music) are passed on here.
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 2001 || requestCode == 2101 || requestCode == 2111 || requestCode == 13321) {
                EditFrag editFrag = (EditFrag) getSupportFragmentManager().findFragmentByTag(EditFrag.class.getName());
                if (editFrag != null) {
                    editFrag.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        EditFrag editFrag = (EditFrag) getSupportFragmentManager().findFragmentByTag(EditFrag.class.getName());
        if (editFrag != null && editFrag.isVisible()) {
            editFrag.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
