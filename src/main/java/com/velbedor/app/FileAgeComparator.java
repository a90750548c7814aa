/*
 * Orders File objects by last-modified time, oldest first; equal times compare as 0.
 */
package com.velbedor.app;

import java.io.File;
import java.util.Comparator;

/** 按「最后修改时间」从旧到新（升序） */
public final class FileAgeComparator implements Comparator {
  @Override
  public final int compare(Object a, Object b) {
    File fa = (File) a;
    File fb = (File) b;
    return Long.compare(fa.lastModified(), fb.lastModified());
  }
}
