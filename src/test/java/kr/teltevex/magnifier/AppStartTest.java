/*
 * Robolectric smoke test of a cold start. It resolves the launcher activity from the manifest,
 * starts it through Host with a prepared camera surface and feeds one blank preview frame. It then
 * checks the camera, every control and the drawer. Native graphics mode lets the decor view draw
 * into a real bitmap, which is written out as a PNG.
 */
package kr.teltevex.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher's activity runs with its preview, buttons and drawer; writes target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
  @After
  public void tearDown() {
    // Releases the camera and the shared statics even after a failed assertion, so the next test
    // starts fresh.
    Host.stop();
  }

  @Test
  public void launcherStartsWithPreviewButtonsAndDrawer() throws Exception {
    assertEquals(SmartMagnifier.class.getName(), Host.launcherIntent().getComponent().getClassName());
    SmartMagnifier activity = Host.start();
    Host.surface(activity);
    // NV21 size for 960x540: a full Y plane plus a half-size interleaved VU plane, all zero here.
    shadowOf(CameraMag.camera).invokePreviewCallback(new byte[960 * 540 * 3 / 2]);

    assertTrue(shadowOf(CameraMag.camera).isPreviewing());
    assertNotNull(CameraMag.getPreviewBitmap());
    for (int id : new int[] {R.id.button_zoomin, R.id.button_zoomout, R.id.button_flash, R.id.button_autofocus,
        R.id.button_save, R.id.button_freeze, R.id.button_fullscreen, R.id.button_rotate, R.id.seekbar_zoom}) {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    View root = activity.getWindow().getDecorView();
    Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(screen));
    // Relative path: the file lands in the working directory's target folder. FileOutputStream
    // throws if that folder does not exist.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    // false skips the animation, so isDrawerOpen is true at once.
    drawer.openDrawer(activity.findViewById(R.id.drawer_view), false);
    assertTrue(drawer.isDrawerOpen(activity.findViewById(R.id.drawer_view)));
  }
}
