/*
 * Exercises the app under Robolectric by launching MainActivity and driving diagnostics through
 * the same DiagBridge object the page receives. The tests cover launch wiring, safe-mode counting,
 * crash files and their pruning, breadcrumb throttling and batching, report layout, back handling,
 * flushing on pause and export through ExportProvider. CrashReporter keeps static state across
 * tests in one process, so the hooks reset it around each test.
 */
package com.velbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  // CrashReporter's statics outlive a test under Robolectric, and each test's App installs the
  // crash handler anew.
  @Before
  public void resetBreadcrumbs() {
    // Emptying the breadcrumbs, the count and the throttle time gives each test fresh in-memory
    // state.
    CrashReporter.breadcrumbs.clear();
    CrashReporter.breadCount = 0;
    CrashReporter.lastBreadAt = 0L;
  }

  @After
  public void resetHandler() {
    CrashReporter.handlerInstalled = false;
  }

  /**
   * setup() runs create, start and resume, so each call is one full launch that marks a boot
   * started.
   */
  static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  static DiagBridge bridge(MainActivity activity) {
    // Returns the very object MainActivity registered, so calls made here are the ones page
    // JavaScript would reach.
    return (DiagBridge) Shadows.shadowOf(activity.webView).getJavascriptInterface("YzDiag");
  }

  static String[] crashFiles(MainActivity activity) {
    // Sorting by name puts the timestamped names in time order, which the names[0] and names[9]
    // checks below depend on.
    String[] names = CrashReporter.diagDir(activity).list(new CrashFileFilter());
    Arrays.sort(names);
    return names;
  }

  @Test
  public void startJoinsAppCrashHandlerAndPage() throws Exception {
    MainActivity activity = launch();
    assertTrue(activity.getApplication() instanceof App);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    // versionInfo is expected to begin with the version name and code, here "1.0 (1)".
    assertTrue(CrashReporter.versionInfo, CrashReporter.versionInfo.startsWith("1.0 (1)"));
    ShadowWebView web = Shadows.shadowOf(activity.webView);
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
    assertTrue(bridge(activity) != null);
    // Opening the asset proves index.html is packaged, since the shadow WebView never reads it.
    activity.getAssets().open("index.html").close();
  }

  @Test
  public void safeModeAfterThreeUnfinishedLaunchesAndHealthyBootResetsFailCount() {
    // No launch here ever gets onPageFinished, so each one stays unfinished. The third launch sees
    // two earlier failures, and the fourth sees three, which turns safe mode on.
    for (int i = 0; i < 2; i++) launch();
    assertTrue(bridge(launch()).summary().contains("\"safeMode\":false,\"failCount\":2"));
    MainActivity fourth = launch();
    assertTrue(bridge(fourth).summary().contains("\"safeMode\":true,\"failCount\":3"));
    fourth.webView.getWebViewClient().onPageFinished(fourth.webView, "file:///android_asset/index.html");
    // Safe mode stays on; only the failure count goes back to 0.
    assertTrue(bridge(fourth).summary().contains("\"safeMode\":true,\"failCount\":0"));
  }

  @Test
  public void uncaughtCrashIsReportedAndOnlyTheNewestTenKept() throws Exception {
    MainActivity activity = launch();
    bridge(activity).bread("open settings");
    File dir = CrashReporter.diagDir(activity);
    for (int i = 0; i < 12; i++) {
      // Twelve old reports stamped 000010 to 000021, with modification times one second apart in
      // the same order.
      File old = new File(dir, "crash-20200101-0000" + (10 + i) + "-uncaught.txt");
      CrashReporter.writeFile(old, "old");
      old.setLastModified(1000000000000L + i * 1000L);
    }
    // Calls the installed CrashHandler directly, as the runtime would for an uncaught throw,
    // without ending the test.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
        Thread.currentThread(),
        new RuntimeException("boom", new IllegalStateException("root cause")));

    String[] names = crashFiles(activity);
    // Twelve old files plus one new file make thirteen. Keeping ten removes the three oldest by
    // modification time, 000010 to 000012, so 000013 comes first and the new file, whose name
    // sorts last, is names[9].
    assertEquals(10, names.length);
    assertEquals("crash-20200101-000013-uncaught.txt", names[0]);
    String newest = names[9];
    assertTrue(newest, newest.matches("crash-\\d{8}-\\d{6}-uncaught\\.txt"));
    String text = CrashReporter.readTruncated(new File(dir, newest), 100000);
    assertTrue(text.contains("异常: java.lang.RuntimeException: boom\n"));
    assertTrue(text.contains("Caused by: java.lang.IllegalStateException: root cause\n"));
    // Recorded actions appear in the crash text after two spaces, which shows the earlier bread
    // call was captured.
    assertTrue(text.contains("  open settings\n"));
    String summary = bridge(activity).summary();
    // The summary flags an unseen report and quotes the newest file's first line as head.
    assertTrue(summary, summary.contains("\"unseen\":true"));
    assertTrue(summary, summary.contains("\"file\":\"" + newest + "\",\"head\":\"异常: java.lang.RuntimeException: boom\""));
  }

  @Test
  public void renderProcessGoneWritesRenderReport() {
    MainActivity activity = launch();
    // A hand-built detail with didCrash true selects the crash wording rather than the
    // memory-reclaim wording.
    RenderProcessGoneDetail crashed = new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    };
    assertTrue(activity.webView.getWebViewClient().onRenderProcessGone(activity.webView, crashed));
    String[] names = crashFiles(activity);
    assertEquals(1, names.length);
    assertTrue(names[0], names[0].endsWith("-render.txt"));
    assertTrue(bridge(activity).summary().contains("\"head\":\"说明: WebView 渲染进程崩溃\""));
    // Besides the render file, the reason is also added as a breadcrumb with its own prefix.
    assertTrue(CrashReporter.getRecentActions(activity).contains("渲染进程崩溃：WebView 渲染进程崩溃"));
  }

  @Test
  public void breadcrumbsAreThrottledCutBatchedAndReadBack() {
    MainActivity activity = launch();
    DiagBridge bridge = bridge(activity);
    File bread = new File(CrashReporter.diagDir(activity), "bread.txt");
    bridge.bread("first");
    // Sent right after "first" without resetting lastBreadAt, so the throttle drops it.
    bridge.bread("dropped within 120 ms");
    char[] longAction = new char[200];
    Arrays.fill(longAction, 'x');
    for (int i = 0; i < 10; i++) {
      // Resetting lastBreadAt before each call gets past the throttle, so all ten are recorded.
      CrashReporter.lastBreadAt = 0L;
      bridge.bread(i == 0 ? new String(longAction) : "tap " + i);
    }
    // One kept entry plus ten gives eleven in memory, and the dropped one is absent.
    assertEquals(11, CrashReporter.breadcrumbs.size());
    assertFalse(CrashReporter.getRecentActions(activity).contains("dropped"));
    // Index 1 is the 200-character action, cut to its first 160 characters after the two-space
    // separator.
    assertTrue(((String) CrashReporter.breadcrumbs.get(1)).endsWith("  " + new String(longAction, 0, 160)));
    // Eleven entries are still held only in memory; nothing has been written yet.
    assertFalse(bread.exists());
    CrashReporter.lastBreadAt = 0L;
    bridge.bread("twelfth");
    String flushed = CrashReporter.readTruncated(bread, 100000);
    // The twelfth entry triggers a write of the whole batch, which gives twelve lines in
    // bread.txt.
    assertEquals(12, flushed.split("\n").length);
    // A new process starts with no breadcrumbs in memory and reads bread.txt back.
    CrashReporter.breadcrumbs.clear();
    // With memory emptied, report must take its bread text from the file, JSON-escaped.
    assertTrue(bridge.report().contains("\"bread\":\"" + CrashReporter.escapeJson(flushed) + "\""));
  }

  @Test
  public void reportListsCrashesOldestFirstAndClearResetsAll() {
    MainActivity activity = launch();
    DiagBridge bridge = bridge(activity);
    File dir = CrashReporter.diagDir(activity);
    char[] big = new char[7000];
    Arrays.fill(big, 'y');
    File older = new File(dir, "crash-20200101-000000-render.txt");
    CrashReporter.writeFile(older, new String(big));
    // Order follows modification time, not name. The render file's name sorts later, but its time
    // is sixty seconds earlier, so it is listed first.
    older.setLastModified(1000000000000L);
    File newer = new File(dir, "crash-20190101-000000-uncaught.txt");
    CrashReporter.writeFile(newer, "second");
    newer.setLastModified(1000000060000L);
    bridge.bread("report");
    CrashReporter.flushBreadcrumbs(activity);

    String report = bridge.report();
    assertTrue(report, report.startsWith("{\"crashes\":[{\"file\":\"crash-20200101-000000-render.txt\",\"size\":7000,"));
    // Text beyond 6000 characters is cut there and marked, while size still gives the full 7000.
    assertTrue(report.contains("\"text\":\"" + new String(big, 0, 6000) + "\\n…（已截断）\"},{\"file\":\"crash-20190101-000000-uncaught.txt\""));
    assertTrue(report.contains("\"text\":\"second\"}],\"bread\":"));
    // This test's single launch gives bootCount 1 and no failures.
    assertTrue(report.contains("\"state\":{\"safeMode\":false,\"failCount\":0,\"bootCount\":1,"));

    // clear removes crash files, bread.txt and the in-memory breadcrumbs together, and the summary
    // drops back to zero.
    bridge.clear();
    assertEquals(0, crashFiles(activity).length);
    assertFalse(new File(dir, "bread.txt").exists());
    assertTrue(CrashReporter.breadcrumbs.isEmpty());
    assertTrue(bridge.summary().startsWith("{\"count\":0,\"unseen\":false,\"safeMode\":false,\"failCount\":0,"));
  }

  @Test
  public void backGoesBackInHistoryElseFinishes() {
    MainActivity activity = launch();
    ShadowWebView web = Shadows.shadowOf(activity.webView);
    // The shadow reports history on demand, so onBackPressed reaches both branches of goBack.
    web.setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    web.setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void pauseFlushesBreadcrumbsAndResumeRuns() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    bridge(controller.get()).bread("leave");
    // Pausing flushes even a single breadcrumb, far below the twelve-entry batch.
    controller.pause();
    assertTrue(CrashReporter.readTruncated(new File(CrashReporter.diagDir(controller.get()), "bread.txt"), 1000).endsWith("  leave\n"));
    // Resume only has to run without error; the blur calls are not checked.
    controller.resume();
  }

  @Test
  public void exportSharesTheReportThroughTheProvider() throws Exception {
    MainActivity activity = launch();
    DiagBridge bridge = bridge(activity);
    bridge.bread("export");
    String name = bridge.export();
    assertTrue(name, name.matches("diag-\\d{8}-\\d{6}\\.json"));
    Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the original ACTION_SEND intent, so its extras and grant flag are read
    // from that inner intent.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/json", send.getType());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content://com.velbedor.app.files/" + name, uri.toString());
    ContentResolver resolver = activity.getContentResolver();
    assertEquals("application/json", resolver.getType(uri));
    InputStream in = resolver.openInputStream(uri);
    String json = new String(in.readAllBytes(), "UTF-8");
    in.close();
    // Reading through the provider must return exactly what report() produces now.
    assertEquals(bridge.report(), json);
  }

  @Test
  public void providerRefusesUnsafeNamesAndDirectories() throws Exception {
    MainActivity activity = launch();
    File base = ExportProvider.base(activity);
    // Each refused name but the empty one would otherwise reach an existing file or folder.
    new File(base, "sub").mkdirs();
    CrashReporter.writeFile(new File(base, "sub/x.json"), "{}");
    CrashReporter.writeFile(new File(base, "a..json"), "{}");
    ContentResolver resolver = activity.getContentResolver();
    // The refused forms are a path into a subfolder, the same path with an encoded slash, a name
    // containing two dots, an empty name and a directory; each must fail with
    // FileNotFoundException.
    for (String name : new String[] {"sub/x.json", "sub%2Fx.json", "a..json", "", "sub"}) {
      try {
        resolver.openFileDescriptor(ExportProvider.uriFor(name), "r").close();
        fail(name);
      } catch (FileNotFoundException expected) {
      }
    }
    // A name with no extension falls back to the generic binary type.
    assertEquals("application/octet-stream", resolver.getType(ExportProvider.uriFor("noext")));
  }
}
