/*
 * Builds the settings screen from a preference XML resource, seeding any missing stored values
 * from that resource's defaults, and shows each tracked setting's current value in its summary.
 * onCreate fills in the summaries once and sets up the version and review entries. A listener
 * registered in onResume and removed in onPause keeps the summaries current while the screen is
 * visible. Subclasses supply the market link and version text.
 */
package msa.apps.podcastplayer.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import msa.apps.podcastplayer.R;

public abstract class APPSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
   
    /*
     * (non-Javadoc)
     * 
     * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before getPreferenceScreen below, because the screen and its shared
        // preferences come from the resource loaded here.
        setPreferenceResourceId(R.xml.prefs);

        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
        // Initialize summaries
        updatePreferenceSummary(sp, "showdiscription");
        updatePreferenceSummary(sp, "refreshonline");
        updatePreferenceSummary(sp, "backgroundplay");
        updatePreferenceSummary(sp,"uiColumnMode");
        updatePreferenceSummary(sp,"nwTimeout");
        updatePreferenceSummary(sp,"confirmExit");

        // The version summary comes from the subclass hook, so this preference must exist in the
        // XML or the next call throws.
        Preference pref = findPreference("appversion");
        pref.setSummary(getAboutVersion());
        
        //set Market Uri to reviewme Pref
        pref = findPreference("reviewme");
        // The subclass's market URL becomes a view intent, so tapping the review entry opens
        // whatever app handles that URI.
        pref.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(getMarketUrl())));
    }
    
    protected void setPreferenceResourceId(int resId){
    	// With readAgain false, defaults are written only on the first call ever, so later calls
    	// keep the user's saved values; running this before loading the resource lets the widgets
    	// show those values.
    	PreferenceManager.setDefaultValues(this,resId, false);
        addPreferencesFromResource(resId);
    }    
    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
    	// Dropping the listener here pairs with registering it in onResume, so no summary
    	// callbacks arrive while paused.
    	getPreferenceScreen().getSharedPreferences()
    	.unregisterOnSharedPreferenceChangeListener(this);
    	//Finish this Activity when onPause is called
    	this.finish();
    	super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#
     * onSharedPreferenceChanged(android.content.SharedPreferences,
     * java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Each change reaches updatePreferenceSummary, which ignores keys it does not list, so
    	// only the six tracked settings react.
    	updatePreferenceSummary(sharedPreferences, key);
    }
    
    /**
     * Update a Preference summary by key
     * 
     * @param sharedPreferences
     * @param key
     */
    public void updatePreferenceSummary(SharedPreferences sharedPreferences,
            String key) {
        // If the key has no preference on this screen, findPreference returns null; null fails
        // both instanceof checks, so nothing happens.
        Preference pref = findPreference(key);
        if (pref instanceof CheckBoxPreference) {
            CheckBoxPreference cbp = (CheckBoxPreference) pref;
            // Checkbox summaries are a fixed string with On or Off appended to match the checked
            // state; for example, checking background play gives the background-play summary
            // followed by On.
            if (pref.getKey().equals("showdiscription")) {
                if (cbp.isChecked())
                    pref.setSummary(getString(R.string.pref_discription_summary)
                            + "On");
                else
                    pref.setSummary(getString(R.string.pref_discription_summary)
                            + "Off");
            } else if (pref.getKey().equals("refreshonline")) {
                if (cbp.isChecked())
                    pref.setSummary(getString(R.string.pref_refresh_summary)
                            + "On");
                else
                    pref.setSummary(getString(R.string.pref_refresh_summary)
                            + "Off");
            }else if (pref.getKey().equals("confirmExit")) {
                if (cbp.isChecked())
                    pref.setSummary(getString(R.string.pref_ui_exit_confirmation_summary)
                            + "On");
                else
                    pref.setSummary(getString(R.string.pref_ui_exit_confirmation_summary)
                            + "Off");
            } else if (pref.getKey().equals("backgroundplay")) {
                if (cbp.isChecked())
                    pref.setSummary(getString(R.string.pref_backgroundplay_summary)
                            + "On");
                else
                    pref.setSummary(getString(R.string.pref_backgroundplay_summary)
                            + "Off");
            }
        }else if (pref instanceof ListPreference){
        	ListPreference lp = (ListPreference)pref;
        	if (pref.getKey().equals("uiColumnMode")) {
                // getEntry gives the label shown for the selected option, not the stored value, so
                // the summary reads as the user saw the choice.
                pref.setSummary(getString(R.string.pref_ui_mode_summary)+lp.getEntry());
            }else if (pref.getKey().equals("nwTimeout")) {
                pref.setSummary(getString(R.string.pref_timeout_summary)+lp.getEntry()); 
            }
        }
    }
    public abstract String getMarketUrl();
    public abstract String getAboutVersion();
}
