/*
 * Exposes diagnostics to page JavaScript as the YzDiag object. Each method passes the activity to
 * CrashReporter and returns its result unchanged. export also writes the full report to a file
 * under ExportProvider's base folder and opens a share chooser that points at that file.
 */
package com.velbedor.app;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 页面里的 YzDiag：把诊断接口原样交给 CrashReporter */
public final class DiagBridge {
  public final MainActivity activity;

  public DiagBridge(MainActivity activity) {
    this.activity = activity;
  }

  @JavascriptInterface
  public final String summary() {
    return CrashReporter.buildSummaryJson(activity);
  }

  @JavascriptInterface
  public final String report() {
    return CrashReporter.buildReportJson(activity);
  }

  @JavascriptInterface
  public final void bread(String action) {
    CrashReporter.recordBread(activity, action);
  }

  @JavascriptInterface
  public final void clear() {
    CrashReporter.clearDiagnostics(activity);
  }

  /** 把完整诊断写进导出目录并交给分享面板，返回文件名；失败时返回空串 */
  @JavascriptInterface
  public final String export() {
    try {
      // With second resolution and the US locale, names always match diag-<8 digits>-<6
      // digits>.json, and two exports in the same second get the same name.
      String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      String name = "diag-" + ts + ".json";
      CrashReporter.writeFile(
          new File(ExportProvider.base(activity), name), CrashReporter.buildReportJson(activity));
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("application/json");
      send.putExtra(Intent.EXTRA_STREAM, ExportProvider.uriFor(name));
      // Lets the receiving app read the file through ExportProvider.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(send, "导出诊断"));
      return name;
    } catch (Throwable ignored) {
      return "";
    }
  }
}
