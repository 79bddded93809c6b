/*
 * Stores one row per show in the SQLite "shows" table and keeps that table current across schema
 * versions. Writes go through createOrUpdate, which finds the row by dest_id using
 * showExistsByDestId and fetchShowByDestId, then either updates that row or inserts a new one. So
 * dest_id serves as the lookup key, even though _id is the primary key. Two ordering columns drive
 * paging: position for the full list and install_position for installed shows, where -1 places a
 * show on no page. The migration methods and doShowDBInit assign their SQLiteDatabase argument to
 * mDb first, because createOrUpdate and the queries read mDb.
 */
package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

public class ShowDbAdapter extends DbAdapter {
	
	// Database fields	
	public static final String KEY_DEST_ROWID = "_id";
	public static final String KEY_DEST_ID = "dest_id";
	public static final String KEY_DEST_APPID = "app_id";
	public static final String KEY_DEST_TITLE = "title";
	public static final String KEY_DEST_PHONE = "phone";
	public static final String KEY_DEST_TWITTER = "twitter";
	public static final String KEY_DEST_WEBSITE = "website";
	public static final String KEY_DEST_FACEBOOK = "facebook";
	public static final String KEY_DEST_EMAIL = "email";
	public static final String KEY_DEST_ARCHIVES_STATE = "archives_state";
	public static final String KEY_DEST_URL = "url";
	public static final String KEY_DEST_SELECTED_POSITION = "selected_position";
	public static final String KEY_DEST_THUMBNAIL = "thumbnail";
	public static final String KEY_DEST_LAST_UPDATED = "last_updated";
	public static final String KEY_DEST_SPLASH_URL = "splash_url";
	public static final String KEY_DEST_ICON_URL = "icon_url";
	public static final String KEY_DEST_BG_URL = "bg_url";
	/**
	 * Slot of the show in the full list that fetchShowsByPage pages through; -1, the column
	 * default, means the show is on no page.
	 */
	public static final String KEY_DEST_POSITION = "position";	
	/**
	 * Slot among installed shows that fetchInstalledShowsByPage pages through; -1 marks a show as
	 * not installed, which is what uninstallShow writes.
	 */
	public static final String KEY_DEST_INSTALL_POSITION = "install_position";
	public static final String KEY_DEST_PRODUCT_ID = "product_id";	
	public static final String KEY_DEST_PURCHASE_REQUEST_ID = "purchase_request_id";	
	public static final String KEY_DEST_CUTOFF_DATE = "cutoff_date";	
	public static final String KEY_DEST_LAST_SEARCH_TERM = "last_search_term";
	public static final String KEY_DEST_WALLPAPER_URL = "wallpaper_url";
	public static final String KEY_DEST_PDF_URL = "pdf_url";
	public static final String KEY_DEST_BONUS_URL = "bonus_url";
	public static final String KEY_TROUBLESHOOTING_URL = "troubleshooting_url";

	/**
	 * Column projection used by every query here. _id is listed first because showExistsByDestId
	 * reads the row id with getLong(0). This list must stay in step with SHOW_CREATE, since a name
	 * that is missing from the table makes the query fail.
	 */
	protected String[] mAllRowsArray = new String[]{
		KEY_DEST_ROWID, 
		KEY_DEST_ID, 
		KEY_DEST_APPID, 
		KEY_DEST_TITLE, 
		KEY_DEST_PHONE, 
		KEY_DEST_TWITTER, 
		KEY_DEST_WEBSITE, 
		KEY_DEST_FACEBOOK,
		KEY_DEST_EMAIL,
		KEY_DEST_ARCHIVES_STATE,
		KEY_DEST_URL,
		KEY_DEST_SELECTED_POSITION,
		KEY_DEST_THUMBNAIL,
		KEY_DEST_LAST_UPDATED,
		KEY_DEST_SPLASH_URL,
		KEY_DEST_ICON_URL,
		KEY_DEST_BG_URL,
		KEY_DEST_POSITION,
		KEY_DEST_INSTALL_POSITION,
		KEY_DEST_PRODUCT_ID,
		KEY_DEST_PURCHASE_REQUEST_ID,
		KEY_DEST_CUTOFF_DATE,
		KEY_DEST_LAST_SEARCH_TERM,
		KEY_DEST_WALLPAPER_URL,
		KEY_DEST_PDF_URL,
		KEY_DEST_BONUS_URL,
		KEY_TROUBLESHOOTING_URL
	};

	// Database creation sql statement
	public static final String SHOW_TABLE = "shows";
	/**
	 * Schema for a fresh install. It must match the table that doVersion12Migration produces, so
	 * adding a column here also needs a matching migration that rebuilds the table.
	 */
	protected static final String SHOW_CREATE =
	    "create table "+SHOW_TABLE+" (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_DEST_ID+ " INTEGER NOT NULL, "
		+ KEY_DEST_APPID + " TEXT NOT NULL, "
		+ KEY_DEST_TITLE + " TEXT NULL, "
		+ KEY_DEST_PHONE + " TEXT NULL, "
		+ KEY_DEST_TWITTER + " TEXT NULL, "
		+ KEY_DEST_WEBSITE + " TEXT NULL, "
		+ KEY_DEST_FACEBOOK + " TEXT NULL, "
		+ KEY_DEST_EMAIL + " TEXT NULL, "
		+ KEY_DEST_ARCHIVES_STATE + " TEXT NULL, "
		+ KEY_DEST_URL + " TEXT NULL, "
		+ KEY_DEST_SELECTED_POSITION + " INTEGER NULL DEFAULT 0, "
		+ KEY_DEST_THUMBNAIL + " INTEGER NULL DEFAULT 0, "
		+ KEY_DEST_LAST_UPDATED + " INTEGER NULL DEFAULT 0, "
		+ KEY_DEST_SPLASH_URL + " TEXT NULL, "
		+ KEY_DEST_ICON_URL + " TEXT NULL, "
		+ KEY_DEST_BG_URL + " TEXT NULL, "
		+ KEY_DEST_POSITION + " INTEGER NULL DEFAULT -1, "
		+ KEY_DEST_INSTALL_POSITION + " INTEGER NULL DEFAULT -1, "
		+ KEY_DEST_PRODUCT_ID + " TEXT NULL, "
		+ KEY_DEST_PURCHASE_REQUEST_ID + " TEXT NULL, "
		+ KEY_DEST_CUTOFF_DATE + " INTEGER NULL DEFAULT 0, "
		+ KEY_DEST_LAST_SEARCH_TERM + " TEXT NULL, "
		+ KEY_DEST_WALLPAPER_URL + " TEXT NULL, "
		+ KEY_DEST_PDF_URL + " TEXT NULL, "
		+ KEY_DEST_BONUS_URL + " TEXT NULL, "
		+ KEY_TROUBLESHOOTING_URL + " TEXT NULL "
		+ ");";
	
        
	//Constructor
	public ShowDbAdapter(Context ctx){
		super(ctx);
	}	
	
	/**
	 * Upserts by dest_id. It returns the existing _id after a successful update, or the new _id
	 * after an insert. It returns -1 when the database cannot be opened, the insert fails or the
	 * update touches no row. On update only the columns present in values change, so callers such
	 * as uninstallShow can pass a partial set.
	 */
	public long createOrUpdate(int destId, ContentValues values){
		
		// Fills in dest_id only when the caller supplied none, so an inserted row satisfies the
		// NOT NULL dest_id column; a value the caller supplied is kept as it is.
		if(values.getAsByte(KEY_DEST_ID) == null) {
			values.put(KEY_DEST_ID, destId);
		}
		
		// Tries to open once; if the handle is still closed, the method returns -1 instead of
		// touching mDb.
		if(!isOpen()){
			ensureDatabase();
			if(!isOpen())
				return -1;
		}
		
		//search for a record corresponding to the dest id, if it exists update otherwise create.
		long rowId = this.showExistsByDestId(destId);		
		// showExistsByDestId reports -1 both when no row matches and when the lookup throws, so
		// both cases lead to an insert. SQLiteDatabase.insert returns -1 if app_id is absent from
		// values, because that column is NOT NULL, so a partial set only works for a show that
		// already has a row.
		if(rowId < 1){
			rowId = mDb.insert(SHOW_TABLE, null, values);
		}else{
			// Updates by primary key, so only the row found above changes, even when several rows
			// share a dest_id.
			String where = "_id=?";
			String[] justValues = {String.valueOf(rowId)};
			if(mDb.update(SHOW_TABLE, values, where, justValues) <= 0){
				rowId = -1;
			}
		}
		return rowId;
	}
	
	//wrapper, calls the base method with a ContentValues with proper fields and values
	public long createOrUpdate(	
			int destId, 
			String appId, 
			String title, 
			String phone, 
			String twitter, 
			String website,
			String facebook,
			String email,
			String archives_state,
			String url,
			int selected_position,
			int thumbnail,
			int last_updated,
			String splash_url,
			String icon_url,
			String bg_url,
			int position,
			int install_position,
			String product_id,
			String purchase_request_id,
			long cutoff_date,
			String wallpaper_url,
			String pdf_url,
			String bonus_url,
			String troubleshooting_url) {
		
        ContentValues values = new ContentValues();
        values.put(KEY_DEST_ID, destId);
        values.put(KEY_DEST_APPID, appId);
        values.put(KEY_DEST_TITLE, title);
        values.put(KEY_DEST_PHONE, phone);
        values.put(KEY_DEST_TWITTER, twitter);
        values.put(KEY_DEST_WEBSITE, website);
        values.put(KEY_DEST_FACEBOOK, facebook);
        values.put(KEY_DEST_EMAIL, email);
        values.put(KEY_DEST_ARCHIVES_STATE, archives_state);
        values.put(KEY_DEST_URL, url);
        values.put(KEY_DEST_SELECTED_POSITION, selected_position);
        values.put(KEY_DEST_THUMBNAIL, thumbnail);
        values.put(KEY_DEST_LAST_UPDATED, last_updated);
        values.put(KEY_DEST_SPLASH_URL, splash_url);
        values.put(KEY_DEST_ICON_URL, icon_url);
        values.put(KEY_DEST_BG_URL, bg_url);
        values.put(KEY_DEST_POSITION, position);
        values.put(KEY_DEST_INSTALL_POSITION, install_position);
        values.put(KEY_DEST_CUTOFF_DATE, cutoff_date);
        // The same happens on update: whenever this wrapper rewrites an existing row, the stored
        // search term is replaced with an empty string.
        values.put(KEY_DEST_LAST_SEARCH_TERM, ""); //always create this as empty.
        
        // set to empty if 0 product id
        if(product_id.equals("0")) {
            product_id = "";
        }
        
        // product_id must not be null, because the check above calls equals on it before anything
        // is written. A "0" is stored as "", so both read back as no product.
        values.put(KEY_DEST_PRODUCT_ID, product_id);
        values.put(KEY_DEST_PURCHASE_REQUEST_ID, purchase_request_id);
        values.put(KEY_DEST_WALLPAPER_URL, wallpaper_url);
        values.put(KEY_DEST_PDF_URL, pdf_url);
        values.put(KEY_DEST_BONUS_URL, bonus_url);
		values.put(KEY_TROUBLESHOOTING_URL, troubleshooting_url);
            
        // dest_id is already in values, so the overload's null check leaves it as set here.
        return this.createOrUpdate(destId, values);
	}
	
	
	/**
	 * Returns the _id of the first row with this dest_id, or -1 if there is none. Any exception
	 * during the lookup is logged and also yields -1, so callers cannot tell a missing show from a
	 * database error.
	 */
	public long showExistsByDestId(int destId){
		long ret = -1;
		try {
			Cursor res = fetchShowByDestId(destId);
			if(res != null && res.getCount() > 0){
				// Relies on fetchShowByDestId having moved the cursor to its first row, and on _id
				// being column 0 of mAllRowsArray.
				ret = res.getLong(0);
				res.close();
			}
			else{
				res.close();
			}
		} catch (Exception e) {
			LSLog.i("show doesn't exist for destId " + destId + " :: " + e);
		}
		return ret;
	}
	
	/**
	 * Returns a cursor already moved to the first matching row, or an empty cursor when nothing
	 * matches. The caller owns the cursor and must close it.
	 */
	public Cursor fetchShowByDestId(int destId) throws SQLException {
		ensureDatabase();
        Cursor mCursor =
                mDb.query(true, SHOW_TABLE, mAllRowsArray,
                		KEY_DEST_ID + "=?", new String[]{String.valueOf(destId)},
                		null,
                		null,
                		null,
                		null);
        if (mCursor != null) {
            // On an empty result moveToFirst simply returns false, so callers test getCount before
            // reading.
            mCursor.moveToFirst();
        }
        else{ 
        	Log.e("EXIST-CHECK","FAILED, cursor was nil. wtf");
        }
        return mCursor;
	}
	
	/**
	 * Same contract as fetchShowByDestId, but keyed on purchase_request_id. The id is bound as a
	 * query argument, so it is matched literally.
	 */
	public Cursor fetchShowByRequestId(String requestId) throws SQLException {
		ensureDatabase();
        Cursor mCursor =
                mDb.query(true, SHOW_TABLE, mAllRowsArray,
                		KEY_DEST_PURCHASE_REQUEST_ID + "=?", new String[]{requestId},
                		null,
                		null,
                		null,
                		null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        else{ 
        	Log.e("EXIST-CHECK","FAILED, cursor was nil. wtf");
        }
        
        return mCursor;
	}
	
	public Cursor fetchShowsByPage(int pageNum) throws SQLException {
		
		ensureDatabase();

		// Pages hold nine shows. Page 0 covers positions 0 to 8, and page 2 covers 18 to 26. A
		// show at -1 falls outside every page whose pageNum is 0 or more.
		int firstPosition = pageNum * 9;
		int lastPosition = firstPosition + 8;
		
        // Rows come back sorted by position, so cursor order matches slot order; gaps in the
        // numbering just yield fewer than nine rows.
        Cursor mCursor =
                mDb.query(true, SHOW_TABLE, mAllRowsArray,
                		KEY_DEST_POSITION + " >= ? AND " + KEY_DEST_POSITION + " <= ?", new String[]{String.valueOf(firstPosition), String.valueOf(lastPosition)},
                		null,
                		null,
                		KEY_DEST_POSITION + " ASC",
                		null);

        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        else{ 
        	Log.e("EXIST-CHECK","FAILED, cursor was nil. wtf");
        }
        return mCursor;
	}
	
	/**
	 * Uses the same nine-per-page scheme as fetchShowsByPage, but over install_position.
	 * adjustInstalledPositions renumbers that column from 0, and uninstalled shows at -1 are
	 * excluded.
	 */
	public Cursor fetchInstalledShowsByPage(int pageNum) throws SQLException {
		
		ensureDatabase();

		int firstPosition = pageNum * 9;
		int lastPosition = firstPosition + 8;
		
        Cursor mCursor =
                mDb.query(true, SHOW_TABLE, mAllRowsArray,
                		KEY_DEST_INSTALL_POSITION + " >= ? AND " + KEY_DEST_INSTALL_POSITION + " <= ?", new String[]{String.valueOf(firstPosition), String.valueOf(lastPosition)},
                		null,
                		null,
                		KEY_DEST_INSTALL_POSITION + " ASC",
                		null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        else{ 
        	Log.e("EXIST-CHECK","FAILED, cursor was nil. wtf");
        }
        return mCursor;
	}
	
	/**
	 * Returns the highest install_position across all rows; this is -1 when rows exist but none is
	 * installed. The statement is compiled on each call and closed before returning.
	 */
	public int getMaxInstallPosition(){
		ensureDatabase();
		SQLiteStatement stmt = mDb.compileStatement("SELECT MAX(" + KEY_DEST_INSTALL_POSITION + ") FROM " + SHOW_TABLE );
		int max = (int)stmt.simpleQueryForLong();
		stmt.close();
		return max;
	}
	
	/**
	 * Removes a show's downloads in a fixed order. The app_id is read first through LSShow,
	 * because the storage directory is looked up from it. Files and episodes are then deleted, and
	 * the row itself is kept but marked uninstalled. Returns the createOrUpdate result, where -1
	 * means the row was not updated.
	 */
	public long uninstallShow(int destId){
		
		LSShow show = new LSShow(mCtx, destId);
		
		//Delete the directory on file system
		File f = LSUtils.getStorageDirForAppId(show.getAppId());
		// Purging is skipped when no directory exists for this show.
		if(f.exists()) {
			LSDownloadManager dm = new LSDownloadManager();
			dm.purgeDirectory(f);
		}
		
		//Delete the show's episodes
		EpisodeDbAdapter episodeAdapter = new EpisodeDbAdapter(mCtx);
		episodeAdapter.deleteEpisodesForShow(destId);
		
		//set last_updated to 0 and install position to -1
		ContentValues values = new ContentValues();
		// Only these two columns change, so the show's metadata remains. The -1 removes the show
		// from fetchInstalledShowsByPage and leaves a gap in the other install positions until
		// adjustInstalledPositions runs.
		values.put(KEY_DEST_LAST_UPDATED, 0);
		values.put(KEY_DEST_INSTALL_POSITION, -1);
		
		return this.createOrUpdate(destId, values);
	}
	
	/**
	 * Sets position to -1 on every row, so fetchShowsByPage returns nothing until positions are
	 * assigned again.
	 */
	public void clearAllShowPositions(){
		
		ensureDatabase();
		
		ContentValues values = new ContentValues();
		values.put(KEY_DEST_POSITION, -1);
		
		mDb.update(SHOW_TABLE, values, null, null);		
	}
		
	/**
	 * Renumbers the installed rows, those with install_position 0 or more, from 0 in ascending
	 * order. For example, positions 0, 2 and 5 become 0, 1 and 2, and the relative order is kept.
	 */
	public void adjustInstalledPositions(){
		
		ensureDatabase();

        Cursor mCursor =
                mDb.query(true, SHOW_TABLE, mAllRowsArray,
                		KEY_DEST_INSTALL_POSITION + ">= 0"
                		, null,
                		null,
                		null,
                		KEY_DEST_INSTALL_POSITION + " ASC",
                		null);
        if (mCursor != null && mCursor.moveToFirst()) {
        	//renumber the installed shows 0...n in their current order
        	int idx = 0;
        	do{
        		ContentValues values = new ContentValues();
        		values.put(KEY_DEST_INSTALL_POSITION, idx);
        		
        		int destId = LSUtils.getInt(mCursor, KEY_DEST_ID);
        		String appId = LSUtils.getString(mCursor, ShowDbAdapter.KEY_DEST_APPID);
        		LSLog.i("Updating position of show: " + appId + " and dest id: " + destId + " to position " + idx);
        		// Each write goes through createOrUpdate, which looks the row up again by dest_id
        		// and changes only install_position.
        		this.createOrUpdate(destId, values);
        		
        		idx += 1;
        	}while(mCursor.moveToNext());
        }
        // The loop runs only when at least one installed show exists; the cursor is closed either
        // way.
        mCursor.close();
	}
	
	//Db upgrade methods
	public void doVersion8Migration (SQLiteDatabase db){
		// Creates the shows table in its version-8 shape, without the wallpaper, PDF, bonus and
		// troubleshooting columns added later. It then moves the single show's settings from
		// preferences into one row. mDb is pointed at the upgrade handle first because
		// createOrUpdate writes through mDb.
		mDb = db;
		db.execSQL("create table shows (_id INTEGER PRIMARY KEY AUTOINCREMENT, dest_id INTEGER NOT NULL, app_id TEXT NOT NULL, title TEXT NULL, phone TEXT NULL, twitter TEXT NULL, website TEXT NULL, facebook TEXT NULL, email TEXT NULL, archives_state TEXT NULL, url TEXT NULL, selected_position INTEGER NULL DEFAULT 0, thumbnail INTEGER NULL DEFAULT 0, last_updated INTEGER NULL DEFAULT 0, splash_url TEXT NULL, icon_url TEXT NULL, bg_url TEXT NULL, position INTEGER NULL DEFAULT -1, install_position INTEGER NULL DEFAULT -1, product_id TEXT NULL, purchase_request_id TEXT NULL, cutoff_date INTEGER NULL DEFAULT 0, last_search_term TEXT NULL );");
		String appId = mCtx.getString(R.string.app_id);

		// Copies the bundled splash, background and icon drawables into internal storage. The
		// returned paths are stored in splash_url, bg_url and icon_url, and the dest_id preference
		// string is passed with each copy.
		String SplashPath = LSUtils.copyResourceToInternal(mCtx, "splash.png", LSUtils.getStringPref(mCtx, KEY_DEST_ID), R.drawable.splash, appId);
		String BgPath = LSUtils.copyResourceToInternal(mCtx, "bg.png", LSUtils.getStringPref(mCtx, KEY_DEST_ID), R.drawable.bg, appId);
		String iconPath = LSUtils.copyResourceToInternal(mCtx, "icon.png", LSUtils.getStringPref(mCtx, KEY_DEST_ID), R.drawable.icon, appId);
		// destId stays 0 when the dest_id preference cannot be parsed as an integer, and the row
		// is then written under 0.
		int destId = 0;
		try{
			destId = Integer.parseInt(LSUtils.getStringPref(mCtx, KEY_DEST_ID));
		}catch (NumberFormatException  nfe) 
		{ System.out.println("Could not parse " + nfe); }
		
		// These integer preferences use -1 for an unset value, and each is mapped to 0 to match
		// the column defaults.
		int selectedPosition = LSUtils.getIntPref(mCtx, "selected_position");
		if(selectedPosition == -1){
			selectedPosition = 0;
		}
		int playButtonThumbnail = LSUtils.getIntPref(mCtx, "play_button_thumbnail");
		if(playButtonThumbnail == -1){
			playButtonThumbnail = 0;
		}
		int destLastUpdated = LSUtils.getIntPref(mCtx, "dest_last_updated");
		if(destLastUpdated == -1){
			destLastUpdated = 0;
		}

		// position and install_position are written as -1, so the show sits on no page. product_id
		// is passed as "" because the wrapper calls equals on it.
		this.createOrUpdate(
				destId,
				LSUtils.getStringPref(mCtx, KEY_DEST_APPID), 
				LSUtils.getStringPref(mCtx, "show_title"), 
				LSUtils.getStringPref(mCtx, "c_phone"), 
				LSUtils.getStringPref(mCtx, "c_twitter"), 
				LSUtils.getStringPref(mCtx, "c_website"), 
				LSUtils.getStringPref(mCtx, "c_facebook"), 
				LSUtils.getStringPref(mCtx, "c_email"), 
				LSUtils.getStringPref(mCtx, KEY_DEST_ARCHIVES_STATE), 
				LSUtils.getStringPref(mCtx, "show_url"), 
				selectedPosition, 
				playButtonThumbnail, 
				destLastUpdated, 
				SplashPath, 
				iconPath, 
				BgPath, // bg 
				-1,					// position 
				-1,					// install position
				"", 				// product id
				null, 				// purchase request id
                0, 					// cutoff date
                null,
				null,
				null,
				null);
	}
	
	public void doVersion9Migration (SQLiteDatabase db){
		// Rebuilds the shows table through a temporary copy that has the version-8 columns,
		// keeping every _id. The steps must run in this order: create shows_TEMP, copy all rows,
		// drop shows, then rename. If shows_TEMP already exists, the first statement throws and
		// nothing has been changed yet.
		mDb = db;
		
		// Create a temporary table
		String SHOW_TEMP_CREATE =
		    "create table "+SHOW_TABLE+"_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + KEY_DEST_ID+ " INTEGER NOT NULL, "
			+ KEY_DEST_APPID + " TEXT NOT NULL,"
			+ KEY_DEST_TITLE + " TEXT NULL, "
			+ KEY_DEST_PHONE + " TEXT NULL, "
			+ KEY_DEST_TWITTER + " TEXT NULL, "
			+ KEY_DEST_WEBSITE + " TEXT NULL, "
			+ KEY_DEST_FACEBOOK + " TEXT NULL, "
			+ KEY_DEST_EMAIL + " TEXT NULL, "
			+ KEY_DEST_ARCHIVES_STATE + " TEXT NULL, "
			+ KEY_DEST_URL + " TEXT NULL, "
			+ KEY_DEST_SELECTED_POSITION + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_THUMBNAIL + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_UPDATED + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_SPLASH_URL + " TEXT NULL, "
			+ KEY_DEST_ICON_URL + " TEXT NULL, "
			+ KEY_DEST_BG_URL + " TEXT NULL, "
			+ KEY_DEST_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_INSTALL_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_PRODUCT_ID + " TEXT NULL, "
			+ KEY_DEST_PURCHASE_REQUEST_ID + " TEXT NULL, "
			+ KEY_DEST_CUTOFF_DATE + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_SEARCH_TERM + " TEXT NULL "
			+ ");";
		db.execSQL(SHOW_TEMP_CREATE);
		
		
		//Copy everything from old table to the new table
		String copyTable = "INSERT INTO "+SHOW_TABLE+"_TEMP ("
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM
			+ ")"
			+ "SELECT "
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM + " "
			+ "FROM "+SHOW_TABLE+";";
		// Columns are named on both sides of the copy, so values land by name rather than by their
		// order in the table.
		db.execSQL(copyTable);
		
		//Destroy the old table
		db.execSQL("DROP TABLE "+SHOW_TABLE+";");
		
		//Rename the temp table to the real table
		db.execSQL("ALTER TABLE "+SHOW_TABLE+"_TEMP RENAME TO " + SHOW_TABLE+";");	
	}
	
	public void doVersion10Migration (SQLiteDatabase db){
		// Same rebuild as doVersion9Migration, adding wallpaper_url, pdf_url and bonus_url.
		// Existing rows get an empty string in each of them rather than NULL, because the SELECT
		// supplies '' for them.
		mDb = db;
		
		// Create a temporary table
		String SHOW_TEMP_CREATE =
		    "create table "+SHOW_TABLE+"_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + KEY_DEST_ID+ " INTEGER NOT NULL, "
			+ KEY_DEST_APPID + " TEXT NOT NULL,"
			+ KEY_DEST_TITLE + " TEXT NULL, "
			+ KEY_DEST_PHONE + " TEXT NULL, "
			+ KEY_DEST_TWITTER + " TEXT NULL, "
			+ KEY_DEST_WEBSITE + " TEXT NULL, "
			+ KEY_DEST_FACEBOOK + " TEXT NULL, "
			+ KEY_DEST_EMAIL + " TEXT NULL, "
			+ KEY_DEST_ARCHIVES_STATE + " TEXT NULL, "
			+ KEY_DEST_URL + " TEXT NULL, "
			+ KEY_DEST_SELECTED_POSITION + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_THUMBNAIL + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_UPDATED + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_SPLASH_URL + " TEXT NULL, "
			+ KEY_DEST_ICON_URL + " TEXT NULL, "
			+ KEY_DEST_BG_URL + " TEXT NULL, "
			+ KEY_DEST_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_INSTALL_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_PRODUCT_ID + " TEXT NULL, "
			+ KEY_DEST_PURCHASE_REQUEST_ID + " TEXT NULL, "
			+ KEY_DEST_CUTOFF_DATE + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_SEARCH_TERM + " TEXT NULL, "
			+ KEY_DEST_WALLPAPER_URL + " TEXT NULL, "
			+ KEY_DEST_PDF_URL + " TEXT NULL, "
			+ KEY_DEST_BONUS_URL + " TEXT NULL " 
			+ ");";
		db.execSQL(SHOW_TEMP_CREATE);
				
		//Copy everything from old table to the new table
		String copyTable = "INSERT INTO "+SHOW_TABLE+"_TEMP ("
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM + ", "
			+ KEY_DEST_WALLPAPER_URL + ", "
			+ KEY_DEST_PDF_URL + ", "
			+ KEY_DEST_BONUS_URL
			+ ")"
			+ "SELECT "
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM + ", "
			+ "'', " //wallpaper_url
			+ "'', " //pdf_url
			+ "'' " 	 //bonus_url
			+ "FROM "+SHOW_TABLE+";";
		// The copy must finish before the drop. The rename then gives the new table the shows name
		// that every query uses.
		db.execSQL(copyTable);
		
		//Destroy the old table
		db.execSQL("DROP TABLE "+SHOW_TABLE+";");
		
		//Rename the temp table to the real table
		db.execSQL("ALTER TABLE "+SHOW_TABLE+"_TEMP RENAME TO " + SHOW_TABLE+";");	
	}
	
	public void doVersion12Migration (SQLiteDatabase db){
		// Same rebuild again, producing the schema in SHOW_CREATE by adding troubleshooting_url.
		// Existing rows receive '' for it, while all earlier columns and _id values are carried
		// over.
		mDb = db;
		
		// Create a temporary table
		String SHOW_TEMP_CREATE =
		    "create table "+SHOW_TABLE+"_TEMP (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + KEY_DEST_ID+ " INTEGER NOT NULL, "
			+ KEY_DEST_APPID + " TEXT NOT NULL,"
			+ KEY_DEST_TITLE + " TEXT NULL, "
			+ KEY_DEST_PHONE + " TEXT NULL, "
			+ KEY_DEST_TWITTER + " TEXT NULL, "
			+ KEY_DEST_WEBSITE + " TEXT NULL, "
			+ KEY_DEST_FACEBOOK + " TEXT NULL, "
			+ KEY_DEST_EMAIL + " TEXT NULL, "
			+ KEY_DEST_ARCHIVES_STATE + " TEXT NULL, "
			+ KEY_DEST_URL + " TEXT NULL, "
			+ KEY_DEST_SELECTED_POSITION + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_THUMBNAIL + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_UPDATED + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_SPLASH_URL + " TEXT NULL, "
			+ KEY_DEST_ICON_URL + " TEXT NULL, "
			+ KEY_DEST_BG_URL + " TEXT NULL, "
			+ KEY_DEST_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_INSTALL_POSITION + " INTEGER NULL DEFAULT -1, "
			+ KEY_DEST_PRODUCT_ID + " TEXT NULL, "
			+ KEY_DEST_PURCHASE_REQUEST_ID + " TEXT NULL, "
			+ KEY_DEST_CUTOFF_DATE + " INTEGER NULL DEFAULT 0, "
			+ KEY_DEST_LAST_SEARCH_TERM + " TEXT NULL, "
			+ KEY_DEST_WALLPAPER_URL + " TEXT NULL, "
			+ KEY_DEST_PDF_URL + " TEXT NULL, "
			+ KEY_DEST_BONUS_URL + " TEXT NULL, "
			+ KEY_TROUBLESHOOTING_URL + " TEXT NULL" 
			+ ");";
		db.execSQL(SHOW_TEMP_CREATE);
				
		//Copy everything from old table to the new table
		String copyTable = "INSERT INTO "+SHOW_TABLE+"_TEMP ("
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM + ", "
			+ KEY_DEST_WALLPAPER_URL + ", "
			+ KEY_DEST_PDF_URL + ", "
			+ KEY_DEST_BONUS_URL + ", "
			+ KEY_TROUBLESHOOTING_URL
			+ ")"
			+ "SELECT "
			+ "_id , "
			+ KEY_DEST_ID + ", "
			+ KEY_DEST_APPID + ", "
			+ KEY_DEST_TITLE + ", "
			+ KEY_DEST_PHONE + ", "
			+ KEY_DEST_TWITTER + ", "
			+ KEY_DEST_WEBSITE + ", "
			+ KEY_DEST_FACEBOOK + ", "
			+ KEY_DEST_EMAIL + ", "
			+ KEY_DEST_ARCHIVES_STATE + ", "
			+ KEY_DEST_URL + ", "
			+ KEY_DEST_SELECTED_POSITION + ", "
			+ KEY_DEST_THUMBNAIL + ", "
			+ KEY_DEST_LAST_UPDATED + ", "
			+ KEY_DEST_SPLASH_URL + ", "
			+ KEY_DEST_ICON_URL + ", "
			+ KEY_DEST_BG_URL + ", "
			+ KEY_DEST_POSITION + ", "
			+ KEY_DEST_INSTALL_POSITION + ", "
			+ KEY_DEST_PRODUCT_ID + ", "
			+ KEY_DEST_PURCHASE_REQUEST_ID + ", "
			+ KEY_DEST_CUTOFF_DATE + ", "
			+ KEY_DEST_LAST_SEARCH_TERM + ", "
			+ KEY_DEST_WALLPAPER_URL + ", "
			+ KEY_DEST_PDF_URL + ", "
			+ KEY_DEST_BONUS_URL + ", "
			+ "'' " 	 //troubleshooting_url
			+ "FROM "+SHOW_TABLE+";";
		db.execSQL(copyTable);
		
		//Destroy the old table
		db.execSQL("DROP TABLE "+SHOW_TABLE+";");
		
		//Rename the temp table to the real table
		db.execSQL("ALTER TABLE "+SHOW_TABLE+"_TEMP RENAME TO " + SHOW_TABLE+";");	
	}
	
	/**
	 * Seeds the row for a standalone build. The destination id comes from the app_destination
	 * string resource and must parse to a non-zero integer, or nothing is written. The row stores
	 * app_id and the paths of the splash, background and icon copied into internal storage.
	 * createOrUpdate then adds dest_id and inserts the row or fills an existing one.
	 */
	public void doShowDBInit (SQLiteDatabase db){
		//init using show standalone app specific content
		mDb = db;
		
		String appId = mCtx.getString(R.string.app_id);
		String destIdString = mCtx.getString(R.string.app_destination);
		
		//get the app destination we're creating for and only proceed with a valid one
		if(!LSUtils.empty(destIdString)){
			
			int destId = 0;
			try {
				destId = Integer.parseInt(destIdString);
			}catch (Exception e){}
			
			// A parse failure leaves destId at 0, the same as a literal "0", so both skip seeding.
			if(destId != 0){
				//copy down the valid resources for the show
				String SplashPath = LSUtils.copyResourceToInternal(mCtx, "splash.png", destIdString, R.drawable.splash, appId);
				String BgPath = LSUtils.copyResourceToInternal(mCtx, "bg.png", destIdString, R.drawable.bg, appId);
				String iconPath = LSUtils.copyResourceToInternal(mCtx, "icon.png", destIdString, R.drawable.icon, appId);
				
				ContentValues values = new ContentValues();
				values.put(KEY_DEST_APPID, appId);
		        values.put(KEY_DEST_SPLASH_URL, SplashPath);
		        values.put(KEY_DEST_ICON_URL, iconPath);
		        values.put(KEY_DEST_BG_URL, BgPath);	
		        
		        this.createOrUpdate(destId, values);
			}
		}			
	}
	
	/**
	 * Moves every show row whose dest_id equals the previous destination id to the new id. It runs
	 * only when both ids are non-empty, and it uses the db argument with both ids bound as
	 * parameters.
	 */
	public void checkStandaloneUpgrade (SQLiteDatabase db, String previous_destination_id, String new_destination_id){
		
		//for standalone show upgrades, move the show rows from the previous destination id to the new one
		
		if(!LSUtils.empty(previous_destination_id) && !LSUtils.empty(new_destination_id)){
			String updateDestId = "UPDATE " + SHOW_TABLE + " SET " + KEY_DEST_ID + " = ? WHERE " + KEY_DEST_ID + " = ?";
			db.execSQL(updateDestId, new Object[]{new_destination_id, previous_destination_id});
		}
		
	}

}
