/*
 * Shows a full-screen purchase dialog over a blurred copy of the host activity's content, as a
 * child of a HomeFragment or EditFrag. Creating the view hides the host's ad banner and sets up
 * the blur. Then the ad-free and speed rows and the save or buy-all rows are shown or hidden from
 * purchase state and from which parent opened the dialog. Clicks start an in-app purchase through
 * MyApplication, tell the parent on success and dismiss. Every step reads getParentFragment(), so
 * the dialog must be shown through a parent fragment's child fragment manager.
 */
package com.PrivaVia.YouCutVideoEditor.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PrivaVia.YouCutVideoEditor.MainActivity;
import com.PrivaVia.YouCutVideoEditor.MyApplication;
import com.PrivaVia.YouCutVideoEditor.R;
import com.PrivaVia.YouCutVideoEditor.utility.ICallBack;
import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;

import eightbitlab.com.blurview.BlurView;

/**
 * Dialog whose rows act as purchase or save buttons; each row's meaning depends on the parent
 * fragment type and on what is already bought.
 */
public class PurchaseFragment extends DialogFragment {

    @BindView(R.id.adfree)
    LinearLayout adfree;
    @BindView(R.id.buyadfree)
    TextView buyadfree;
    @BindView(R.id.buyall)
    RelativeLayout buyall;
    @BindView(R.id.saveimage)
    TextView saveimage;
    @BindView(R.id.savewithwater)
    RelativeLayout savewithwater;
    @BindView(R.id.watermark)
    LinearLayout watermark;
    /**
     * Display size in pixels, filled once in onCreate from the host activity's default display.
     */
    int height,width;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Reaches the activity through the parent fragment, so a dialog shown without a parent
        // fragment fails here with a NullPointerException before any view exists.
        getParentFragment().getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        height = displaymetrics.heightPixels;
        width = displaymetrics.widthPixels;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Any host that is not MainActivity is cast to SubActivity, so these two are the only
        // hosts that work; the banner stays hidden until a dismiss path calls showAdView again.
        if(getParentFragment().getActivity() instanceof MainActivity) {
            ((MainActivity) getParentFragment().getActivity()).showAdView(false);
        }else {
            ((SubActivity) getParentFragment().getActivity()).showAdView(false);
        }
        View v = inflater.inflate(R.layout.buyfragment,container,false);
        ButterKnife.bind(this,v);
        // BlurView samples the activity's content view and blurs it with radius 10 under the
        // dialog layout; the window background is passed so areas the content does not cover still
        // blur.
        float radius = 10f;
        View decorView = getParentFragment().getActivity().getWindow().getDecorView();
        ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();

        BlurView blurView = (BlurView) v.findViewById(R.id.blurView);
        blurView.setupWith(rootView)
                .windowBackground(windowBackground)
                .blurAlgorithm(new SupportRenderScriptBlur(getParentFragment().getActivity()))
                .blurRadius(radius);
        return v;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // INVISIBLE rather than GONE keeps each row's space in the layout, so bought items leave
        // gaps instead of shifting the other rows.
        if(getParentFragment().getActivity() instanceof SubActivity) {
            if (((SubActivity) getParentFragment().getActivity()).isAdfreeValid()) {
                adfree.setVisibility(View.INVISIBLE);
            } else {
                adfree.setVisibility(View.VISIBLE);
            }
            if (((SubActivity) getParentFragment().getActivity()).isSpeedValid()) {
                watermark.setVisibility(View.INVISIBLE);
            } else {
                watermark.setVisibility(View.VISIBLE);
            }
        }else{
            if (((MainActivity) getParentFragment().getActivity()).isAdfreeValid()) {
                adfree.setVisibility(View.INVISIBLE);
            } else {
                adfree.setVisibility(View.VISIBLE);
            }
            if (((MainActivity) getParentFragment().getActivity()).isSpeedValid()) {
                watermark.setVisibility(View.INVISIBLE);
            } else {
                watermark.setVisibility(View.VISIBLE);
            }
        }
        // This branch casts the activity to MainActivity, so a HomeFragment is assumed to live in
        // MainActivity. Here savewithwater is relabelled as the ad-free purchase and buyall as the
        // speed purchase, each shown only while that item is not yet valid.
        if(getParentFragment() instanceof  HomeFragment){
            if(!((MainActivity) getParentFragment().getActivity()).isAdfreeValid()){
                savewithwater.setVisibility(View.VISIBLE);
            }
            if(!((MainActivity)getParentFragment().getActivity()).isSpeedValid()){
                buyall.setVisibility(View.VISIBLE);
            }
            saveimage.setText("Adfree app @ $0.99");
            buyadfree.setText("Unlock speed @ $0.99");
        }else {
            // Any parent other than HomeFragment is cast to EditFrag. Its acheck flag picks
            // between offering the save row (buy-all hidden) and offering the speed purchase (save
            // row hidden).
            if (((EditFrag) getParentFragment()).acheck) {
                savewithwater.setVisibility(View.VISIBLE);
                buyall.setVisibility(View.INVISIBLE);
                if (((MyApplication) getParentFragment().getActivity().getApplication()).isSpeedValid())
                    saveimage.setText("Save video");
                else
                    saveimage.setText("Save video");
            } else {
                savewithwater.setVisibility(View.INVISIBLE);
                buyall.setVisibility(View.VISIBLE);
                buyadfree.setText("Unlock speed @ $0.99");
            }
        }
    }

    /**
     * Routes taps on the bound rows and the close cross; each purchase path only opens the store
     * dialog when the item is not yet valid, otherwise the tap does nothing and the dialog stays
     * open.
     */
    @OnClick({R.id.adfree, R.id.cross, R.id.watermark, R.id.buyall, R.id.savewithwater})
    void onClick(View v){
        switch (v.getId()){
            // dismiss() also leads to onDismiss, which restores the banner for EditFrag parents as
            // well, so showAdView can run twice on this path.
            case R.id.cross:
                this.dismiss();
                if(getParentFragment() instanceof EditFrag) {
                    if( getParentFragment().getActivity() instanceof MainActivity)
                        ((MainActivity) getParentFragment().getActivity()).showAdView();
                    else
                        ((SubActivity) getParentFragment().getActivity()).showAdView();

                }
                break;
            // For an EditFrag parent this row saves with savewithwatermark(0) and closes. For a
            // HomeFragment it was relabelled as the ad-free offer, so it starts the ad-free
            // purchase instead.
            case R.id.savewithwater:
                if(getParentFragment() instanceof EditFrag) {
                    ((EditFrag) getParentFragment()).savewithwatermark(0);
                    PurchaseFragment.this.dismiss();
                }else {
                    if(!((MyApplication)getParentFragment().getActivity().getApplication()).isAdfreePurchaseValid()) {
                        ((MyApplication)getParentFragment().getActivity().getApplication()).dialogForInApp(getParentFragment().getActivity(), MyApplication.SKU_ADFREE, new ICallBack() {
                            @Override
                            public void onComplete(Object o) {
                                // The callback result is cast to Boolean: true means the purchase
                                // went through and the parent refreshes with addFree(); the dialog
                                // closes either way.
                                if ((Boolean) o) {
                                    if (getParentFragment() instanceof EditFrag)
                                        ((EditFrag) getParentFragment()).addFree();
                                    else if (getParentFragment() instanceof HomeFragment)
                                        ((HomeFragment) getParentFragment()).addFree();
                                    PurchaseFragment.this.dismiss();
                                } else {
                                    PurchaseFragment.this.dismiss();
                                }
                            }
                        });
                    }
                }
                break;
            // The watermark row buys SKU_SPEED, checked against MyApplication.isSpeedValid()
            // rather than the host activity's own check used for visibility.
            case R.id.watermark:
                if(!((MyApplication)getParentFragment().getActivity().getApplication()).isSpeedValid()) {
                    ((MyApplication)getParentFragment().getActivity().getApplication()).dialogForInApp(getParentFragment().getActivity(), MyApplication.SKU_SPEED, new ICallBack() {
                        @Override
                        public void onComplete(Object o) {
                            // On success the parent's updateValue() refreshes whatever depends on
                            // the speed purchase before the dialog closes.
                            if ((Boolean) o) {
                                if (getParentFragment() instanceof EditFrag)
                                    ((EditFrag) getParentFragment()).updateValue();
                                else if (getParentFragment() instanceof HomeFragment)
                                    ((HomeFragment) getParentFragment()).updateValue();
                                PurchaseFragment.this.dismiss();
                            } else {
                                PurchaseFragment.this.dismiss();
                            }
                        }
                    });
                }
                break;
            // The buy-all row runs the same SKU_SPEED flow as the watermark row, so both end in
            // updateValue() on success.
            case R.id.buyall:
                if(!((MyApplication)getParentFragment().getActivity().getApplication()).isSpeedValid()) {
                    ((MyApplication)getParentFragment().getActivity().getApplication()).dialogForInApp(getParentFragment().getActivity(), MyApplication.SKU_SPEED, new ICallBack() {
                        @Override
                        public void onComplete(Object o) {
                            if ((Boolean) o) {
                                if (getParentFragment() instanceof EditFrag)
                                    ((EditFrag) getParentFragment()).updateValue();
                                else if (getParentFragment() instanceof HomeFragment)
                                    ((HomeFragment) getParentFragment()).updateValue();
                                PurchaseFragment.this.dismiss();
                            }else {
                                PurchaseFragment.this.dismiss();
                            }
                        }
                    });
                }
                break;
            // Gated on isAdfreePurchaseValid(), while row visibility used the host activity's
            // isAdfreeValid(), so the two checks can disagree.
            case R.id.adfree:
                if (!((MyApplication)getParentFragment().getActivity().getApplication()).isAdfreePurchaseValid()) {
                    ((MyApplication)getParentFragment().getActivity().getApplication()).dialogForInApp(getParentFragment().getActivity(), MyApplication.SKU_ADFREE, new ICallBack() {
                        @Override
                        public void onComplete(Object o) {
                            if ((Boolean) o) {
                                if (getParentFragment() instanceof EditFrag)
                                    ((EditFrag) getParentFragment()).addFree();
                                else if (getParentFragment() instanceof HomeFragment)
                                    ((HomeFragment) getParentFragment()).addFree();
                                PurchaseFragment.this.dismiss();
                            } else {
                                PurchaseFragment.this.dismiss();
                            }
                        }
                    });
                }
                break;
        }

    }

    /**
     * Runs after the dialog window exists, so the layout set here sticks; MATCH_PARENT in both
     * directions makes the dialog cover the screen so the blur fills it.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // safety check
        if (dialog != null) {
            // These locals shadow the height and width fields; the window gets MATCH_PARENT, not
            // the stored pixel size.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Restores the banner hidden in onCreateView, but only for EditFrag parents; with a
     * HomeFragment parent the banner stays hidden after the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(getParentFragment() instanceof EditFrag) {
            if (getParentFragment().getActivity() instanceof MainActivity)
                ((MainActivity) getParentFragment().getActivity()).showAdView();
            else
                ((SubActivity) getParentFragment().getActivity()).showAdView();
        }
    }
}
