/*
 * Receives LoopedBitmapSaver's result for captureScreen. It dismisses the progress dialog and
 * writes GPS EXIF tags into a JPEG when a location was given. On what 0 it records the path for
 * shareCapture, has the file scanned, frees the root view's drawing cache and reports success. A
 * NullPointerException there becomes an error message, and CaptureUtils.saving is cleared on every
 * path.
 */
package kr.teltevex.magnifier;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.IOException;

final class LocationSaveHandler extends Handler {
  final ProgressDialog dialog;

  final Location loc;

  final String path;

  final String file;

  final Context context;

  final View rootView;

  LocationSaveHandler(ProgressDialog progressDialog, Location loc, String path, String file, Context ctx, View root) {
    dialog = progressDialog;
    this.loc = loc;
    this.path = path;
    this.file = file;
    context = ctx;
    rootView = root;
  }

  @Override public void handleMessage(Message msg) {
    try {
      if (dialog != null && dialog.isShowing()) {
        dialog.dismiss();
      }
    } catch (IllegalArgumentException ex) {
      ex.printStackTrace();
    }
    // Runs for any msg.what; PNG files get no EXIF tags. toExifCoordinate drops the sign, so the
    // ref tags carry it: latitude -33.5 is stored as "33/1,30/1,0/1000," with ref S.
    if (!CaptureUtils.usePng && loc != null) {
      try {
        ExifInterface exif = new ExifInterface(path + file);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, CaptureUtils.toExifCoordinate(loc.getLatitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, loc.getLatitude() < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, CaptureUtils.toExifCoordinate(loc.getLongitude()));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, loc.getLongitude() < 0 ? "W" : "E");
        exif.saveAttributes();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    try {
      if (msg.what == 0) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("capturepath", path + file);
        editor.apply();
        CaptureUtils.scanFile(context, path + file, CaptureUtils.usePng ? "image/png" : "image/jpeg");
        // Releases the drawing cache that captureScreen stamped and saved.
        rootView.getRootView().destroyDrawingCache();
        CaptureUtils.showMessage(context, rootView, context.getString(R.string.capture_done) + "\n" + path + file, false);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace();
      CaptureUtils.showMessage(context, rootView, context.getString(R.string.save_nofile), true);
    }
    CaptureUtils.saving = false;
  }
}
