/*
 * Robolectric tests of the live magnifier. Each starts SmartMagnifier through Host, builds the
 * surface with its prepared camera and then plays the user or the device: clicks, keys, touches,
 * sensor events, permission results and elapsed time. The app's classes are instrumented, so
 * Host.idle can step through focus, flash and restart delays to the millisecond. Preferences
 * persist between starts within one test and carry zoom, rotation and the first-run probe. Checks
 * read the shadow camera's parameters and orientation, the seek-bar progress, the resource ids
 * behind icons and the preferences.
 */
package kr.teltevex.magnifier;

import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The live magnifier's jobs through SmartMagnifier and its camera, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.teltevex.magnifier") // the app's clock is the looper's
public class MagnifierTest {
  /**
   * Edits made here before a start are read by that start.
   */
  private final SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

  @Before
  public void setUp() {
    Host.idle(3000); // a device clock is far past 0, where lastFocusTime starts
  }

  @After
  public void tearDown() {
    Host.stop();
  }

  @Test
  public void previewRotatesAndLeavingKeepsRotationZoomAndFullscreen() {
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    // Of the sizes Host adds, 960x540 is chosen for the 720x1280 surface.
    assertEquals(960, cam.getParameters().getPreviewSize().width);
    assertEquals(540, cam.getParameters().getPreviewSize().height);
    shadowOf(cam).invokePreviewCallback(new byte[960 * 540 * 3 / 2]);
    assertEquals(540, CameraMag.getPreviewBitmap().getWidth()); // turned as the view is
    // Portrait starts at 90 degrees.
    assertEquals(90, shadowOf(cam).getDisplayOrientation());
    // Each tap adds 90 and wraps from 270 to 0; five taps from 90 end at 180.
    for (int degrees : new int[] {180, 270, 0, 90, 180}) {
      a.findViewById(R.id.button_rotate).performClick();
      assertEquals(degrees, shadowOf(cam).getDisplayOrientation());
    }
    // At 180 degrees the bitmap is no longer turned sideways, so it is 960 wide.
    assertEquals(960, CameraMag.getPreviewBitmap().getWidth());
    a.findViewById(R.id.button_zoomin).performClick();
    ImageView full = a.findViewById(R.id.button_fullscreen);
    full.performClick();
    // On the default screen the finder uses bg_mag_15; on the longer screen below it is bg_mag_17.
    assertEquals(R.drawable.bg_mag_15, res(a.findViewById(R.id.finder_magnifier).getBackground()));
    assertEquals(R.drawable.light_screen_cam, res(full.getDrawable()));
    Host.stop();
    assertEquals(1, prefs.getInt("zoomnum", 0));
    // Leaving stores the rotation index. Five taps from index 0 give 5 % 4 = 1, and portrait shows
    // it as 90 + 1 * 90 = 180.
    assertEquals(1, prefs.getInt("rotatemag", 0));
    assertFalse(prefs.getBoolean("isscreenfull", true));

    RuntimeEnvironment.setQualifiers("w360dp-h640dp"); // a longer screen
    a = Host.start();
    cam = Host.surface(a);
    // Restored index 1 gives 180 degrees.
    assertEquals(180, shadowOf(cam).getDisplayOrientation());
    // Restored level 1 becomes camera zoom 6.
    assertEquals(6, cam.getParameters().getZoom());
    View finder = a.findViewById(R.id.finder_magnifier);
    assertEquals(R.drawable.bg_mag_17, res(finder.getBackground()));
    full = a.findViewById(R.id.button_fullscreen);
    full.performClick();
    // On this screen a fullscreen tap clears the finder background to transparent.
    assertEquals(Color.TRANSPARENT, ((ColorDrawable) finder.getBackground()).getColor());
    assertEquals(R.drawable.light_screen_ui, res(full.getDrawable()));
  }

  @Test
  public void zoomFollowsButtonsVolumeKeysPinchAndSeekBar() {
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    View in = a.findViewById(R.id.button_zoomin), out = a.findViewById(R.id.button_zoomout);
    SeekBar bar = a.findViewById(R.id.seekbar_zoom);
    assertZoom(a, cam, 0);
    in.performClick();
    assertZoom(a, cam, 1);
    assertTrue(key(a, KEYCODE_VOLUME_UP));
    assertZoom(a, cam, 2);
    // The spread grows from 100 through 130 to 160 and the level moves from 2 to 4.
    pinch(a, 100, 130, 160);
    assertZoom(a, cam, 4);
    // Dragging to the bar's right end reaches 5.
    drag(bar, 10, bar.getWidth());
    assertZoom(a, cam, 5);
    in.performClick();
    assertTrue(key(a, KEYCODE_VOLUME_UP));
    // At 5 both the click and the key are refused, but the key still counts as handled (true).
    assertZoom(a, cam, 5);
    assertTrue(key(a, KEYCODE_VOLUME_DOWN));
    assertZoom(a, cam, 4);
    pinch(a, 100, 60);
    // Shrinking the spread from 100 to 60 drops one level.
    assertZoom(a, cam, 3);
    drag(bar, bar.getWidth() - 10, 0);
    assertZoom(a, cam, 0);
    out.performClick();
    assertTrue(key(a, KEYCODE_VOLUME_DOWN));
    // At 0 zoom-out and volume down change nothing.
    assertZoom(a, cam, 0);
  }

  @Test
  public void withoutZoomTheVolumeKeysKeepTheirRole() {
    prefs.edit().putString("zoommodel", "0").commit();
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    // zoommodel "0" turns zoom off. Volume up is not consumed, so it keeps its system role, and
    // the camera zoom stays at 0.
    assertFalse(key(a, KEYCODE_VOLUME_UP));
    assertEquals(0, cam.getParameters().getZoom());
    Host.stop();
    prefs.edit().clear().commit();
    a = Host.start();
    cam = Host.surface(a);
    cam.getParameters().set("zoom-supported", "false"); // a camera without zoom
    // A new surfaceChanged makes the app read the changed parameters.
    surfaceChanged(a, 720, 1280);
    assertFalse(key(a, KEYCODE_VOLUME_UP));
  }

  @Test
  public void flashTurnsTorchOnAndOffAndShwModelPollsAutofocus() {
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    ShadowCamera sc = shadowOf(cam);
    ImageView flash = a.findViewById(R.id.button_flash);
    flash.performClick();
    // The default model uses torch mode.
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
    assertEquals(R.drawable.light_flash_on, res(flash.getDrawable()));
    flash.performClick();
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
    assertEquals(R.drawable.light_flash_off, res(flash.getDrawable()));
    Host.idle(100);
    sc.invokeAutoFocusCallback(true, cam); // the start's own focus

    // The model is a static in DeviceQuirks. It is replaced by reflection and restored in finally
    // so that later tests see the real one.
    Object model = ReflectionHelpers.getStaticField(DeviceQuirks.class, "model");
    ReflectionHelpers.setStaticField(DeviceQuirks.class, "model", "SHW-M100S");
    try {
      flash.performClick();
      // This model uses FLASH_MODE_ON with autofocus polling.
      assertEquals(Camera.Parameters.FLASH_MODE_ON, cam.getParameters().getFlashMode());
      // Each round: a focus is pending, the callback ends it, no new focus is asked for during 499
      // ms, and at 500 ms the next poll is due.
      for (int i = 0; i < 3; i++) {
        assertTrue(sc.hasRequestedAutoFocus());
        sc.invokeAutoFocusCallback(true, cam);
        Host.idle(499);
        assertFalse(sc.hasRequestedAutoFocus());
        Host.idle(1);
      }
      sc.invokeAutoFocusCallback(true, cam);
      flash.performClick();
      assertEquals(Camera.Parameters.FLASH_MODE_OFF, cam.getParameters().getFlashMode());
      assertNotSame(cam, CameraMag.camera); // this model reopens its camera
      byte[] frame = new byte[1]; // and the reopened camera's frames reach the view
      shadowOf(CameraMag.camera).invokePreviewCallback(frame);
      assertSame(frame, ReflectionHelpers.getStaticField(CameraMag.class, "previewFrame"));
      Host.idle(1500);
      // sc still shadows the old camera. No focus on it for 1.5 s after turning off shows that the
      // poll was cancelled.
      assertFalse(sc.hasRequestedAutoFocus());
    } finally {
      ReflectionHelpers.setStaticField(DeviceQuirks.class, "model", model);
    }
  }

  @Test
  public void autofocusByTapAndButtonShowsResultAndRefusesTooSoon() {
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    ShadowCamera sc = shadowOf(cam);
    ImageView anim = a.findViewById(R.id.anim_autofocus);
    View button = a.findViewById(R.id.button_autofocus);
    Host.idle(100);
    sc.invokeAutoFocusCallback(true, cam); // the start's own focus
    assertEquals(View.GONE, anim.getVisibility());
    // A tap 1.5 s after the start's result is outside the refusal window.
    Host.idle(1500);
    touch(a, ACTION_DOWN, 160);
    // A tap, down then up at x 160, starts a focus, and the white icon appears.
    touch(a, ACTION_UP, 160);
    assertEquals(View.VISIBLE, anim.getVisibility());
    assertEquals(R.drawable.light_focus_w, res(anim.getDrawable()));
    Host.idle(100);
    sc.invokeAutoFocusCallback(true, cam);
    assertEquals(R.drawable.light_focus_g, res(anim.getDrawable()));
    Host.idle(999);
    assertEquals(View.VISIBLE, anim.getVisibility());
    // After success the icon turns green and hides exactly 1000 ms later; at 999 ms it is still
    // visible.
    Host.idle(1);
    assertEquals(View.GONE, anim.getVisibility());

    button.performClick(); // 1 s after the last result: refused
    assertEquals(View.GONE, anim.getVisibility());
    Host.idle(200);
    // The refused click does not queue a later focus either.
    assertFalse(sc.hasRequestedAutoFocus());
    Host.idle(300);
    // Refused at 1 s but run at 1.5 s, so the limit lies between the two.
    button.performClick(); // 1.5 s after it
    assertEquals(View.VISIBLE, anim.getVisibility());
    Host.idle(100);
    sc.invokeAutoFocusCallback(false, cam);
    assertEquals(R.drawable.light_focus_r, res(anim.getDrawable()));
    // Failure turns the icon red, and it also hides after 1 s.
    Host.idle(1000);
    assertEquals(View.GONE, anim.getVisibility());
  }

  @Test
  public void deviceMotionRefocusesAtMostEveryThreeSeconds() {
    SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    // Added before start, so the app's listener finds an accelerometer when it registers.
    shadowOf(sm).addSensor(acc);
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    ShadowCamera sc = shadowOf(cam);
    Host.idle(100);
    sc.invokeAutoFocusCallback(true, cam);
    // The first reading only sets the baseline.
    move(sm, acc, 0);
    Host.idle(2000);
    // y goes from 0 to 3, a change of 3 > 1.5, but only 2 s after the focus, so no focus is asked
    // for.
    move(sm, acc, 3); // 2 s after a focus
    Host.idle(10);
    assertFalse(sc.hasRequestedAutoFocus());
    Host.idle(990);
    // The change from 3 to 2 is 1, below 1.5.
    move(sm, acc, 2); // 3 s after it, but too small a move
    Host.idle(10);
    assertFalse(sc.hasRequestedAutoFocus());
    move(sm, acc, 0);
    Host.idle(10);
    // Back to 0: a change of 2, and 3 s have passed, so a focus is requested.
    assertTrue(sc.hasRequestedAutoFocus());
  }

  @Test
  public void optionsItemSwitchesPortraitAndLandscape() {
    SmartMagnifier a = Host.start();
    // Item 1 toggles the orientation and stores it in "islandscape".
    assertTrue(shadowOf(a).clickMenuItem(1));
    assertTrue(prefs.getBoolean("islandscape", false));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    shadowOf(a).clickMenuItem(1);
    assertFalse(prefs.getBoolean("islandscape", true));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
  }

  @Test
  public void firstRunProbesTheDeviceAndLaterRunsReadIt() {
    Host.start();
    // 320 px at 160 dpi: 50.8 mm
    assertEquals(50.8f, Float.parseFloat(prefs.getString("devicewidth", "0")), 0.1f);
    assertTrue(prefs.getBoolean("isled", false));
    assertFalse(prefs.getBoolean("issensor30", true));
    assertFalse(prefs.getBoolean("islandscape", true));
    Host.stop();
    // Stored values are read on the next start instead of being probed again, so "99" stays.
    prefs.edit().putString("devicewidth", "99").putBoolean("isled", false).putBoolean("issensor30", true).commit();
    SmartMagnifier a = Host.start();
    assertEquals("99", prefs.getString("devicewidth", null));
    assertTrue(SmartMagnifier.tablet);
    // With devicewidth 99 the start reports a tablet, and with isled false the flash button is
    // hidden.
    assertEquals(View.GONE, a.findViewById(R.id.button_flash).getVisibility());

    // a wide device already held in landscape: no recreation comes, so this first run starts
    Host.stop();
    prefs.edit().clear().commit();
    RuntimeEnvironment.setQualifiers("w1200dp-h800dp-land");
    a = Host.start();
    assertTrue(prefs.getBoolean("islandscape", false));
    assertNotNull(a.findViewById(R.id.preview_magnifier));
  }

  @Test
  public void cameraPermissionRefusedOffersSettingsAndGrantedRestarts() {
    SmartMagnifier a = Host.start();
    String[] camera = {Manifest.permission.CAMERA};
    // The camera request uses code 1.
    a.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_DENIED});
    Host.idle(100);
    TextView text = a.findViewById(R.id.snackbar_text);
    assertEquals(a.getString(R.string.permission_camera), text.getText().toString());
    a.findViewById(R.id.snackbar_action).performClick();
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The settings intent points at this package through a package: URI.
    assertEquals("package:" + a.getPackageName(), settings.getDataString());

    a.onRequestPermissionsResult(1, camera, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(a.isFinishing());
    Host.idle(999);
    assertNull(shadowOf(a).getNextStartedActivity());
    Host.idle(1);
    // Once granted, the activity finishes and starts a fresh copy of itself 1000 ms later; at 999
    // ms nothing has started yet.
    assertEquals(SmartMagnifier.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void zoomLevelOutsideRangeIsIgnoredAndTopLevelIsCameraMax() {
    SmartMagnifier a = Host.start();
    Camera cam = Host.surface(a);
    cam.getParameters().set("max-zoom", "33"); // not a multiple of 5
    surfaceChanged(a, 720, 1280);
    CameraMag view = a.findViewById(R.id.preview_magnifier);
    view.setZoomLevel(4);
    // Levels below the top use 33 / 5 = 6 steps each, rounded down, so level 4 = 24.
    assertEquals(24, cam.getParameters().getZoom());
    view.setZoomLevel(5);
    // The top level goes straight to max-zoom, 33 rather than 30.
    assertEquals(33, cam.getParameters().getZoom());
    view.setZoomLevel(6);
    view.setZoomLevel(-1);
    // 6 and -1 lie outside 0 to 5 and leave the zoom at 33.
    assertEquals(33, cam.getParameters().getZoom());
  }

  @Test
  public void previewSizeIsFirstCloseMatchElseLargestFittingElseSurface() {
    SmartMagnifier a = Host.start();
    Camera.Parameters p = Host.surface(a).getParameters();
    int[][] cases = { // camera sizes, then surface, then chosen
      {960, 540, 1280, 720, 540, 960, 1280, 720}, // the surface's own size is passed over
      {320, 240, 640, 480, 720, 1280, 640, 480}, // no close aspect: the largest that fits
      {480, 270, 720, 1280, 1280, 720}}; // too small for both: the surface itself
    for (int[] c : cases) {
      int n = c.length;
      // Clears the list so each case starts with only its own sizes.
      shadowOf(p).initSupportedPreviewSizes();
      for (int i = 0; i < n - 4; i += 2) shadowOf(p).addSupportedPreviewSize(c[i], c[i + 1]);
      surfaceChanged(a, c[n - 4], c[n - 3]);
      // Case 2: the surface is 720x1280, turned to 16:9. 320x240 and 640x480 are 4:3, not close,
      // so the largest that fits, 640x480, is used.
      assertEquals(c[n - 2], p.getPreviewSize().width);
      assertEquals(c[n - 1], p.getPreviewSize().height);
    }
  }

  @Test
  public void rotationTurnsDisplayOrientationInLandscapeToo() {
    Camera cam = Host.surface(Host.start());
    CameraMag.setLandscape(true); // as onCreate sets it in landscape
    for (int r = 0; r < 5; r++) {
      CameraMag.applyRotation(r);
      // Index 4 wraps: 4 % 4 * 90 = 0. In landscape the orientation is r * 90, without the
      // portrait's extra 90.
      assertEquals(r % 4 * 90, shadowOf(cam).getDisplayOrientation());
    }
  }

  private static int res(Drawable d) {
    return shadowOf(d).getCreatedFromResId();
  }

  private static void assertZoom(SmartMagnifier a, Camera cam, int level) {
    // Camera zoom is level * 6, from max-zoom 30 over 5 levels; each icon shows off at its end of
    // the range.
    assertEquals(level * 6, cam.getParameters().getZoom());
    assertEquals(level, ((SeekBar) a.findViewById(R.id.seekbar_zoom)).getProgress());
    assertEquals(level == 5 ? R.drawable.light_zoomin_off : R.drawable.light_zoomin_on,
        res(((ImageView) a.findViewById(R.id.button_zoomin)).getDrawable()));
    assertEquals(level == 0 ? R.drawable.light_zoomout_off : R.drawable.light_zoomout_on,
        res(((ImageView) a.findViewById(R.id.button_zoomout)).getDrawable()));
  }

  private static boolean key(SmartMagnifier a, int code) {
    // Returns whether the activity consumed the key.
    return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
  }

  private static void surfaceChanged(SmartMagnifier a, int width, int height) {
    CameraMag view = a.findViewById(R.id.preview_magnifier);
    shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
  }

  /** A touch at height 160 with one pointer at each x. */
  private static void touch(SmartMagnifier a, int action, float... xs) {
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
    for (int i = 0; i < xs.length; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pc[i] = new MotionEvent.PointerCoords();
      pc[i].x = xs[i];
      pc[i].y = 160;
    }
    // The pointer count comes from xs; precision is 1 and there are no edge flags.
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  /** Two fingers go down the first spread apart and move through the others. */
  private static void pinch(SmartMagnifier a, int... spreads) {
    touch(a, ACTION_DOWN, 100);
    // ACTION_POINTER_DOWN with pointer index 1 in the index bits (1 << 8 = 256).
    touch(a, MotionEvent.ACTION_POINTER_DOWN | 256, 100, 100 + spreads[0]);
    for (int s : spreads) touch(a, ACTION_MOVE, 100, 100 + s);
    touch(a, MotionEvent.ACTION_POINTER_UP | 256, 100, 100 + spreads[spreads.length - 1]);
    touch(a, ACTION_UP, 100);
  }

  private static void drag(View bar, float from, float to) {
    for (int action : new int[] {ACTION_DOWN, ACTION_MOVE, ACTION_UP}) {
      // Down at from, then move and up both at to; y 10 lies inside the bar.
      bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == ACTION_DOWN ? from : to, 10, 0));
    }
  }

  private static void move(SensorManager sm, Sensor acc, float y) {
    // Only y changes between calls while x 0 and z 9.8 stay fixed, so the summed change equals the
    // change of y.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, y, 9.8f}).build());
  }
}
