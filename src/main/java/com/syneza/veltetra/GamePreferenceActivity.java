/*
 * Shows the settings screen from the preferences XML and disables two entries: the promo-hiding
 * option for users without premium, and the online alias once a non-empty customUser value is
 * stored.
 */
package com.syneza.veltetra;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ads.PremiumManager;

public class GamePreferenceActivity extends
		PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		// Each lookup is null-checked, so a preference missing from the XML is simply skipped.
		Preference hidePromos = findPreference("hide_cross_promo");
		if (hidePromos != null && !PremiumManager.getInstance().isPremium()){
			hidePromos.setEnabled(false);
		}
		
		Preference customUser = findPreference("online_alias");
		// A missing customUser value reads as the empty string, which leaves the alias editable.
		if (customUser != null &&
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("customUser", "").length() > 0
		){
			customUser.setEnabled(false);
		}
	}

}
