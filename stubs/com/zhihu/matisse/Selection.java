// Stand-in for Matisse's selection builder: collects the picker settings and starts
// PickerActivity with them.

package com.zhihu.matisse;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.zhihu.matisse.engine.ImageEngine;

import java.util.Set;

public final class Selection {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int theme;
    private boolean countable;
    private int maxSelectable = 1;
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private ImageEngine imageEngine;

    Selection(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    public Selection theme(int themeId) {
        theme = themeId;
        return this;
    }

    /**
     * Picked rows show their pick number.
     */
    public Selection countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    /**
     * Below 1 nothing can be picked.
     */
    public Selection maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /**
     * Accepted; the picker lets fewer than the maximum through either way.
     */
    public Selection selectEqualToMax(boolean selectEqualToMax) {
        return this;
    }

    /**
     * Accepted; the picker has no preview.
     */
    public Selection allowPreviewOnImageClick(boolean allow) {
        return this;
    }

    /**
     * Accepted; the kinds given to choose already decide what is listed.
     */
    public Selection isVideoAlbum(boolean isVideoAlbum) {
        return this;
    }

    /**
     * Accepted; the picker is a list with thumbnails of fixed size.
     */
    public Selection gridExpectedSize(int size) {
        return this;
    }

    public Selection restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * Accepted; the picker is a list with thumbnails of fixed size.
     */
    public Selection thumbnailScale(float scale) {
        return this;
    }

    /**
     * Loads the picker's thumbnails.
     */
    public Selection imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    /**
     * Starts the picker from the fragment with the given request code.
     */
    public void forResult(int requestCode) {
        String[] kinds = new String[mimeTypes.size()];
        int i = 0;
        for (MimeType type : mimeTypes) {
            kinds[i++] = type.name();
        }
        Intent intent = new Intent(matisse.getFragment().getActivity(), PickerActivity.class);
        intent.putExtra(PickerActivity.EXTRA_KINDS, kinds);
        intent.putExtra(PickerActivity.EXTRA_MAX, maxSelectable);
        intent.putExtra(PickerActivity.EXTRA_THEME, theme);
        intent.putExtra(PickerActivity.EXTRA_COUNTABLE, countable);
        intent.putExtra(PickerActivity.EXTRA_ORIENTATION, orientation);
        // An engine is not an Intent extra: the picker takes it from here.
        PickerActivity.imageEngine = imageEngine;
        matisse.getFragment().startActivityForResult(intent, requestCode);
    }
}
