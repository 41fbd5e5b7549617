// Stand-in for the K4L video trimmer's OnTrimVideoListener: what K4LVideoTrimmer reports.

package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
