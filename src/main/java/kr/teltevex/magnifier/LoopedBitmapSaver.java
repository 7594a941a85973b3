/*
 * Writes a bitmap to a file on its own thread at quality 100, in the format CaptureUtils.usePng
 * picks. It then sends what 0 on success, or -1 on any exception, to the result handler.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

final class LoopedBitmapSaver implements Runnable {
  final File file;

  final Bitmap bitmap;

  final Handler handler;

  final Context context;

  final View rootView;

  LoopedBitmapSaver(File f, Bitmap b, Handler h, Context ctx, View root) {
    file = f;
    bitmap = b;
    handler = h;
    context = ctx;
    rootView = root;
  }

  @Override public void run() {
    // Gives this worker a looper so the Toast in showMessage can be created here on failure.
    Looper.prepare();
    try {
      try (FileOutputStream fileOutput = new FileOutputStream(file.getAbsolutePath())) {
        bitmap.compress(CaptureUtils.usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fileOutput);
      }
      handler.sendEmptyMessage(0);
    } catch (Exception ex) {
      ex.printStackTrace();
      handler.sendEmptyMessage(-1);
      CaptureUtils.showMessage(context, rootView, context.getString(R.string.save_nofile), true);
    }
    // The looper quits once the handler has taken the result; loop() blocks until then, and only
    // then does the next line run.
    handler.post(Looper.myLooper()::quitSafely);
    Looper.loop();
    // Resets the flag after the loop ends, as the handler also does.
    CaptureUtils.saving = false;
  }
}
