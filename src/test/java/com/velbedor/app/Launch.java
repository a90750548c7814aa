/*
 * Runs the app under Robolectric as a command-line harness. main runs the single test, which
 * launches MainActivity, marks the boot healthy, prints identity lines, then turns each line of
 * standard input into a reflective call on the YzDiag bridge and prints the result. The test ends
 * the process itself, with status 0 once input runs out.
 */
package com.velbedor.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric is the host. Its WebView runs no JavaScript, so this plays the page's
 * part: each line of standard input, "method [argument]", is called on the YzDiag bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  public static void main(String[] args) {
    // run() ends the process itself; getting here means the start failed.
    for (Failure f : JUnitCore.runClasses(Launch.class).getFailures()) System.err.println(f.getTrace());
    System.exit(1);
  }

  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = Shadows.shadowOf(activity.webView);
    String url = web.getLastLoadedUrl();
    // Robolectric's WebView never finishes loading the page, so the callback is fired by hand, as
    // it would be after a real load.
    activity.webView.getWebViewClient().onPageFinished(activity.webView, url);
    System.out.println("application: " + activity.getApplication().getClass().getName());
    System.out.println("version: " + CrashReporter.versionInfo);
    System.out.println("page: " + url);
    Object bridge = web.getJavascriptInterface("YzDiag");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.length() == 0) continue;
      // Text after the first space is passed as one String argument: "bread open settings" calls
      // bread("open settings"), while "summary" calls the no-argument summary().
      int sp = line.indexOf(' ');
      String name = sp < 0 ? line : line.substring(0, sp);
      try {
        Object result;
        if (sp < 0) {
          result = bridge.getClass().getMethod(name).invoke(bridge);
        } else {
          Method m = bridge.getClass().getMethod(name, String.class);
          result = m.invoke(bridge, line.substring(sp + 1));
        }
        System.out.println(name + " -> " + result);
      } catch (NoSuchMethodException e) {
        System.out.println(name + ": no such method");
      }
    }
    System.out.flush();
    System.exit(0);
  }
}
