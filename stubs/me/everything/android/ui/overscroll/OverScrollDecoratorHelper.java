// Stand-in for the overscroll-decor helper: turns on the platform's own over-scroll effect.

package me.everything.android.ui.overscroll;

import android.view.View;
import android.widget.HorizontalScrollView;

public class OverScrollDecoratorHelper {

    private OverScrollDecoratorHelper() {
    }

    public static void setUpOverScroll(HorizontalScrollView scrollView) {
        scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
    }
}
