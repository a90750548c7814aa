/*
 * Keeps diagnostics under files/diag and in the yz_diag preferences. It holds an in-memory list of
 * at most 60 timestamped breadcrumbs, flushed to bread.txt in batches, plus crash report files for
 * uncaught exceptions and renderer deaths, and boot flags that count unfinished starts and switch
 * on safe mode. appContext must be set by App or markBootStarted before writeCrashFile can save
 * anything, because the crash paths have no Context of their own. The breadcrumb list and its
 * batch counter are guarded by LOCK. The two JSON builders read the files and prefs back for
 * diagnostics screens.
 */
package com.velbedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 诊断中心：崩溃捕获 + 面包屑轨迹 + 启动/渲染进程状态记录。
 *
 * - 未捕获异常落盘（崩溃报告）
 * - 近期「面包屑」轨迹（用户做过什么），崩溃/导出时一起写进报告
 * - 记录启动计数、连续启动失败次数与安全模式，供导出排查
 *
 * 所有 API 全程吞异常，绝不阻塞/崩启动。
 */
public abstract class CrashReporter {

  /**
   * Oldest entry first; each entry is "HH:mm:ss  action". Guarded by LOCK.
   */
  public static final LinkedList breadcrumbs = new LinkedList();
  public static final Object LOCK = new Object();
  /**
   * The uncaught-exception path uses this because a handler receives no Context.
   */
  public static Context appContext;
  public static String versionInfo = "";
  /**
   * Wall-clock time of the last accepted breadcrumb. Any call within 120 ms of it is dropped,
   * whatever its text.
   */
  public static volatile long lastBreadAt = 0L;
  public static boolean handlerInstalled = false;
  /** 面包屑内存自上次落盘以来的新条数；攒够一批再写盘，避免高频小写 */
  public static volatile int breadCount = 0;

  /** 记录一条面包屑（120ms 内的重复调用只记一条），全程吞异常 */
  public static void recordBread(Context ctx, String action) {
    if (ctx == null || action == null) return;
    try {
      String a = action.trim();
      if (a.length() == 0) return;
      // Actions longer than 160 chars are cut to their first 160.
      if (a.length() > 160) a = a.substring(0, 160);
      long now = System.currentTimeMillis();
      // Example: a call at 1050 ms after one accepted at 1000 ms (50 < 120) returns here, before
      // LOCK, so nothing is stored or counted.
      if (now - lastBreadAt < 120L) return;
      lastBreadAt = now;
      synchronized (LOCK) {
        String ts = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        breadcrumbs.addLast(ts + "  " + a);
        while (breadcrumbs.size() > 60) breadcrumbs.removeFirst();
        breadCount++;
      }
      // After 12 new entries since the last flush, the whole list is rewritten to disk and the
      // counter restarts.
      if (breadCount >= 12) {
        flushBreadcrumbs(ctx);
      }
    } catch (Throwable ignored) {}
  }

  /** 把当前面包屑攒批写到 bread.txt（只有攒够一批才动磁盘） */
  public static void flushBreadcrumbs(Context ctx) {
    if (ctx == null) return;
    try {
      StringBuilder sb = new StringBuilder();
      // The list is copied under LOCK and written outside it. Entries added during the write count
      // toward the next batch because the counter is reset inside the lock.
      synchronized (LOCK) {
        Iterator it = breadcrumbs.iterator();
        while (it.hasNext()) sb.append((String) it.next()).append('\n');
        breadCount = 0;
      }
      // writeFile truncates, so bread.txt holds the latest snapshot, not an append log.
      writeFile(new File(diagDir(ctx), "bread.txt"), sb.toString());
    } catch (Throwable ignored) {}
  }

  /** 渲染进程崩溃：写一份带最近操作的崩溃文件，并记一条面包屑。全程吞异常 */
  public static void recordRenderCrash(Context ctx, String reason) {
    try {
      StringBuilder report = new StringBuilder();
      report.append("学通 崩溃报告（渲染进程）\n");
      report.append("时间: ").append(timestamp()).append('\n');
      report.append("版本: ").append(versionInfo).append('\n');
      report.append("说明: ").append(reason != null ? reason : "WebView 渲染进程异常终止").append('\n');
      report.append("设备: ").append(deviceInfo()).append('\n');
      report.append("\n---- 最近操作 ----\n").append(getRecentActions(ctx)).append('\n');
      // Produces crash-yyyyMMdd-HHmmss-render.txt; nothing is written while appContext is still
      // null.
      writeCrashFile(report.toString(), "render");
      // This breadcrumb can itself be dropped by the 120 ms throttle.
      recordBread(ctx, "渲染进程崩溃：" + (reason != null ? reason : ""));
    } catch (Throwable ignored) {}
  }

  /** 本地标记：启动开始。全程吞异常，绝不阻塞启动 */
  public static void markBootStarted(MainActivity activity) {
    try {
      appContext = activity.getApplicationContext();
      SharedPreferences sp = prefs(activity);
      // A pending flag still true at startup means the previous start never reached
      // markBootHealthy, so it counts as one more failure.
      boolean pending = sp.getBoolean("bootPending", false);
      int failCount = sp.getInt("failCount", 0);
      if (pending) failCount++;
      // Example: after three starts that never report healthy, the fourth sees failCount 3 and
      // turns safe mode on. Safe mode stays on through later healthy boots until clearDiagnostics
      // resets it.
      boolean safeMode = sp.getBoolean("safeMode", false) || failCount >= 3;
      // commit writes synchronously, so the flags are on disk even if the app dies right after.
      sp.edit()
          .putBoolean("bootPending", true)
          .putInt("failCount", failCount)
          .putBoolean("safeMode", safeMode)
          .putString("lastBootAt", timestamp())
          .putInt("bootCount", sp.getInt("bootCount", 0) + 1)
          .commit();
    } catch (Throwable ignored) {}
  }

  /** 启动成功后调用 */
  public static void markBootHealthy(Context ctx) {
    if (ctx == null) return;
    try {
      // Resets only the pending flag and the failure count; safeMode is left unchanged.
      prefs(ctx)
          .edit()
          .putBoolean("bootPending", false)
          .putInt("failCount", 0)
          .putString("lastOkAt", timestamp())
          .commit();
    } catch (Throwable ignored) {}
  }

  /** 取最近面包屑 + 崩溃记录 + 状态，供深度诊断与崩溃预览复用 */
  public static String buildReportJson(Context ctx) {
    StringBuilder b = new StringBuilder();
    try {
      File[] files = listCrashFiles(ctx);
      b.append("{\"crashes\":[");
      // Files arrive oldest first. Each entry carries name, byte size, modified time and up to
      // 6000 chars of text.
      for (int i = 0; i < files.length; i++) {
        if (i > 0) b.append(',');
        File f = files[i];
        b.append("{\"file\":\"").append(escapeJson(f.getName())).append('"');
        b.append(",\"size\":").append(f.length());
        String at = "";
        try {
          at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
              .format(new Date(f.lastModified()));
        } catch (Throwable ignored) {}
        b.append(",\"at\":\"").append(escapeJson(at)).append('"');
        b.append(",\"text\":\"").append(escapeJson(readTruncated(f, 6000))).append("\"}");
      }
      b.append("],\"bread\":\"").append(escapeJson(getRecentActions(ctx))).append('"');
      SharedPreferences sp = prefs(ctx);
      b.append(",\"state\":{\"safeMode\":")
          .append(sp.getBoolean("safeMode", false) ? "true" : "false");
      b.append(",\"failCount\":").append(sp.getInt("failCount", 0));
      b.append(",\"bootCount\":").append(sp.getInt("bootCount", 0));
      b.append(",\"lastBootAt\":\"").append(escapeJson(sp.getString("lastBootAt", ""))).append('"');
      b.append(",\"lastOkAt\":\"").append(escapeJson(sp.getString("lastOkAt", ""))).append('"');
      b.append("}}");
    } catch (Throwable ignored) {
      // Any failure returns this fixed empty document instead of a partial one.
      return "{\"crashes\":[],\"bread\":\"\",\"state\":{}}";
    }
    return b.toString();
  }

  /**
   * 崩溃状态摘要 JSON：崩溃文件数、是否有未查看的崩溃、安全模式、失败次数、
   * 最新崩溃文件名及其关键一行（「异常:」或「说明:」开头，找不到则取首行）。全程吞异常
   */
  public static String buildSummaryJson(Context ctx) {
    StringBuilder b = new StringBuilder();
    try {
      File[] files = listCrashFiles(ctx);
      // The last element is the newest, because listCrashFiles sorts by modification time
      // ascending.
      File latest = files.length == 0 ? null : files[files.length - 1];
      SharedPreferences sp = prefs(ctx);
      b.append("{\"count\":").append(files.length);
      b.append(",\"unseen\":").append(sp.getBoolean("crashUnseen", false) ? "true" : "false");
      b.append(",\"safeMode\":").append(sp.getBoolean("safeMode", false) ? "true" : "false");
      b.append(",\"failCount\":").append(sp.getInt("failCount", 0));
      b.append(",\"lastBootAt\":\"").append(escapeJson(sp.getString("lastBootAt", ""))).append('"');
      b.append(",\"lastCrashAt\":\"").append(escapeJson(sp.getString("lastCrashAt", ""))).append('"');
      b.append(",\"file\":\"").append(latest == null ? "" : escapeJson(latest.getName())).append('"');
      b.append(",\"head\":\"");
      if (latest != null) {
        // Only the first 1200 chars of the newest report are searched for the key line.
        String[] lines = readTruncated(latest, 1200).split("\n");
        String head = "";
        for (String line : lines) {
          if (line.startsWith("异常:") || line.startsWith("说明:")) {
            head = line;
            break;
          }
        }
        // Falls back to the first line; for empty text, split yields one empty string, so head
        // stays empty.
        if (head.length() == 0) head = lines.length > 0 ? lines[0] : "";
        b.append(escapeJson(head));
      }
      b.append("\"}");
    } catch (Throwable ignored) {
      // This fallback omits unseen, file and the time fields, so readers must tolerate their
      // absence.
      return "{\"count\":0,\"safeMode\":false,\"failCount\":0,\"head\":\"\"}";
    }
    return b.toString();
  }

  /** 清空诊断数据：崩溃文件、落盘面包屑、内存面包屑、恢复类 prefs 一律清掉。彻底吞异常 */
  public static void clearDiagnostics(Context ctx) {
    try {
      // 1. 删崩溃文件
      File[] crashes = listCrashFiles(ctx);
      for (int i = 0; i < crashes.length; i++) {
        try { crashes[i].delete(); } catch (Throwable ignored) {}
      }
      // 2. 删落盘面包屑
      try { new File(diagDir(ctx), "bread.txt").delete(); } catch (Throwable ignored) {}
      // 3. 清内存面包屑
      synchronized (LOCK) { breadcrumbs.clear(); breadCount = 0; }
      // 4. 清恢复类 prefs（崩溃标记 / 累计失败 / 安全模式）
      prefs(ctx).edit()
          .remove("lastCrashAt").remove("lastCrashFile")
          .putBoolean("crashUnseen", false)
          .putBoolean("safeMode", false)
          .putInt("failCount", 0)
          .commit();
    } catch (Throwable ignored) {}
  }

  /**
   * Returns crash files sorted oldest first by modification time. A missing or unreadable
   * directory gives an empty array, never null.
   */
  public static File[] listCrashFiles(Context ctx) {
    try {
      File dir = diagDir(ctx);
      File[] crashList = dir.listFiles(new CrashFileFilter());
      if (crashList == null) return new File[0];
      Arrays.sort(crashList, new FileAgeComparator());
      return crashList;
    } catch (Throwable ignored) {
      return new File[0];
    }
  }

  /**
   * Prefers the in-memory entries. Only when the list is empty and ctx is given does it read
   * bread.txt, up to 6000 chars. If both are empty it returns a fixed placeholder text.
   */
  public static String getRecentActions(Context ctx) {
    StringBuilder b = new StringBuilder();
    synchronized (LOCK) {
      if (breadcrumbs.isEmpty() && ctx != null) {
        String body = readTruncated(new File(diagDir(ctx), "bread.txt"), 6000);
        if (body.length() > 0) b.append(body);
      } else {
        Iterator it = breadcrumbs.iterator();
        while (it.hasNext()) b.append((String) it.next()).append('\n');
      }
    }
    if (b.length() == 0) return "（无记录）";
    return b.toString();
  }

  /**
   * Writes the report, records its time and name, and marks it unseen. It then prunes by age: with
   * 13 crash files, the 3 oldest are deleted and the newest 10 are kept.
   */
  public static void writeCrashFile(String text, String kind) {
    try {
      if (appContext == null) return;
      File dir = diagDir(appContext);
      String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      File crashFile = new File(dir, "crash-" + ts + "-" + kind + ".txt");
      writeFile(crashFile, text);
      try {
        prefs(appContext)
            .edit()
            .putString("lastCrashAt", timestamp())
            .putString("lastCrashFile", crashFile.getName())
            .putBoolean("crashUnseen", true)
            .commit();
      } catch (Throwable ignored) {}
      File[] crashes = listCrashFiles(appContext);
      if (crashes.length > 10) {
        for (int i = 0; i < crashes.length - 10; i++) {
          try { crashes[i].delete(); } catch (Throwable ignored) {}
        }
      }
    } catch (Throwable ignored) {}
  }

  /**
   * 写一份崩溃报告。全程吞异常，绝不影响调用方。
   * @param t 出问题的线程
   * @param e 异常本身
   */
  public static void writeCrashReport(Thread t, Throwable e) {
    try {
      StringBuilder report = new StringBuilder();
      report.append("学通 崩溃报告\n");
      report.append("时间: ").append(timestamp()).append('\n');
      report.append("版本: ").append(versionInfo).append('\n');
      report.append("设备: ").append(deviceInfo()).append('\n');
      String who = "?";
      if (t != null) who = t.getName() + " / id=" + t.getId();
      report.append("线程: ").append(who).append('\n');
      report.append("类型: ").append("uncaught").append('\n');
      report.append("异常: ").append(e == null ? "(null)" : e.toString()).append('\n');
      report.append("\n---- 堆栈 ----\n");
      if (e != null) {
        StackTraceElement[] frames = e.getStackTrace();
        // Keeps reports bounded: at most 60 top-level frames, then up to 5 nested causes with 20
        // frames each.
        for (int i = 0; i < frames.length && i < 60; i++) {
          report.append("  at ").append(frames[i].toString()).append('\n');
        }
        Throwable cause = e.getCause();
        int depth = 0;
        while (cause != null && depth < 5) {
          report.append("Caused by: ").append(cause.toString()).append('\n');
          StackTraceElement[] cframes = cause.getStackTrace();
          for (int i = 0; i < cframes.length && i < 20; i++) {
            report.append("  at ").append(cframes[i].toString()).append('\n');
          }
          cause = cause.getCause();
          depth++;
        }
      }
      report.append("\n---- 最近操作（最新在下） ----\n");
      // When appContext is null, only in-memory breadcrumbs can be listed, since the bread.txt
      // fallback needs a Context.
      report.append(getRecentActions(appContext)).append('\n');
      report.append("\n---- 提示 ----\n");
      report.append("本文件由 App 自动写入，仅存本机、不会上传。\n");
      report.append("下次打开「学通」会提示上次异常退出，可在「设置 → 诊断与日志」导出。\n");
      writeCrashFile(report.toString(), "uncaught");
    } catch (Throwable ignored) {}
  }

  /**
   * Manufacturer, model, Android release and SDK level, plus the first supported ABI, which is
   * empty when none is listed. Returns "unknown" on any error.
   */
  public static String deviceInfo() {
    try {
      String abi = "";
      if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
        abi = Build.SUPPORTED_ABIS[0];
      }
      return Build.MANUFACTURER
          + " "
          + Build.MODEL
          + " | Android "
          + Build.VERSION.RELEASE
          + " (SDK "
          + Build.VERSION.SDK_INT
          + ") | "
          + abi;
    } catch (Throwable ignored) {
      return "unknown";
    }
  }

  /**
   * Internal files/diag, created on demand. A null ctx throws here, which every caller either
   * catches or turns into an empty result.
   */
  public static File diagDir(Context ctx) {
    File d = new File(ctx.getFilesDir(), "diag");
    try {
      if (!d.exists()) d.mkdirs();
    } catch (Throwable ignored) {}
    return d;
  }

  /** JSON 字符串转义 */
  public static String escapeJson(String s) {
    // A null string becomes an empty string.
    if (s == null) return "";
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\':
          b.append("\\\\");
          break;
        case '"':
          b.append("\\\"");
          break;
        case '\n':
          b.append("\\n");
          break;
        case '\r':
          b.append("\\r");
          break;
        case '\t':
          b.append("\\t");
          break;
        default:
          // Control characters without a named escape are replaced by a space rather than escaped.
          if (c < 0x20) b.append(' ');
          else b.append(c);
      }
    }
    return b.toString();
  }

  /**
   * Reads in 4096-char chunks and stops once more than limit chars are buffered, then cuts to
   * limit and appends a truncation marker. Example: with limit 6000 on a 10000-char file it reads
   * 4096, then 8192, stops, and keeps 6000. A missing file or any read error gives an empty
   * string.
   */
  public static String readTruncated(File f, int limit) {
    BufferedReader fr = null;
    try {
      StringBuilder b = new StringBuilder();
      fr = new BufferedReader(new FileReader(f));
      char[] buf = new char[4096];
      int n;
      long read = 0;
      while ((n = fr.read(buf)) > 0) {
        read += n;
        b.append(buf, 0, n);
        if (read > limit) break;
      }
      String s = b.toString();
      if (s.length() > limit) s = s.substring(0, limit) + "\n…（已截断）";
      return s;
    } catch (Throwable ignored) {
      return "";
    } finally {
      try { if (fr != null) fr.close(); } catch (Throwable ignored) {}
    }
  }

  /**
   * All boot and crash flags live in the private yz_diag preferences file.
   */
  public static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences("yz_diag", Context.MODE_PRIVATE);
  }

  /**
   * Local-time "yyyy-MM-dd HH:mm:ss". A fresh formatter per call avoids sharing SimpleDateFormat,
   * which is not thread-safe.
   */
  public static String timestamp() {
    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    try {
      sdf.setTimeZone(TimeZone.getDefault());
    } catch (Throwable ignored) {}
    return sdf.format(new Date());
  }

  /**
   * Overwrites the file with UTF-8 bytes. Errors are swallowed, so the caller gets no signal if
   * the file is missing or partial.
   */
  public static void writeFile(File f, String text) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(f, false);
      fos.write(text.getBytes("UTF-8"));
      fos.flush();
    } catch (Throwable ignored) {
    } finally {
      try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
    }
  }
}
