/*
 * Robolectric tests for the main screen's navigation drawer, the settings screen, the rating
 * prompt shown on certain launches and the expiry notice. Each test starts the activity through
 * Host and then drives views, preferences or dialog buttons. It checks the started Intent, the
 * stored preferences or the static flags on SmartMagnifier. The helpers locate dialogs among
 * ShadowDialog's shown list. Tests that launch more than once call Host.stop and
 * ShadowDialog.reset between launches, so that prompt() only sees the dialogs of the current
 * launch.
 */
package kr.teltevex.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Drawer items, the settings screen, the rating prompt on launch and the expiry notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * Store page that both the rating prompt's positive button and the expiry notice's positive
   * button are expected to open.
   */
  static final String MARKET = "market://details?id=kr.teltevex.magnifier";

  @After
  public void tearDown() {
    // effectLight and zoomEnabled are static, so they outlive the activity; tests that switch them
    // off would leak that into later tests without this reset.
    Host.stop();
    SmartMagnifier.effectLight = true;
    SmartMagnifier.zoomEnabled = true;
  }

  @Test
  public void drawerItemsStartTheirIntentsAndCloseTheDrawer() {
    // The model string is set up front so the feedback email's subject can later be checked for
    // it.
    ShadowBuild.setModel("Model-X1");
    SmartMagnifier activity = Host.start();
    Intent share = select(activity, R.id.drawer_share);
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    // The chooser wraps the real send Intent as its EXTRA_INTENT, so the subject and text are read
    // from the inner Intent.
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(activity.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_msg)));

    Intent blog = select(activity, R.id.drawer_blog);
    assertEquals(Intent.ACTION_VIEW, blog.getAction());
    assertEquals(activity.getString(R.string.my_homepage_magnifier), blog.getDataString());
    Intent pro = select(activity, R.id.drawer_getpro);
    assertEquals(Intent.ACTION_VIEW, pro.getAction());
    assertEquals(activity.getString(R.string.app_pro_ver), pro.getDataString());

    Intent email = select(activity, R.id.drawer_email);
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertEquals(activity.getString(R.string.my_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Model-X1"));

    String video = activity.getString(R.string.my_youtube_magnifier);
    assertEquals("vnd.youtube:" + video, select(activity, R.id.drawer_youtube).getDataString());
    // With a different manufacturer the same drawer item is expected to use a plain web URL
    // instead of the vnd.youtube scheme.
    ShadowBuild.setManufacturer("Amazon");
    assertEquals("http://www.youtube.com/watch?v=" + video, select(activity, R.id.drawer_youtube).getDataString());

    assertEquals(PrefActivity.class.getName(), select(activity, R.id.drawer_settings).getComponent().getClassName());
  }

  @Test
  public void soundEffectsOffSilencesTheNextStart() {
    PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
    CheckBoxPreference sound = (CheckBoxPreference) settings.findPreference("iseffectlight");
    assertTrue(sound.isChecked());
    assertNotNull(settings.findPreference("zoommodel"));
    // The tap goes through the list row, as a user's would, so the checkbox toggles through its
    // own click handling.
    clickPreference(settings, "iseffectlight");
    assertFalse(sound.isChecked());

    // The new value is only expected to take effect when the activity next starts, which is why it
    // is checked after Host.start.
    Host.start();
    assertFalse(SmartMagnifier.effectLight);
  }

  @Test
  public void zoomModeOffDisablesZoom() {
    PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
    clickPreference(settings, "zoommodel");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Zoom off"
    Host.idle(10);
    // Item 1 of the list dialog is stored as the string "0".
    assertEquals("0", prefs().getString("zoommodel", null));

    // zoomEnabled is only checked after Host.surface has run on the started activity.
    Host.surface(Host.start());
    assertFalse(SmartMagnifier.zoomEnabled);
  }

  @Test
  public void backClosesSettings() {
    PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
    settings.findViewById(R.id.button_back).performClick();
    assertTrue(settings.isFinishing());
  }

  @Test
  public void rateEntryShowsThePrompt() {
    PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
    clickPreference(settings, "rate");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(isPrompt(dialog));
    assertTrue(dialog.isShowing());
  }

  @Test
  public void promptOnFifthLaunchRateNowOpensTheStorePage() {
    SmartMagnifier activity = launch(5);
    AlertDialog prompt = prompt();
    assertNotNull(prompt);
    click(prompt, DialogInterface.BUTTON_POSITIVE);
    Intent market = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    assertEquals(MARKET, market.getDataString());
  }

  @Test
  public void neverStopsThePromptForGood() {
    launch(5);
    click(prompt(), DialogInterface.BUTTON_NEGATIVE);
    // The negative button is expected to write false under smartcomment, which the next launch
    // then honours.
    assertFalse(prefs().getBoolean("smartcomment", true));
    Host.stop();
    ShadowDialog.reset();

    // Launch 9 is used after the refusal, and no prompt is expected there.
    launch(9);
    assertNull(prompt());
  }

  @Test
  public void launchCountRuleEdges() {
    // Paired with expected, launch numbers around the prompting ones: 5 and 17 prompt, while their
    // neighbours 4, 6 and 21 do not.
    int[] launches = {4, 5, 6, 17, 21};
    boolean[] expected = {false, true, false, true, false};
    for (int i = 0; i < launches.length; i++) {
      launch(launches[i]);
      assertEquals("launch " + launches[i], expected[i], prompt() != null);
      // Each round stops the host and clears the dialog record, so a prompt from an earlier round
      // can't make a later one pass.
      Host.stop();
      ShadowDialog.reset();
    }
    ConnectivityManager cm = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Marking the active network disconnected must suppress the prompt even on launch 5, which
    // prompted above.
    shadowOf(cm.getActiveNetworkInfo()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
    launch(5);
    assertNull("no network", prompt());
  }

  @Test
  public void expiryNoticeShowsAndOpensTheStorePage() {
    SmartMagnifier activity = Host.start();
    AlertDialog notice = null;
    // The notice is found by its title among all shown dialogs, because the rating prompt may be
    // on screen at the same start.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof AlertDialog && "Notification".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
        notice = (AlertDialog) d;
      }
    }
    assertNotNull(notice);
    assertEquals(activity.getString(R.string.expire_error), shadowOf(notice).getMessage().toString());
    click(notice, DialogInterface.BUTTON_POSITIVE);
    assertEquals(MARKET, shadowOf(activity).getNextStartedActivity().getDataString());
  }

  private static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  /** The app's n-th launch: the count is stored as n - 1, then the launcher starts it. */
  private static SmartMagnifier launch(int n) {
    // commit() writes synchronously, so the count is stored before Host.start runs.
    prefs().edit().putInt("smartcount", n - 1).commit();
    return Host.start();
  }

  private static boolean isPrompt(Dialog d) {
    return d instanceof AlertDialog && RuntimeEnvironment.getApplication().getString(R.string.rate_title)
        .contentEquals(shadowOf((AlertDialog) d).getTitle());
  }

  /** The rating prompt shown since the last reset, or null. */
  private static AlertDialog prompt() {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    AlertDialog found = null;
    // Keeps the last match, so if several prompts were shown since the last reset the most recent
    // one is returned.
    for (Dialog d : shown) if (isPrompt(d)) found = (AlertDialog) d;
    return found;
  }

  private static void click(AlertDialog dialog, int which) {
    // The button is clicked through its view, so the dialog's own listener runs, and the host is
    // then idled before results are read.
    dialog.getButton(which).performClick();
    Host.idle(10);
  }

  /** Clicks a preference's row in the settings list. */
  private static void clickPreference(PrefActivity settings, String key) {
    ListView list = settings.getListView();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Compares by identity with the object findPreference returns, to get the row index for that
      // preference.
      if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
        shadowOf(list).performItemClick(i);
        Host.idle(10);
        return;
      }
    }
    // Fails the test when the key has no row in the list.
    throw new AssertionError("no preference " + key);
  }

  /** Opens the drawer, picks the item through its menu, checks the drawer closes; the started Intent. */
  private static Intent select(SmartMagnifier activity, int id) {
    DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
    NavigationView nav = activity.findViewById(R.id.drawer_view);
    // Opens without animation so the drawer starts fully open.
    drawer.openDrawer(nav, false);
    // performIdentifierAction returns true only when the menu item was handled.
    assertTrue(nav.getMenu().performIdentifierAction(id, 0));
    Host.idle(1000);
    View root = activity.getWindow().getDecorView(); // a frame drawn settles the drawer's slide
    root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    Host.idle(10);
    assertFalse(drawer.isDrawerOpen(nav));
    // getNextStartedActivity consumes the recorded Intent, so each call of select returns the
    // Intent of its own item.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertNotNull(started);
    return started;
  }
}
