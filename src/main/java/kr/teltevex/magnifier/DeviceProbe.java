/*
 * Decides whether the running Android device counts as a tablet, first by matching the exact
 * device model name against fixed lists and otherwise by the physical screen width. The
 * constructor keeps the Context and computes the width once from the display metrics. isTablet
 * later reads that width, the model name and the screen layout configuration. The mode and enabled
 * flags keep their declared values throughout this class.
 */
package kr.teltevex.magnifier;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

// Getters for the density and the mode, plus the check that decides whether the device is a tablet.
public class DeviceProbe {
    /**
     * Kept so isTablet can read the screen layout configuration at call time rather than at
     * construction.
     */
    private Context context;

    /**
     * density holds the display's width in millimetres.
     */
    public DeviceProbe(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width in pixels divided by horizontal dots per inch gives inches, then 25.4 converts to
        // millimetres; for example 1600 px at 160 xdpi gives 10 in, so 254 mm.
        density = metrics.widthPixels / metrics.xdpi * 25.4f;
    }

    /**
     * Read once when the object is built, since field initializers run before the constructor body
     * despite appearing below it.
     */
    private String deviceModel = Build.MODEL;

    /**
     * Starts at -1 and is never reassigned in this class, so getMode always returns -1 here.
     */
    private int mode = -1;
    public int getMode() {
        return mode;
    }

    private float density;
    public float getDensity() {
        return density;
    }

    /**
     * Always true in this class because no method assigns it.
     */
    private boolean isEnabled = true;
    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Returns true for the listed tablet models and false for the two models explicitly excluded
     * below. Any other model is decided by screen width in millimetres, with an extra-large screen
     * layout as the fallback.
     */
    public boolean isTablet() {
        boolean result = false;

        // Matching is exact and case-sensitive, so a model string with any variation falls through
        // to the width check instead.
        if (deviceModel.equals("GT-P6200") ||
                deviceModel.equals("GT-P6210") ||
                deviceModel.equals("A100") ||
                deviceModel.equals("A101") ||
                deviceModel.equals("LIFETAB_S786X")) {
            result = true;
        } else if (deviceModel.equals("VS890 4G")) {
            result = true;
        } else if (deviceModel.equals("SM-T590") ||
                deviceModel.equals("SM-T595") ||
                deviceModel.equals("SM-T595N") ||
                deviceModel.equals("SM-T510") ||
                deviceModel.equals("SM-T580") ||
                deviceModel.equals("SM-T585") ||
                deviceModel.equals("SM-P585")||
                deviceModel.equals("SM-P585N0") ||
                deviceModel.equals("SM-T810") ||
                deviceModel.equals("SM-T813") ||
                deviceModel.equals("SM-T815") ||
                deviceModel.equals("SM-T815N0") ||
                deviceModel.equals("SM-T815Y") ||
                deviceModel.equals("SM-T819") ||
                deviceModel.equals("SM-T820") ||
                deviceModel.equals("SM-T825") ||
                deviceModel.equals("SM-T561") ||
                deviceModel.equals("SM-T567V") ||
                deviceModel.equals("SM-T320") ||
                deviceModel.equals("SM-T321") ||
                deviceModel.equals("SM-T325") ||
                deviceModel.equals("SM-T700") ||
                deviceModel.equals("SM-T705") ||
                deviceModel.equals("SM-T705M") ||
                deviceModel.equals("SC-03G") ||
                deviceModel.equals("SM-T705Y") ||
                deviceModel.equals("GT-N5100") ||
                deviceModel.equals("GT-N5105") ||
                deviceModel.equals("GT-N5110") ||
                deviceModel.equals("GT-N5120") ||
                deviceModel.equals("SHW-M500W")||
                deviceModel.equals("SM-T310") ||
                deviceModel.equals("SM-T311") ||
                deviceModel.equals("SM-T315") ||
                deviceModel.equals("SM-T330") ||
                deviceModel.equals("SM-T330NU") ||
                deviceModel.equals("SM-T331") ||
                deviceModel.equals("SM-T335") ||
                deviceModel.equals("SM-T337V") ||
                deviceModel.equals("SM-T710") ||
                deviceModel.equals("SM-T715") ||
                deviceModel.equals("SM-T715N0") ||
                deviceModel.equals("SM-T719") ||
                deviceModel.equals("SM-T375S") ||
                deviceModel.equals("GT-P6800") ||
                deviceModel.equals("SC-01E")) {
            result = true;
        } else if (deviceModel.equals("LG-V930") ||
                deviceModel.equals("LG-V500") ||
                deviceModel.equals("P01T_1") ||
                deviceModel.equals("P01MA")) {
            result = true;
        } else if (deviceModel.equals("Nexus 9")) {
            result = true;
        } else if (deviceModel.equals("ASUS_P00I")) {
            result = true;
        } else if (deviceModel.equals("Lenovo YT3-X90X") ||
                deviceModel.equals("Lenovo YT-X703F")) {
            result = true;
        } else if (deviceModel.equals("PMT3408_4G")) {
            // Explicit false means these models never reach the width check, even if their screen
            // would pass it.
            result = false;
        } else if (deviceModel.equals("MediaPad T2 10.0 Pro")) {
            result = false;
        } else {
            // Unknown model: decide by density first, then by screen size
            boolean isXLargeScreen = ((context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);

            // Density check
            if (density > 160.0f) {
                return true;
            }

            // If density is unknown, fall back to the screen size
            if (density <= 0.0f && isXLargeScreen) {
                return true;
            }
        }

        // Known models arrive here with result already set; an unknown model arrives only when
        // neither width check returned early, so the answer is false. For example, a 150 mm wide
        // screen gives false.
        return result;
    }
}
