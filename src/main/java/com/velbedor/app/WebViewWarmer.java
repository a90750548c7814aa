/*
 * Runs on the warm-up thread. It drops its own priority to background, loads the WebViewFactory
 * class, then asks for the default user agent using the app as context. Each step ignores its own
 * errors, so a failure only skips that step.
 */
package com.velbedor.app;

import android.os.Process;
import android.webkit.WebSettings;

/** 后台预热 WebView 内核 */
public final class WebViewWarmer implements Runnable {
  public final App app;

  public WebViewWarmer(App app) {
    this.app = app;
  }

  @Override
  public final void run() {
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    } catch (Throwable ignored) {}
    try {
      Class.forName("android.webkit.WebViewFactory");
    } catch (Throwable ignored) {}
    try {
      WebSettings.getDefaultUserAgent(app);
    } catch (Throwable ignored) {}
  }
}
