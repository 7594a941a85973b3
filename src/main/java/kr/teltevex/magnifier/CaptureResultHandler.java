/*
 * Receives the result that LoopedBitmapSaver sends for saveBitmap. It dismisses the progress
 * dialog if one is showing. On what 0 it shows the saved path, has the media scanner index the
 * file and stores the full path under "capturepath" for shareCapture. Whatever the result, it
 * clears CaptureUtils.saving so the next save may start.
 */
package kr.teltevex.magnifier;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

final class CaptureResultHandler extends Handler {
  final ProgressDialog dialog;

  final Context context;

  final View rootView;

  final String path;

  final String file;

  CaptureResultHandler(ProgressDialog progressDialog, Context ctx, View root, String path, String file) {
    dialog = progressDialog;
    context = ctx;
    rootView = root;
    this.path = path;
    this.file = file;
  }

  @Override public void handleMessage(Message msg) {
    // dismiss throws IllegalArgumentException when the dialog's window is already gone; it is
    // logged.
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    }
    if (msg.what == 0) {
      CaptureUtils.showMessage(context, rootView, context.getString(R.string.capture_done) + "\n" + path + file, false);
      CaptureUtils.scanFile(context, path + file, CaptureUtils.usePng ? "image/png" : "image/jpeg");
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putString("capturepath", path + file);
      editor.apply();
    }
    CaptureUtils.saving = false;
  }
}
