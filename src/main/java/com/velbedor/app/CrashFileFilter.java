/*
 * Accepts only names of the form crash-*.txt, so listing, pruning and clearing crash reports never
 * touch other files in the diag directory.
 */
package com.velbedor.app;

import java.io.File;
import java.io.FilenameFilter;

/** 仅保留「我们自己写的」崩溃报告（前缀固定），避免误删别的文件 */
public final class CrashFileFilter implements FilenameFilter {
  @Override
  public final boolean accept(File dir, String name) {
    return name != null && name.startsWith("crash-") && name.endsWith(".txt");
  }
}
