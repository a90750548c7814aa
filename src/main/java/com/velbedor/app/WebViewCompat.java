/*
 * Gathers calls to newer platform APIs. One turns off algorithmic darkening on the given WebView
 * settings. The other registers a back-invoked callback at default priority on the given
 * dispatcher.
 */
package com.velbedor.app;

import android.webkit.WebSettings;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** 把较新系统才有的 API 调用隔离在单独的类里，避免旧系统校验调用方类时失败 */
public abstract class WebViewCompat {

    public static void disableAlgorithmicDarkening(WebSettings settings) {
        settings.setAlgorithmicDarkeningAllowed(false);
    }

    public static void registerBackCallback(
            OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
