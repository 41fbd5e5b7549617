// Stand-in for Matisse's ImageEngine: how the picker loads a row's thumbnail.

package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    /**
     * Shows a size x size thumbnail of the image or video at uri in imageView.
     */
    void loadThumbnail(Context context, int size, ImageView imageView, Uri uri);
}
