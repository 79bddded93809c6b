/*
 * Builds a list of per-episode extras (bonus content, PDFs, wallpapers and link pages) for one
 * show, and asks for more episodes when the user scrolls to the bottom. An ItemsDownloadTask calls
 * back through ItemsDownloadCallbacks. itemFetchCallback supplies the query, and cursorUpdate
 * turns the cursor into header and action rows and rebuilds the adapter. complete then dismisses
 * the progress dialog and refills from a fresh task. onScroll decides when to request another
 * page, using mPreviousFetch and mEndOfListReached to avoid repeated or pointless requests.
 */
package tv.wizzard.android.corelib;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AbsListView;

import java.util.Hashtable;
import java.util.Vector;

public class AllEpisodeExtrasFragment extends LSExtrasFragment implements AbsListView.OnScrollListener, ItemsDownloadCallbacks {
	//-----------------------------------------------------------------------------------------------------------------------------------------
    // Members
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private LSShow show = null;
    /**
     * The task sets this through endOfListReached, and once it is true, scrolling never starts
     * another fetch.
     */
    private boolean mEndOfListReached = false;
    /**
     * Holds the list size at which the last fetch started, so a new fetch needs a larger total;
     * resetList sets it back to 0.
     */
    private int mPreviousFetch = 0;
    private ProgressDialog pd = null;
    /**
     * Stores the first visible position, saved on each scroll so cursorUpdate can restore it after
     * replacing the adapter.
     */
    private int mScrolledTopPosition = 0;
    private ItemsDownloadTask mDownloadTask = null;
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// onCreate
	//-----------------------------------------------------------------------------------------------------------------------------------------	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);						// Call up to super
        
        long destId = getArguments().getLong("destId");
        // The show id arrives as a long argument and is narrowed to int for LSShow.
        show = new LSShow(getActivity(), (int) destId);
        
        // The task is created here, but it is first filled in setupViewConfig, which runs on every
        // onStart.
        mDownloadTask = new ItemsDownloadTask(getActivity(), show, this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	setupViewConfig();
    }
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// setupViewConfig
	//-----------------------------------------------------------------------------------------------------------------------------------------
	private void setupViewConfig() {
		// Set our global title bar
		getActivity().setTitle("All Episode Extras");
		getListView().setOnScrollListener(this);
		
		// Because this runs on every start, the list is reloaded each time the fragment starts.
		mDownloadTask.fillData();
	}
    //-----------------------------------------------------------------------------------------------------------------------------------------
    // onScroll
    //-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mScrolledTopPosition = firstVisibleItem;
		if(!mDownloadTask.itemsLoading())
		{
			if (!mEndOfListReached) {
				// A fetch triggers once the last row is on screen; for example, firstVisibleItem
				// 15 plus 5 visible rows reaches a total of 20.
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
					// This stops a second fetch for the same bottom: with mPreviousFetch at 20 and
					// the total still 20, scrolling only logs until new rows arrive.
					if(totalItemCount <= mPreviousFetch) {
						LSLog.i("TOTAL COUNT (" + totalItemCount + ") WAS LESS OR EQUAL TO PREVIOUS FETCH (" + mPreviousFetch + ")");
					} else {
						mPreviousFetch = totalItemCount;
						try {
							if(pd != null) {
								pd.dismiss();
							}
							// Any earlier dialog is dismissed first so only one shows at a time;
							// if showing the dialog throws, a toast gives the same message
							// instead.
							pd = ProgressDialog.show(AllEpisodeExtrasFragment.this.getActivity(), "", "Loading more episodes...", true, false, null);
						} catch (Exception e) {
							LibsynToast.show(getActivity(), "Loading more episodes...");
						}
						
						// The fetch starts 100 ms later through a handler on the current thread,
						// after the dialog has been requested.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mDownloadTask.execute();
							}
						}, 100);
					}
				}
			}
		}
	}
    //-----------------------------------------------------------------------------------------------------------------------------------------
    // onScrollStateChanged
    //-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
    // ItemsDownloadCallbacks interface
	//-----------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void complete() {
		if(pd != null) {
			pd.dismiss();
			pd = null;
		}
		
		// The next scroll-triggered execute runs on this new task instance, which fillData
		// populates right away.
		mDownloadTask = new ItemsDownloadTask(getActivity(), show, this);
		mDownloadTask.fillData();
	}

	@Override
	public void resetList() {
		// After this reset, the next scroll to the bottom can fetch again whatever the current
		// total is.
		mPreviousFetch = 0;
	}

	@Override
	public void endOfListReached() {
		mEndOfListReached = true;
	}
	
	@Override
	public void cursorUpdate(Cursor extraCursor) {
		// The list is rebuilt from scratch on every cursor update rather than appended to.
		data = new Vector<Hashtable<String, String>>();
        extraCursor.moveToFirst();
        while(!extraCursor.isAfterLast())
		{
            Hashtable<String, String> row = null;
            
            int is_premium_locked = extraCursor.getInt(extraCursor.getColumnIndexOrThrow("is_premium_locked"));
            if(is_premium_locked > 0) {
                // Premium-locked episodes are left out, and the cursor must advance before
                // continue or the loop would never end.
                extraCursor.moveToNext();
                continue;
            }
            
			String linksText = extraCursor.getString(extraCursor.getColumnIndexOrThrow("body_dirty"));
			String pdfUrl = extraCursor.getString(extraCursor.getColumnIndexOrThrow("pdf_url"));
			String bonusUrl = extraCursor.getString(extraCursor.getColumnIndexOrThrow("bonus_url"));
			String wallpaperUrl = extraCursor.getString(extraCursor.getColumnIndexOrThrow("wallpaper_url"));
			
			//---------------------------------------------------------------------------------------------------------------------------------
			// Check to see if we need to add a Hashtable to group our extras
			//---------------------------------------------------------------------------------------------------------------------------------
			if(!LSUtils.empty(bonusUrl) || !LSUtils.empty(pdfUrl) || !LSUtils.empty(wallpaperUrl) || (!LSUtils.empty(linksText) && linksText.indexOf("</a>") >= 0)) {
				// A title row heading the episode's extras is added only when at least one action
				// row follows. For an episode with only a PDF and a wallpaper URL, this gives
				// three rows: the title, View PDF and View Wallpaper.
				row = new Hashtable<String, String>();
				row.put("title", extraCursor.getString(extraCursor.getColumnIndexOrThrow("title")));
				data.add(row);
			}
		        
			//---------------------------------------------------------------------------------------------------------------------------------
			// Check for bonus content
			//---------------------------------------------------------------------------------------------------------------------------------
			if(!LSUtils.empty(bonusUrl)) {
				// Action rows hold an "action" name and its URL or text in "param", while the
				// title row has neither.
				row = new Hashtable<String, String>();
				row.put("title", "Play Bonus Content");
				row.put("icon", "flower_icon");
				row.put("action", "playBonus");
				row.put("param", bonusUrl);
				data.add(row);
			}
			//---------------------------------------------------------------------------------------------------------------------------------
			// Check for view pdf 
			//---------------------------------------------------------------------------------------------------------------------------------
			if(!LSUtils.empty(pdfUrl)) {
				row = new Hashtable<String, String>();
				row.put("title", "View PDF");
				row.put("icon", "paper_icon");
				row.put("action", "viewPDF");
				row.put("param", pdfUrl);
				data.add(row);
			}
			//---------------------------------------------------------------------------------------------------------------------------------
			// Check for view wallpaper
			//---------------------------------------------------------------------------------------------------------------------------------
			if(!LSUtils.empty(wallpaperUrl)) {
				row = new Hashtable<String, String>();
				row.put("title", "View Wallpaper");
				row.put("icon", "flower_icon");
				row.put("action", "viewWallpaper");
				row.put("param", wallpaperUrl);
				data.add(row);
			}
			//---------------------------------------------------------------------------------------------------------------------------------
			// Check for episode links
			//---------------------------------------------------------------------------------------------------------------------------------
			if(!LSUtils.empty(linksText) && linksText.indexOf("</a>") >= 0) {
				// Link text counts only when it contains a closing anchor tag, the same test the
				// title row uses.
				row = new Hashtable<String, String>();
				row.put("title", "Episode Links");
				row.put("icon", "links_icon");
				row.put("action", "viewLinks");
				row.put("param", linksText);
				data.add(row);
			}
			
			extraCursor.moveToNext();
		}
        
		// Rebuild our adapter
        ExtrasAdapter listViewAdapter = new ExtrasAdapter(getActivity(), R.layout.extra_row, R.id.extra_row_title, data);
        setListAdapter(listViewAdapter);
        // Restores the position saved in onScroll, since the freshly set adapter would otherwise
        // show the list from its top.
        getListView().setSelection(mScrolledTopPosition);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------
	// itemFetchCallback
	//-----------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public Cursor itemFetchCallback(EpisodeDbAdapter dbHelper, LSShow show) {
		// Supplies the query the download task runs: all of the show's episodes under the
		// FILTER_ALL filter.
		return dbHelper.fetchAll(show, EpisodeDbAdapter.FILTER_ALL);
	}
}
