package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.wizzard.android.musicplayer.MusicService;

@SuppressWarnings("deprecation")
public class EpisodeListFragment extends SherlockListFragment implements ItemsDownloadCallbacks,
 DestinationDownloadCallbacks, AbsListView.OnScrollListener, View.OnTouchListener, fragmentOnBack {
	
	private static final int REFRESH_ID = Menu.FIRST;
	private static final int EXTRAS_ID = Menu.FIRST + 1;
	private static final int SETTINGS_ID = Menu.FIRST + 2;
	/**
	 * These ids are used for the context menu items and must stay distinct from each other.
	 */
	private static final int STAR_ADD = Menu.FIRST + 3;
	private static final int STAR_REMOVE = Menu.FIRST + 4;
	private static final int EPISODE_DOWNLOAD = Menu.FIRST + 5;
	private static final int EPISODE_PURGE = Menu.FIRST + 6;
	private static final int MY_ACCOUNT = Menu.FIRST + 7;
	private ProgressDialog pd = null;
	private Object data = null;
	private boolean destinationRetrieved = false;
	public boolean isStarred = false;
	
	// Max age in seconds a destination is allowed to be before it is auto-reloaded upon selection
	private static final int FORCE_REFRESH_TIMEOUT = 21600; // 6 hours
	// NUmber of items to load at a time
	private static final int NEXT_PAGE_COUNT = 25;
	
	// m stands for member
	public int mListTotal = 0;
	public int mListVisible = 0;
	public int mPreviousFetch = 0;
	
	// Set to true to indicate that NextPLaythrough items will be appended
	public boolean mListPlayingThrough = false;
	public int mScrolledTopPosition = 0;
	// Total number of items for this destination
	public int mTotalItems = 0;
	
	// URLs for various show extras
	public String mShowBonusUrl = "";
	public String mShowPdfUrl = "";
	public String mShowWallpaperUrl = "";
	public boolean mExitingOnBadTerms = false;
	private EpisodeDbAdapter mDbHelper;
	private EpisodeListCursorAdapter mAdapter;
	public BroadcastReceiver mRefreshReceiver;
	public BroadcastReceiver mChangedReceiver;
	public boolean mEndOfListReached = false;
	public boolean mRefreshLock = false;
	
	// Amazon banner ad
	private AdLayout adView = null;
	public LSLoadingDialog loadingDialog;
	
	private LSShow show = null;
	private int mCurrentFilter = EpisodeDbAdapter.FILTER_ALL;
	private String mSearchTerm = null;
	private String mLocalSearchTerm = null;
	private SearchView mSearchView = null;
	private boolean mLocalSearch = false;
	private LSDownloadManager mDlManager = null;
	private Spinner mFilterSpinner;
	private DestinationDownloadTask mDestDownloadTask = null;
	public Handler mLoadingTimeoutHandler;
	private ItemsDownloadTask mDownloadTask = null;
	// Keep a reference to the menu so it can be cleared and rebuilt
	private Menu mMenu;
	// Main linear layout
	private LinearLayout mLayoutContainer;
	public String mAppVersion;
	public String mAppId;
	private LSFacebook mFacebook;

	
	public void setupViewConfig() {
		mAppVersion = getString(R.string.app_version);
		mLayoutContainer = (LinearLayout) getView().findViewById(R.id.mainLayout);
		ensureDatabase();
		this.registerForContextMenu(getListView());
		getListView().setOnScrollListener(this);
		getListView().setItemsCanFocus(true);
		// retain instance during configuration change (orientation)
		setRetainInstance(true);
		Bundle extras = this.getArguments();
		if(extras != null) {
	 		   // A starred list is read from the local database only. It is marked as retrieved so
	 		   // no destination download is needed to fill it.
	 		   this.isStarred = extras.getBoolean("filter_starred");
	 		   String appId = extras.getString("app_id");
	 		   if(!LSUtils.empty(appId)) {
	 			   this.mAppId = appId;
	 			   // An app id passed in the arguments replaces the one the show was created with.
	 			   this.show.setAppId(this.mAppId);
	 		   }
	 		   if(isStarred == true) {
	 			   this.destinationRetrieved = true;
	 		   }
 	   }
		if(this.destinationRetrieved == false) {
			this.destinationRetrieved = getDestRetrievedPref();
		}
		
		if(this.destinationRetrieved == true) {
			// The destination has been retrieved so populate the cursor
			// with items from the database
			mDownloadTask.fillData();
		}
		mFacebook = new LSFacebook(this.getActivity(), show);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.episode_list, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extract ID of the select show (from My Shows list) from the intent extras
		long id = getArguments().getLong("destId");
		show = new LSShow(this.getActivity(), (int)id);
		this.mDestDownloadTask = new DestinationDownloadTask(this.getActivity(), this.show, this);
		this.mDownloadTask = new ItemsDownloadTask(this.getActivity(), this.show, this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		TextView emptyView = (TextView) getListView().getEmptyView();
		// Set touch listener so user can tap empty view to attempt refresh
		emptyView.setOnTouchListener(this);
		
		mDlManager = new LSDownloadManager();

		// Setup fragment configuration
		setupViewConfig();
	   	setHasOptionsMenu(true);
	   	String amazon_ad_id = getString(R.string.amazon_ad_id);
	   	
	   	// onStart runs on every return to the fragment, so the ad is created and added to the
	   	// layout only once, and only when an ad id is configured. The 50-pixel height matches the
	   	// 320x50 ad size.
	   	if((adView == null) && (amazon_ad_id != null) && (amazon_ad_id.length() != 0)) {
    		AdRegistration.setAppUniqueId(getActivity().getApplicationContext(), getString(R.string.amazon_ad_id));
    		adView = new AdLayout(getActivity(), AdLayout.AdSize.AD_SIZE_320x50);
	   		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.mainLayout);
	   		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 50);
	   		layout.addView(adView, lp);
	   		adView.loadAd(new AdTargetingOptions());
    	}
	   	
	   	int flags = getActivity().getIntent().getFlags();
	   	LSLog.d("Intent flags are [" + Integer.toHexString(flags) + "]");
	}
	
	@Override
    public void onStop() {
    	super.onStop();
    	// The ActionBar menu is not part of the view, but belongs to the activity so it is
    	// NOT automatically destroyed upon onDestroyView()
    	// Clear out the filter dropdown selection so the next time we load we don't screw things up
    	if(this.mFilterSpinner != null) {
    		this.mFilterSpinner.setSelection(0);
    	}
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		registerRefreshReceiver();
		registerItemChangedReceiver();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Both receivers were registered on the activity in onAttach and must be unregistered
		// before detaching from it.
		this.getActivity().unregisterReceiver(mRefreshReceiver);
		this.getActivity().unregisterReceiver(mChangedReceiver);
		// Nulling the refresh receiver lets registerRefreshReceiver create and register a new one
		// on the next attach, since it only registers when the field is null.
		mRefreshReceiver = mChangedReceiver = null;
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			// View was tapped - Do something!!!
			this.doRefresh(false, true);
		}
		// Consumes every event on the empty view. Only ACTION_UP starts a refresh, so one tap
		// gives one refresh.
		return true;
	}
	
	private void registerRefreshReceiver() {
		// Guarded so a second attach without a detach does not register a second receiver for the
		// same action.
		if(mRefreshReceiver == null) {
			IntentFilter filter = new IntentFilter("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LSMB_REFRESH");
			mRefreshReceiver = new BroadcastReceiver() {
				 @Override
				 public void onReceive(Context context, Intent intent) {
					  // Start a handler to update the UI
					  Runnable run = new Runnable() {
						   public void run() {
							   Boolean playingThrough = false;
							   Bundle extras = intent.getExtras();
							   if(extras != null) {
								   // The "loadForPlaythrough" extra selects the append path of
								   // doRefresh instead of a full reload.
								   if(extras.getBoolean("loadForPlaythrough")) {
									   LSLog.i("Appending episodes");
									   playingThrough = true;
								   }
							   }
							   doRefresh(playingThrough, true);
						   }
					  };
					  getActivity().runOnUiThread(run);
				 }
			};
			this.getActivity().registerReceiver(mRefreshReceiver, filter);
		}
	}
	
	private void registerItemChangedReceiver() {
		IntentFilter filter = new IntentFilter("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LS_ITEM_CHANGED");
		mChangedReceiver = new BroadcastReceiver() {
			 @Override
			 public void onReceive(Context context, Intent intent) {
				 long intentRowId = 0;
				 Bundle extras = intent.getExtras();
				 if(extras != null) {
					 intentRowId = extras.getLong("_id");
				 }
				 class ParameterRunnable implements Runnable {
					 /**
					  * Holds a copy of the row id from the broadcast, so the runnable compares
					  * against that exact value when it runs later.
					  */
					 long intentRowId;
					 ParameterRunnable(long rowId) {
						 intentRowId = rowId;
					 }
					 public void run() {
						 try {
							 ListView lv = getListView();
							 int start = lv.getFirstVisiblePosition();
							 int end = lv.getLastVisiblePosition();
							 for(int i = start; i <= end; i++) {
								 Cursor cursor = (Cursor) lv.getItemAtPosition(i);
								 long dbId = cursor.getLong(cursor.getColumnIndex("_id"));
								 // Refills only when the changed row is among the visible rows, so
								 // changes to rows off screen do not requery the list. Any
								 // exception during the scan leaves the list as it is.
								 if(dbId == intentRowId) {
									 mDownloadTask.fillData();
									 break;
								 }
							 }
						 } 
						 catch(Exception e) {  }
					 }
				 };
				 ParameterRunnable run = new ParameterRunnable (intentRowId);
				 getActivity().runOnUiThread(run);
			 }
		};
		this.getActivity().registerReceiver(mChangedReceiver, filter);
	}
	
	/**
	 * Initiates an update on the destination and episodes. 
	 */
	public void doRefresh(boolean playingThrough, boolean allowCancel) {
		if(mRefreshLock == true) {
			// There is already a refresh going on
			LSLog.i("Episode refresh was blocked by the lock");
		} else if(isStarred == false) {
			// Taken before any dialog or task is started so that taps, broadcasts and search
			// submits that arrive meanwhile are dropped instead of starting a second download.
			// complete(boolean, boolean) clears it.
			mRefreshLock = true;
			mScrolledTopPosition = 0;
			if(this.show != null) {
				this.show.setSelectedPosition(mScrolledTopPosition);
			}
			try {
				if(pd != null) {
					pd.dismiss();
				}
				pd = ProgressDialog.show(getActivity(), "", "Refreshing...", true, allowCancel, new DialogInterface.OnCancelListener() {
				    public void onCancel(DialogInterface dialog) {
				        dialog.dismiss();
				        LibsynToast.show(getActivity(), "Refresh canceled by user interaction");
				    }
				});
			} catch(Exception e) {
				LibsynToast.show(getActivity(), "Refreshing episode list...");
			}
			
			if(playingThrough == true) {
				// If we are just playing through append new items
				mListPlayingThrough = true;
				new Handler().postDelayed(new Runnable() {
					  public void run() {
						if(EpisodeListFragment.this.destinationRetrieved == true) {
							// We have already retrieved the destination so lets just update episodes
							if (mDownloadTask.getStatus() != AsyncTask.Status.RUNNING) {
								mDownloadTask.execute();
							}
						}
					  }
				}, 250);
			} else {
				mDestDownloadTask.setIsRefreshing(true);
				// A full refresh drops the paged list and zeroes mPreviousFetch, so scrolling to
				// the bottom can request pages again from the start.
				mDownloadTask.resetList();
				mPreviousFetch = 0;
				// The cutoff is in seconds since the epoch, matching the seconds used for the
				// last-updated checks.
				show.setCutoffDate(System.currentTimeMillis() / 1000);
				new Handler().postDelayed(new Runnable() {
					  public void run() {
						if (mDestDownloadTask.getStatus() != AsyncTask.Status.RUNNING) {
							mDestDownloadTask.execute();
						}
					  }
				}, 250);
			}
		}
	}
	
	/**
	 * Updates the scroll position of the list view 
	 */
	private void restoreSavedInstanceStateFromDB() {
		// The scroll position and search term are stored per show only outside the starred view;
		// the starred list keeps none.
		if(this.isStarred == false) {
    		int scrolledPos = show.getSelectedPosition();
    		
	   	   	// Takes the further-down of the stored and current scroll positions, so a position
	   	   	// reached since the last save is not lost.
	   	   	if(mScrolledTopPosition > scrolledPos) {
	   	   		scrolledPos = mScrolledTopPosition;
	   	   		show.setSelectedPosition(mScrolledTopPosition);
	   	   	}
	   	   	mSearchTerm = show.getLastSearchTerm();

    		ListView lv = this.getListView();
	   	   	if(lv != null) {
	   	   		this.getListView().setSelection(scrolledPos);
	   	   	}
		}
	}
	
	/**
	 * Shuts down class and cleans up UI after items have finished loading
	 */
	public void doneLoading() { 
		if(this.show != null) {
			mDownloadTask.fillData();
			// The saved scroll position is restored only after a full load that showed the splash
			// dialog. Page appends keep the current position.
			if(this.loadingDialog != null) {
	    		restoreSavedInstanceStateFromDB();
			}
			// Dismiss the progress dialog if it exists
			if (pd!=null) {
				pd.dismiss();
				pd = null;
			}
			
			// Set by doRefresh(true, ...). After the appended episodes are loaded, the currently
			// playing item is marked as completed and playback moves on.
			if(this.mListPlayingThrough == true) {
				// Refresh was called to prepare for playthrough, so do that
				PlaythroughManager playthroughManager = new PlaythroughManager(getActivity());
				playthroughManager.setCompletedItem(MusicService.getCurrentlyPlayingId());
				playthroughManager.doPlaythrough();
			}
		}
	}
	
	public void refreshEpisodeView() {
		// Build and send intent to refresh episode view
		Intent i = new Intent();
		i.setAction("tv.wizzard.android." + getString(R.string.app_id) + ".intent.action.LSMB_REFRESH_EPISODE");
		getActivity().sendBroadcast(i);
	}
	
	private void loadDestWithLoadingView() {
		// Reset scroll position
		this.show.setSelectedPosition(0);
		if(pd != null) {
			pd.dismiss();
		}
		pd = null;
		try {
			// Get Splash Icon
			int destId = this.show.getDestId();
			String showAppId = this.show.getAppId();
			// The splash image is looked up per app id and destination id. If anything here
			// throws, loading still continues without the dialog.
			File splashFile = LSUtils.getPrivateFile(this.getActivity(), showAppId, "splash.png", String.valueOf(destId));
    		loadingDialog = new LSLoadingDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar, R.drawable.splash, splashFile);
    		loadingDialog.show();
		} catch(Exception e) { 
			LSLog.e("load dialog error.... " + e.getMessage()); 
		}
		
		// wait a fraction of a second then start loading network stuff
		new Handler().postDelayed(new Runnable() {
			  public void run() {
				if (mDestDownloadTask.getStatus() != AsyncTask.Status.RUNNING) {
					mDestDownloadTask.execute();
				}
			  }
		}, 500);
		
		// Set a Handler to dismiss the loadingDialog thing if it takes too long
		mLoadingTimeoutHandler = new Handler();
		// This is a fallback after 40 seconds. Normally complete() dismisses the dialog first and
		// sets it to null, which turns this into a no-op.
		mLoadingTimeoutHandler.postDelayed(new Runnable() {
			  public void run() {
				LSLog.i("Loading is taking too long... Dismissing loading view...");
			  	// Usually, the loadingDialog will be dismissed in complete()
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			  }
		}, 40000);
	}
	
	private boolean getDestRetrievedPref() {
		try {
			int destRetrievedTime = show.getLastUpdated();
			long currentTime = System.currentTimeMillis() / 1000;
			// Counts as fresh only if a real timestamp (> 1) exists and it is under 21600 seconds
			// old. Example: updated 3600 s ago gives true, so the cached rows are shown without a
			// network fetch.
			if((destRetrievedTime > 1) && (currentTime - destRetrievedTime < FORCE_REFRESH_TIMEOUT)) {
				LSLog.i("DEST RETRIEVED RECENTLY!!!");
				return true;
			}
		} catch(Exception e) { LSLog.e("ERROR RETRIEVING DEST PREF"); }
		LSLog.i("DEST NOT RETRIEVED RECENTLY, FORCING REFRESH");
		return false;
	}
	
	private void delayedFailExit() {
		new Handler().postDelayed(new Runnable() {
			  public void run() {
				LibsynToast.show(getActivity(), "Connection Error. Unable to update episodes. Please try again.");
			  }
		}, 1500);
	}
	
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
    	mScrolledTopPosition = firstVisible;
    	// if no item or destination download is running, no search, not filtering on played, and we are at the bottom of the list...
    	if(!mDownloadTask.itemsLoading() && !mDestDownloadTask.destinationIsLoading() && mLocalSearch == false && isStarred == false && mCurrentFilter != EpisodeDbAdapter.FILTER_PLAYED && mEndOfListReached == false && totalCount > 0 && firstVisible + visibleCount >= totalCount) {
    		// mPreviousFetch holds the row count at the last page request. Example: 25 rows shown
    		// and the bottom reached sets it to 25. If that fetch adds nothing, totalCount stays
    		// 25 (25 <= 25), so the same page is not requested again on every scroll event.
    		if(totalCount <= mPreviousFetch) {
    			// if the total count is less than those requested from the previous fetch...
    			LSLog.i("TOTAL COUNT (" + totalCount + ") WAS LESS OR EQUAL TO PREVIOUS FETCH (" + mPreviousFetch + ")");
    		} else {
    			mPreviousFetch = totalCount;
	    		mListVisible = visibleCount;
	        	// Send progress dialog
				try {
					if(pd != null) { pd.dismiss(); }
					pd = ProgressDialog.show(getActivity(), "", "Loading more episodes...", true, false, null);
				} catch(Exception wex) {
					LibsynToast.show(getActivity(), "Loading more episodes...");
				}
				
				// wait a fraction of a second then start loading network stuff
				new Handler().postDelayed(new Runnable() {
					public void run() {
						mDownloadTask.setSearchTerm(mSearchTerm);
						if(destinationRetrieved == true) {
							// We have already retrieved the destination so lets just update episodes
							if (mDownloadTask.getStatus() != AsyncTask.Status.RUNNING) {
								mDownloadTask.execute();
							}
						}
					}
				}, 100);
    		}
    	}
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    /**
     * Builds the URL to request the next set of episodes
     */
	private String buildMoreItemsUrl() {
		String rUrl = LSMobileBackend.getItemsUrl(getActivity(), show);
		return rUrl + "/offset/" + mListTotal + "/size/" + NEXT_PAGE_COUNT;
	}
	
	public void complete(boolean badTerms, boolean modifiedItems) {
		if(badTerms) {
			// something is wrong with the URL or user login status
			if(loadingDialog != null) {
    			loadingDialog.dismiss();
    			loadingDialog = null;
    		}
			// Dismiss the progress dialog if it exists
			if (pd != null){
				pd.dismiss();
				pd = null;
			}
			failExit();
		} else if(modifiedItems) {
			// Set flag that dest has been retrieved
			this.destinationRetrieved = true;
			try {
				mDownloadTask.setSearchTerm(mSearchTerm);
				if (mDownloadTask.getStatus() != AsyncTask.Status.RUNNING) {
					mDownloadTask.execute();
				}
			} catch(Exception ert) {
				LSLog.e("ERROR GETTING ITEMS... " + ert);
			}
		} else  {
			// Set flag that dest has been retrieved
			this.destinationRetrieved = true;
			if(loadingDialog != null) {
    			loadingDialog.dismiss();
    			loadingDialog = null;
    		}
			// Dismiss the progress dialog if it exists
			if (pd != null){
				pd.dismiss();
				pd = null;
			}
		}
		checkReAuth();
		mListPlayingThrough = false;
		// Releases the lock taken in doRefresh. Until a destination download reports back here,
		// every further doRefresh call is ignored.
		mRefreshLock = false;
		// An AsyncTask instance can be executed only once, so a fresh DestinationDownloadTask is
		// built here for the next refresh. Without it, the next refresh would try to execute a
		// finished task.
		mDestDownloadTask = new DestinationDownloadTask(getActivity(), this.show, this);
	}
	
	/**
	 * Check user authentication status and display warning if necessary
	 */
	protected void checkReAuth() {
    	boolean forceReauth = false;
   	 	String forceStr = LSUtils.getStringPref(getActivity(), "force_reauthentication");
   	 	if(LSUtils.empty(forceStr) == false) {
   		   // The flag is stored as a string. Any number above zero forces re-authentication.
   		   forceReauth = (Integer.valueOf(forceStr) > 0);
   	 	}
   	 	if(forceReauth == true) {
   		   // Removing the stored token, the email and the flag itself means the warning is shown
   		   // once, not on every check.
   		   LSUtils.removeStringPref(getActivity(), "premium_auth_token");
   		   LSUtils.removeStringPref(getActivity(), "premium_auth_email");
   		   LSUtils.removeStringPref(getActivity(), "force_reauthentication");
   		   reAuthWarning();
   	 	}
	}
	
	protected void failExit() {
		// Resets the stored retrieval time to 0. onResume treats 0 as "never retrieved", so the
		// next resume refetches the destination.
		this.show.setLastUpdated(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("A network error occurred while processing episodes.  Please select MENU->Refresh to retry.  If that doesn't work, please go to your phone's settings menu --> Applications --> Manage Applications.  Find the app, force stop, clear cache, clear data, then re-open the app.")
				.setCancelable(true).setPositiveButton("OK, I'll Do That", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing...
			}
		}).setNegativeButton("Already Tried", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Send an email to appsupport with some additional info
				String subj = "Android App Won't Load";
				String text = "Please provide any additional comments";
				LSUtils.sendSupportEmail(getActivity(), subj, text, show);
			}
		});
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch(Exception wex) {
			LSLog.i("couldn't show network error dialog...");
			LibsynToast.show(getActivity(), "Connection Error - Unable to update episodes.  Please try menu->refresh, or email appsupport@helpdesk.example");
		}
	}
	
	protected void reAuthWarning() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Your authentication status has changed.  Please select MENU->My Account to log in.")
				.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Use premium account dialog to authenticate user
				try {
					    LSAccountManager.getInstance().displayManagementDialog(getActivity(), show, false, null);
					} catch(Exception ain) {
					   LSLog.e("Error launching account manager: " + ain);
					   LibsynToast.show(getActivity(), "Problem displaying account manager.  Please navigate to MENU-->My Account.");
				}
			}
		});
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch(Exception wex) {
			LSLog.i("couldn't show re-auth dialog..." + wex);
			LibsynToast.show(getActivity(), "Your authentication status has changed.  Please select MENU->My Account to log in, or email appsupport@helpdesk.example");
		}
	}
	
	public void ensureDatabase() {
   		// Check DB status and reopen if needed
	   if(mDbHelper == null) {
		   	mDbHelper=new EpisodeDbAdapter(getActivity().getApplicationContext());
	   }
	   if(!mDbHelper.isOpen()) {
			mDbHelper.open();
	   }
	}
	
	/**
	 * Called when database is about to be closed (screen rotation, back, home, etc) instructing the activity to save its state to the DB
	 */
	private void saveInstanceStateToDB() {
		if(this.isStarred == false) {
			this.show.setSelectedPosition(mScrolledTopPosition);
			this.show.setLastSearchTerm(mSearchTerm);
	   	}
	}
	
	@Override
    public void onPause() {
		// The state is saved before the database is closed. onResume reopens the database through
		// ensureDatabase.
		saveInstanceStateToDB();
		mDbHelper.close();
		try {
			MusicService.cleanupPlayer();
		} catch(Exception e) {  }
		super.onPause();
	}
	
	@Override
   	public void onDestroy() {
		super.onDestroy();
		if(adView != null) {
			adView.destroy();
		}
		// After this point show is null. doneLoading checks for null because download callbacks
		// can still arrive.
		this.show.releaseShow();
		this.show = null;
	}
	
    @Override
    public void onResume() {
    	ensureDatabase();
    	// This check determines if the destination should be refreshed
    	int lastRetrieved = show.getLastUpdated();
    	int now = (int) (System.currentTimeMillis() / 1000);
    	boolean destReloaded = false;
    	// Only a destination older than FORCE_REFRESH_TIMEOUT is reloaded, and only when the
    	// fragment was opened from the root list or without arguments. Example: last update 7
    	// hours ago gives 25200 > 21600, so it reloads. A value of 0 skips this branch and is
    	// handled by the else-if below.
    	if(lastRetrieved > 0 && (now - lastRetrieved) > FORCE_REFRESH_TIMEOUT) {
    		Bundle arguments = getArguments();
    		boolean fromRoot = false;
    		if(arguments != null) {
    	   		fromRoot = arguments.getBoolean("from_root");
    		}
        	if(arguments == null || fromRoot == true) {
	    		// User navigated directly to this destination (from root shows page),
	    		// and it's been a while since it was loaded so restart it...
	        	mDestDownloadTask.setIsRefreshing(true);
	        	mDownloadTask.resetList();
	        	mPreviousFetch = 0;
	    		loadDestWithLoadingView();
	    		destReloaded = true;
        	}
    	} else if(lastRetrieved == 0) {
    		// Everything OK, but show was never retrieved --- Re-fetch it!
    		mDestDownloadTask.setIsRefreshing(true);
        	mDownloadTask.resetList();
        	mPreviousFetch = 0;
        	loadDestWithLoadingView();
        	destReloaded = true;
    	}
    	
    	if(destReloaded == false) {
    		restoreSavedInstanceStateFromDB();
    	}
    	int pos = 0;
    	if(this.isStarred == false) {
    		pos = this.show.getSelectedPosition();
    	}
        super.onResume();
        // Runs after super.onResume so the list view is ready. In the starred view it always goes
        // to the top.
        getListView().setSelection(pos);
    	mDownloadTask.fillData();
    	checkReAuth();
    	// Extend FB access token
    	mFacebook.extendAccessToken();
        // call the GC to free up any memory before starting the player
		try { System.gc(); } catch(Exception e){ }
    }
    
    // Back button behavior when this screen is being displayed
    public void onBackPressed() {
    	// Dismiss the progress dialog if it exists
		if (pd!=null){
			pd.dismiss();
			pd = null;
		}
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	   super.onListItemClick(l, v, position, id);
	   Intent i = new Intent(getActivity(), EpisodeViewActivity.class);
	   // The player walks starred episodes in the starred view and goes newest to oldest
	   // otherwise.
	   i.putExtra("_id", id);
	   i.putExtra("destId", show.getDestId());
	   if(isStarred == true) {
		   i.putExtra("next_episode_mode", PlaythroughManager.CONTINUOUS_STARRED);
	   } else {
		   // Default mode is DESTINATION
		   i.putExtra("next_episode_mode", PlaythroughManager.CONTINUOUS_NEW_TO_OLD);
	   }
	   startActivity(i);
	}
	
	private void setupEpisodeListMenu(MenuInflater inflater) {
		inflater.inflate(R.menu.episode_list_menu, mMenu);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		mSearchView = (SearchView) mMenu.findItem(R.id.action_search).getActionView();
		if(isStarred == true) {
			// Hide the refresh menu item since it doesn't do anything in this mode
			MenuItem refresh = this.mMenu.findItem(R.id.menu_list_refresh);
			refresh.setVisible(false);
		} else {
			if(mSearchTerm != null) {
				// If we have a stored search term, restore it in the search view
				mSearchView.setQuery(mSearchTerm, false);
				mSearchView.setIconified(false);
			} else {
				// Clear out query if we have none
				mSearchView.setQuery("", false);
			}
		}
		// Set submit listener
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	        public boolean onQueryTextSubmit(String query) {
	        	LSLog.i("Searching for " + query);
		    	mSearchTerm = query;
		    	// A submitted query is a server search: the local filter is dropped and paging
		    	// restarts at 0. doRefresh(false, false) shows a non-cancelable dialog.
		    	mLocalSearch = false;
		    	mListTotal = 0;
		    	if(!isStarred) {
		    		show.setLastSearchTerm(mSearchTerm);
		    	}
		    	mDownloadTask.setIsSearching(true);
	    		// Hide soft keyboard
	            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
	            View view = getView();
	            view.requestFocus();
	            doRefresh(false, false);
	        	return true;
	        }
	        public boolean onQueryTextChange(String newText) {
	        	// Typing filters the rows already in the database through itemFetchCallback,
	        	// without a network call.
	        	mLocalSearchTerm = newText;
	        	mLocalSearch = true;
	        	LSLog.i("Text changed to " + newText);
	        	mDownloadTask.fillData();
	        	return true;
	        }
	    });
		 
		// Set up listener for onFocusChange (called when the 'X' is tapped, or when the action is dismissed)
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            	SearchView view = (SearchView) v;
                if(!hasFocus) {
                	// Query text has lost focus
                	if(LSUtils.empty(mLocalSearchTerm)) {
                		// User just cleared out the field, so clear out mSearchTerm variable
                		mSearchTerm = null;
                	} else {
                		// Search with the local search term,
                		// then reset local search term field since it is only used during local search
                		mSearchTerm = mLocalSearchTerm;
                		mLocalSearchTerm = null;
                	}
                	mListTotal = 0;
        	    	if(!isStarred) {
        	    		show.setLastSearchTerm(mSearchTerm);
        	    	}
                	
                	// Hide soft keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    View rootView = getView();
                    if(rootView != null) {
                    	rootView.requestFocus();
                    }
                    mLocalSearch = false;
                    doRefresh(false, false);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    	getActivity().invalidateOptionsMenu();
                    }
                } else {
                	// Query text has gained focus
                	// Set the filter dropdown to default 'All Episodes'
                	mFilterSpinner.setSelection(0);
                }
    	        LSLog.d("onFocusChanged hasFocus is " + hasFocus + " text is " + mSearchTerm);
            }
        });
		
		
		// Set up episode list filter spinner
		mFilterSpinner = (Spinner) mMenu.findItem(R.id.action_filter).getActionView();
		List<String> filterOptions = new ArrayList<String>();
		filterOptions.add("All Episodes");
		filterOptions.add("Unplayed");
		filterOptions.add("Played");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, filterOptions);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mFilterSpinner.setAdapter(dataAdapter);
		mFilterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	        	String selected = parent.getItemAtPosition(pos).toString();
	        	// Filter values: 0 = all, 1 = unplayed, 2 = played
	        	if(selected == "All Episodes") {
	    			if(mCurrentFilter != EpisodeDbAdapter.FILTER_ALL) {
	    				mCurrentFilter = EpisodeDbAdapter.FILTER_ALL;
	    				// clearSearch already refreshes the list when a search was active, so the
	    				// list is refilled here only when no search was cleared.
	    				if(clearSearch() == false) {
	    					mDownloadTask.fillData();
	    				}
	    			}
	        	} else if(selected == "Unplayed") {
	    			if(mCurrentFilter != EpisodeDbAdapter.FILTER_UNPLAYED) {
	    				mCurrentFilter = EpisodeDbAdapter.FILTER_UNPLAYED;
	    				if(clearSearch() == false) {
	    					mDownloadTask.fillData();
	    				}
	    			}
	        	} else if(selected == "Played") {
	    			if(mCurrentFilter != EpisodeDbAdapter.FILTER_PLAYED) {
	    				mCurrentFilter = EpisodeDbAdapter.FILTER_PLAYED;
	    				if(clearSearch() == false) {
	    					mDownloadTask.fillData();
	    				}
	    			}
	        	}
	        }

	        public void onNothingSelected(AdapterView<?> parent) {
	        	// Do nothing.
	        }
	    });
	}
	
	/**
	 * If a search is active, clear search field, reset search term, and refresh the list.
	 * @return	true if search was active, false if it wasn't
	 */
	private boolean clearSearch() {
		boolean result = false;
		// If a search query is active, dismiss it and refresh list
		if(mSearchTerm != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
			mSearchTerm = null;
			mSearchView.setQuery("", false);
			View view = getView();
            if(view != null) {
            	view.requestFocus();
            }
            mLocalSearch = false;
            doRefresh(false, false);
            result = true;
		}
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		// The menu belongs to the activity and is not rebuilt with the view, so it is cleared
		// before inflating to avoid duplicate items.
		mMenu.clear();
		// A show that is not installed gets only the install menu. Search, filter and refresh are
		// built after it is installed.
		if(show != null && show.isInstalled() == false) {
			// Show is NOT installed in the catalog, display install option menu
			inflater.inflate(R.menu.install_show_menu, mMenu);
		} else {
			// Show is installed in the catalog, display normal menu
			setupEpisodeListMenu(inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    String msg = getShareMessage();
	    int itemId = item.getItemId();
		if (itemId == R.id.install_show) {
            show.addShowToCatalog(getActivity());
            // Remove previous (onCreateOptionsMenu() won't overwrite it)
            MenuInflater inflater = getSherlockActivity().getSupportMenuInflater();
    		// The menu is rebuilt in place after installing, because onCreateOptionsMenu is not
    		// called again here.
    		mMenu.clear();
            setupEpisodeListMenu(inflater);
		} else if (itemId == R.id.menu_list_refresh) {
			// The refresh button was pressed.  
			doRefresh(false, true);
			return true;
		} else if (itemId == R.id.menu_list_extras) {
			// Extras was pressed.
			Intent i = new Intent(getActivity(), ShowExtrasActivity.class);
			Bundle extras = new Bundle();
			extras.putString("bonus_url", mShowBonusUrl);
			extras.putString("pdf_url", mShowPdfUrl);
			extras.putString("wallpaper_url", mShowWallpaperUrl);
			extras.putLong("destId", show.getDestId());
			i.putExtras(extras);
			startActivity(i);
			return true;
		} else if (itemId == R.id.menu_list_exit) {
			// The exit button was pressed.
			try {
				// wrap a Media Player Stop request in a try/catch
				// use the new Wizzard service action to stop playback, and provide a destID that will match the currently playing show
				Intent in = new Intent();
				in.setAction(MusicService.getPauseAction(getString(R.string.app_id)));
				in.putExtra("destId", show.getDestId());
				// setPackage limits the pause intent to this app's own service. destId lets the
				// service match the show that is currently playing.
				in.setPackage(getActivity().getPackageName());
				getActivity().startService(in);
				// Stop the player and unload the current source
				MusicService.cleanupPlayer();
				getActivity().finish();
			} catch(Exception e) { }
			return true;
		} else if (itemId == R.id.menu_list_settings) {
			// The settings button was pressed.
			Intent j = new Intent(getActivity(), SettingsActivity.class);
			j.putExtra("destId", show.getDestId());
			startActivity(j);
			return true;
		} else if (itemId == R.id.options_share_email) {
			// Email sharing button clicked
			Intent emailIntent = LSShareManager.shareEmail("", "Check Out This Show!", "I found this via the show's Android App:\n " + show.getTitle() + "\n");
			startActivity(emailIntent);
			return true;
		} else if (itemId == R.id.options_share_twitter) {
			// Twitter sharing button clicked		
			Intent twitterIntent = LSShareManager.shareTwitter(getString(R.string.url_share_twitter), msg);
    		startActivity(twitterIntent);
    		return true;
		} else if (itemId == R.id.options_share_facebook) {
			// Facebook button clicked
			String cWebsite = show.getWebsite();
    		String title = show.getTitle();
    	    Bundle parameters = new Bundle();
    	    parameters.putString("link", cWebsite);
    	    parameters.putString("caption", title);
		   	if(!LSUtils.empty(show.getUrl())) {
    			parameters.putString("picture", show.getUrl());
    		}
	        mFacebook.publishToStream(parameters);
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
	
	protected String getShareMessage() {
		String title = show.getTitle();
		String cWebsite = show.getWebsite();
		// Example: title "X" with no website gives "Check out X via the show's Android App!".
		String msg = "Check out " + title;
		if(!LSUtils.empty(cWebsite)) {
			msg += " at: " + cWebsite;
		} else {
		   	msg += " via the show's Android App!";
    	}
		return msg;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	   AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	   if(info != null) {
		   // Rows without a database id (negative) get no episode items.
		   if(info.id > -1) {
			   ensureDatabase();
			   // Get the episode data so we can build a pretty menu
			   Cursor itemCursor = mDbHelper.fetchEpisode(info.id, show);
			   String title = itemCursor.getString(itemCursor.getColumnIndexOrThrow("title"));
			   int starred = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("is_starred"));
			   int locked = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("is_premium_locked"));
			   String downloaded = itemCursor.getString(itemCursor.getColumnIndexOrThrow("downloaded_path"));
			   itemCursor.close();
			   
			   menu.setHeaderTitle(title);
			   // An unstarred episode offers "star". A starred one offers "unstar" only when it is
			   // not downloaded, so a downloaded episode is unstarred only through the purge path.
			   if(starred < 1) {
				   menu.add(0, STAR_ADD, 0, R.string.context_star_add);
			   } else if(LSUtils.empty(downloaded)) {
				   menu.add(0, STAR_REMOVE, 0, R.string.context_star_remove);
			   }
			   if(LSUtils.empty(downloaded)) {
				   menu.add(0, EPISODE_DOWNLOAD, 0, R.string.context_episode_download);
			   } else {
				   menu.add(0, EPISODE_PURGE, 0, R.string.context_episode_purge);
			   }
		   }
	   }
	   super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		ensureDatabase();

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch(item.getItemId()) {
		case STAR_ADD:
			mDbHelper.addStar(info.id);
			mDownloadTask.fillData();
			break;
		case STAR_REMOVE:
			mDbHelper.removeStar(info.id);
			mDownloadTask.fillData();
			break;
		case EPISODE_DOWNLOAD:
			doDownload(info.id);
			break;
		case EPISODE_PURGE:
			mDlManager.purgeFile(this.getActivity().getApplicationContext(), info.id, show);
			mDownloadTask.fillData();
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}
	
	private void doDownload(long rowId) {
		// Get the episode data 
		Cursor itemCursor = mDbHelper.fetchEpisode(rowId, show);
		// Disallow downloading if episode is locked
		int locked = itemCursor.getInt(itemCursor.getColumnIndexOrThrow("is_premium_locked"));
		itemCursor.close();
		// A locked episode is refused before the install check. A download also stars the episode.
		if(locked > 0) {
			LibsynToast.show(this.getActivity(), "This episode is locked.  Sign into your My Libsyn account to access premium content.");
		} else {
			// Disallow downloading if show is not cataloged/installed
			if(show.isInstalled() == false) {
				// Preview mode -- Playback only
				LibsynToast.show(this.getActivity(), "PREVIEW MODE: This show is not installed, please add the show to \"My Shows\" to download episodes.");
			} else {
				// All checks out -- download the episode.
				mDbHelper.addStar(rowId);
				mDlManager.downloadFile(getActivity().getApplicationContext(), rowId, this.show);
				mDownloadTask.fillData();
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		mDownloadTask.fillData();
		// Handle the result of the FB auth attempt
		mFacebook.authorizeCallback(requestCode, resultCode, intent);
	}

	public void complete() {
		// Data has finished loading
		doneLoading();
		// Cleared after doneLoading, because doneLoading reads mListPlayingThrough to decide
		// whether to continue playthrough.
		mListPlayingThrough = false;
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if (pd!=null){
			pd.dismiss();
			pd = null;
		}
		// Same rule as the destination task: a finished ItemsDownloadTask cannot run again, so a
		// new one replaces it before the list is refilled.
		mDownloadTask = new ItemsDownloadTask(getActivity(), show, this);
		mDownloadTask.fillData();		
	}
	
	public void cursorUpdate(Cursor newCursor) {
		String[] from = new String[] { "title", "release_date",
				"body" };
			int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3 };
		// The adapter is created on the first cursor. After that, changeCursor swaps in the new
		// cursor and closes the old one.
		if(mAdapter == null) {
			mAdapter = new EpisodeListCursorAdapter(getActivity().getApplicationContext(), R.layout.episode_list_row, newCursor, from, to);
			setListAdapter(mAdapter);
		} else {
			mAdapter.changeCursor(newCursor);
			mAdapter.notifyDataSetChanged();
		}
		// The extras URLs are refreshed with every new cursor, so the Extras menu uses the latest
		// show data.
		mShowWallpaperUrl = show.getWallpaperUrl();
		mShowPdfUrl = show.getPdfUrl();
		mShowBonusUrl = show.getBonusUrl();
	}

	public void resetList() {
		mPreviousFetch = 0;		
	}

	public void endOfListReached() {
		mEndOfListReached = true;
	}

	public Cursor itemFetchCallback(EpisodeDbAdapter dbHelper, LSShow fetchShow) {
		Cursor returnCursor;
		if(isStarred == false) {
			// A local search filters by mLocalSearchTerm in the database. Otherwise the stored
			// rows are shown as the server returned them for mSearchTerm.
			if(mLocalSearch == true) {
				// Fetch ALL items and let the searching filter run
				returnCursor = dbHelper.fetchAll(fetchShow, mLocalSearchTerm, mCurrentFilter);
			} else {
				// Fetch only selected items and let any search actions handled by the call to the libsyn backend
				returnCursor = dbHelper.fetchAll(fetchShow, mCurrentFilter);
			}
		} else {
			if(mLocalSearch == true) {
				// Fetch ALL items and let the searching filter run
				returnCursor = dbHelper.fetchStarred(fetchShow, mLocalSearchTerm, mCurrentFilter);
			} else {
				// Fetch only selected items and let any search actions handled by the call to the libsyn backend
				returnCursor = dbHelper.fetchStarred(fetchShow, mCurrentFilter);
			}
		}
		return returnCursor;
	}


	public class EpisodeListCursorAdapter extends SimpleCursorAdapter implements View.OnClickListener { 
 		
		private Context ctx;
		private int layout;
		public long clickedDbId;
		public ImageView clickedStarButton;
 		
		public EpisodeListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			
			ctx = context;
			this.layout = layout;
		}
 		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = super.newView(context, cursor, parent);
			LayoutInflater inflater = LayoutInflater.from(context);
			Cursor c = getCursor();
			try {
				updateStarButton(c, v);
				updateIsPlayedDarken(c, v);
			} catch(Exception e) {
				LSLog.i("Couldn't update the star image.... " + e);
			}
			return v;
		}

		public void updateStarButton(Cursor c, View v) {
			if(c != null && v != null) {
				ImageView starButton = (ImageView) v.findViewById(R.id.eplist_star_toggle);
				ImageView lockIcon = (ImageView) v.findViewById(R.id.eplist_lock);
				long rowId = c.getLong(c.getColumnIndex("_id"));
				int currIsStarred = c.getInt(c.getColumnIndex("is_starred"));
				int currIsLocked = c.getInt(c.getColumnIndex("is_premium_locked"));
				String downloadedPath = c.getString(c.getColumnIndex("downloaded_path"));
				// Three star states: downloaded, starred, and empty. The row id is stored as the
				// tag so onClick can find the episode without the cursor.
				if(starButton != null && LSUtils.empty(currIsStarred) == false && currIsStarred > 0) {
					if(LSUtils.empty(downloadedPath) == false) {
						starButton.setBackgroundResource(R.drawable.star_button_downloaded);
					} else {
						starButton.setBackgroundResource(R.drawable.star_button_filled);
					}
				} else  {
					starButton.setBackgroundResource(R.drawable.star_button_empty);
				}
				starButton.setTag(Long.valueOf(rowId));
				starButton.setOnClickListener(this);
				
				if(lockIcon != null && LSUtils.empty(currIsLocked) == false && currIsLocked > 0) {
					lockIcon.setVisibility(View.VISIBLE);
				} else {
					lockIcon.setVisibility(View.GONE);
				}
				lockIcon.setTag(Long.valueOf(rowId));
			}
		}
		
		/**
		 * This method updates the text color in the list if the episode has been played 
		 * and the user has selected to darken played episode list items in the list preferences.
		 * It will change the color back to white if the settings are not set.
		 */
		public void updateIsPlayedDarken(Cursor c, View v) {
			if(c != null && v != null) {
				TextView text1 = (TextView) v.findViewById(R.id.text1);
				TextView text2 = (TextView) v.findViewById(R.id.text2);
				TextView text3 = (TextView) v.findViewById(R.id.text3);
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
				// The preference key is per show. For example, destId 42 gives "42.darkenPlayed".
				// If it is unset, played rows are darkened.
				String prefKey = show.getDestId() + ".darkenPlayed";
				Boolean darkenPlayed = sharedPref.getBoolean(prefKey, true);
				int currIsPlayed = c.getInt(c.getColumnIndex("is_played"));
				if(darkenPlayed && currIsPlayed == 1) {
					// Opaque ARGB grey for played rows. Opaque white is restored otherwise,
					// because recycled row views keep their last color.
					text1.setTextColor(0xFF777777);
					text2.setTextColor(0xFF777777);
					text3.setTextColor(0xFF777777);
				} else {
					text1.setTextColor(0xFFFFFFFF);
					text2.setTextColor(0xFFFFFFFF);
					text3.setTextColor(0xFFFFFFFF);
				}
			}
		}
		
		@Override
		public void bindView(View v, Context context, Cursor c) {
			updateStarButton(c, v);
			updateIsPlayedDarken(c, v);
			super.bindView(v, context, c);
		}
		
		public void onClick(View v) {
			ensureDatabase();
			long rowId = (Long) v.getTag();
			try {
				ImageView starButton = (ImageView) v.findViewById(R.id.eplist_star_toggle);
				Cursor c = mDbHelper.fetchEpisode(rowId, show);
				// The row and button are kept in fields so the dialog callbacks below act on the
				// episode that was tapped.
				clickedDbId = rowId;
				clickedStarButton = starButton;
				int currIsStarred = c.getInt(c.getColumnIndex("is_starred"));
				String downloadedPath = c.getString(c.getColumnIndex("downloaded_path"));
				c.close();
				// Any value other than 1 counts as not starred. Whether starring also downloads
				// depends on the per-show "<destId>.downloadStarred" preference, which defaults to
				// true.
				if(currIsStarred != 1) {
					// We need to star the episode...
					// Check user preferences to see if we should be downloading
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
					String prefKey = show.getDestId() + ".downloadStarred";
					Boolean downloadStarred = sharedPref.getBoolean(prefKey, true);
					if(downloadStarred) {
						doDownload(rowId);
					} else {
						// Preference is not set to download, just star the show and set the icon
						starButton.setBackgroundResource(R.drawable.star_button_filled);
						mDbHelper.addStar(rowId);
						mDownloadTask.fillData();
					}
					
				} else {
					// User is trying to un-star the episode
					// Check to see if the episode is downloaded
					if(currIsStarred > 0 && LSUtils.empty(downloadedPath) == false) {
						// Show dialog warning that the episode will be deleted and asking if you want to keep the star
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage("Un-starring this episode will delete downloaded content. \nProceed?")
								.setCancelable(true).setPositiveButton("Un-star & Delete", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Remove the star, delete the file
								long clickedId = clickedDbId;
								mDlManager.purgeFile(getActivity(), clickedId, show);
								mDbHelper.removeStar(clickedId);
								clickedStarButton.setBackgroundResource(R.drawable.star_button_empty);
							}
						}).setNeutralButton("Delete File & Keep Star", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Delete the file
								mDlManager.purgeFile(getActivity(), clickedDbId, show);
								clickedStarButton.setBackgroundResource(R.drawable.star_button_filled);
							}
						}).setNegativeButton("Do Nothing", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Do nothing...
							}
						});
						AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch(Exception wex) {
							// Just clear the star if we couldn't show dialog
							starButton.setBackgroundResource(R.drawable.star_button_empty);
							mDbHelper.removeStar(rowId);
						}
					} else  {
						// Episode is not downloaded, just clear the star and set the icon
						starButton.setBackgroundResource(R.drawable.star_button_empty);
						mDbHelper.removeStar(rowId);
					}
				}
			} catch(Exception e) { 
				LSLog.e("setting starred status for " + rowId + " failed " + e);
			}
		}
	}

}
