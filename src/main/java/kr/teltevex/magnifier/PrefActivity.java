/*
 * Preference screen shown inside the custom pref_layout. It wires the layout's back button and the
 * "rate" preference to their click listeners.
 */
package kr.teltevex.magnifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: sound effects, zoom mode and the rating entry, with a back control.
 */
public class PrefActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_layout);
        // The layout is set first so that the preferences go into it and button_back exists.
        addPreferencesFromResource(R.xml.preferences);
        findViewById(R.id.button_back).setOnClickListener(new FinishClickListener(this));
        // findPreference returns null when the XML has no "rate" key, and this line would then
        // throw.
        findPreference("rate").setOnPreferenceClickListener(new PreferenceClickListener(this));
    }
}
