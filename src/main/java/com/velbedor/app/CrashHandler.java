/*
 * Writes a crash report first, then hands the crash to the handler that was the default before
 * this one. It returns as soon as that handler returns normally. If there was no previous handler,
 * or it threw, the process is killed and then exits with status 10. Each stage swallows its own
 * errors so the later ones still run.
 */
package com.velbedor.app;

import android.os.Process;

/** 默认未捕获异常处理：先写崩溃报告，再交回给原处理器；没有原处理器时结束进程 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
  public final Thread.UncaughtExceptionHandler prev;

  public CrashHandler(Thread.UncaughtExceptionHandler prev) {
    this.prev = prev;
  }

  @Override
  public final void uncaughtException(Thread t, Throwable e) {
    try {
      CrashReporter.writeCrashReport(t, e);
    } catch (Throwable ignored) {}
    try {
      if (prev != null) {
        prev.uncaughtException(t, e);
        return;
      }
    } catch (Throwable ignored) {}
    try {
      Process.killProcess(Process.myPid());
    } catch (Throwable ignored) {}
    try {
      System.exit(10);
    } catch (Throwable ignored) {}
  }
}
