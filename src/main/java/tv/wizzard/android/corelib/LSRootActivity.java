/*
 * Shows a three-tab screen (Episodes, Contact, Starred) for one show, chosen by a "destId" intent
 * extra or by the app's configured destination. onCreate builds the show and the tabs through the
 * nested TabManager, which swaps list fragments in and out of one container by attaching and
 * detaching them. onStart applies the show's background and may ask a private app's user to log
 * in. Intents that arrive in onCreate or onNewIntent are stored in newIntent and used once in
 * onResume, where a download or player notification can open EpisodeViewActivity. onStop removes
 * the background, and onDestroy releases the show.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;

import java.util.HashMap;

import tv.wizzard.android.musicplayer.MusicService;

/**
 * The "root" activity of a media app.  Also handles re-launching episodes
 * from the player and download notifications.
 */
public class LSRootActivity extends SherlockFragmentActivity {
	public TabHost tabHost;
	private LinearLayout tabLayout;
	private Drawable mBackgroundImage;
	TabManager mTabManager;
	private LSDownloadManager mDlManager = null;
	private LSShow show;
	
	/**
	 * The intent still waiting for checkLaunchableEpisode. It is set in onCreate and onNewIntent
	 * and cleared after one check, so a later resume does not open the same episode again.
	 */
	public Intent newIntent;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.tabs);
        
        int appDestId = 0;
    	try
    	{
    	    // If app_destination is not a number, appDestId stays 0, which also skips the catalog
    	    // step below.
    	    appDestId = Integer.parseInt(getString(R.string.app_destination));
    	}
    	catch (Exception e) {}
    	
        // For example, with no extra and app_destination "42", destId is 42 and the show is added
        // to the catalog.
        int destId = getIntent().getIntExtra("destId", appDestId);
        show = new LSShow(this, destId);
            
        String app_id = show.getAppId();
		// Falls back to the app_id resource when the show has none; the id found here also goes
		// into the Episodes tab's arguments.
		if (LSUtils.empty(app_id)) {
			app_id = getString(R.string.app_id);
			show.setAppId(app_id);	
		}
        
        // If the app's default destination ID matches the passed in destination ID (or if none was passed in),
        // add the show to the catalog.
        if (appDestId != 0 && appDestId == destId)
        {
        	show.addShowToCatalog(this);
        }
         
        newIntent = getIntent();
        
        final Resources res = getResources();
        
        // A TabHost found with findViewById needs setup() before any tab is added.
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabLayout = (LinearLayout) findViewById(R.id.tablayout);

        // Fragments are placed in realtabcontent. The tab contents themselves are empty views from
        // DummyTabFactory.
        mTabManager = new TabManager(this, tabHost, R.id.realtabcontent);
        
        Bundle epBundle = new Bundle();
        epBundle.putLong("destId", show.getDestId());
        epBundle.putString("app_id", app_id);
        epBundle.putBoolean("from_root", true);
    	
    	mTabManager.addTab(tabHost.newTabSpec("episodes").setIndicator("Episodes", res.getDrawable(R.drawable.tab_episodes_icon)),
                EpisodeListFragment.class, epBundle);
    	
    	Bundle contactBundle = new Bundle();
    	contactBundle.putLong("destId", show.getDestId());
    	
    	mTabManager.addTab(tabHost.newTabSpec("contact").setIndicator("Contact", res.getDrawable(R.drawable.tab_contact_icon)),
    			ShowContactFragment.class, contactBundle);

    	// Starred uses the same fragment class as Episodes with filter_starred set; their tags
    	// keep the two instances apart.
    	Bundle starredBundle = new Bundle();
    	starredBundle.putLong("destId", show.getDestId());
    	starredBundle.putBoolean("filter_starred", true);
    	
        mTabManager.addTab(tabHost.newTabSpec("starred").setIndicator("Starred", res.getDrawable(R.drawable.tab_starred_icon)),
                EpisodeListFragment.class, starredBundle);

        // Restores the tab whose tag onSaveInstanceState stored.
        if (savedInstance != null) {
        	tabHost.setCurrentTabByTag(savedInstance.getString("tab"));
        }
        
        // Matched by removeActivity in onDestroy.
        LSApplication.addActivity(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // A new manager is made on each start; checkLaunchableEpisode reads the current download
        // id from its service.
        mDlManager = new LSDownloadManager();
    	setBackgroundImage();
    
    	(new ResumeManager()).activityStarted(this);
    	
    	// For apps marked private ("1"), the account dialog appears on every start until the user
    	// is logged in.
    	if (getString(R.string.is_private).equals("1") && !LSAccountManager.getInstance().isLoggedIn(this))
    		LSAccountManager.getInstance().displayManagementDialog(this, show, false, null);
    }
    
    /**
     * Checks the incoming Intent in onResume() to determine if an episode should be launched
     */
    protected void checkLaunchableEpisode() {
    	Intent i = null;
		Bundle extras;
		// Takes the pending intent and clears it, so each intent is looked at only once.
		if (!LSUtils.empty(newIntent)) {
			LSLog.i("CHECK LAUNCHABLE... using new intent");
			extras = newIntent.getExtras();
			i = newIntent;
			newIntent = null; // nullify
		} else {
			LSLog.i("CHECK LAUNCHABLE... no extras...");
			extras = null;
			i = null;
			newIntent = null;
		}
    	
    	if (i != null)
    		LSLog.i("CHECKING LAUNCHABLE ROOT ACTIVITY -- extras present: " + extras + " action: " + i.getAction());
    	
		if (extras != null) {
			long lsmpResume = extras.getLong("lsmp_episode");			
			long lsdlResume = extras.getLong("lsdl_episode");
			String lsdlFile = extras.getString("lsdl_file");
			boolean lsdlCancel = extras.getBoolean("tap_cancel");
			// Read as an int and widened to long. A missing extra gives 0, which blocks both
			// launches below.
			long destId = extras.getInt("destId");
			
			long currDownloading = 0;
			String action = i.getAction() != null ? i.getAction() : "";
			
			try
			{
				// If the service can't be reached, currDownloading stays 0. The download branch
				// then can't run, because lsdlResume must be above 0 and equal to it.
				currDownloading = mDlManager.getService().cancelableId;
			}
			catch 
			(Exception e)
			{
				LSLog.e("LSUtils can't retrieve cancelable id");
			}

			LSLog.i("ROOT ACTIVITY -- action [" + action + "] w/ extras present; " + "lsmpres: " + lsmpResume + " lsdlres: " + lsdlResume +
																						" lsdl cancel: " + lsdlCancel);
			
			// matches needs the whole string to fit, so these test for actions that begin with
			// "download" or "lsmp". No action can begin with both, so at most one branch below
			// runs.
			boolean isDownload = action.matches("^download.*");
			boolean isLsmp = action.matches("^lsmp.*");
			
			// Example: action "download…", file set, lsdl_episode 17, current cancelable id 17 and
			// destId 5 open episode 17. With tap_cancel set, the file is purged first.
			if (isDownload &&  !LSUtils.empty(lsdlFile) && lsdlResume > 0 && lsdlResume == currDownloading && destId != 0) {
				if (lsdlCancel) {
					// from the lsdownloader -- need to cancel the download
					mDlManager.purgeFileName(getApplicationContext(), lsdlFile, show.getAppId());
				}
				// Selects the first tab added, Episodes, before opening the episode.
				tabHost.setCurrentTab(0);
				Intent epIntent = new Intent(this, EpisodeViewActivity.class);
				epIntent.putExtra("_id", lsdlResume);
				// Cast back to int for EpisodeViewActivity, the same type the extra was read as.
				epIntent.putExtra("destId", (int)destId);
				startActivity(epIntent);
			}
			
			// Player resume: needs an action starting with "lsmp", a positive episode id and a
			// nonzero destId.
			if (isLsmp && !LSUtils.empty(lsmpResume) && lsmpResume > 0  && destId != 0) {
				LSLog.i("ROOT LSMP RESUMABLE ID PRESENT: " + lsmpResume);
				tabHost.setCurrentTab(0);
				Intent epIntent = new Intent(this, EpisodeViewActivity.class);
				epIntent.putExtra("_id", lsmpResume);	
				epIntent.putExtra("destId", (int)destId);
				startActivity(epIntent);
			}

		}
		else {
			LSLog.i("No extras present in intent for root activity");
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onCreate to restore the selected tab.
    	outState.putString("tab", tabHost.getCurrentTabTag());
    }
    
    @Override
    protected void onNewIntent(Intent i) {
    	// Only stored; getIntent() still returns the first intent. onResume, which follows, picks
    	// this up.
    	newIntent = i;   	
    }

    @Override
	protected void onResume() {
		super.onResume();
    	try
    	{
    		// Errors from a malformed intent are logged so that resuming still finishes.
    		checkLaunchableEpisode();
    	}
    	catch (Exception e) { LSLog.e("Exception checking launchable episode... " + e); }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		show.releaseShow();
		
		LSApplication.removeActivity(this);
	}

	@Override
	protected void onPause() {
        // When nothing is playing, the player is cleaned up on a separate thread so onPause does
        // not wait for it.
        if (!MusicService.isPlaying()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MusicService.cleanupPlayer();
                }
            }).start();
        }

		super.onPause();
	}

	@Override
	protected void onStop() {	
		// Only the view's background is cleared; the next onStart loads the image again.
		cleanupBackgroundImage();
		super.onStop();
		
		(new ResumeManager()).activityEnded(this);
	}
	
	/**
	 * Handles a press of the Back button by passing it to the child tab
	 */
	@Override
	public void onBackPressed() {
		// Default back handling runs first, then the current tab's fragment is told, if it
		// implements fragmentOnBack.
		super.onBackPressed();
		mTabManager.onBackPressed();
	}
	
	/**
	 * Disables the searchbox within the application        
	 */
	@Override
	public boolean onSearchRequested() {
		// Returning false blocks the search box.
		return false;
	}

	/**
	 * Loads the background image from the file system using the show's
	 * background image path.
	 */
	private void setBackgroundImage() {
		try {
    		String bgUrl = show.getBgUrl();
			if (bgUrl != null) {			
				mBackgroundImage = Drawable.createFromPath(bgUrl);
				tabLayout.setBackgroundDrawable(mBackgroundImage);
				DisplayMetrics md = LSUtils.getMainDisplayMetrics(getApplicationContext());
				// The layout is always sized in portrait terms: a 1280x720 display gives width 720
				// and height 1280, whatever the orientation.
				int scaleWidth = Math.min(md.widthPixels, md.heightPixels);
				int scaleHeight = Math.max(md.widthPixels, md.heightPixels);
				ViewGroup.LayoutParams params = tabLayout.getLayoutParams();
				params.width = scaleWidth;
				params.height = scaleHeight;
				tabLayout.setLayoutParams(params);		
			}
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
        
    private void cleanupBackgroundImage() {
    	// Only touches the layout if an image was loaded in setBackgroundImage.
    	if (mBackgroundImage != null) {
			tabLayout.setBackgroundDrawable(null);
    	}
    }
    
    /**
     * Keeps one TabInfo per tag. Each fragment is made the first time its tab is chosen, then
     * attached or detached on later switches, so its instance lives on while hidden.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        private final SherlockFragmentActivity mActivity;
        private final TabHost mTabHost;
        private final int mContainerId;
        private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
        TabInfo mLastTab;
        
		static final class TabInfo {
        	private final String tag;
         	private SherlockListFragment fragment;
         	private final Class<?> clss;
         	private final Bundle args;
         
         	TabInfo(String _tag, Class<?> _class, Bundle _args) {
         		tag = _tag;
         		clss = _class;
         		args = _args;
         	}
        }
     
        /**
         * Gives each tab an empty, zero-size view; the real content is the fragment in the
         * container.
         */
        static class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;
     
            public DummyTabFactory(Context context) {
                mContext = context;
            }
     
            @Override
            public View createTabContent(String tag) {
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }
     
        public TabManager(SherlockFragmentActivity activity, TabHost tabHost, int containerId) {
            mActivity = activity;
            mTabHost = tabHost;
            mContainerId = containerId;
            mTabHost.setOnTabChangedListener(this);
        }
     
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
            tabSpec.setContent(new DummyTabFactory(mActivity));
            String tag = tabSpec.getTag();
     
            TabInfo info = new TabInfo(tag, clss, args);
          
            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.  If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            info.fragment = (SherlockListFragment)mActivity.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment that survived from saved state is detached, so a tab only shows once
            // onTabChanged attaches it.
            if (info.fragment != null && !info.fragment.isDetached()) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commit();
            }
     
            // Keyed by tag; adding a tag a second time replaces the earlier TabInfo.
            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
        }
     
        @Override
        public void onTabChanged(String tabId) {

            TabInfo newTab = mTabs.get(tabId);
            // Choosing the tab that is already current does nothing.
            if (mLastTab != newTab) {
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                
                if (mLastTab != null) {
                    if (mLastTab.fragment != null) {
                        ft.detach(mLastTab.fragment);
                     }
                }
                 
                if (newTab != null) {
                    if (newTab.fragment == null) {
                        try {
							// Made by reflection from the class name; the class needs a public
							// no-argument constructor and must be a SherlockListFragment.
							newTab.fragment = (SherlockListFragment) Class.forName(newTab.clss.getName()).newInstance();
							newTab.fragment.setArguments(newTab.args);
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
                        // Added under the tab's tag so that addTab can find it by tag after the
                        // activity is recreated.
                        ft.add(mContainerId, newTab.fragment, newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }
                }
     
                mLastTab = newTab;
                ft.commit();
                // Runs the commit at once, so the fragment change is done when this method
                // returns.
                mActivity.getSupportFragmentManager().executePendingTransactions();
            }
        }
        
        /**
         * Passes the Back button press to the attached tab
         */
        protected void onBackPressed() {
        	// Forwards Back only when the shown fragment implements fragmentOnBack; mLastTab is
        	// the tab most recently chosen in onTabChanged.
        	if (mLastTab.fragment != null && mLastTab.fragment instanceof fragmentOnBack)
        		((fragmentOnBack)mLastTab.fragment).onBackPressed();
        }
    }
}
