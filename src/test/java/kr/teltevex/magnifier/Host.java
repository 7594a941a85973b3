/*
 * Test helper that stands in for the launcher and the device. start() sets permissions, device
 * features and the app's lingering statics, then runs the activity through setup. surface()
 * replays the SurfaceHolder callbacks with a camera that has preview sizes, flash modes and zoom.
 * stop() tears all of it down. The controller is static and shared, so a test calls start before
 * surface and calls stop in its teardown.
 */
package kr.teltevex.magnifier;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/** Starts the app as its launcher does and plays the device's part: the host, not the app. */
final class Host {
  /**
   * Set by start and cleared by stop; surface and stop both act on this one activity.
   */
  static ActivityController<SmartMagnifier> controller;

  /** The launcher's intent, resolved through the manifest. */
  static Intent launcherIntent() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // get(0) requires the manifest to declare a launcher activity; the first match is used.
    ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
    return intent.setClassName(app, info.activityInfo.name);
  }

  /** A device with a camera permission, a flash and a back camera, then create, start, resume. */
  static SmartMagnifier start() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    // The start has the camera permission, and the device reports a flash.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    // statics that outlive an activity, as a fresh process has them
    SmartMagnifier.autofocusEnabled = true;
    AppUtils.maxZoom = 5;
    CaptureUtils.saving = false;
    // setup() runs create, start, postCreate, resume and visible in that order.
    controller = Robolectric.buildActivity(SmartMagnifier.class, launcherIntent()).setup();
    return controller.get();
  }

  /** The preview surface is created and changed, as a device does, with a camera that zooms. */
  static Camera surface(SmartMagnifier activity) {
    CameraMag view = activity.findViewById(R.id.preview_magnifier);
    FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    // Calls every registered callback by hand. CameraMag.camera is read right after, so it is
    // expected to be open once surfaceCreated returns.
    for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
    Camera camera = CameraMag.camera;
    // Later getParameters calls see edits made to p; the tests rely on this.
    Camera.Parameters p = camera.getParameters();
    shadowOf(p).addSupportedPreviewSize(1280, 720);
    // Both sizes are 16:9. For the 720x1280 surface below, MagnifierTest expects 960x540 to be
    // chosen.
    shadowOf(p).addSupportedPreviewSize(960, 540);
    shadowOf(p).setSupportedFlashModes("off", "on", "auto", "torch");
    p.set("zoom-supported", "true");
    p.set("max-zoom", "30");
    // Zoom runs from 0 to 30. With maxZoom 5, each level is 6 steps, which MagnifierTest checks as
    // level * 6.
    p.set("zoom-ratios", "100,150,200,250,300,350,400");
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
    // Window focus comes last, so zoom and autofocus are applied with the camera and its sizes
    // already in place.
    controller.windowFocusChanged(true);
    return camera;
  }

  static void idle(long millis) {
    // Advances the paused main looper's clock and runs the tasks that fall due within it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Leaves the screen and gives the camera back, as the device does when the surface goes. */
  static void stop() {
    // Does nothing when no activity was started, so a teardown after a failed start still works.
    if (controller == null) return;
    CameraMag view = controller.get().findViewById(R.id.preview_magnifier);
    // The surface goes before pause, as it does on a device.
    if (view != null) view.surfaceDestroyed(view.getHolder());
    controller.pause().stop().destroy();
    controller = null;
    // Cleared so that the next test's surface() reads a newly opened camera instead of this one.
    CameraMag.camera = null;
  }
}
