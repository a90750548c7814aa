/*
 * Turns off decor fitting so window content can lay out behind the system bars.
 */
package com.velbedor.app;

import android.view.Window;

public abstract class WindowCompat {

    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
