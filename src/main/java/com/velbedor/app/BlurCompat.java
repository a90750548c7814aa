/*
 * Wraps the RenderEffect calls that blur a view with radius 26 on both axes, clamping at the
 * edges, and that remove any effect from a view again.
 */
package com.velbedor.app;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;

public abstract class BlurCompat {

    public static RenderEffect blurEffect() {
        return RenderEffect.createBlurEffect(26f, 26f, Shader.TileMode.CLAMP);
    }

    public static void clearRenderEffect(View view) {
        view.setRenderEffect(null);
    }
}
