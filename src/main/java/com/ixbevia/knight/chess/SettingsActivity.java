/*
 * Builds the settings screen from the preferences XML and keeps the summaries of the player name
 * and game duration in step with their values. It also bounds the table-size slider by the
 * display, shows the language, and shows the app version. Clicks on the about, feedback and
 * website entries open the about dialog, an email composer or a browser.
 */
package com.ixbevia.knight.chess;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.ixbevia.knight.chess.components.LanguageListPreference;
import com.ixbevia.knight.chess.components.SeekBarPreference;
import com.ixbevia.knight.chess.utils.Utils;

public class SettingsActivity extends PreferenceActivity {
    
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        
        // player name
        EditTextPreference userName = (EditTextPreference) findPreference("playerName");
        // The listener is called before the new value is saved, so the summary uses newValue, and
        // returning true lets the change be stored.
        userName.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				preference.setSummary(getResources().getString(R.string.current_name) + ": " + newValue);
				return true;
			}
        	
        });
        // The listener fires only on changes, so the summary is set once here from the stored
        // text.
        userName.setSummary(getResources().getString(R.string.current_name) + ": " + userName.getText());
        // game duration
        SeekBarPreference gameDuration = (SeekBarPreference) findPreference("gameDuration");
        // Keeps the duration at one minute or more.
        gameDuration.setMin(1);
        gameDuration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				preference.setSummary(getResources().getString(R.string.current_value) + ": " + newValue + " min");
				return true;
			}
        	
        });
        // Initial summary from the stored progress, in the same form the listener writes.
        gameDuration.setSummary(getResources().getString(R.string.current_value) + ": " + gameDuration.getProgress()+ " min");
        
        // table size, limited by the smaller display dimension
        SeekBarPreference tableSize = (SeekBarPreference) findPreference("tableSize");
        tableSize.setMin(50);
        // Uses the smaller display side, so a 480 by 800 screen gives 480 in either orientation.
        int size = Math.min(getWindowManager().getDefaultDisplay().getWidth(),
        		getWindowManager().getDefaultDisplay().getHeight());
        tableSize.setDisplaySize(size);
       
        
        
        // language
        LanguageListPreference languagePref = ((LanguageListPreference) findPreference("languagePref"));
        languagePref.refreshSummary(getResources());
        
        
        // application version
        Preference appVersion = findPreference("appVersion");
        // Stays empty when the package lookup fails, leaving a blank summary.
        String version = "";
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	        version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		appVersion.setSummary(version);
        
        
    }
    
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returns true for every click, including keys not matched here.
        if("aboutApplication".equals(preference.getKey())) {
            Utils.displayAbout(this);
        } else if("sendFeedback".equals(preference.getKey())) {
        	// A send intent with recipient and subject, leaving the choice of email app to the
        	// user.
        	final Intent it = new Intent(Intent.ACTION_SEND);
        	String[] tos = { "feedback@boardgame.example" };
            it.putExtra(Intent.EXTRA_EMAIL, tos);
            it.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.send_feedback));
            it.setType("text/plain");
            startActivity(it);
        } else if("visitOnline".equals(preference.getKey())) {
        	 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.boardgame.example"));
        	 startActivity(browserIntent);
        }
        return true;
    }
}
