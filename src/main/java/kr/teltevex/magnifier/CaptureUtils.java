/*
 * Saves bitmaps as timestamped PNG or JPEG files in a smart-tools folder on external storage,
 * either a given bitmap or a stamped grab of the screen. Each save checks storage and folder,
 * shows a progress dialog, sets saving and hands the write to LoopedBitmapSaver on a new thread.
 * That thread's result handler reports the outcome and, on success, calls scanFile and records the
 * path that shareCapture later sends.
 */
package kr.teltevex.magnifier;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;

public class CaptureUtils {
  /**
   * While true, both save methods return false at once; it is set just before a save thread starts
   * and cleared by the result handler and by the saver thread.
   */
  static boolean saving = false;

  /**
   * Picks the extension, the compression format, the scanner MIME type and whether GPS EXIF tags
   * are written (JPEG only).
   */
  static boolean usePng = true;

  /**
   * Formats a coordinate as EXIF degree, minute and second rationals without its sign; seconds
   * keep three decimals, truncated. Example: 37.5625 gives 37, then 0.5625*60 = 33.75 so 33, then
   * 0.75*60 = 45, hence "37/1,33/1,45000/1000,".
   */
  static String toExifCoordinate(double coordinate) {
    StringBuilder sb = new StringBuilder(20);
    double tmp = Math.abs(coordinate);
    int deg = (int) tmp;
    tmp = tmp * 60 - deg * 60;
    int min = (int) tmp;
    tmp = tmp * 60 - min * 60;
    sb.append(deg);
    sb.append("/1,");
    sb.append(min);
    sb.append("/1,");
    sb.append((int) (tmp * 1000));
    sb.append("/1000,");
    return sb.toString();
  }

  public static void shareCapture(Context context, String shareTitle) {
    // Reads the path a result handler stored after a successful save; the empty default means
    // there is nothing to share.
    String fileLoc = PreferenceManager.getDefaultSharedPreferences(context).getString("capturepath", "");
    if (!fileLoc.equals("")) {
      try {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          uri = FileProvider.getUriForFile(context, "kr.teltevex.magnifier.provider", new File(fileLoc));
        } else {
          uri = Uri.fromFile(new File(fileLoc));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, shareTitle));
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    } else {
      Toast.makeText(context, "No screenshot to share !", Toast.LENGTH_LONG).show();
    }
  }

  static void scanFile(Context ctx, String path, String mime) {
    MediaScanClient scannerClient = new MediaScanClient(path, mime);
    MediaScannerConnection conn = new MediaScannerConnection(ctx, scannerClient);
    try {
      // Set before connect() because onMediaScannerConnected calls scanner.scanFile.
      scannerClient.scanner = conn;
      conn.connect();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns true once the save thread is started. Returns false if a save is running, or if
   * storage or the folder is unavailable; the last two also show an error message and vibrate. ctx
   * must be an AppCompatActivity for the cast below.
   */
  public static boolean saveBitmap(Context ctx, View rootView, Bitmap bitmap, String fileName) {
    if (saving) {
      return false;
    }
    int resultStringId;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      String root = Environment.getExternalStorageDirectory().getAbsolutePath();
      File dirEx = new File(root + "/smart-tools/");
      if (dirEx.isDirectory() || dirEx.mkdirs()) {
        // The timestamp is to the second, so a same-named save within one second reuses the file,
        // which is deleted first.
        String imgName = fileName + "_" + DateFormat.format("yyyyMMdd_kkmmss" , System.currentTimeMillis()) + (usePng ? ".png" : ".jpg");
        File file = new File(root + "/smart-tools/" + imgName);
        boolean isActivityFinishing = ((AppCompatActivity) ctx).isFinishing();
        ProgressDialog progressDialog = null;
        // A finishing activity gets no dialog; the handler then receives null.
        if (!isActivityFinishing) {
          progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.waiting), true, true);
        }
        CaptureResultHandler handler = new CaptureResultHandler(progressDialog, ctx, rootView, root + "/smart-tools/", imgName);
        if (file.exists()) {
          file.delete();
        }
        saving = true;
        new Thread(new LoopedBitmapSaver(file, bitmap, handler, ctx, rootView)).start();
        return true;
      } else {
        resultStringId = R.string.save_nofolder;
      }
    } else {
      resultStringId = R.string.save_unmounted;
    }
    showMessage(ctx, rootView, ctx.getString(resultStringId), true);
    return false;
  }

  /**
   * Uses a Toast while notifications are enabled, else a Snackbar on rootView with newlines turned
   * into two spaces; errors add a 150 ms vibration. RuntimeExceptions are logged.
   */
  static void showMessage(Context ctx, View rootView, String text, Boolean isError) {
    try {
      if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
      } else {
        Snackbar.make(rootView, text.replace("\n", "  "), Snackbar.LENGTH_LONG).show();
      }
      if (isError) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ((Vibrator) (ctx.getSystemService(Context.VIBRATOR_SERVICE))).vibrate(
              VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE)
          );
        } else {
          ((Vibrator) (ctx.getSystemService(Context.VIBRATOR_SERVICE))).vibrate(150);
        }
      }
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }

  public static boolean isStorageMounted() {
    try {
      return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    } catch (NullPointerException ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Like saveBitmap, but saves the window's drawing cache with text stamped on top and reports
   * through LocationSaveHandler without a location. It also refuses a null ctx or rootView.
   */
  public static boolean captureScreen(Context ctx, View rootView, String fileName) {
    if (saving || ctx == null || rootView == null) {
      return false;
    }
    int resultStringId;
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      String root = Environment.getExternalStorageDirectory().getAbsolutePath();
      File dirEx = new File(root + "/smart-tools/");
      if (dirEx.isDirectory() || dirEx.mkdirs()) {
        String imgName = fileName + "_" + DateFormat.format("yyyyMMdd_kkmmss" , System.currentTimeMillis()) + (usePng ? ".png" : ".jpg");
        File file = new File(root + "/smart-tools/" + imgName);
        rootView.getRootView().buildDrawingCache();
        Bitmap bitmap = rootView.getRootView().getDrawingCache();
        try {
          // Stamp a text label centered at the top of the screenshot
          float scale = ctx.getResources().getDisplayMetrics().density;
          String authorStr = AppUtils.getCurrentTimeText(ctx);
          Canvas c = new Canvas(bitmap);
          Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
          paint.setColor(Color.LTGRAY);
          paint.setTextSize((int) (15 * scale));
          paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
          if (authorStr != null) {
            Rect bounds = new Rect();
            paint.getTextBounds(authorStr, 0, authorStr.length(), bounds);
            // The text is 15 dp; x centres it, and the baseline sits one text height plus 1.6 dp,
            // minus 1, below the top. At density 2 that is 30 px text and y = height + 2.
            c.drawText(authorStr, (bitmap.getWidth() - bounds.width()) / 2, bounds.height() + (int) (1.6f * scale) - 1, paint);
          }
        } catch (NullPointerException ex) {
          ex.printStackTrace();
        }
        boolean isActivityFinishing = ((AppCompatActivity) ctx).isFinishing();
        ProgressDialog progressDialog = null;
        if (!isActivityFinishing) {
          progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.waiting), true, true);
        }
        LocationSaveHandler handler = new LocationSaveHandler(progressDialog, null, root + "/smart-tools/", imgName, ctx, rootView);
        if (file.exists()) {
          file.delete();
        }
        saving = true;
        new Thread(new LoopedBitmapSaver(file, bitmap, handler, ctx, rootView)).start();
        return true;
      } else {
        resultStringId = R.string.save_nofolder;
      }
    } else {
      resultStringId = R.string.save_unmounted;
    }
    showMessage(ctx, rootView, ctx.getString(resultStringId), true);
    return false;
  }
}
