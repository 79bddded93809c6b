/*
 * Shows one page of up to nine shows in the catalog pager. The "num" argument picks the page, and
 * subclasses supply its rows through fetchShowsByPage. loadShowsForPage turns the rows into
 * LSShowInfo entries, skipping dest ids already present. When reading fails, it retries on a
 * single-thread scheduler. After a full read it queues icon downloads, and each download callback
 * redraws its slot from the cached icon file. Static tables link slot indexes 0–8 to the image,
 * title and install-button view ids, so click handlers find the slot from the clicked view. Clicks
 * start a purchase, open the show, install it, or ask before removing it.
 */
package tv.wizzard.android.corelib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LSCatalogShowFragment extends Fragment implements LSShowArtworkDownloader.ShowArtworkDownloadCallback { 
	private int mNum;
	/**
	 * Maps an image-button view id to its slot index; showClicked uses it.
	 */
	private static final SparseIntArray mImageToIndexMap = new SparseIntArray();
	private static final SparseIntArray mIndexToImageMap;
	private static final SparseIntArray mIndexToTitleMap;
	/**
	 * Maps an install-button view id to its slot index for installClicked; mIndexToInstallMap
	 * below is the reverse lookup.
	 */
	private static final SparseIntArray mInstallToIndexMap;
	private static final SparseIntArray mIndexToInstallMap;
	/**
	 * Counts load attempts since the last successful read, which sets it back to 0.
	 */
	private int pageLoadTries;
	private LSShowArtworkDownloader mArtworkDownloader = null;
		
	/**
	 * Each instance gets its own scheduler. onPause shuts it down, and onCreateView replaces it if
	 * it was shut down.
	 */
	private ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	private Runnable runnableTask = null;
	
	private ArrayList<LSShowInfo> pageShows = null;
	
    static {
        mImageToIndexMap.append(R.id.showImage1, 0);
        mImageToIndexMap.append(R.id.showImage2, 1);
        mImageToIndexMap.append(R.id.showImage3, 2);
        mImageToIndexMap.append(R.id.showImage4, 3);
        mImageToIndexMap.append(R.id.showImage5, 4);
        mImageToIndexMap.append(R.id.showImage6, 5);
        mImageToIndexMap.append(R.id.showImage7, 6);
        mImageToIndexMap.append(R.id.showImage8, 7);
        mImageToIndexMap.append(R.id.showImage9, 8);
        
        mIndexToImageMap = new SparseIntArray();
        mIndexToImageMap.append(0, R.id.showImage1);
        mIndexToImageMap.append(1, R.id.showImage2);
        mIndexToImageMap.append(2, R.id.showImage3);
        mIndexToImageMap.append(3, R.id.showImage4);
        mIndexToImageMap.append(4, R.id.showImage5);
        mIndexToImageMap.append(5, R.id.showImage6);
        mIndexToImageMap.append(6, R.id.showImage7);
        mIndexToImageMap.append(7, R.id.showImage8);
        mIndexToImageMap.append(8, R.id.showImage9);        
                

        mIndexToTitleMap = new SparseIntArray();
        mIndexToTitleMap.append(0, R.id.show1title);
        mIndexToTitleMap.append(1, R.id.show2title);
        mIndexToTitleMap.append(2, R.id.show3title);
        mIndexToTitleMap.append(3, R.id.show4title);
        mIndexToTitleMap.append(4, R.id.show5title);
        mIndexToTitleMap.append(5, R.id.show6title);
        mIndexToTitleMap.append(6, R.id.show7title);
        mIndexToTitleMap.append(7, R.id.show8title);
        mIndexToTitleMap.append(8, R.id.show9title);    
        
        
        mInstallToIndexMap = new SparseIntArray();
        mInstallToIndexMap.append(R.id.installShow1, 0);
        mInstallToIndexMap.append(R.id.installShow2, 1);
        mInstallToIndexMap.append(R.id.installShow3, 2);
        mInstallToIndexMap.append(R.id.installShow4, 3);
        mInstallToIndexMap.append(R.id.installShow5, 4);
        mInstallToIndexMap.append(R.id.installShow6, 5);
        mInstallToIndexMap.append(R.id.installShow7, 6);
        mInstallToIndexMap.append(R.id.installShow8, 7);
        mInstallToIndexMap.append(R.id.installShow9, 8);                
                        
        
        mIndexToInstallMap = new SparseIntArray();
        mIndexToInstallMap.append(0, R.id.installShow1);
        mIndexToInstallMap.append(1, R.id.installShow2);
        mIndexToInstallMap.append(2, R.id.installShow3);
        mIndexToInstallMap.append(3, R.id.installShow4);
        mIndexToInstallMap.append(4, R.id.installShow5);
        mIndexToInstallMap.append(5, R.id.installShow6);
        mIndexToInstallMap.append(6, R.id.installShow7);
        mIndexToInstallMap.append(7, R.id.installShow8);
        mIndexToInstallMap.append(8, R.id.installShow9);                        
    }	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained, so pageShows and the cached bitmaps survive configuration
		// changes.
		this.setRetainInstance(true);
		// Without arguments the page index defaults to 1.
		mNum = getArguments() != null ? getArguments().getInt("num") : 1;
		
		pageShows = new ArrayList<LSShowInfo>();
		
		runnableTask = new Runnable() {
			@Override
			public void run() {
				loadShowsForPage();
			}
		};
		
		// A delayed load runs one second later, in addition to the direct call from onCreateView;
		// duplicate entries are skipped on the second pass.
		worker.schedule(runnableTask, 1, TimeUnit.SECONDS);
	}
	
	protected Cursor fetchShowsByPage(int pageNum) {
		return null;
	}
	
	/**
	 * Synchronized with the other pageShows methods, so scheduled runs on the worker thread and
	 * UI-thread calls do not change the list at the same time.
	 */
	private synchronized void loadShowsForPage() {
		Cursor shows = this.fetchShowsByPage(mNum);		
		try {
			pageLoadTries++;
			// do-while reads the current row before moving on, so the cursor must already sit on
			// its first row. An empty or unpositioned cursor throws and takes the retry path.
			do {
	    		int destId = shows.getInt(shows.getColumnIndexOrThrow("dest_id"));
	    		LSShow show = new LSShow(this.getActivity(), destId);
	    		LSShowInfo newShow = new LSShowInfo(show, null);
	    		// contains uses LSShowInfo.equals, which compares dest ids, so repeated loads add
	    		// no duplicates.
	    		if(!pageShows.contains(newShow)) {
	    			pageShows.add(newShow);
	    		}
			} while(shows.moveToNext());		
		} catch(Exception e) {
			// The counter is incremented before reading, so failures on tries 1 through 9 schedule
			// another attempt and the 10th failure stops retrying.
			if(pageLoadTries < 10) {
				worker.schedule(runnableTask, 1, TimeUnit.SECONDS);
			}
			shows.close();
			return;
		}
			
		shows.close();
		pageLoadTries = 0;
		
		// Icon downloads start only after the whole cursor has been read without error.
		backgroundLoadShowImages();		
	}
	
	@Override
	public void onPause() {
		try {
			// shutdownNow drops any pending retry. The catch also covers a downloader that was
			// never created.
			worker.shutdownNow();
			mArtworkDownloader.cancel();
		} catch(Exception e) {}
		super.onPause();
	}	
	
	private synchronized void backgroundLoadShowImages() {
		mArtworkDownloader = new LSShowArtworkDownloader();
		// idx is the show's position in pageShows and comes back in ShowArtworkDownloadComplete.
		// Shows with no icon URL still use up an index, so indexes stay matched to slots.
		int idx = 0;
		for(LSShowInfo showInfo : pageShows) {
			if(!LSUtils.empty(showInfo.show.getIconUrl())) {
				mArtworkDownloader.addShow(this.getActivity(), showInfo.show, idx, this);
			}
			idx++;
		}
	}
	
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// Each show is released and each cached icon recycled; nulling the field stops later use
		// of a recycled bitmap.
		for(LSShowInfo showInfo : pageShows) {
			showInfo.show.releaseShow();
			if(showInfo.iconBitmap != null) {
				showInfo.iconBitmap.recycle();
				showInfo.iconBitmap = null;
			}
		}
	}
	
	public void showClicked(View view) {
		// The slot index doubles as the index into pageShows.
		int idx = mImageToIndexMap.get(view.getId());		
		LSShow startShow = pageShows.get(idx).show;		
		String productId = startShow.getProductId();
		// A show that is not installed and has a product id starts a purchase behind the
		// activity's progress dialog, and any returned request id is saved on the show. Every
		// other case opens the show.
		if(!startShow.isInstalled() && productId != null && !productId.equals("")) {
			LSCatalogShowActivity showActivity = (LSCatalogShowActivity) this.getActivity();
			showActivity.pd.setCancelable(true);
			showActivity.pd.setIndeterminate(true);
			showActivity.pd.setTitle("Working ...");
			showActivity.pd.show();
			
			String requestId = showActivity.mPurchaser.initiatePurchaseRequest(productId);
			if(requestId != null && !requestId.equals("")) {
				startShow.setPurchaseRequestId(requestId);
			}			
		} else {
			LSCatalogShowActivity page = (LSCatalogShowActivity) this.getActivity();
			page.bootShow(startShow);
		}
	}
	
	/**
	 * Handles the removal dialog; only the positive button changes anything.
	 */
	private class ConfirmationHandler implements DialogInterface.OnClickListener {
		LSShow mShow = null;
		ImageButton mInstallButton = null;
		
		public ConfirmationHandler(LSShow show, ImageButton button) {
			mShow = show;
			mInstallButton = button;
		}
		
        public void onClick(DialogInterface dialog, int which) {
           LSLog.d(which+"");
            if(which == AlertDialog.BUTTON_POSITIVE) {
               LSLog.d("User selected Yes..");
               // An install position of -1 marks the show as not installed. The button is updated
               // first, then the show is uninstalled, installed positions are compacted and the
               // activity is refreshed so its page count follows.
               mShow.setInstallPosition(-1);
               updateInstallButton(mShow, mInstallButton);
               mShow.uninstallShow();
               
       		ShowDbAdapter dbHelper = new ShowDbAdapter(getActivity());
    		dbHelper.adjustInstalledPositions();
               
    		LSCatalogShowActivity activity = (LSCatalogShowActivity) getActivity();
    		activity.refreshActivity();    		
               

           } else if (which == AlertDialog.BUTTON_NEGATIVE)  {
               LSLog.d("Revert back ");
           } else if (which == AlertDialog.BUTTON_NEUTRAL)  {
               LSLog.d("Abort.. Button 3 clicked ");
           }
        }
    }	
	
	public void installClicked(View view) {
		int idx = mInstallToIndexMap.get(view.getId());		
		LSShow toggleShow = pageShows.get(idx).show;	
		LSCatalogShowActivity showActivity = (LSCatalogShowActivity) this.getActivity(); 
		if(toggleShow != null) {			
			if(!toggleShow.isInstalled()) {
				String productId = toggleShow.getProductId();
				// A paid show that is not installed starts a purchase; a free one is added
				// straight to the catalog and its button redrawn. An installed show instead gets a
				// non-cancelable confirmation, and both of its buttons use ConfirmationHandler.
				if(productId != null && !productId.equals("")) {				
					String requestId = showActivity.mPurchaser.initiatePurchaseRequest(productId);
					if(requestId != null && !requestId.equals("")) {
						toggleShow.setPurchaseRequestId(requestId);
					}					
				} else {
					toggleShow.addShowToCatalog(showActivity);
					updateInstallButton(toggleShow, (ImageButton) view);
				}
			} else {
				   AlertDialog alert = new AlertDialog.Builder(showActivity).create();
				      alert.setTitle("Remove \"" + toggleShow.getTitle() + "\"");
				      alert.setMessage("Removing \"" + toggleShow.getTitle() + "\" from the app will remove all the show's data and downloaded episodes.");
				   alert.setButton(DialogInterface.BUTTON_POSITIVE, "Remove", new ConfirmationHandler(toggleShow, (ImageButton) view));
				   alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new ConfirmationHandler(toggleShow, (ImageButton) view));
				   alert.setCancelable(false);
				   alert.show();
			}

		}
	}
	
	private void updateInstallButton(LSShow show, ImageButton view) {
		view.setVisibility(View.VISIBLE);
		LSLog.i("Updating button for " + show.getAppId());
		// Position -1 shows the green plus (install); any other position shows the red minus
		// (remove).
		if(show.getInstallPosition() == -1) { 
			view.setImageResource(R.drawable.green_plus_badge);
		} else {
			view.setImageResource(R.drawable.red_minus_badge);
		}		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
        View v = inflater.inflate(R.layout.catalog_showselect_pager, container, false);
        
        // onPause shuts the worker down, so a new one is needed before retries can be scheduled
        // again after returning.
        if(worker.isShutdown())
        	worker = Executors.newSingleThreadScheduledExecutor();
        loadShowsForPage();
        // On the first pass every slot gets the placeholder icon; real icons arrive through
        // ShowArtworkDownloadComplete.
        refreshShowImages(v, true);
        
        return v;
	}
	
	private void refreshShowImages(View v, boolean initialUpdate) {	
		if(v != null) {        
	        // Only slots that have a show are filled; the remaining slots keep their layout
	        // defaults.
	        for(int idx = 0; idx < pageShows.size(); idx++) {
	        	refreshShowImageForIndex(idx, v, initialUpdate);
	        }
		}
	}

	private synchronized void refreshShowImageForIndex(int idx, View v, boolean initialUpdate) {
		if(v != null) {			
			try {
				LSShowInfo showInfo = pageShows.get(idx);
				LSShow show = showInfo.show;
				Bitmap showBitmap = showInfo.iconBitmap;
				
				int showImageId = mIndexToImageMap.get(idx);
				View showButton = v.findViewById(showImageId);
				
				int showTitleId = mIndexToTitleMap.get(idx);
				TextView showTitle = (TextView) v.findViewById(showTitleId);				
				
				showTitle.setText(show.getTitle());
				
				int installShowId = mIndexToInstallMap.get(idx);
				View installButton = v.findViewById(installShowId);
				updateInstallButton(show, (ImageButton) installButton);
	
				// The icon is read from an app-private file keyed by app id, "icon.png" and dest
				// id. It is decoded at most once and then reused from showInfo.
				File showImage = LSUtils.getPrivateFile(this.getActivity(), show.getAppId(), "icon.png", String.valueOf(show.getDestId()));							
				if(!initialUpdate && showImage.exists()) {
					if(showBitmap == null) {
						showBitmap = BitmapFactory.decodeFile(showImage.getAbsolutePath());
						showInfo.iconBitmap = showBitmap;
					}					
					((ImageButton) showButton).setImageBitmap(showBitmap);
				} else {
					((ImageButton) showButton).setImageResource(R.drawable.icon);
				}
				
				((ImageButton) showButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showClicked(v);
					}
				 });
			
				((ImageButton) installButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						installClicked(v);
					}
				});
			} catch(Exception e) {
				e.printStackTrace();
			}
		}		
	}

	@Override
	public void ShowArtworkDownloadComplete(int position) {  
		View v = this.getView();
		// The index is reduced to a slot, for example 10 % 9 = 1. Indexes come from pageShows, so
		// they are normally already 0–8.
		refreshShowImageForIndex(position % 9, v, false);
	}
	
	/**
	 * Pairs a show with its cached icon bitmap. Equality and hashing use only the dest id.
	 */
	private class LSShowInfo {
		private LSShow show;
		private Bitmap iconBitmap;
		
		public LSShowInfo(LSShow show, Bitmap iconBitmap) {
			this.show = show;
			this.iconBitmap = iconBitmap;
		}
		
		@Override
		public int hashCode() {
			// Matches equals, which also compares only dest ids, so hash-based lookups agree with
			// the contains check in loadShowsForPage.
			return show.getDestId();
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean retVal = false;
			
		    if (obj != null) {  
			    if (obj == this) {  
			    	retVal = true;
			    } else if (obj.getClass() == this.getClass()) {    
			    	LSShowInfo rhs = (LSShowInfo) obj;  
			    	if(this.show.getDestId() == rhs.show.getDestId()) {
			    		retVal = true;
			    	} else {
			    		retVal = false;
			    	}
			    } else {  
			    	retVal = false;
			    }  
		    }
		    
		    return retVal;
		}
	}
}
