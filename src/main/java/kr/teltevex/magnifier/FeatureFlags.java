package kr.teltevex.magnifier;

import android.content.Context;

/**
 * Stands in for the app store's purchase check and answers unpaid: every check returns false.
 * showRateDialog shows the rating prompt.
 */
public class FeatureFlags {

    public static boolean isPurchased(Context context) {
        return false;
    }

    public static boolean isFeatureEnabled(Context context) {
        return false;
    }

    public static void showRateDialog(Context context) {
        AppUtils.onStartup(context);
    }

}
