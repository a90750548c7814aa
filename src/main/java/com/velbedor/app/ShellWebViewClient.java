/*
 * Connects WebView page events to launch tracking. A finished load marks the boot healthy, and a
 * lost renderer is saved as a crash report before the activity is recreated.
 */
package com.velbedor.app;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** 页面加载完即算启动成功；渲染进程挂掉时记一份崩溃并重建页面 */
public final class ShellWebViewClient extends WebViewClient {
  public final MainActivity activity;

  public ShellWebViewClient(MainActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    CrashReporter.markBootHealthy(activity);
  }

  @Override
  public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
    // didCrash is false when the system killed the renderer to reclaim memory.
    String reason = detail != null && detail.didCrash()
        ? "WebView 渲染进程崩溃"
        : "WebView 渲染进程被系统回收";
    CrashReporter.recordRenderCrash(activity, reason);
    // The dead WebView cannot be used again, so the activity builds a new one.
    activity.recreate();
    // Returning true tells WebView the loss was handled; returning false would let the app process
    // be killed as well.
    return true;
  }
}
