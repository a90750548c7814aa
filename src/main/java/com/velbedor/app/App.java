/*
 * Startup installs the crash-capture handler first, then starts a minimum-priority background
 * thread that warms the WebView kernel. Each step swallows its own errors, so neither can stop the
 * app from starting.
 */
package com.velbedor.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

/** 壳 App 入口：尽早挂上异常捕获安全网。 */
public class App extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // 先装上异常捕获安全网，再后台预热 WebView 内核
    initDiag();
    warmWebViewKernel();
  }

  /** 后台预热 WebView 内核，让首次创建 WebView 快些 */
  private void warmWebViewKernel() {
    try {
      Thread t = new Thread(new WebViewWarmer(this), "wv-warm");
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
    } catch (Throwable ignored) {}
  }

  /** 设置诊断用的上下文与版本号（供崩溃报告引用），并装上崩溃兜底。全程吞异常 */
  private void initDiag() {
    // The version label is versionName followed by versionCode in parentheses. The WebView package
    // version is appended only when it could be read. A piece that fails to load stays an empty
    // string instead of aborting.
    String ver = "";
    try {
      PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
      ver = pi.versionName + " (" + pi.versionCode + ")";
    } catch (Throwable ignored) {}
    String wv = "";
    try {
      PackageInfo wvPkg = WebView.getCurrentWebViewPackage();
      if (wvPkg != null) wv = wvPkg.versionName;
    } catch (Throwable ignored) {}
    try {
      String info = ver + (wv.length() > 0 ? " | WebView " + wv : "");
      CrashReporter.appContext = getApplicationContext();
      CrashReporter.versionInfo = info;
      // The installed flag stops a second run from wrapping CrashHandler around itself. The
      // previous default handler is passed in, so crashes still reach it afterwards.
      if (!CrashReporter.handlerInstalled) {
        CrashReporter.handlerInstalled = true;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(prev));
      }
    } catch (Throwable ignored) {}
  }

}
