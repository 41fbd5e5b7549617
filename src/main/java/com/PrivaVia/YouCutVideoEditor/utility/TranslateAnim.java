package com.PrivaVia.YouCutVideoEditor.utility;

import android.view.animation.TranslateAnimation;

/**
 * A TranslateAnimation under the project's name; the slideshow uses a zero move as a frame timer.
 */
public class TranslateAnim extends TranslateAnimation {

    public TranslateAnim(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
    }
}
