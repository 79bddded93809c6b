/*
 * Loads the catalog's show list from the backend the first time the activity resumes and stores
 * each show locally, so the shared pager can show them nine per page. onResume clears stored show
 * positions and builds a catalog "shows" request, narrowed to one category when a row id is
 * present. It runs the request on an LSMobileBackendTask with this activity as the callback.
 * ItemComplete saves each returned show through LSShow and raises mNumPages to cover that show's
 * position. ParsingComplete, which a timeout also reaches, sets parsingIsComplete so later resumes
 * don't refetch, reattaches the adapter with the final page count, and closes the loading dialog.
 */
package tv.wizzard.android.corelib;

import android.database.Cursor;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LSCatalogBrowseShowActivity extends LSCatalogShowActivity implements LSMobileBackendCallback, LSMobileBackendItemCallback {	
	/**
	 * Stays false until ParsingComplete runs, so each onResume before then starts another fetch.
	 */
	private boolean parsingIsComplete = false;
	/**
	 * Highest page number seen so far; the pager adapter reads it through getNumPages.
	 */
	private int mNumPages = 0;
	
	protected Class getFragmentClass() {
		return LSCatalogBrowseShowFragment.class;
	}	
	
	protected int getNumPages() {
		return mNumPages;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(!parsingIsComplete) {
			startLoadingDialog();
			
			ShowDbAdapter showHelper = new ShowDbAdapter(this);
			// Stored positions are wiped before the request; ItemComplete writes them back from
			// the response.
			showHelper.clearAllShowPositions();
			
			LSMobileBackendItem item = new LSMobileBackendItem();

			if(mRowId != null) {
				CategoryDbAdapter mDbHelper = new CategoryDbAdapter(this);
				// The cursor is read directly, so fetchCategory must return it already on the
				// category row. "cat_id" goes into the URL and "name" becomes the page title.
				Cursor category = mDbHelper.fetchCategory(mRowId);
				int categoryId = category.getInt(category.getColumnIndexOrThrow("cat_id"));
				String categoryTitle = category.getString(category.getColumnIndexOrThrow("name"));
				category.close();
				TextView titleView = (TextView) findViewById(R.id.category_page_title);
				titleView.setText(categoryTitle);	
				
				// With a catalog id of 7 and a category of 3, the path suffix is
				// "/catalog_id/7/category_id/3".
				item.backendUrl = LSMobileBackend.getActionUrl(this, "catalog", "shows", true, null, "/catalog_id/" + getString(R.string.catalog_id) + "/category_id/" + categoryId);
			} else {
				item.backendUrl = LSMobileBackend.getActionUrl(this, "catalog", "shows", true, null, "/catalog_id/" + getString(R.string.catalog_id));
			}
			
			item.callbackObject = this;			
			
			ArrayList<LSMobileBackendItem> parseList = new ArrayList<LSMobileBackendItem>();
			parseList.add(item);

			LSMobileBackendTask mBackendTask = new LSMobileBackendTask(getApplicationContext(), this);
			mBackendTask.execute(parseList);			

			// This builds a fresh adapter while mNumPages may still be 0. ParsingComplete sets the
			// adapter again once the pages are known.
			super.refreshActivity();
		}
	}
	
	@Override
	public void ItemComplete(int tag, Object parameter, Object jsonObjectOrArray) {
		JSONArray showPages;
		// Only an array response is handled: an array of pages, each holding a "shows" array. Any
		// other result type is ignored.
		if(jsonObjectOrArray.getClass().equals(JSONArray.class)) {
			LSLog.i("Parsed array!");
			showPages = (JSONArray) jsonObjectOrArray;
			for(int i = 0; i < showPages.length();i++) {
				JSONObject thePage = showPages.optJSONObject(i);
				JSONArray showsOnPage = thePage.optJSONArray("shows");
				for(int j = 0; j < showsOnPage.length(); j++) {
					JSONObject theShow = showsOnPage.optJSONObject(j);	
					String appId = theShow.optString("app_id");
					int destId = theShow.optInt("destination_id");
					int position = theShow.optInt("position");
					String splashUrl = theShow.optString("splash");
					String backgroundUrl = theShow.optString("background");
					String iconUrl = theShow.optString("icon");
					// Any existing query string is removed, then a size is added by screen width.
					// Example: "a.png?v=2" on a 480 px screen becomes
					// "a.png?width=100&height=100"; at 500 px or more it asks for 200x200.
					iconUrl = iconUrl.replaceAll("\\?.*$", "");
					DisplayMetrics metrics = LSUtils.getMainDisplayMetrics(this);
					int screenWidth = metrics.widthPixels;
					if(screenWidth < 500) {
						iconUrl += "?width=100&height=100";
					} else {
						iconUrl += "?width=200&height=200";
					}
					String title = theShow.optString("title");
					String productId = theShow.optString("product_id");
					// A product id of "0" is stored as empty, and the fragment treats an empty
					// product id as needing no purchase.
					if(productId.equals("0")) {
						productId = "";
					}
					// Holds the activity's monitor for the whole bulk update, so the setters
					// between startBulkUpdate and endBulkUpdate do not interleave with other code
					// locking this activity.
					synchronized (this) {
						LSShow show = new LSShow(this, destId);
						show.startBulkUpdate();
						show.setAppId(appId);
						show.setPosition(position);
						show.setSplashUrl(splashUrl);
						show.setIconUrl(iconUrl);
						show.setBgUrl(backgroundUrl);
						show.setTitle(title);
						show.setProductId(productId);
						show.endBulkUpdate();
						show.releaseShow();
					}
					// Nine shows per page. Position 8 gives 8/9+1 = 1 and position 9 gives 2;
					// mNumPages keeps the largest result.
					int showPage = (position / 9) + 1;
					if(showPage > mNumPages) {
						mNumPages = showPage;
					}
				}
			}
		}
	}

	@Override
	public void ParsingComplete() {
		parsingIsComplete = true;
		// Setting the adapter again makes the pager re-read getCount with the final mNumPages;
		// invalidating the indicator redraws its dots.
		mPager.setAdapter(mAdapter);
		mCircleIndicator.invalidate();
		LSLog.i("PARSING IS COMPLETE!!!!!!!!!!!!!!!!!");
		closeLoadingDialog();
	}

	@Override
	public void ParsingTimeout() {
		// A timeout counts as completion, so the shows stored so far are shown and the dialog
		// closes.
		ParsingComplete();
	}
}
