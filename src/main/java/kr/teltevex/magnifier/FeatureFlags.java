package kr.teltevex.magnifier;

import android.content.Context;

/**
 * Every check returns false and showRateDialog has an empty body.
 */
public class FeatureFlags {

    public static boolean isPurchased(Context context) {
        return false;
    }

    public static boolean isFeatureEnabled(Context context) {
        return false;
    }

    public static void showRateDialog(Context context) {
        // Does nothing.
    }

}
