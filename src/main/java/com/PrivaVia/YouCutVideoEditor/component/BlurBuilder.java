package com.PrivaVia.YouCutVideoEditor.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

/**
 * Blurs a bitmap with RenderScript's ScriptIntrinsicBlur.
 */
public class BlurBuilder {

    private BlurBuilder() {
    }

    /**
     * Returns a blurred copy of src with the same size, or null for a null src. The radius is
     * clamped to 1..25, the range ScriptIntrinsicBlur accepts. If RenderScript fails, the copy
     * comes back unblurred.
     */
    public static Bitmap blur(Context ctx, Bitmap src, int radius) {
        if (src == null) {
            return null;
        }
        Bitmap input = src.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap output = src.copy(Bitmap.Config.ARGB_8888, true);
        if (input == null || output == null) {
            return output;
        }
        RenderScript rs = null;
        try {
            rs = RenderScript.create(ctx);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation in = Allocation.createFromBitmap(rs, input);
            Allocation out = Allocation.createFromBitmap(rs, output);
            script.setRadius(Math.max(1, Math.min(25, radius)));
            script.setInput(in);
            script.forEach(out);
            out.copyTo(output);
            in.destroy();
            out.destroy();
            script.destroy();
        } catch (RuntimeException e) {
            Log.e("BlurBuilder", "blur failed", e);
        } finally {
            if (rs != null) {
                rs.destroy();
            }
            input.recycle();
        }
        return output;
    }
}
