/*
 * Saves a base64 payload from the caller as a named file and returns its URI string. On API 29 and
 * later it inserts a pending MediaStore Downloads row, writes the bytes and then publishes the
 * row. On older releases it writes into a cache subfolder and shares the file through a
 * FileProvider URI. The toast and the optional viewer launch are posted to the UI thread, so save
 * can run on a worker thread and returns before they happen.
 */
package com.zenmerix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves base64-encoded downloads.
 *
 * <p>On API 29+ the file goes to the public Downloads collection via MediaStore. Below that it is
 * written to the app cache and exposed through a FileProvider.
 */
final class WebifyFiles {

  private WebifyFiles() {}

  /**
   * Writes the decoded {@code base64} as {@code filename} and toasts {@code toast} if given.
   * Returns the saved file's URI string. Throws on any failure. The toast and the optional
   * open-intent run on the UI thread.
   */
  static String save(Activity activity, String filename, String mime, String base64, String toast, boolean open)
      throws Exception {
    // Replaces path separators, characters that filesystems reject and control characters with
    // underscores before trimming. For example, "a/b:c?.pdf" becomes "a_b_c_.pdf", so the name
    // cannot leave the target folder.
    String safe = filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    if (safe.isEmpty()) safe = "download";
    String type = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
    // Decoding happens before any storage is touched, so a malformed payload throws without
    // creating a file or a row.
    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

    Uri saved;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentResolver resolver = activity.getContentResolver();
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
      values.put(MediaStore.MediaColumns.MIME_TYPE, type);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
      // Marks the row pending so other apps do not see a half-written file. The update below
      // clears the flag once the bytes are written; a failed write deletes the row.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      saved = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (saved == null) throw new IllegalStateException("MediaStore insert failed");
      try (OutputStream out = resolver.openOutputStream(saved)) {
        if (out == null) throw new IllegalStateException("no output stream");
        out.write(bytes);
      } catch (Exception e) {
        resolver.delete(saved, null, null);
        throw e;
      }
      values.clear();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(saved, values, null, null);
    } else {
      File dir = new File(activity.getCacheDir(), "downloads");
      // Fails only when the folder is missing and cannot be created. An existing folder is reused.
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("mkdir failed");
      // A file with the same name in this folder is overwritten.
      File file = new File(dir, safe);
      try (FileOutputStream out = new FileOutputStream(file)) {
        out.write(bytes);
      }
      // The authority is the package name plus ".fileprovider", which must match a FileProvider
      // registered under that authority or this call throws.
      saved = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }

    // An effectively final copy, because the lambda below cannot capture saved, which is assigned
    // in two branches.
    Uri result = saved;
    activity.runOnUiThread(() -> {
      if (toast != null && !toast.isEmpty()) {
        Toast.makeText(activity, toast, Toast.LENGTH_SHORT).show();
      }
      if (open) {
        Intent view = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(result, type)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          activity.startActivity(view);
        } catch (ActivityNotFoundException ignored) {
          // No app can open this file type; the file is already saved, so it's not an error.
        }
      }
    });
    return result.toString();
  }
}
