/*
 * Hosts the whole UI in one WebView that loads the bundled index.html, with the YzDiag bridge and
 * ShellWebViewClient attached before the load starts. Launch health works in two steps: the boot
 * is marked started here, and the client marks it healthy once the page finishes. Back presses
 * from the legacy callback and from the newer dispatcher both go through goBack. Pausing flushes
 * breadcrumbs and blurs the view until resume.
 */
package com.velbedor.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/** 启动页：整页就是一个 WebView 壳，加载 assets 里的页面 */
public class MainActivity extends Activity {
  public WebView webView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Marked before anything else, so a launch that dies while building the page still counts.
    CrashReporter.markBootStarted(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowCompat.disableFitsSystemWindows(getWindow());
    }
    webView = new WebView(this);
    setContentView(webView);
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      WebViewCompat.disableAlgorithmicDarkening(settings);
    }
    // Registered before loadUrl so the interface is already present when index.html's scripts run.
    webView.addJavascriptInterface(new DiagBridge(this), "YzDiag");
    webView.setWebViewClient(new ShellWebViewClient(this));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      WebViewCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
    }
    webView.loadUrl("file:///android_asset/index.html");
  }

  /** 返回：网页有历史就后退，否则退出 */
  public void goBack() {
    if (webView.canGoBack()) webView.goBack();
    else finish();
  }

  @Override
  public void onBackPressed() {
    goBack();
  }

  /** 切到后台：面包屑落盘，并模糊画面 */
  @Override
  protected void onPause() {
    super.onPause();
    // Flushed on pause because a process in the background can be killed without any further
    // callback.
    CrashReporter.flushBreadcrumbs(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      webView.setRenderEffect(BlurCompat.blurEffect());
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      BlurCompat.clearRenderEffect(webView);
    }
  }
}
