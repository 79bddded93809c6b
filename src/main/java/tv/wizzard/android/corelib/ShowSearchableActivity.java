/*
 * Searches the show catalog for the query carried by an ACTION_SEARCH intent and lists the
 * matches. The inner SearchAdapter starts a backend task in its constructor; ItemComplete collects
 * parsed shows into mNewItems, and ParsingComplete or ParsingTimeout moves them into the displayed
 * list and refreshes the view. Until results arrive, getView shows a loading row with a progress
 * dialog, or an empty row once the search ends with nothing. Tapping a result turns its install
 * URL into a show and either opens it in LSRootActivity or starts a purchase through the
 * LSPurchaser created in onStart.
 */
package tv.wizzard.android.corelib;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowSearchableActivity extends ListActivity  {

	private SearchAdapter mAdapter = null;
	/**
	 * Shared between the adapter, which shows and dismisses it, and onDestroy, which dismisses any
	 * dialog still open.
	 */
	private ProgressDialog pd = null;
	private LSPurchaser mPurchaser;
	/**
	 * Created again in each onStart along with the purchaser, so it exists before any list click
	 * can use it.
	 */
	private ProgressDialog mPurchaseDialog = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list);
        
		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		// For any other action no adapter is created and the list stays empty.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			LSLog.i("Search button pressed");

			TextView searchTitle = (TextView) findViewById(R.id.searchTitle);
			searchTitle.setText(getString(R.string.searching) + query);
			fillData(query);
		}
        
		// Paired with removeActivity in onDestroy.
		LSApplication.addActivity(this);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the progress dialog from outliving the activity window.
		if (pd != null)
			pd.dismiss();
		LSApplication.removeActivity(this);
	}


	@Override
	protected void onStart() {
		super.onStart();

		mPurchaseDialog = new ProgressDialog(this);
		mPurchaser = new LSPurchaser(this, mPurchaseDialog, true);
		
		ResumeManager rm = new ResumeManager();
		rm.activityStarted(this);	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ResumeManager rm = new ResumeManager();
		rm.activityEnded(this);	
	}
    
	private void fillData(String query) {
		// Create the search adapter once and display it
		if (mAdapter == null) {
			mAdapter = new SearchAdapter(query);
			setListAdapter(mAdapter);
    	}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		LSLog.i("clicked item at position" + position);
		// While nothing is displayed, position 0 is the placeholder row and getItem returns null,
		// so that click is ignored.
		ShowListInfo info = (ShowListInfo) mAdapter.getItem(position);
		if (info == null) {
			return;
		}
		LSLog.i("Url is " + info.getInstallUrl());
		int destId = LSUtils.createShowFromInstallUrl(this, info.getInstallUrl());
		// Only a positive id is treated as a created show; zero or negative results do nothing.
		if (destId > 0) {
			// Do not allow play if not installed
			LSShow startShow = new LSShow(this, destId);
			String productId = startShow.getProductId();
			// An uninstalled show with a non-empty product id goes to purchase; an installed show,
			// or one without a product id, is opened directly.
			if (!startShow.isInstalled() && productId != null && !productId.equals("")) {
				// Work from the assumption that we have to pay for it.
				mPurchaseDialog.setCancelable(true);
				mPurchaseDialog.setIndeterminate(true);
				mPurchaseDialog.setTitle("Working ...");
				mPurchaseDialog.show();
				// The returned request id is stored on the show only when it is non-null and
				// non-empty.
				String requestId = mPurchaser.initiatePurchaseRequest(productId);
				if (requestId != null && !requestId.equals("")) {
					startShow.setPurchaseRequestId(requestId);
				}
			} else {
				// Switch to LSRootActivity to start the show.
				Intent intent = new Intent(this, LSRootActivity.class);
				intent.putExtra("destId", destId);
				startActivity(intent);
				// Finishing removes the search screen, so going back from the show does not return
				// to it.
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaser != null) {
			// The purchaser gets the first chance at the result; only results it does not handle
			// reach the superclass.
			if (!mPurchaser.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	class ShowListInfo {
		private String mTitle;
		private String mDescription;
		private String mInstallUrl;
		private String mIconUrl;
		
		public ShowListInfo(String title, String description, String installUrl, String iconUrl) {
			mTitle = title;
			mDescription = description;
			mInstallUrl = installUrl;
			mIconUrl = iconUrl;
		}
		
		public String getTitle() { return mTitle; }
		public String getDescription() { return mDescription; }
		public String getInstallUrl() { return mInstallUrl; }
		public String getIconUrl() { return mIconUrl; }
	}
	
    class SearchAdapter extends BaseAdapter implements LSMobileBackendCallback, LSMobileBackendItemCallback {

    	/**
    	 * Stays empty until parsing ends, which drives the placeholder rows in getCount, getItem
    	 * and getView.
    	 */
    	ArrayList<ShowListInfo> mDisplayedItems = null;
    	/**
    	 * Filled by ItemComplete and copied into mDisplayedItems in one step when parsing finishes
    	 * or times out.
    	 */
    	ArrayList<ShowListInfo> mNewItems = null;
    	/**
    	 * Set only when parsing ends with no items, switching the placeholder from the loading row
    	 * to the empty row.
    	 */
    	boolean noShowsFound = false;
    	/**
    	 * Caps the number of shows taken from one result set, counted across all pages.
    	 */
    	final static int SEARCH_LIMIT = 200;
    	
		public SearchAdapter(String query) {
			super();
			mDisplayedItems = new ArrayList<ShowListInfo>();
			mNewItems = new ArrayList<ShowListInfo>();
			
			final boolean use_cache = true;
			LSMobileBackendItem item = new LSMobileBackendItem();
            item.backendUrl = LSMobileBackend.getActionUrl(ShowSearchableActivity.this, "catalog",
                    "shows", use_cache, null, "/catalog_id/" + getString(R.string.catalog_id) + "/search/" + java.net.URLEncoder.encode(query)); 
			item.callbackObject = this;
			ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
			parseList.add(item);
			LSMobileBackendTask mBackendTask = new LSMobileBackendTask(getApplicationContext(), this);
			mBackendTask.execute(parseList);
		}

        @Override
        public int getCount() {
        	// One placeholder row is reported while nothing is displayed, so the list always shows
        	// either the loading or the empty state.
        	return mDisplayedItems.size() == 0 ? 1 : mDisplayedItems.size();  
        }

        @Override
        public Object getItem(int pos) {
			return mDisplayedItems.size() == 0 ? null : mDisplayedItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }
        
        @Override
        public View getView(int pos, View v, ViewGroup p) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(ShowSearchableActivity.this);

            if (mDisplayedItems.size() == 0) {
        		if (noShowsFound) {
              		view = inflater.inflate(R.layout.search_empty_row, p, false);
                	if (pd != null) {
                		pd.dismiss();
                		pd = null;
                	}
        		} else {
        			try {
        				// The null check keeps a single dialog across repeated getView calls for
        				// the placeholder row.
        				if (pd == null) {
            				pd = ProgressDialog.show(ShowSearchableActivity.this, "", "Searching...", true,
            						true, new DialogInterface.OnCancelListener() {
            					@Override
            					public void onCancel(DialogInterface dialog) {
            						dialog.dismiss();
               						LibsynToast.show(ShowSearchableActivity.this, "Search canceled by user interaction");
            					}
            				});
        				}
        			} catch (Exception e) {
        				LSLog.e("Load issue: " + e);
        			}
              		view = inflater.inflate(R.layout.search_loading_row, p, false);
        		}
            } else {
            	// A real row means results have arrived, so any open progress dialog is closed and
            	// cleared.
            	if (pd != null) {
            		pd.dismiss();
            		pd = null;
            	}
        		view = inflater.inflate(R.layout.search_item_row, p, false);
                TextView title = (TextView) view.findViewById(R.id.searchShowText);
                TextView description = (TextView) view.findViewById(R.id.searchShowDescription);

        		ShowListInfo info = mDisplayedItems.get(pos);
            	title.setText(info.getTitle());
            	String descriptionText = info.getDescription();
            	// Long descriptions are cut: 350 characters become the first 300 plus " ...", and
            	// exactly 300 also gets the suffix.
            	if (descriptionText.length() >= 300) {
            		descriptionText = info.getDescription().substring(0, 300);
            		descriptionText += " ...";
            	}
            	description.setText(descriptionText);
          
                ImageView image = (ImageView) view.findViewById(R.id.searchShowImage);
                LSImageLoader imageLoader=new LSImageLoader(getApplicationContext());
				String fullUrl = info.getIconUrl();
				// Passes the last path segment of the icon URL, e.g. "logo.png" for
				// ".../img/logo.png", along with the searchShows label and R.drawable.icon.
				imageLoader.DisplayImage(fullUrl, image, fullUrl.substring(fullUrl.lastIndexOf("/") + 1, fullUrl.length()), "searchShows", R.drawable.icon);
            }
            
            return view;
        }
        
		public void addNewItems(ArrayList<ShowListInfo> newItems) {
			mDisplayedItems.addAll(newItems);
    		this.notifyDataSetChanged();	
		}

		//// LSMobileBackendItemCallback implementation
		@Override
		public void ItemComplete(int tag, Object parameter, Object jsonObjectOrArray) {
			// The payload is read as an array of pages, each holding a shows array of title,
			// show_description, install_url and icon fields.
			JSONArray pages = (JSONArray) jsonObjectOrArray;
			int showCount = 0;
			
			// Any exception inside stops parsing and keeps whatever shows were already collected.
			try {
				for (int i = 0; i < pages.length(); i++) {
					JSONObject page = pages.optJSONObject(i);
					JSONArray theShows = page.getJSONArray("shows");
					for (int j = 0; j < theShows.length(); j++) {
						JSONObject show = theShows.getJSONObject(j);
						ShowListInfo info = new ShowListInfo (show.optString("title"),
								show.optString("show_description"),
								show.optString("install_url"),
								show.optString("icon"));
						mNewItems.add(info);
						// When the running count reaches 200 the method returns, keeping the shows
						// already added and skipping the rest.
						if (++showCount >= SEARCH_LIMIT) {
							return;
						}
					}
				}
			} catch (Exception e) { }
		}

		// LSMobileBackendCallback implementation
		@Override
		public void ParsingComplete() {
			// Both completion paths behave the same, so a timeout after partial results still
			// displays them.
			if (mNewItems.size() == 0) {
				noShowsFound = true;
			}
			addNewItems(mNewItems);
		}

		@Override
		public void ParsingTimeout() {
			if (mNewItems.size() == 0) {
				noShowsFound = true;
			}
			addNewItems(mNewItems);
		}
    }
}
