/*
 * A content provider that serves files from a single export directory, addressed by a content URI
 * whose one path segment is the encoded file name. uriFor builds such URIs and resolve maps them
 * back to a File under base. openFile and getType answer other apps' requests. Query, insert,
 * update and delete do nothing.
 */
package com.velbedor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 壳 App 的「导出中转站」。
 *
 * 以只读方式把导出目录下的文件通过 content:// URI 提供给其它程序（分享/打开等）。
 * 只放行纯文件名：文件名含路径分隔符或 ".." 时拒绝。
 */
public class ExportProvider extends ContentProvider {

  /** 必须与 AndroidManifest.xml 里 provider 的 android:authorities 完全一致 */
  public static final String AUTHORITY = "com.velbedor.app.files";

  /** 导出文件的根目录：优先私有目录 Android/data/<pkg>/files/Download，取不到时用内部 files/export。 */
  public static File base(Context ctx) {
    // base is evaluated on every resolve, so the directory is recreated if it was removed.
    File dir = null;
    try { dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); } catch (Throwable ignored) {}
    if (dir == null) dir = new File(ctx.getFilesDir(), "export");
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  /** 把 content:// URI 的路径尾段解析成导出目录下的真实 File（做安全核验） */
  private File resolve(Uri uri) {
    String enc = uri.getLastPathSegment();
    if (enc == null) return null;
    String name;
    try { name = Uri.decode(enc); } catch (Throwable t) { name = enc; }
    // Names must be 1 to 200 chars long. Any ".." substring is refused, so a name like a..b is
    // rejected too, not only parent references.
    if (name.length() == 0 || name.length() > 200) return null;
    // 安全核验：拒绝路径穿越与父目录，只放行纯文件名
    if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return null;
    if (name.equals(".") || name.equals("..") || name.contains("..")) return null;
    return new File(base(getContext()), name);
  }

  /** 把一个文件名编码成本 Provider 的 content:// URI */
  public static Uri uriFor(String fileName) {
    String safe = (fileName == null) ? "" : fileName;
    // Uri.encode escapes slashes and spaces so the name stays one path segment. A null name
    // becomes empty, which resolve rejects.
    return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(safe));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = resolve(uri);
    if (f == null || !f.isFile()) throw new FileNotFoundException("文件不存在");
    // The file is always opened read-only, whatever mode the caller asked for.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    if (name == null) return "application/octet-stream";
    String ext = "";
    int d = name.lastIndexOf('.');
    // The MIME type comes from the lowercased extension, so report.TXT maps like txt. A name
    // without a dot, or with an unknown extension, gets application/octet-stream.
    if (d >= 0) ext = name.substring(d + 1).toLowerCase();
    String mt = null;
    try { mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext); } catch (Throwable ignored) {}
    return (mt == null || mt.length() == 0) ? "application/octet-stream" : mt;
  }

  /**
   * Only file access is supported; these return null or 0 and change nothing.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
