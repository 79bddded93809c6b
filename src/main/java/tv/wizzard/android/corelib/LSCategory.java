package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/**
 * Utility class for Category storage (and later retrieval)
 */
public class LSCategory {
	private CategoryDbAdapter categoryAdapter = null;
	private Cursor categoryCursor = null;
	/**
	 * Every direct write and endBulkUpdate set this, so the next getter fetches a fresh cursor
	 * instead of returning values read before the write.
	 */
	private boolean requery = false;
	private boolean bulkUpdate = false;
	private ContentValues bulkValues = null;
	
	private Context mCtx;
	/** category ID of this object in local database */
	private int categoryId;
	
	/**
	 * Create a new LSCategory object
	 * @param ctx
	 * @param categoryId
	 */
	public LSCategory(Context ctx, int categoryId) {
		mCtx = ctx;
		
		categoryAdapter = new CategoryDbAdapter(ctx);
		// The cursor is fetched once here. Getters keep reading it until a write sets requery, and
		// then checkRequery replaces it.
		categoryCursor = categoryAdapter.fetchCategoryByCategoryId(categoryId);
		this.categoryId = categoryId;
	}
	
	/**
	 * Begin a bulk update for this category
	 */
	public void startBulkUpdate() {
		bulkUpdate = true;
		// The same ContentValues is reused across bulk runs. Clearing it drops anything left over
		// from an earlier run.
		if (bulkValues == null)
			bulkValues = new ContentValues();
		else
			bulkValues.clear();
	}
	
	/**
	 * Commit all bulk update values to the row
	 * @return result of attempted update
	 */
	public long endBulkUpdate() {
		bulkUpdate = false;
		requery = true;
		
		// Everything stored since startBulkUpdate goes out in one createOrUpdate call. bulkValues
		// is only created by startBulkUpdate, so that must have run first.
		long returnValue = categoryAdapter.createOrUpdate(categoryId, bulkValues);
		bulkValues.clear();
		return returnValue;
	}
	
	/**
	 * Store the values in the pending bulk update, if one is running
	 * @param values + name, image_url, count supported
	 * @return whether bulk update stored these values
	 */
	private boolean bulkUpdate(ContentValues values) {
		if (bulkUpdate == false)
			return false;
		
		// putAll keeps the last value per key, so calling setName twice in one bulk run writes
		// only the second name.
		bulkValues.putAll(values);
		return true;
	}
	
	/**
	 * Set all values for this category based on a initialized ContentValues object passed in.
	 * 
	 * @param values
	 * @return the ID if successful (must be > 0)
	 */
	public long setValues(ContentValues values) {
		// -1 here means the values were queued for endBulkUpdate, not written.
		if (bulkUpdate(values))
			return -1;
		
		requery = true;
		return categoryAdapter.createOrUpdate(categoryId, values);
	}
	
	/**
	 * Set the name of this category
	 * @param name
	 * @return the ID if successful (must be > 0)
	 */
	public long setName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		
		if (bulkUpdate(values))
			return -1;
		
		requery = true;
		return categoryAdapter.createOrUpdate(categoryId, values);
	}
	
	/**
	 * Set the count of this category
	 * @param count
	 * @return the ID if successful (must be > 0)
	 */
	public long setCount(int count) {
		ContentValues values = new ContentValues();
		values.put("count", count);
		
		if (bulkUpdate(values))
			return -1;
		
		requery = true;
		return categoryAdapter.createOrUpdate(categoryId, values);
	}
	
	/**
	 * Set the image URL of this category
	 * @param imageUrl
	 * @return the ID if successful (must be > 0)
	 */
	public long setImageUrl(String imageUrl) {
		ContentValues values = new ContentValues();
		values.put("image_url", imageUrl);
		
		if (bulkUpdate(values))
			return -1;
		
		requery = true;
		return categoryAdapter.createOrUpdate(categoryId, values);
	}
	
	/**
	 * Get the Category ID of this object
	 */
	public int getCategoryId() {
		return categoryId;
	}
	
	/**
	 * Get the name of this category
	 */
	public String getName() {
		checkRequery();
		
		return LSUtils.getString(categoryCursor, "name");
	}
	
	/**
	 * Get the count of this category
	 */
	public int getCount() {
		checkRequery();
		
		return LSUtils.getInt(categoryCursor, "count");
	}
	
	/**
	 * Get the image URL of this category
	 */
	public String getImageUrl() {
		checkRequery();
		
		return LSUtils.getString(categoryCursor, "image_url");
	}
	
	/**
	 * Check this object and requery if necessary
	 */
	private void checkRequery() {
		if (requery) {
			// The old cursor is closed before it is replaced so it is not left open.
			categoryCursor.close();
			categoryCursor = categoryAdapter.fetchCategoryByCategoryId(categoryId);
			requery = false;
		}
	}
	
	/**
	 * Release this Category so it can be garbage collected
	 */
	public void releaseCategory() {
		// release any cursors lingering around:
		categoryCursor.close();
	}
}
