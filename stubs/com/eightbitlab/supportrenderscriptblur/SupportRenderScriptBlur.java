// Stand-in for the BlurView library's RenderScript blur: a plain object that BlurView's settings
// accept; nothing is blurred.

package com.eightbitlab.supportrenderscriptblur;

import android.content.Context;

public class SupportRenderScriptBlur {

    public SupportRenderScriptBlur(Context context) {
    }
}
