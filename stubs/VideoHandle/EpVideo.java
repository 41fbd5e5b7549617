// Stand-in for EpMedia's VideoHandle.EpVideo: one input clip with an optional range and crop,
// turned into ffmpeg options by EpEditor.exec.

package VideoHandle;

public class EpVideo {
    final String path;
    float clipStart = -1;
    float clipLength = -1;
    float cropWidth = -1;
    float cropHeight;
    float cropX;
    float cropY;

    public EpVideo(String path) {
        this.path = path;
    }

    /**
     * Keeps lengthS seconds from startS seconds on.
     */
    public EpVideo clip(float startS, float lengthS) {
        clipStart = startS;
        clipLength = lengthS;
        return this;
    }

    /**
     * Keeps a w x h rectangle whose top left corner is at x, y (pixels).
     */
    public EpVideo crop(float w, float h, float x, float y) {
        cropWidth = w;
        cropHeight = h;
        cropX = x;
        cropY = y;
        return this;
    }
}
