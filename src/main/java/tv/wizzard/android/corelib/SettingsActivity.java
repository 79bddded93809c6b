/*
 * Shows the settings screen for one show, picked by the "destId" intent extra, using the
 * preferences XML plus entries added in code. onCreate wires up the Facebook login toggle and
 * shows the account login entry only for a private app or a premium archive. It adds a continuous
 * playback list whose key and choices come from PlaythroughManager, then three per-show checkboxes
 * and a link to the downloads screen. onStart and onStop report to ResumeManager, and the activity
 * is registered with LSApplication from onCreate until onDestroy. Facebook login callbacks refresh
 * the login entry's title on the UI thread.
 */
package tv.wizzard.android.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

public class SettingsActivity extends PreferenceActivity implements facebookEvent {
    private LSFacebook mFacebook;
    private LSShow show;

    @Override
    protected void onStart() {
        super.onStart();
        ResumeManager rm = new ResumeManager();
        rm.activityStarted(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ResumeManager rm = new ResumeManager();
        rm.activityEnded(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // Get the destinationId
        show = new LSShow(this, getIntent().getIntExtra("destId", 0));
        
        // This activity is passed as the facebookEvent listener, so loggedIn and loggedOut below
        // are called back on it.
        mFacebook = new LSFacebook(this, show, this);

        this.updateMenu();
        
        
        Preference facebookPref = this.findPreference("facebookPref");
        facebookPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mFacebook.loggedIn()) {
                    mFacebook.doLogout();
                } else {
                    mFacebook.doLogin();
                }
                return true;
            }
        });
        
        
        String archiveState = show.getArchiveState(); 
        
        
        // Add Login Box if the show is private or premium.  Otherwise remove it
        Preference loginPref = findPreference("loginPref");
        PreferenceCategory accountCategory = (PreferenceCategory)findPreference("pref_accounts");
        
        // The login entry stays when the is_private resource is "1" or the archive state is
        // "premium"; in every other case it is removed from its category.
        if (this.getString(R.string.is_private).equals("1") || archiveState.equals("premium")) {
            loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                
                    try {
                        LSAccountManager mgr = LSAccountManager.getInstance();
                        mgr.displayManagementDialog(SettingsActivity.this, show, false, null);    
                    }
                    catch(Exception ex) {
                        LSLog.e("Error launching account manager: " + ex);
                        // A failure to open the account manager is logged and turned into a toast
                        // that points the user to the menu instead.
                        LibsynToast.show(SettingsActivity.this, "Problem displaying account manager.  Please navigate to MENU-->My Account.");
                    }
                
                    return true;
                }
            });
        }
        else {
            // Remove it.
            accountCategory.removePreference(loginPref);
        }
        
        
        PreferenceCategory continuousPlaybackCategory = (PreferenceCategory)findPreference("continuous_playback_category_pref");
        // Built in code rather than XML because its key depends on the show, through
        // getPreferencesKey, so PlaythroughManager later reads the same key.
        ListPreference continuousPlaybackPreference = new ListPreference(this);
        PlaythroughManager ptManager = new PlaythroughManager(this);
        String prefKey = ptManager.getPreferencesKey(show);
        continuousPlaybackPreference.setKey(prefKey);
        continuousPlaybackPreference.setEntries(ptManager.getSettingDescriptions());
        continuousPlaybackPreference.setEntryValues(ptManager.getSettingValues());
        continuousPlaybackPreference.setDefaultValue(ptManager.getDefaultValue());
        
        String continuousPlaybackValue = ptManager.getPlaythroughCurrentSetting(show);
        // The title shows the label for the stored value, for example "3" shows "All Episodes (Old
        // to New)". This works through the matching positions in the entries and values arrays.
        continuousPlaybackPreference.setTitle(continuousPlaybackPreference.getEntries()[continuousPlaybackPreference.findIndexOfValue(continuousPlaybackValue)]);
        continuousPlaybackPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String nv = (String)newValue;
                PlaythroughManager ptManager = new PlaythroughManager(SettingsActivity.this);
                String prefKey = ptManager.getPreferencesKey(show);
                if (preference.getKey().equals(prefKey)) {
                    ListPreference continuousPlayList = (ListPreference)preference;
                    // The title is updated by hand because the list title does not follow the new
                    // choice on its own; returning true lets the new value be stored.
                    continuousPlayList.setTitle(continuousPlayList.getEntries()[continuousPlayList.findIndexOfValue(nv)]);
                }
                return true;
            }
        });
        continuousPlaybackCategory.addPreference(continuousPlaybackPreference);

        
        PreferenceCategory targetCategory = (PreferenceCategory)findPreference("category_pref");
        
        CheckBoxPreference downloadStarredPreference = new CheckBoxPreference(this);
        // Checkbox keys are per show, for example destId 42 gives "42.downloadStarred",
        // "42.highQuality" and "42.darkenPlayed".
        prefKey = show.getDestId() + ".downloadStarred";
        downloadStarredPreference.setKey(prefKey);
        downloadStarredPreference.setTitle("Download Starred");
        downloadStarredPreference.setSummary("Immediately downloads starred episodes");
        downloadStarredPreference.setChecked(true);
        targetCategory.addPreference(downloadStarredPreference);
        
        CheckBoxPreference highQualityPreference = new CheckBoxPreference(this);
        prefKey = show.getDestId() + ".highQuality";
        highQualityPreference.setKey(prefKey);
        highQualityPreference.setTitle("High Quality Playback");
        highQualityPreference.setSummary("May cause playback stuttering");
        highQualityPreference.setChecked(true);
        targetCategory.addPreference(highQualityPreference);

        
        CheckBoxPreference darkenPlayedPreference = new CheckBoxPreference(this);
        prefKey = show.getDestId() + ".darkenPlayed";
        darkenPlayedPreference.setKey(prefKey);
        darkenPlayedPreference.setTitle("Darken Played");
        darkenPlayedPreference.setChecked(true);
        targetCategory.addPreference(darkenPlayedPreference);
        
        Preference downloadPref = this.findPreference("downloadsPref");
        downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent i = new Intent(SettingsActivity.this, LSDownloadsActivity.class);
                i.putExtra("destId", show.getDestId());
                SettingsActivity.this.startActivity(i);
                
                return true;
            }
        });
        
        // In a private app a user who is not logged in is sent straight to the account dialog when
        // this screen opens.
        if (this.getString(R.string.is_private).equals("1") && !LSAccountManager.getInstance().isLoggedIn(this)) {
            LSAccountManager.getInstance().displayManagementDialog(this, this.show, false, null);
        } 

        LSApplication.addActivity(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LSApplication.removeActivity(this);
    }

    private void updateMenu() {
        Preference facebookPref = this.findPreference("facebookPref");
        
        // The null check covers a preferences XML without a "facebookPref" entry; the title then
        // shows a logout or login label to match the current state.
        if (facebookPref != null) {
            if (mFacebook.loggedIn()) {
                facebookPref.setTitle(R.string.menu_fb_account_logout);
            } else {
                facebookPref.setTitle(R.string.menu_fb_account_login);
            }
        }
    }

    
    @Override
    public void loggedIn() {
        // The callback may arrive off the main thread, so the title change is posted with
        // runOnUiThread.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                updateMenu();
            }
        };
        
        this.runOnUiThread(run);
    }
    
    @Override
    public void loggedOut() {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                updateMenu();
            }
        };
        
        this.runOnUiThread(run);
    }
}
