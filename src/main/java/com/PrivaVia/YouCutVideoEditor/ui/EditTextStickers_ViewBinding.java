package com.PrivaVia.YouCutVideoEditor.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.PrivaVia.YouCutVideoEditor.R;
import com.google.android.gms.ads.AdView;

/**
 * Binds EditTextStickers view fields from source. Each lookup throws if the id is missing or has
 * another type, and names the field in the message.
 */
public class EditTextStickers_ViewBinding implements Unbinder {
    private EditTextStickers target;

    @UiThread
    public EditTextStickers_ViewBinding(EditTextStickers target) {
        // Binds from the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public EditTextStickers_ViewBinding(EditTextStickers target, View source) {
        this.target = target;

        target.colorsrecycle = Utils.findRequiredViewAsType(source, R.id.colors, "field 'colorsrecycle'", RecyclerView.class);
        target.frame = Utils.findRequiredViewAsType(source, R.id.frame, "field 'frame'", RecyclerView.class);
        target.textcolor = Utils.findRequiredViewAsType(source, R.id.textcolor, "field 'textcolor'", RecyclerView.class);
        target.textstyle = Utils.findRequiredViewAsType(source, R.id.textstyle, "field 'textstyle'", RecyclerView.class);
        target.textwidth = Utils.findRequiredViewAsType(source, R.id.textwidth, "field 'textwidth'", SeekBar.class);
        target.paintwidth = Utils.findRequiredViewAsType(source, R.id.paintwidth, "field 'paintwidth'", SeekBar.class);
        target.stickerview = Utils.findRequiredViewAsType(source, R.id.stickerview, "field 'stickerview'", LinearLayout.class);
        target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
        target.sliding_tabs = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'sliding_tabs'", TabLayout.class);
        target.adView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'adView'", AdView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        EditTextStickers target = this.target;
        // unbind works only once; clearing target below makes a second call throw.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping these references lets the views be collected after the activity releases them.
        target.colorsrecycle = null;
        target.frame = null;
        target.textcolor = null;
        target.textstyle = null;
        target.textwidth = null;
        target.paintwidth = null;
        target.stickerview = null;
        target.viewpager = null;
        target.sliding_tabs = null;
        target.adView = null;
        target.toolbar = null;
    }
}
