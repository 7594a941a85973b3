/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels. Each starts the app through
 * Host, feeds it a two-colour 960x540 NV21 frame and drives the save, share and freeze controls.
 * Results are read back from the saved PNG files, preferences, toasts, started intents and the
 * freeze view's image matrix. Saving runs on a writer thread, so tests call awaitSave before
 * reading files. tearDown resets the static saving flag together with Host so that a cut-off save
 * cannot block the next test.
 */
package kr.teltevex.magnifier;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Capture, save, share and the freeze screen, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
  static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
  /**
   * The two colours the test frame turns into; every pixel check in these tests compares against
   * them.
   */
  static final int RED = 0xFFFE0000, LIGHT = 0xFFFFB2B2;
  /**
   * The deprecated second-pointer-down action; touch() adds the second pointer's position through
   * the shadow.
   */
  static final int PINCH = MotionEvent.ACTION_POINTER_2_DOWN;
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The display size that the freeze view fills; the expected scales and translations are computed
   * from it.
   */
  final DisplayMetrics dm = app.getResources().getDisplayMetrics();

  @After
  public void tearDown() {
    Host.stop();
    CaptureUtils.saving = false;
  }

  /** The app as it starts, with a 960x540 frame: sensor top half Y 81 (RED), bottom Y 235 (LIGHT), V 240 U 90. */
  SmartMagnifier start(boolean storage) {
    // Without the grant, the save button asks for the permission instead of saving.
    if (storage) shadowOf(app).grantPermissions(STORAGE);
    // Storage counts as mounted; the unmounted case only shows a toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    SmartMagnifier a = Host.start();
    Host.surface(a);
    byte[] f = new byte[960 * 540 * 3 / 2];
    // Indices below 960*540 are Y: the first 270 rows are 81 and the rest 235. After them come the
    // interleaved chroma bytes, 240 at even indices and 90 at odd ones. Example: i = 960*270 is
    // the first byte of row 270, so it is 235.
    for (int i = 0; i < f.length; i++) f[i] = (byte) (i >= 960 * 540 ? (i % 2 == 0 ? 240 : 90) : i < 960 * 270 ? 81 : 235);
    shadowOf(CameraMag.camera).invokePreviewCallback(f);
    return a;
  }

  /** Runs the main looper until saving is cleared and the writer thread has ended. */
  static void awaitSave() throws InterruptedException {
    // At most 1000 rounds of 10 ms, about 10 s. Each round idles the main looper so that
    // main-thread work queued by the save can run.
    for (int i = 0; i < 1000 && (CaptureUtils.saving || writers() > 0); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // If the loop ran out of rounds, these fail the test instead of letting it hang.
    assertFalse(CaptureUtils.saving);
    assertEquals(0, writers());
  }

  /** Live threads running LoopedBitmapSaver. */
  static long writers() {
    // Matches by class-name prefix, so nested and anonymous classes of LoopedBitmapSaver count as
    // well.
    return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
        .anyMatch(e -> e.getClassName().startsWith(LoopedBitmapSaver.class.getName()))).count();
  }

  static File[] saved() {
    // Saves go to the smart-tools folder under external storage. listFiles returns null when the
    // folder does not exist, which counts as no files.
    File[] files = new File(Environment.getExternalStorageDirectory(), "smart-tools").listFiles();
    return files == null ? new File[0] : files;
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  static FreezeActivity freeze(SmartMagnifier a) {
    click(a, R.id.button_freeze);
    // The click only records an intent; Robolectric does not launch it, so the activity is built
    // from that same intent.
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(FreezeActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(FreezeActivity.class, intent).setup().get();
  }

  static float m(ImageView v, int i) {
    float[] m = new float[9];
    // Returns one of the nine matrix values, chosen by an index such as MSCALE_X or MTRANS_X.
    v.getImageMatrix().getValues(m);
    return m[i];
  }

  static Bitmap image(FreezeActivity f) {
    // Assumes the image view holds a BitmapDrawable.
    return ((BitmapDrawable) f.<ImageView>findViewById(R.id.imageview_touch).getDrawable()).getBitmap();
  }

  /** A touch at x,y, with a second pointer where one is given. */
  static void touch(View v, int action, float x, float y, float... second) {
    // Time 0 and meta state 0; the optional second pointer is set on the shadow after obtain.
    MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
    if (second.length > 0) shadowOf(e).setPointer2(second[0], second[1]);
    v.dispatchTouchEvent(e);
  }

  @Test
  public void saveWritesStampedScreenOnceAtATime() throws Exception {
    SmartMagnifier a = start(true);
    click(a, R.id.button_save);
    click(a, R.id.button_save); // refused while the first runs: no second "please wait"
    // Exactly one progress dialog shows that the second click was refused.
    assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
    awaitSave();

    File[] files = saved();
    // One file despite the two clicks.
    assertEquals(1, files.length);
    assertTrue(files[0].getName().matches("magnifier_\\d{8}_\\d{6}\\.png"));
    String path = files[0].getAbsolutePath();
    // The last saved path is kept in the "capturepath" preference, which the share test relies on.
    assertEquals(path, PreferenceManager.getDefaultSharedPreferences(a).getString("capturepath", ""));
    assertEquals(a.getString(R.string.capture_done) + "\n" + path, ShadowToast.getTextOfLatestToast());
    // The share button is shown once a save has finished.
    assertEquals(View.VISIBLE, a.findViewById(R.id.button_share).getVisibility());
    Bitmap png = BitmapFactory.decodeStream(new FileInputStream(files[0]));
    int w = png.getWidth(), h = png.getHeight();
    // the screen with the preview turned 90 degrees: the sensor's top half on the right
    assertEquals(RED, png.getPixel(w * 3 / 4, h / 2));
    assertEquals(LIGHT, png.getPixel(w / 4, h / 2));
    int grey = 0; // the time text stamped light grey at the top centre
    // Counts exact LTGRAY pixels in the top 20 rows of the middle third; any hit counts as the
    // stamp.
    for (int y = 0; y < 20; y++) for (int x = w / 3; x < w * 2 / 3; x++) if (png.getPixel(x, y) == Color.LTGRAY) grey++;
    assertTrue(grey > 0);
  }

  @Test
  public void saveAsksPermissionThenSavesNotOnUnmounted() throws Exception {
    SmartMagnifier a = start(false);
    click(a, R.id.button_save);
    // The storage request uses code 2; MagnifierTest answers the camera request with code 1.
    PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    String[] perms = {STORAGE};
    assertArrayEquals(perms, asked.requestedPermissions);
    assertEquals(2, asked.requestCode);

    for (boolean rationale : new boolean[] {true, false}) { // refused: a toast, then a snackbar
      shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationale);
      // -1 is PackageManager.PERMISSION_DENIED.
      a.onRequestPermissionsResult(2, perms, new int[] {-1});
    }
    // Half a second of looper time lets whatever the refusals posted run before the checks.
    Host.idle(500);
    assertEquals(a.getString(R.string.permission_error) + " (storage)", ShadowToast.getTextOfLatestToast());
    assertEquals(a.getString(R.string.permission_storage), a.<TextView>findViewById(R.id.snackbar_text).getText().toString());
    click(a, R.id.snackbar_action); // Settings
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    // A refusal writes no file.
    assertEquals(0, saved().length);

    shadowOf(app).grantPermissions(STORAGE);
    // 0 is PackageManager.PERMISSION_GRANTED; no second click is needed.
    a.onRequestPermissionsResult(2, perms, new int[] {0}); // the capture runs now
    awaitSave();
    assertEquals(1, saved().length);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    click(a, R.id.button_save);
    // With storage unmounted, the click only shows this toast and the file count stays at one.
    assertEquals(a.getString(R.string.save_unmounted), ShadowToast.getTextOfLatestToast());
    assertEquals(1, saved().length);
  }

  @Test
  public void shareSendsLastSavedImageThroughProvider() throws Exception {
    SmartMagnifier a = start(true);
    click(a, R.id.button_share);
    // Before any save in this test, share only shows this fixed text.
    assertEquals("No screenshot to share !", ShadowToast.getTextOfLatestToast());

    click(a, R.id.button_save);
    awaitSave();
    click(a, R.id.button_share);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    // The image is shared as a content URI under the app's provider authority rather than as a
    // file path.
    assertEquals("kr.teltevex.magnifier.provider", uri.getAuthority());
  }

  @Test
  public void freezeShowsFrameAndZoomsWithinLimits() {
    FreezeActivity f = freeze(start(false));
    ImgViewTouch v = f.findViewById(R.id.imageview_touch);
    Bitmap b = image(f);
    // The frozen image is 540x960, the frame turned 90 degrees: the sensor's bottom half (LIGHT)
    // is in column 0 and the top half (RED) in column 539.
    assertEquals(LIGHT, b.getPixel(0, 480));
    assertEquals(RED, b.getPixel(539, 480));
    int vw = dm.widthPixels, vh = dm.heightPixels;
    // fit scales 540x960 into the view, and the top allowed scale is (maxZoom + 1) * fit, so 6 *
    // fit with maxZoom 5. Example: a 1080x1920 view gives fit = min(2, 2) = 2 and top = 12.
    float fit = Math.min(vw / 540f, vh / 960f), top = 6 * fit;
    assertEquals(fit, m(v, MSCALE_X), 1e-4f);

    // pinch, fingers 100 -> 300 -> 600 -> 1000 px apart: past the top the last allowed scale stays
    SeekBar bar = f.findViewById(R.id.seekbar_zoom);
    float cx = vw / 2f, cy = vh / 2f;
    touch(v, ACTION_DOWN, cx - 50, cy);
    touch(v, PINCH, cx - 50, cy, cx + 50, cy);
    // The spread goes from 100 to 300 px, three times wider, giving scale 3 * fit and seek level
    // 2; the level is the scale factor minus one.
    touch(v, ACTION_MOVE, cx - 150, cy, cx + 150, cy);
    assertEquals(2, bar.getProgress());
    assertEquals(3 * fit, m(v, MSCALE_X), 1e-3f);
    touch(v, ACTION_MOVE, cx - 300, cy, cx + 300, cy);
    // Spreads of 600 and 1000 ask for 6x and 10x. The scale stops at top (6 * fit) and the bar
    // stops at 5.
    touch(v, ACTION_MOVE, cx - 500, cy, cx + 500, cy);
    touch(v, ACTION_UP, cx, cy);
    assertEquals(5, bar.getProgress());
    assertEquals(top, m(v, MSCALE_X), 1e-3f);
    // drag: translation within [view - scaled size, 0]
    for (int d : new int[] {5000, -5000}) {
      touch(v, ACTION_DOWN, 0, 0);
      touch(v, ACTION_MOVE, d, d);
      touch(v, ACTION_UP, d, d);
      // A +5000 drag pins the image's left and top edges at 0. A -5000 drag pins its right and
      // bottom edges at the view's edges, so the translation is view size minus scaled size. The 1
      // px tolerance covers rounding.
      assertEquals(d > 0 ? 0 : vw - (int) (540 * top), m(v, MTRANS_X), 1);
      assertEquals(d > 0 ? 0 : vh - (int) (960 * top), m(v, MTRANS_Y), 1);
    }

    // buttons and volume keys move the level by one and stop at 0 and maxZoom (5)
    click(f, R.id.button_zoomout);
    assertZoom(f, 0, fit, R.drawable.light_zoomin_on, R.drawable.light_zoomout_off);
    // Six zoom-in clicks from 0 stop at 5, and the volume-up key then has no effect.
    for (int i = 0; i < 6; i++) click(f, R.id.button_zoomin);
    f.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP));
    assertZoom(f, 5, top, R.drawable.light_zoomin_off, R.drawable.light_zoomout_on);
    f.dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_VOLUME_DOWN));
    // Volume down moves one level to 4, whose scale is (4 + 1) * fit; both buttons show their on
    // icons.
    assertZoom(f, 4, 5 * fit, R.drawable.light_zoomin_on, R.drawable.light_zoomout_on);
  }

  /**
   * Checks one zoom state across the static level, the seek bar, the matrix scale and the two
   * button icons. A button shows its off icon at the end of the range it moves towards.
   */
  static void assertZoom(FreezeActivity f, int level, float scale, int in, int out) {
    assertEquals(level, FreezeActivity.zoomLevel);
    assertEquals(level, f.<SeekBar>findViewById(R.id.seekbar_zoom).getProgress());
    assertEquals(scale, m(f.findViewById(R.id.imageview_touch), MSCALE_X), 1e-3f);
    assertEquals(in, res(f, R.id.button_zoomin));
    assertEquals(out, res(f, R.id.button_zoomout));
  }

  static int res(Activity a, int id) {
    // getCreatedFromResId tells which drawable resource the icon was inflated from.
    return shadowOf(a.<ImageView>findViewById(id).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void freezeFlipMirrorsAndDownloadSaves() throws Exception {
    FreezeActivity f = freeze(start(true));
    ImgViewTouch v = f.findViewById(R.id.imageview_touch);
    click(f, R.id.button_zoomin); // zoomed and dragged, then flipped: the new image is fitted and centred
    touch(v, ACTION_DOWN, 0, 0);
    touch(v, ACTION_MOVE, -5000, -5000);
    touch(v, ACTION_UP, -5000, -5000);
    click(f, R.id.button_flip); // the frame shows LIGHT on the left, RED on the right
    float fit = Math.min(dm.widthPixels / 540f, dm.heightPixels / 960f);
    // After the flip, the new image is fitted again at scale fit and centred: the translation is
    // (view size - image size * fit) / 2 on each axis, whatever the earlier zoom and drag were.
    assertEquals((dm.widthPixels - 540 * fit) / 2, m(v, MTRANS_X), 1);
    assertEquals((dm.heightPixels - 960 * fit) / 2, m(v, MTRANS_Y), 1);
    assertEquals(RED, image(f).getPixel(0, 480));
    // Mirrored left to right: RED is now in column 0.
    assertEquals(LIGHT, image(f).getPixel(539, 480));

    click(f, R.id.button_download);
    awaitSave();
    File[] files = saved();
    assertEquals(1, files.length);
    // Download saves the flipped image, not the original frame, so its column 0 is RED.
    assertEquals(RED, BitmapFactory.decodeStream(new FileInputStream(files[0])).getPixel(0, 480));
  }

  @Test
  public void freezeClosesByBackKeyAndHome() {
    SmartMagnifier a = start(false);
    // Three separate FreezeActivity instances from the same main activity, one for each way of
    // closing.
    FreezeActivity[] f = {freeze(a), freeze(a), freeze(a)};
    click(f[0], R.id.button_back);
    f[1].dispatchKeyEvent(new KeyEvent(0, KeyEvent.KEYCODE_BACK));
    // android.R.id.home is the action bar's up item.
    shadowOf(f[2]).clickMenuItem(android.R.id.home);
    for (FreezeActivity x : f) assertTrue(x.isFinishing());
  }

  @Test
  public void previewBitmapConvertsNv21AndRotates() {
    // These statics are overwritten below and restored in finally, because they persist into later
    // tests.
    String[] keys = {"previewWidth", "previewHeight", "rotation", "landscape", "previewFrame"};
    Object[] old = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) old[i] = ReflectionHelpers.getStaticField(CameraMag.class, keys[i]);
    try {
      ReflectionHelpers.setStaticField(CameraMag.class, "previewWidth", 4);
      // A 4x2 frame: eight Y bytes, then four interleaved chroma bytes, one pair for each 2x2
      // block.
      ReflectionHelpers.setStaticField(CameraMag.class, "previewHeight", 2);
      // Y rows 10 (below 16) 200 81 145 and 128 235 41 255; V/U 60/200 for columns 0-1, 240/90 for 2-3
      new CameraMag(app, null).onPreviewFrame(new byte[] {10, (byte) 200, 81, (byte) 145, (byte) 128, (byte) 235, 41, -1,
          60, (byte) 200, (byte) 240, 90}, null);
      // Expected colours row by row: pixel i sits at (i % 4, i / 4).
      int[] argb = {0xFF001B91, 0xFF69F1FF, 0xFFFE0000, 0xFFFF4949, 0xFF159DFF, 0xFF92FFFF, 0xFFCF0000, 0xFFFFC9C9};
      CameraMag.setLandscape(true);
      CameraMag.setRotation(0);
      // Landscape with no rotation keeps the 4x2 layout as it is.
      Bitmap b = CameraMag.getPreviewBitmap();
      for (int i = 0; i < 8; i++) assertEquals(argb[i], b.getPixel(i % 4, i / 4));
      CameraMag.setRotation(1); // landscape, one rotate tap: 90 degrees clockwise, as the display turns
      b = CameraMag.getPreviewBitmap();
      // Turned 90 degrees clockwise, the image is 2 wide and 4 tall. A pixel (x, y) moves to (1 -
      // y, x), so the old (0, 0) lands at (1, 0).
      assertEquals(argb[0], b.getPixel(1, 0));
      CameraMag.setRotation(0);
      CameraMag.setLandscape(false); // turns 90 degrees clockwise
      b = CameraMag.getPreviewBitmap();
      // Portrait turns the 4x2 frame into a 2x4 one.
      assertEquals(4, b.getHeight());
      assertEquals(argb[0], b.getPixel(1, 0));
    } finally {
      for (int i = 0; i < keys.length; i++) ReflectionHelpers.setStaticField(CameraMag.class, keys[i], old[i]);
    }
  }

  @Test
  public void imgViewTouchKeepsScaleLimits() {
    int vw = dm.widthPixels, vh = dm.heightPixels;
    ImgViewTouch v = new ImgViewTouch(app);
    // A view built by hand has no size until layout gives it the display's size.
    v.layout(0, 0, vw, vh);
    // The image is twice as wide and four times as tall as the view: fit = min(1/2, 1/4) = 1/4.
    v.setImageBitmap(Bitmap.createBitmap(vw * 2, vh * 4, Bitmap.Config.ARGB_8888)); // fit 1/4
    // With maxZoom 5, top = 6 * 0.25 = 1.5.
    float top = (AppUtils.maxZoom + 1) * 0.25f;
    v.zoomStep(AppUtils.maxZoom);
    assertEquals(top, m(v, MSCALE_X), 1e-4f);
    v.zoomStep(AppUtils.maxZoom + 1); // beyond the range: the last scale stays
    assertEquals(top, m(v, MSCALE_X), 1e-4f);

    // an image smaller than the view fills it (baseScale about 4) and pinching in never goes below
    v.setImageBitmap(Bitmap.createBitmap(vw / 4, vh / 2, Bitmap.Config.ARGB_8888));
    // Filling takes the larger ratio: max(vw / (vw / 4), vh / (vh / 2)), which is max(about 4, 2).
    float base = vw / (float) (vw / 4);
    touch(v, ACTION_DOWN, 0, 0);
    touch(v, PINCH, 0, 0, 400, 0);
    touch(v, ACTION_MOVE, 0, 0, 40, 0);
    // Fingers that start 400 apart and close to 40 ask for a tenth of the scale; the scale stays
    // at base.
    assertEquals(base, m(v, MSCALE_X), 1e-4f);
  }
}
