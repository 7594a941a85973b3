package kr.teltevex.magnifier;

import android.preference.Preference;

/**
 * Returns true to mark the click as handled; showRateDialog has an empty body.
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
