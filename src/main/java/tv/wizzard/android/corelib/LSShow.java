package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Abstraction of the Show database table with a single Show as 
 * an object
 */
public class LSShow {
	
	// Show table
	private ShowDbAdapter showAdapter = null;
	
	/**
	 * Cursor on this show's row, opened in the constructor and reopened by checkRequery after any
	 * write; releaseShow closes it.
	 */
	private Cursor showCursor = null;
	
	private Context mCtx;
	
	private int destId;
	
	/**
	 * Set by every write that reaches the database so that the next getter reopens the cursor
	 * instead of reading stale values.
	 */
	private boolean requery = false;
	
	/**
	 * While true, the setters collect their values in bulkValues and write nothing until
	 * endBulkUpdate.
	 */
	private boolean bulkUpdate = false;
	
	/**
	 * Created on the first startBulkUpdate and reused afterwards, so endBulkUpdate depends on a
	 * prior startBulkUpdate.
	 */
	private ContentValues bulkValues = null;

	/**
	 * Ctor initializes the state given a specified destination ID. 
	 * 
	 * @param ctx
	 * @param destId
	 */
	public LSShow(Context ctx, int destId) {
		// The cursor is opened right away, so every instance holds an open cursor until
		// releaseShow is called.
		mCtx = ctx;
		
		// initialize the database
		showAdapter = new ShowDbAdapter(ctx);
		
		// get the cursor
		showCursor = showAdapter.fetchShowByDestId(destId);
		
		// remember the destination id
		this.destId = destId;
	}
	
	/**
	 * Static method to create an instance of a show by its request id
	 * 
	 * @param ctx
	 * @param requestId
	 * @return the show, or null if no show has this request id
	 */
	public static LSShow newInstanceByRequestId(Context ctx, String requestId) {
		ShowDbAdapter showAdapter = new ShowDbAdapter(ctx);
		Cursor requested = showAdapter.fetchShowByRequestId(requestId);
		// dest_id is read before the cursor is closed; a value of 0 is taken to mean no show
		// matched.
		int destId = LSUtils.getInt(requested, "dest_id");
		if (requested != null)
			requested.close();
		if (destId == 0) {
			return null;
		}
		
		return new LSShow(ctx, destId);
	}

	/**
	 * Start a bulk update operation
	 */
	public void startBulkUpdate() {
		// Starting again throws away any values collected since the last start that were never
		// written.
		bulkUpdate = true;
		if (bulkValues == null) {
			bulkValues = new ContentValues();
		} else {
			bulkValues.clear();
		}
	}
	
	/**
	 * End a bulk update operation 
	 */
	public long endBulkUpdate() {
		// Call only after startBulkUpdate. All queued values go out in one createOrUpdate, and the
		// cursor is marked stale so getters see them.
		bulkUpdate = false;
		requery = true;
		
		long returnValue = showAdapter.createOrUpdate(destId, bulkValues);
		// Emptied after the write so the next bulk update starts with no leftover columns.
		bulkValues.clear();
		
		return returnValue;
	}
	
	/**
	 * If a bulk update is in progress, add a set of values to the bulk values. Otherwise, do nothing
	 * 
	 * @param values - the values to put in the bulk values
	 * @return - true if the update is in progress, otherwise false.
	 */
	private boolean bulkUpdate(ContentValues values) {
		if (bulkUpdate == false) {
			return false;
		}
		
		// If the same column is set twice during a bulk update, the later value replaces the
		// earlier one.
		bulkValues.putAll(values);
		return true;
	}
	
	/**
	 * Set the values of the Show in the database
	 * This allows you to set multiple values in a single update
	 * 
	 * @param values - the values to set
	 * @return - the ID of this Show in the database
	 */
	public long setValues(ContentValues values) {
		// -1 means the values were only queued; the database id comes back from endBulkUpdate.
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}

	/**
	 * Set the Application ID.
	 * 
	 * @param AppId - the app id
	 * @return - the ID of this Show in the database
	 */
	public long setAppId(String AppId) {
		ContentValues values = new ContentValues();
		values.put("app_id", AppId);
		
		// Every setter below follows this pattern: one column, queued during a bulk update
		// (returning -1), otherwise written at once and the cursor marked stale.
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Title of this show 
	 * 
	 * @param title
	 * @return - the ID of this Show in the database
	 */
	public long setTitle(String title) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Phone number of this Show, no validation is performed
	 * 
	 * @param phone
	 * @return - the ID of this Show in the database
	 */
	public long setPhone(String phone) {
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Twitter handle for this Show
	 * 
	 * @param twitter
	 * @return - the ID of this Show in the database
	 */
	public long setTwitter(String twitter) {
		ContentValues values = new ContentValues();
		values.put("twitter", twitter);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the website for this Show
	 * 
	 * @param website
	 * @return - the ID of this Show in the database
	 */
	public long setWebsite(String website) {
		ContentValues values = new ContentValues();
		values.put("website", website);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Facebook contact info for this Show
	 * 
	 * @param facebook
	 * @return - the ID of this Show in the database
	 */
	public long setFacebook(String facebook) {
		ContentValues values = new ContentValues();
		values.put("facebook", facebook);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Email info for this Show
	 * No validation or parsing is performed. 
	 * 
	 * @param email
	 * @return - the ID of this Show in the database
	 */
	public long setEmail(String email) {
		ContentValues values = new ContentValues();
		values.put("email", email);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Archive state for this show. 
	 * No validation is performed. 
	 * 
	 * @param archivesState 
	 * @return - the ID of this Show in the database
	 */
	public long setArchivesState(String archivesState) {
		ContentValues values = new ContentValues();
		values.put("archives_state", archivesState);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
		
	/**
	 * Set the server URL for this Show
	 * 
	 * @param url
	 * @return - the ID of this Show in the database
	 */
	public long setUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the selected position for this Show
	 * 
	 * @param selectedPosition (integer)
	 * @return - the ID of this Show in the database
	 */
	public long setSelectedPosition(int selectedPosition) {
		ContentValues values = new ContentValues();
		values.put("selected_position", selectedPosition);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the thumbnail mode for this show.
	 * 
	 * @param thumbnail
	 * @return - the ID of this Show in the database
	 */
	public long setThumbnail(int thumbnail) {
		ContentValues values = new ContentValues();
		values.put("thumbnail", thumbnail);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}	
	
	/**
	 * Set the Last Updated timestamp for this Show
	 * 
	 * @param lastUpdated
	 * @return - the ID of this Show in the database
	 */
	public long setLastUpdated(int lastUpdated) {
		ContentValues values = new ContentValues();
		values.put("last_updated", lastUpdated);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Splash background URL for this Show
	 * 
	 * @param splashUrl
	 * @return - the ID of this Show in the database
	 */
	public long setSplashUrl(String splashUrl) {
		ContentValues values = new ContentValues();
		values.put("splash_url", splashUrl);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Icon URL for this Show
	 * 
	 * @param iconUrl
	 * @return - the ID of this Show in the database
	 */
	public long setIconUrl(String iconUrl) {
		ContentValues values = new ContentValues();
		values.put("icon_url", iconUrl);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}	
	
	/**
	 * Set the background URL for this Show
	 * 
	 * @param bgUrl
	 * @return - the ID of this Show in the database
	 */
	public long setBgUrl(String bgUrl) {
		ContentValues values = new ContentValues();
		values.put("bg_url", bgUrl);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}	
	
	/**
	 * Set the position of this Show in the download catalog
	 * 
	 * @param position
	 * @return - the ID of this Show in the database
	 */
	public long setPosition(int position) {
		ContentValues values = new ContentValues();
		values.put("position", position);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the position in the installed catalog.
	 * If a show is not installed, it is negative, otherwise >= 0
	 * 
	 * @param installPosition
	 * @return - the ID of this Show in the database
	 */
	public long setInstallPosition(int installPosition) {
		ContentValues values = new ContentValues();
		// A negative value marks the show as not installed; isInstalled relies on this.
		values.put("install_position", installPosition);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the Product id in an iap context
	 *
	 * @param productId
	 * @return - the ID of this Show in the database
	 */
	public long setProductId(String productId) {
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the last purchase Request id 
	 * 
	 * @param purchaseRequestId
	 * @return - the ID of this Show in the database
	 */
	public long setPurchaseRequestId(String purchaseRequestId) {
		ContentValues values = new ContentValues();
		values.put("purchase_request_id", purchaseRequestId);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}

	/**
	 * Set the cutoff date 
	 * 
	 * @param cutoffDate
	 * @return - the ID of this Show in the database
	 */
	public long setCutoffDate(long cutoffDate) {
		ContentValues values = new ContentValues();
		values.put("cutoff_date", cutoffDate);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the search field
	 * 
	 * @param searchTerm
	 * @return - the ID of this Show in the database
	 */
	public long setLastSearchTerm(String searchTerm) {
		ContentValues values = new ContentValues();
		values.put("last_search_term", searchTerm);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}	
	
	/**
	 * Set the wallpaper url
	 * 
	 * @param url
	 * @return - the ID of this Show in the database
	 */
	public long setWallpaperUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("wallpaper_url", url);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}	
	
	/**
	 * Set the pdf url
	 * 
	 * @param url
	 * @return - the ID of this Show in the database
	 */
	public long setPdfUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("pdf_url", url);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Set the bonusUrl
	 * 
	 * @param url
	 * @return - the ID of this Show in the database
	 */
	public long setBonusUrl(String url) {
		ContentValues values = new ContentValues();
		values.put("bonus_url", url);
		
		if (bulkUpdate(values)) {
			return -1;
		}
		
		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}

	/**
	 * Set the troubleshooting url
	 * 
	 * @param troubleshooting_url
	 * @return - the ID of this Show in the database
	 */
	public long setTroubleshootingUrl(String troubleshooting_url) {
		ContentValues values = new ContentValues();
		values.put("troubleshooting_url", troubleshooting_url);

		if (bulkUpdate(values)) {
			return -1;
		}

		requery = true;
		return showAdapter.createOrUpdate(destId, values);
	}
	
	/**
	 * Returns the destination ID
	 * 
	 * @return
	 */
	public int getDestId() {
		return destId;
	}
		
	/**
	 * Returns the Application ID for this Show
	 * 
	 * @return
	 */
	public String getAppId() {
		checkRequery();
		return LSUtils.getString(showCursor, "app_id");		
	}
	
	/**
	 * Returns the Title of this Show
	 * 
	 * @return
	 */
	public String getTitle() {
		checkRequery();
		return LSUtils.getString(showCursor, "title");		
	}	
	
	/**
	 * Returns the Phone number of this Show
	 * 
	 * @return
	 */
	public String getPhone() {
		checkRequery();
		return LSUtils.getString(showCursor, "phone");		
	}

	/**
	 * Returns the Twitter handle of this Show
	 * 
	 * @return
	 */
	public String getTwitter() {
		checkRequery();
		return LSUtils.getString(showCursor, "twitter");
	}
	
	/**
	 * Returns the Website URL of this show
	 * 
	 * @return
	 */
	public String getWebsite() {
		checkRequery();
		return LSUtils.getString(showCursor, "website");		
	}
	
	/**
	 * Returns the Facebook URL of this show
	 * 
	 * @return
	 */
	public String getFacebook() {
		checkRequery();
		return LSUtils.getString(showCursor, "facebook");		
	}	
	
	/**
	 * Returns the Email of this show
	 * 
	 * @return
	 */
	public String getEmail() {
		checkRequery();
		return LSUtils.getString(showCursor, "email");		
	}
	
	/**
	 * Returns the Archive state of this show
	 * 
	 * @return
	 */
	public String getArchiveState() {
		checkRequery();
		return LSUtils.getString(showCursor, "archives_state");		
	}	

	/**
	 * Returns the URL for this show
	 * 
	 * @return
	 */
	public String getUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "url");		
	}
	
	/**
	 * Returns the Selected position for this show.
	 * 
	 * @return
	 */
	public int getSelectedPosition() {
		checkRequery();
		return LSUtils.getInt(showCursor, "selected_position");		
	}	
	
	/**
	 * Returns the Thumbnail mode 
	 * 
	 * @return
	 */
	public int getThumbnail() {
		checkRequery();
		return LSUtils.getInt(showCursor, "thumbnail");		
	}
	
	/**
	 * Returns the last time the show was updated
	 * 
	 * @return
	 */
	public int getLastUpdated() {
		checkRequery();
		return LSUtils.getInt(showCursor, "last_updated");		
	}
	
	/**
	 * Return the Splash background URL
	 * 
	 * @return
	 */
	public String getSplashUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "splash_url");		
	}	
	
	/**
	 * Return the Icon URL
	 * 
	 * @return
	 */
	public String getIconUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "icon_url");		
	}	
	
	/**
	 * Return the background URL
	 * 
	 * @return
	 */
	public String getBgUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "bg_url");		
	}	
	
	/**
	 * Return the position in the download catalog
	 * 
	 * @return
	 */
	public int getPosition() {
		checkRequery();
		return LSUtils.getInt(showCursor, "position");		
	}	
	
	/**
	 * Return the position in the installed catalog.
	 * If a show is not installed, it is negative, otherwise >= 0
	 * 
	 * @return
	 */
	public int getInstallPosition() {
		checkRequery();
		// Unlike the other int columns this uses getIntZeroValid, since 0 is a real install
		// position, the first in the catalog.
		return LSUtils.getIntZeroValid(showCursor, "install_position");		
	}
	
	/**
	 * Return the Product id
	 * 
	 * @return
	 */
	public String getProductId() {
		checkRequery();
		return LSUtils.getString(showCursor, "product_id");		
	}
	
	/**
	 * Return the Purchase Request id
	 * 
	 * @return
	 */
	public String getPurchaseRequestId() {
		checkRequery();
		return LSUtils.getString(showCursor, "purchase_request_id");		
	}	
	
	/**
	 * Return the cutoff date 
	 * 
	 * @return
	 */
	public long getCutoffDate() {
		checkRequery();
		return LSUtils.getLong(showCursor, "cutoff_date");
	}
	
	/**
	 * Return the last search term 
	 * 
	 * @return
	 */
	public String getLastSearchTerm() {
		checkRequery();
		return LSUtils.getString(showCursor, "last_search_term");		
	}
	
	/**
	 * Return the wallpaper url
	 * 
	 * @return
	 */
	public String getWallpaperUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "wallpaper_url");		
	}	

	/**
	 * Return the pdf url
	 * 
	 * @return
	 */
	public String getPdfUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "pdf_url");		
	}
	
	/**
	 * Return the bonus url
	 * 
	 * @return
	 */
	public String getBonusUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "bonus_url");		
	}

	public String getTroubleshootingUrl() {
		checkRequery();
		return LSUtils.getString(showCursor, "troubleshooting_url");
	}
	
	/**
	 * Determine whether the show is installed in the catalog. 
	 */
	public boolean isInstalled() {
		// Reads through the cursor, so it reflects any earlier write once checkRequery has run.
		return (this.getInstallPosition() >= 0);
	}
	
	/**
	 * If necessary, re-fetch the cursor to keep it current
	 */
	private void checkRequery() {
		// The old cursor is closed before the new one is fetched, and the flag is cleared only
		// after the refetch.
		if (requery) {
			showCursor.close();
			showCursor = showAdapter.fetchShowByDestId(destId);
			requery = false;
		}
	}
	
	/**
	 * Uninstall this Show from the database
	 */
	public void uninstallShow() {
		showAdapter.uninstallShow(this.getDestId());
		// The uninstall goes through the adapter directly, so the cached row must be reread before
		// the next getter.
		requery = true;
	}
	
	/**
	 * Close the cursor 
	 */
	public void releaseShow() {
		// Call when finished with this object; apart from checkRequery, this is the only place the
		// cursor is closed.
		showCursor.close();
	}

	/**
	 * Add the show to the catalog.
	 * Here we actually manage the install_position field to add the app to the catalog.
	 * We also reset the purchase request. 
	 *  
	 * @param context - context to make the Show database if necessary
	 */
	public void addShowToCatalog(Context context) {
		// An installed show keeps its current position; only a show that is not installed is
		// appended.
		if (this.isInstalled() == false) {
			ShowDbAdapter dbHelper = new ShowDbAdapter(context);

			// Bulk mode makes the new position and the cleared purchase request a single
			// createOrUpdate. The new position is one past the current maximum, so installed
			// positions 0 to 4 give 5.
			this.startBulkUpdate();
			// commit to the end of the install list
			this.setInstallPosition(dbHelper.getMaxInstallPosition() + 1);
			
			// if we are re-adding the app, we want to invalidate any pre-existing purchase requests
			this.setPurchaseRequestId(null);
			// The object is no longer in bulk mode after this, so later setters write immediately.
			this.endBulkUpdate();
		}
	}
}
