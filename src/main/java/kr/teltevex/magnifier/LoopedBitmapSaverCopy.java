package kr.teltevex.magnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Same as LoopedBitmapSaver and used by saveBitmap: compresses at quality 100, then sends 0 or -1
 * to the handler.
 */
final class LoopedBitmapSaverCopy implements Runnable {
  final File file;

  final Bitmap bitmap;

  final Handler handler;

  final Context context;

  final View rootView;

  LoopedBitmapSaverCopy(File f, Bitmap b, Handler h, Context ctx, View root) {
    file = f;
    bitmap = b;
    handler = h;
    context = ctx;
    rootView = root;
  }

  @Override public void run() {
    // The looper lets the catch block show a Toast from this worker thread.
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
    // Blocks until this thread's looper quits, which the handler does after taking the result, and
    // only then does the next line run.
    handler.post(Looper.myLooper()::quitSafely);
    Looper.loop();
    CaptureUtils.saving = false;
  }
}
