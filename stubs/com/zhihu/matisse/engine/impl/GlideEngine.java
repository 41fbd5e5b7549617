// Stand-in for Matisse's GlideEngine: loads picker thumbnails with Glide.

package com.zhihu.matisse.engine.impl;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

/**
 * Loads a centre-cropped Glide thumbnail with no placeholder image, unlike Matisse's engine.
 */
public class GlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int size, ImageView imageView, Uri uri) {
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions().override(size, size).centerCrop())
                .into(imageView);
    }
}
