package com.telvizo.mobilemeter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Voice out settings, kept in the default shared preferences that MainUiActivity rereads when
 * this screen returns.
 */
public class ShowVoiceSettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.voiceoutpref);
	}
}
