// Stand-in for EpMedia's VideoHandle.OnEditorListener: the callbacks of one EpEditor run.

package VideoHandle;

public interface OnEditorListener {
    void onSuccess();

    void onFailure();

    /**
     * progress is 0..1, the share of the expected length ffmpeg has written so far.
     */
    void onProgress(float progress);
}
