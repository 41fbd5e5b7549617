package com.PrivaVia.YouCutVideoEditor.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.PrivaVia.YouCutVideoEditor.R;

public class ColorsListAdapter$ViewHolder_ViewBinding implements Unbinder {
    private ColorsListAdapter.ViewHolder target;

    private View contView;

    @UiThread
    public ColorsListAdapter$ViewHolder_ViewBinding(final ColorsListAdapter.ViewHolder target, View source) {
        this.target = target;

        View view;
        target.viewColor = Utils.findRequiredView(source, R.id.viewColor, "field 'viewColor'");
        target.viewColorSelector = Utils.findRequiredView(source, R.id.viewColorSelector, "field 'viewColorSelector'");
        view = Utils.findRequiredView(source, R.id.cont, "field 'cont' and method 'onClick'");
        target.cont = view;
        contView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ColorsListAdapter.ViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.viewColor = null;
        target.viewColorSelector = null;
        target.cont = null;

        contView.setOnClickListener(null);
        contView = null;
    }
}
