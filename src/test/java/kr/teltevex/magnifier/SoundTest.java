/*
 * Robolectric tests for the sound effects played on the main magnifier screen and on
 * FreezeActivity. Sounds are checked through the ShadowSoundPool of each screen's UsageTracker.
 * One test follows each control's sound and the error sound on a refused storage permission, then
 * checks that nothing plays once a screen is stopped or destroyed. The other checks that turning
 * the effect setting off only silences both screens after the next start. tearDown restores the
 * static effectLight flag for later tests.
 */
package kr.teltevex.magnifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Sound effects: each control's sound on both screens, the error sound, the setting, silence after stop. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
  @After
  public void tearDown() {
    Host.stop();
    SmartMagnifier.effectLight = true;
  }

  /** The freeze button's intent, started as the system does. */
  private static ActivityController<FreezeActivity> freeze(SmartMagnifier a) {
    a.findViewById(R.id.button_freeze).performClick();
    // Building FreezeActivity from the Intent the button started mirrors how the system would open
    // it, including its extras.
    return Robolectric.buildActivity(FreezeActivity.class, shadowOf(a).getNextStartedActivity()).setup();
  }

  private static ShadowSoundPool pool(FreezeActivity f) {
    // The freeze screen's tracker is private, so it is read by reflection to reach its sound pool.
    return shadowOf(ReflectionHelpers.<UsageTracker>getField(f, "tracker").soundPool);
  }

  @Test
  public void controlsPlayTheirSoundsARefusalTheErrorAndNothingAfterStop() {
    SmartMagnifier a = Host.start();
    Host.surface(a);
    ShadowSoundPool main = shadowOf(a.tracker.soundPool);
    a.findViewById(R.id.button_zoomin).performClick();
    assertTrue(main.wasResourcePlayed(R.raw.tick4));
    assertFalse(main.wasResourcePlayed(R.raw.tick3));
    ActivityController<FreezeActivity> fc = freeze(a);
    assertTrue(main.wasResourcePlayed(R.raw.tick3));

    FreezeActivity f = fc.get();
    ShadowSoundPool sounds = pool(f);
    // save without the storage permission: it is asked for and the user refuses
    f.findViewById(R.id.button_download).performClick();
    PermissionsRequest req = shadowOf(f).getLastRequestedPermission();
    // Answers the permission request as if the user denied it, which must play the error sound and
    // not the save sound chak.
    f.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(sounds.wasResourcePlayed(R.raw.focus_ng));
    assertFalse(sounds.wasResourcePlayed(R.raw.chak));
    f.findViewById(R.id.button_back).performClick();
    assertTrue(sounds.wasResourcePlayed(R.raw.reset));
    assertTrue(f.isFinishing());

    fc.pause().stop().destroy();
    // Earlier plays are cleared so the next check only sees sounds played after destroy.
    sounds.clearPlayed();
    f.findViewById(R.id.button_zoomin).performClick();
    assertFalse(sounds.wasResourcePlayed(R.raw.tick4));

    Host.controller.pause().stop();
    main.clearPlayed();
    // The volume key and rotate button are pressed on the stopped main screen; neither tick may
    // play.
    a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
    a.findViewById(R.id.button_rotate).performClick();
    assertFalse(main.wasResourcePlayed(R.raw.tick4));
    assertFalse(main.wasResourcePlayed(R.raw.tick3));
  }

  @Test
  public void effectSettingOffSilencesBothScreensFromTheNextStart() {
    SmartMagnifier a = Host.start();
    Host.surface(a);
    // sounds on by default; the user turns them off in the settings and comes back
    PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("iseffectlight", false).commit();
    // The setting was changed while the screen was running, yet tick4 still plays, so the new
    // value is only expected to apply after a restart.
    a.findViewById(R.id.button_zoomin).performClick();
    assertTrue(shadowOf(a.tracker.soundPool).wasResourcePlayed(R.raw.tick4));
    Host.controller.pause().stop().restart().resume();

    // The pool is fetched again after the restart, so the checks use the pool the tracker holds
    // now.
    ShadowSoundPool main = shadowOf(a.tracker.soundPool);
    a.findViewById(R.id.button_zoomin).performClick();
    a.findViewById(R.id.button_rotate).performClick();
    ActivityController<FreezeActivity> fc = freeze(a);
    assertFalse(main.wasResourcePlayed(R.raw.tick4));
    assertFalse(main.wasResourcePlayed(R.raw.tick3));

    FreezeActivity f = fc.get();
    ShadowSoundPool sounds = pool(f);
    f.findViewById(R.id.button_zoomin).performClick();
    f.findViewById(R.id.button_flip).performClick();
    f.findViewById(R.id.button_back).performClick();
    assertFalse(sounds.wasResourcePlayed(R.raw.tick4));
    assertFalse(sounds.wasResourcePlayed(R.raw.tick3));
    // With the setting off, the freeze screen's zoom, flip and back buttons must all stay silent
    // as well.
    assertFalse(sounds.wasResourcePlayed(R.raw.reset));
    fc.pause().stop().destroy();
  }
}
