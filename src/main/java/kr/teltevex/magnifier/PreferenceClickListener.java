package kr.teltevex.magnifier;

import android.preference.Preference;

/**
 * Shows the rating prompt and returns true to mark the click as handled.
 */
class PreferenceClickListener implements Preference.OnPreferenceClickListener {
  final PrefActivity activity;

  PreferenceClickListener(PrefActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    FeatureFlags.showRateDialog(activity);
    return true;
  }
}
