// Stand-in for the BlurView library's view: a plain FrameLayout that keeps its blur settings
// and draws nothing beyond its children.

package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;

public class BlurView extends FrameLayout {
    private Settings settings;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * rootView is the view the blur would sample.
     */
    public Settings setupWith(ViewGroup rootView) {
        settings = new Settings(rootView);
        return settings;
    }

    /**
     * The kept blur settings; each setter returns this object for chaining.
     */
    public static class Settings {
        final ViewGroup rootView;
        Drawable windowBackground;
        SupportRenderScriptBlur blurAlgorithm;
        float blurRadius;

        Settings(ViewGroup rootView) {
            this.rootView = rootView;
        }

        public Settings windowBackground(Drawable windowBackground) {
            this.windowBackground = windowBackground;
            return this;
        }

        public Settings blurAlgorithm(SupportRenderScriptBlur blurAlgorithm) {
            this.blurAlgorithm = blurAlgorithm;
            return this;
        }

        public Settings blurRadius(float radius) {
            blurRadius = radius;
            return this;
        }
    }
}
