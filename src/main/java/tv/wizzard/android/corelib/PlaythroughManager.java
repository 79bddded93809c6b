/*
 * Works out what plays after an episode finishes, following a per-show continuous playback setting
 * or an override taken from network preferences. A caller sets the finished episode's row with
 * setCompletedItem, then calls playthroughEnabled or doPlaythrough. Each of those opens the
 * episode database, reads that row's destination to build an LSShow, and resolves the setting.
 * doPlaythrough then picks the next row for that mode. It either opens EpisodeViewActivity on that
 * row or, in New to Old mode with nothing left, broadcasts a refresh request. Each call closes the
 * database before returning.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

public class PlaythroughManager {
    /**
     * Display labels that getSettingDescriptions pairs by position with the values that
     * getSettingValues returns, so both arrays must keep the same order.
     */
    static final String OFF_DESC = "Off";
    static final String ALL_NEW_OLD = "All Episodes (New to Old)";
    static final String ALL_OLD_NEW = "All Episodes (Old to New)";
    static final String ALL_STARRED = "All Starred Episodes";
    static final String REPEAT = "Repeat Current Episode";
    
    public static final String CONTINUOUS_OFF = "1";
    public static final String CONTINUOUS_NEW_TO_OLD = "2";
    public static final String CONTINUOUS_OLD_TO_NEW = "3";
    public static final String CONTINUOUS_STARRED = "4";
    public static final String CONTINUOUS_REPEAT = "5";
    /**
     * These four values are never offered in settings; they only take effect as the override that
     * doPlaythrough sets from the network preferences.
     */
    public static final String CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST = "6";
    public static final String CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST = "7";
    public static final String CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST = "8";
    public static final String CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST = "9";
    /**
     * Compared only against the "network_playthrough_mode" preference; no branch in doPlaythrough
     * plays this value directly.
     */
    public static final String CONTINUOUS_STREAM = "10";
    
    private Context mCtx;
    /**
     * Row id of the finished episode; it stays 0 until setCompletedItem is called, so that must
     * happen before playthroughEnabled or doPlaythrough.
     */
    private long mCompletedRow;
    /**
     * Opened lazily by openDatabase and set back to null by closeDatabase, so each method that
     * queries opens it and closes it again.
     */
    private EpisodeDbAdapter mDbHelper;
    /**
     * When non-empty this wins over the per-show preference; once doPlaythrough sets it, it stays
     * on this instance for later calls.
     */
    private String playthroughOverride = null;
    
    public PlaythroughManager(Context ctx) {
        mCtx = ctx;
    }
    
    public void setCompletedItem(long rowId) {
        mCompletedRow = rowId;
    }
    
    public void setPlaythroughOverride(String override) {
        this.playthroughOverride = override;
    }
    
    public String[] getSettingDescriptions() {
        return new String[] { PlaythroughManager.OFF_DESC, PlaythroughManager.ALL_NEW_OLD, PlaythroughManager.ALL_OLD_NEW, PlaythroughManager.ALL_STARRED, PlaythroughManager.REPEAT };
    }
    
    public String[] getSettingValues() {
        return new String[] { CONTINUOUS_OFF, CONTINUOUS_NEW_TO_OLD, CONTINUOUS_OLD_TO_NEW, CONTINUOUS_STARRED, CONTINUOUS_REPEAT };
    }
    
    public String getDefaultValue() {
        return CONTINUOUS_OFF;
    }
    
    /**
     * An override that LSUtils.empty does not treat as empty is returned as is; otherwise the
     * show's own preference is read, falling back to CONTINUOUS_OFF ("1") when nothing is stored.
     */
    public String getPlaythroughCurrentSetting(LSShow show) {
        String setting;
        if (!LSUtils.empty(this.playthroughOverride)) {
            setting = this.playthroughOverride;
        } else {
            String prefKey = getPreferencesKey(show);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
            setting = sharedPref.getString(prefKey, getDefaultValue());
        }
        return setting;
    }
    
    
    /**
     * Opens and closes the database around the lookup; any setting other than "1", an override
     * included, counts as enabled.
     */
    public boolean playthroughEnabled() {
        openDatabase();

        // Look up the episode we just finished watching.  We need this row to determine our starred state and published date down the road.
        Cursor curEpisode = mDbHelper.fetchEpisode(mCompletedRow, null);
        int destId = curEpisode.getInt(curEpisode.getColumnIndexOrThrow("destination"));
        curEpisode.close();
        
        LSShow curShow = new LSShow(mCtx, destId);
        
        String setting = getPlaythroughCurrentSetting(curShow);
        closeDatabase();
        return (!setting.equals(CONTINUOUS_OFF));
    }
    
    
    /**
     * Network preferences are checked first: mode "4" or "10" becomes a network override, newest
     * first when the matching "decending" int preference is 1. For example, mode "10" with
     * "network_stream_decending" set to 0 gives "9".
     */
    public void doPlaythrough() {
        
        String netPlaythrough = LSUtils.getStringPref(mCtx, "network_playthrough_mode");
        if (netPlaythrough.equals(CONTINUOUS_STARRED)) {
            if (LSUtils.getIntPref(mCtx, "network_star_decending") == 1) {
                setPlaythroughOverride(CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST);
            } else {
                setPlaythroughOverride(CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST);
            }
        } else if (netPlaythrough.equals(CONTINUOUS_STREAM)) {
            if (LSUtils.getIntPref(mCtx, "network_stream_decending") == 1) {
                setPlaythroughOverride(CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST);
            } else {
                setPlaythroughOverride(CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST);
            }
        }
        
        openDatabase();

        // Look up the episode we just finished watching.  We need this row to determine our starred state and published date down the road.
        Cursor curEpisode = mDbHelper.fetchEpisode(mCompletedRow, null);
        int destId = curEpisode.getInt(curEpisode.getColumnIndexOrThrow("destination"));
        
        LSShow curShow = new LSShow(mCtx, destId);
        
        String setting = getPlaythroughCurrentSetting(curShow);
        
        
        // When playthrough is off, only the cursor and database are released and nothing is
        // launched.
        if (setting.equals(CONTINUOUS_OFF)) {
            curEpisode.close();
            closeDatabase();            
        } else {
            Cursor nextEpisode = null;
            
            if (setting.equals(CONTINUOUS_REPEAT)) {
                // Repeat reuses the finished episode's own cursor, so the same row id is
                // relaunched.
                nextEpisode = curEpisode;
            } else if (setting.equals(CONTINUOUS_NEW_TO_OLD) || setting.equals(CONTINUOUS_OLD_TO_NEW)) {
                String direction = "next";
                if (setting.equals(CONTINUOUS_NEW_TO_OLD)) {
                    // New to Old asks for the "prev" neighbour and Old to New asks for "next",
                    // both taken relative to the finished row within curShow.
                    direction = "prev";
                }
                nextEpisode = mDbHelper.fetchNextEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), direction, curShow);
            } else if (setting.equals(CONTINUOUS_STARRED)) {
                nextEpisode = mDbHelper.fetchNextStarredEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), curShow);
            } else if (setting.equals(CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST)) {
                // we are now going to "jump" to the next show available in our network
                nextEpisode = mDbHelper.networkFetchNextStarredEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), true);
                if (nextEpisode != null) {
                    // Network modes can land in another show, so curShow is rebuilt from the next
                    // episode's destination; the intent below then carries that show's destId.
                    curShow = new LSShow(mCtx, nextEpisode.getInt(nextEpisode.getColumnIndexOrThrow("destination")));
                }
            } else if (setting.equals(CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST)) {
                // we are now going to "jump" to the next show available in our network
                nextEpisode = mDbHelper.networkFetchNextStarredEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), false);
                if (nextEpisode != null) {
                    curShow = new LSShow(mCtx, nextEpisode.getInt(nextEpisode.getColumnIndexOrThrow("destination")));
                }
            } else if (setting.equals(CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST)) {
                // we are now going to "jump" to the next show available in our network
                nextEpisode = mDbHelper.networkFetchNextStreamEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), true);
                if (nextEpisode != null) {
                    curShow = new LSShow(mCtx, nextEpisode.getInt(nextEpisode.getColumnIndexOrThrow("destination")));
                }
            } else if (setting.equals(CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST)) {
                nextEpisode = mDbHelper.networkFetchNextStreamEpisode(curEpisode.getLong(curEpisode.getColumnIndexOrThrow("_id")), false);
                if (nextEpisode != null) {
                    curShow = new LSShow(mCtx, nextEpisode.getInt(nextEpisode.getColumnIndexOrThrow("destination")));
                }
            }
            
            
            // -1 marks that no next episode was found. A null cursor or a failed read throws
            // inside the try, and the empty catch leaves nextRowId at -1.
            int nextRowId = -1;
            try {
                nextRowId = nextEpisode.getInt(nextEpisode.getColumnIndexOrThrow("_id"));
            }
            catch(Exception e) {
            }

            if (nextRowId != -1) {
                // From an Activity the next episode is started and the current screen is finished,
                // so the back stack does not grow with each episode.
                if (mCtx instanceof Activity) {
                    Intent i = new Intent(mCtx, tv.wizzard.android.corelib.EpisodeViewActivity.class);
                    i.putExtra("_id", (long)nextRowId);
                    i.putExtra("destId", curShow.getDestId());
                    i.putExtra("isPlaythrough", true);
                    // Only starred and network modes pass next_episode_mode on; repeat and the two
                    // All Episodes modes do not.
                    if (setting.equals(CONTINUOUS_STARRED) || setting.equals(CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST)) {
                        i.putExtra("next_episode_mode", setting);
                    }
                    mCtx.startActivity(i);
                    ((Activity)mCtx).finish();
                } else {
                    Intent i = new Intent(mCtx, tv.wizzard.android.corelib.EpisodeViewActivity.class);
                    // A non-Activity context has no task to start into, so Android requires
                    // FLAG_ACTIVITY_NEW_TASK when launching from the application context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                    i.putExtra("_id", (long)nextRowId);
                    i.putExtra("destId", curShow.getDestId());
                    i.putExtra("isPlaythrough", true);
                    if (setting.equals(CONTINUOUS_STARRED) || setting.equals(CONTINUOUS_NETWORK_STARRED_NEWEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STARRED_OLDEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STREAM_NEWEST_FIRST) || setting.equals(CONTINUOUS_NETWORK_STREAM_OLDEST_FIRST)) {
                        i.putExtra("next_episode_mode", setting);
                    }
                    mCtx.getApplicationContext().startActivity(i);
                }
            } else if (setting.equals(CONTINUOUS_NEW_TO_OLD)) {
                // If someone in All Episodes mode hits the last item, let's go refresh to see if anything arrived.
                Intent i = new Intent();
                // The action name is built from the app_id string resource, so the broadcast only
                // reaches the refresh receiver of this same app build.
                i.setAction("tv.wizzard.android." + mCtx.getString(R.string.app_id) + ".intent.action.LSMB_REFRESH");
                i.putExtra("loadForPlaythrough", true);
                mCtx.sendBroadcast(i);
            }
            if (nextEpisode != null) nextEpisode.close();
            curEpisode.close();
            closeDatabase();
        }
    }
    
    /**
     * Per-show preference key, for example destId 42 gives "42.continuousPlayback";
     * SettingsActivity stores the list choice under this same key.
     */
    public String getPreferencesKey(LSShow show) {
        return show.getDestId() + ".continuousPlayback";
    }
    
    /**
     * An open failure is only logged, so later mDbHelper calls may still run against a helper that
     * is not open.
     */
    private void openDatabase() {
        try
        {
            if (mDbHelper == null) {
                mDbHelper = new EpisodeDbAdapter(mCtx.getApplicationContext());
                mDbHelper.open();
            } else if (!mDbHelper.isOpen()) {
                mDbHelper.open();
            }
        }
        catch (Exception ex)
        {
            LSLog.e("ENSURE DATABASE FAIL " + ex);
        }
    }

    private void closeDatabase() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }
}
