/*
 * Stores episode records in the SQLite table "episodes" and hands them back as cursors, using the
 * database handle mDb and the ensureDatabase/isOpen calls it inherits from DbAdapter. Writes
 * funnel into createOrUpdate, which looks for an existing row by item id and show destination and
 * either inserts a new row or updates the found one. Reads are mostly scoped to one show's
 * destination id and can narrow by play state, starred flag, download path, text match or the
 * show's cutoff, or step to a neighbouring episode by release timestamp or sort date. The
 * doVersionNMigration methods rebuild the table into a newer schema through a temporary copy.
 * Returned cursors belong to the caller, who must close them.
 */
package tv.wizzard.android.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class EpisodeDbAdapter extends DbAdapter {

	/**
	 * Play-state filters read by getExtraCondition; FILTER_ALL, like any value other than 1 or 2,
	 * adds no condition.
	 */
	public static final int FILTER_ALL = 0;
	public static final int FILTER_UNPLAYED = 1;
	public static final int FILTER_PLAYED = 2;
	
	/**
	 * Column names used by the schema, the projection and most queries; the raw network queries
	 * and the migration copy statements also spell several of these names as literals, so renaming
	 * a constant does not rename those uses.
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ITEMID = "item_id";
	public static final String KEY_DEST = "destination";
	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_BODY_DIRTY = "body_dirty";
	public static final String KEY_URL = "url";
	public static final String KEY_FILE_CLASS = "file_class";
	public static final String KEY_PERMALINK = "permalink_url";
	public static final String KEY_BGIMAGE = "bg_image";
	public static final String KEY_THUMB = "thumb_image";
	public static final String KEY_BONUS = "bonus_url";
	public static final String KEY_PDF = "pdf_url";
	public static final String KEY_WALLPAPER = "wallpaper_url";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_FILE_SIZE = "file_size";
	public static final String KEY_STAR = "is_starred";
	public static final String KEY_IS_LOCKED = "is_premium_locked";
	public static final String KEY_RELEASED = "release_date";
	public static final String KEY_TIMESTAMP = "release_timestamp";
	public static final String KEY_LAST_PLAYED = "last_played_pos";
	public static final String KEY_DOWNLOADED = "downloaded_path";
	public static final String KEY_LOW_URL = "low_url";
	public static final String KEY_LOW_DURATION = "low_duration";
	public static final String KEY_LOW_FILE_SIZE = "low_file_size";
	public static final String KEY_LOW_FILE_CLASS = "low_file_class";
	public static final String KEY_UPDATE_TIMESTAMP = "update_timestamp";
	public static final String KEY_IS_PLAYED = "is_played";
	public static final String KEY_SORT_DATE = "sort_date";
	public static final String KEY_STAR_SORT_DATE = "star_sort_date";

	
	/**
	 * The network queries also join this table to a table named shows on destination = dest_id.
	 */
	public static final String EPISODE_TABLE = "episodes";

	/**
	 * Current schema. Columns that are NOT NULL without a default (item_id, destination, title,
	 * url, release_date, release_timestamp, low_url, update_timestamp, sort_date, star_sort_date)
	 * must be present on every insert, which is why createOrUpdate adds update_timestamp itself
	 * and merges the sort dates on its insert path.
	 */
	protected static final String EPISODE_CREATE ="create table " + EPISODE_TABLE + " ("
	    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_ITEMID + " INTEGER NOT NULL, "
	    + KEY_DEST + " INTEGER NOT NULL, "
	    + KEY_TITLE + " TEXT NOT NULL, "
	    + KEY_BODY + " TEXT NULL, "
	    + KEY_BODY_DIRTY + " TEXT NULL, "
	    + KEY_URL + " TEXT NOT NULL, "
	    + KEY_FILE_CLASS + " TEXT NULL, "
	    + KEY_PERMALINK + " TEXT NULL, "
	    + KEY_BGIMAGE + " TEXT NULL, "
	    + KEY_THUMB + " TEXT NULL, "
	    + KEY_BONUS + " TEXT NULL, "
	    + KEY_PDF + " TEXT NULL, "
	    + KEY_WALLPAPER + " TEXT NULL, "
	    + KEY_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_STAR + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_IS_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_DOWNLOADED + " TEXT NULL DEFAULT NULL, "
	    + KEY_RELEASED + " TEXT NOT NULL, "
	    + KEY_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_LAST_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_URL + " TEXT NOT NULL, "
	    + KEY_LOW_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_CLASS + " TEXT NULL, "
	    + KEY_UPDATE_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_IS_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_SORT_DATE + " INTEGER NOT NULL, "
	    + KEY_STAR_SORT_DATE + " INTEGER NOT NULL"
	    + ");";
    
    /**
     * Projection used by most fetch queries; _id comes first, and episodeExistsByItemId depends on
     * that when it reads column 0.
     */
    protected String[] mAllRowsArray = new String[]{
	KEY_ROWID, KEY_ITEMID, KEY_DEST,  KEY_TITLE,  KEY_BODY, KEY_BODY_DIRTY, KEY_URL,
	KEY_FILE_CLASS, KEY_PERMALINK, KEY_BGIMAGE, KEY_THUMB, KEY_BONUS, KEY_PDF, KEY_WALLPAPER,
	KEY_DURATION, KEY_FILE_SIZE, KEY_STAR, KEY_IS_LOCKED, KEY_DOWNLOADED, KEY_RELEASED, KEY_TIMESTAMP,
        KEY_LAST_PLAYED, KEY_LOW_URL, KEY_LOW_DURATION, KEY_LOW_FILE_SIZE, KEY_LOW_FILE_CLASS,
        KEY_UPDATE_TIMESTAMP, KEY_IS_PLAYED, KEY_SORT_DATE, KEY_STAR_SORT_DATE
    };

    public EpisodeDbAdapter(Context ctx) {
    	super(ctx);
    }

    /**
     * Returns rowId when at least one row changed and -1 otherwise, so a missing row and a write
     * that changed nothing look the same to the caller.
     */
    public long update(long rowId, ContentValues args)
    {
	ensureDatabase();
        String[] vals = new String[]{String.valueOf(rowId)};
        return mDb.update(EPISODE_TABLE, args, KEY_ROWID + "=?", vals) > 0 ? rowId : -1;
    }
    
    /**
     * Values in args are written on both insert and update, while args2 is written only when a new
     * row is inserted, so anything passed in args2 is fixed at creation and left alone by later
     * refreshes. Returns the new row id from insert, the existing row id after a successful
     * update, or -1 when closed, skipped or unchanged.
     */
    public long createOrUpdate(int itemId, ContentValues args, ContentValues args2, LSShow show, int parseOnly)
    {
	// If args carries no item id readable as a byte, the itemId parameter is stored, so the row is
	// keyed on the same id used for the lookup below.
	if (args.getAsByte(KEY_ITEMID) == null)
	    args.put(KEY_ITEMID, itemId);
	
	// The database is only opened when it is closed; if it is still closed afterwards the call
	// gives up with -1 before touching mDb.
	if (!isOpen())
	{
	    ensureDatabase();
	    if (!isOpen())
		return -1;
	}
        // The archive state must be non-null, since equals is called on it.
        String showAuthAccess = show.getArchiveState();
        long ret;
        if (showAuthAccess.equals("enabled") && parseOnly == 1)
            // Nothing is stored for a parse-only pass over an enabled archive
            ret = -1;
        else
        {
            // Seconds since the epoch, e.g. 1700000000123 ms / 1000 = 1700000000; every stored
            // write refreshes this stamp, and fetchAll hides rows whose stamp is below the show's
            // cutoff.
            long now = System.currentTimeMillis() / 1000L;
            args.put(KEY_UPDATE_TIMESTAMP, now);
            // The lookup yields the row's _id or -1, so any value below 1 is taken as no existing
            // row.
            long exists = episodeExistsByItemId(itemId, show);
            if (exists < 1)
            {
                // Merged only here, so the insert gets its required sort dates while an update
                // keeps the ones already stored.
                args.putAll(args2);
                ret = mDb.insert(EPISODE_TABLE, null, args);
            }
            else
            {
                String[] vals = new String[]{String.valueOf(exists)};
                // update returns a count of changed rows; it is turned into the row id on success
                // so both branches return an id, or -1.
                ret = mDb.update(EPISODE_TABLE, args, KEY_ROWID + "=?", vals);
                if (ret > 0)
                    ret = exists;
                else
                    ret = -1;
            }
            
        }
	
	
	
	return ret;
    }
    
    /**
     * Builds the value sets for the core createOrUpdate from individual fields; the destination
     * always comes from show.getDestId(), and sortDate and starSortDate go into the insert-only
     * set.
     */
    public long createOrUpdate(int itemId, LSShow show, String title, String body, String url,
    		            String release, long timestamp, String bgImage, String thumbImage, String bodyDirty,
    		            String bonus, String pdf, String wallpaper, String fileClass, int duration,
    		            String permalink, int fileSize, String downloaded, int star, int locked,
    		            String lowUrl, int lowDuration, int lowFileSize, String lowFileClass, int parseOnly,
    		            long sortDate, long starSortDate)
    {
    	ContentValues args = new ContentValues();
    	args.put(KEY_TITLE, title);
    	args.put(KEY_BODY, body);
    	args.put(KEY_URL, url);
    	args.put(KEY_ITEMID, itemId);
    	args.put(KEY_DEST, show.getDestId());
    	args.put(KEY_RELEASED, release);
    	args.put(KEY_TIMESTAMP, timestamp);
    	args.put(KEY_BGIMAGE, bgImage);
	args.put(KEY_THUMB, thumbImage);
	args.put(KEY_BODY_DIRTY, bodyDirty);
	args.put(KEY_BONUS, bonus);
	args.put(KEY_PDF, pdf);
	args.put(KEY_WALLPAPER, wallpaper);
	args.put(KEY_FILE_CLASS, fileClass);
	args.put(KEY_DURATION, duration);
	args.put(KEY_PERMALINK, permalink);
	args.put(KEY_FILE_SIZE, fileSize);
	args.put(KEY_DOWNLOADED, downloaded);
	// The star is only written when it is 1: on insert a missing value takes the column default 0,
	// and on update a star already set on the row is never cleared by a refresh with star 0.
	if (star == 1)
	    args.put(KEY_STAR, star);
	args.put(KEY_IS_LOCKED, locked);
	args.put(KEY_LOW_URL, lowUrl);
	args.put(KEY_LOW_DURATION, lowDuration);
	args.put(KEY_LOW_FILE_SIZE, lowFileSize);
	args.put(KEY_LOW_FILE_CLASS, lowFileClass);
	// Sort dates travel separately so they take effect only when the row is first created.
	ContentValues args2 = new ContentValues();
	args2.put(KEY_SORT_DATE, sortDate);
	args2.put(KEY_STAR_SORT_DATE, starSortDate);
    	return createOrUpdate(itemId, args, args2, show, parseOnly);
    }

    /**
     * Unlike the other writers this does not call ensureDatabase, so the database must already be
     * open; returns true only when a row was removed.
     */
    public boolean deleteEpisode(long rowId) {
	
        return mDb.delete(EPISODE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     *  Based upon the filter, return result pattern neeeded for WHERE clase
     * @param filter int of current filter
     * @return String, substring to match proper episode set
     */
    
    private String getExtraCondition(int filter)
    {
        // The result ends in " AND " so callers can splice it directly before another condition;
        // e.g. FILTER_PLAYED yields " (is_played = 1) AND ", while any other value yields nothing
        // and leaves the WHERE clause unchanged.
        String extraCondition = "";
        if (filter == FILTER_UNPLAYED)
            extraCondition = " (" + KEY_IS_PLAYED + " = 0) AND ";
        else if (filter == FILTER_PLAYED)
            extraCondition = " (" + KEY_IS_PLAYED + " = 1) AND ";
        return extraCondition;
    }

    /**
     * Text search over one show's episodes: same destination, update_timestamp at or after the
     * show's cutoff, optional play state, and title or body containing filter, newest release
     * first. For filter "news" both patterns become "%news%", so a title "Weekly news" matches.
     */
    public Cursor fetchAll(LSShow show, String filter, int playFilter)
    {
        // Episodes whose update_timestamp is below this cutoff are left out of the result.
        long cutoffDate = show.getCutoffDate();
        String extraCondition = getExtraCondition(playFilter);
        int destId = show.getDestId();
        String[] vals = 
        {
            String.valueOf(destId), String.valueOf(cutoffDate),
            "%" + filter + "%", "%" + filter + "%"
        };
        // The bind values must stay in the order of the ? placeholders: destination, cutoff, then
        // the two LIKE patterns; the play condition contains no placeholders, so it does not shift
        // them.
        return mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_DEST + "=? AND " + KEY_UPDATE_TIMESTAMP + ">= ? AND " +
	                       extraCondition +
                               "(" + KEY_TITLE + " LIKE ? OR " + KEY_BODY + " LIKE ? )",
	                       vals, null, null, KEY_TIMESTAMP + " DESC");
    }
    
    /**
     * Same listing as the text search without the title/body match: the show's destination,
     * optional play state, update_timestamp at or after the cutoff, newest release first.
     */
    public Cursor fetchAll(LSShow show, int playFilter)
    {
	long cutoffDate = show.getCutoffDate();
	String extraCondition = getExtraCondition(playFilter);
	int destId = show.getDestId();
        String[] vals = 
        {
            String.valueOf(destId), String.valueOf(cutoffDate)
        };
	// The play condition sits between the destination and cutoff terms because it ends in AND and
	// needs a following term.
	return mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_DEST + "=? AND " + extraCondition +
			       KEY_UPDATE_TIMESTAMP + ">= ?", vals, null, null, KEY_TIMESTAMP + " DESC");
    }
    
    /**
     * Starred episodes of one show matching the text in title or body; unlike fetchAll no cutoff
     * is applied, so starred rows stay visible however old their update stamp is.
     */
    public Cursor fetchStarred(LSShow show, String filter, int playFilter)
    {
	int destId = show.getDestId();
	String extraCondition = getExtraCondition(playFilter);
        String[] vals = 
        {
            String.valueOf(destId), "%" + filter + "%", "%" + filter + "%"
        };
	return mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_STAR + "=1 AND " + KEY_DEST + "=? AND " +
	                  extraCondition +
                          "(" + KEY_TITLE + " LIKE ? OR " + KEY_BODY + " LIKE ? )",
	                 vals, null, null, KEY_TIMESTAMP + " DESC");
    }
    
    /**
     * Starred episodes of one show with the optional play state, newest release first, with no
     * cutoff and no text match.
     */
    public Cursor fetchStarred(LSShow show, int playFilter)
    {
	int destId = show.getDestId();
	String extraCondition = getExtraCondition(playFilter);
        String[] vals = 
        {
            String.valueOf(destId)
        };
	return mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_STAR + "=1 AND " + extraCondition + KEY_DEST + "=?", 
			 vals, null, null, KEY_TIMESTAMP + " DESC");
    }
    
    /**
     * Starred audio or video episodes across every show whose shows row has install_position other
     * than -1, ordered by star_sort_date, oldest first unless newestFirst. Episodes without a
     * matching shows row drop out of the join.
     */
    public Cursor networkFetchStarred(boolean newestFirst)
    {
	// The sort strings carry a leading space so the concatenation reads "star_sort_date DESC".
	String sort = " ASC";
	if (newestFirst)
	    sort = " DESC";
	
	String query = "SELECT ep." + "*" + " FROM " + EPISODE_TABLE + " ep, shows sh WHERE ep.destination = sh.dest_id AND ep.is_starred = 1 AND sh.install_position != -1 AND (ep.file_class = 'audio' OR ep.file_class = 'video') " +
	    			"ORDER BY " + KEY_STAR_SORT_DATE + sort;
	return mDb.rawQuery(query, null);
    }
    
    /**
     * Unplayed audio or video episodes across all shows with install_position other than -1,
     * ordered by sort_date and capped at 100 rows, so older unplayed episodes beyond the cap are
     * not returned.
     */
    public Cursor networkFetchStream(boolean newestFirst)
    {
	String sort = " ASC";
	if (newestFirst)
	    sort = " DESC";
	
	String query = "SELECT ep." + "*" + " FROM " + EPISODE_TABLE + " ep, shows sh WHERE ep.destination = sh.dest_id AND ep.is_played = 0 AND sh.install_position != -1 AND (ep.file_class = 'audio' OR ep.file_class = 'video') " +
	    		"ORDER BY " + KEY_SORT_DATE + sort + " LIMIT 100";
	return mDb.rawQuery(query, null);
    }

    /**
     * Episodes of one show that have a stored download path, newest release first;
     * removeDownloaded sets the path back to null, which takes a row out of this list.
     */
    public Cursor fetchDownloaded(LSShow show)
    {
	int destId = show.getDestId();
        String[] vals = 
        {
            String.valueOf(destId)
        };
	return mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_DOWNLOADED + " IS NOT NULL AND " + KEY_DEST + "=?",
			 vals, null, null, KEY_TIMESTAMP + " DESC");
    }

    /**
     * Looks up one row by _id, positioned on its first row. With a null show or a destination id
     * of 0 only the _id is matched; otherwise the row must also belong to that destination, so an
     * id from another show gives an empty cursor rather than null.
     */
    public Cursor fetchEpisode(long rowId, LSShow show) throws SQLException {

	ensureDatabase();
	int destId = 0;
	if (show != null)
	    destId = show.getDestId();
        Cursor mCursor;
        String[] vals =
        {
            String.valueOf(rowId)
        };
	if (destId != 0)
	{
	    String[] vals2 =
	        {
		    String.valueOf(rowId), String.valueOf(destId)
	        };
	    mCursor = mDb.query(
		      true, EPISODE_TABLE, mAllRowsArray,	
		      KEY_ROWID + "=? AND " + KEY_DEST + "=?",
		      vals2, null, null, null, null);
	}
	else
	    mCursor = mDb.query(true, EPISODE_TABLE, mAllRowsArray,
                      KEY_ROWID + "=?",
                      vals, null, null, null, null);
	
        // moveToFirst returns false on an empty cursor; callers must check getCount before reading
        // columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        
        return mCursor;

    }
    
    /**
     * Item ids are matched together with the destination, so the same item id in two shows refers
     * to two separate rows. This does not call ensureDatabase and expects an open database.
     */
    public Cursor fetchEpisodeByItemId(int episodeItemId, LSShow show) throws SQLException {

	int destId = show.getDestId();
        Cursor mCursor;
        String[] vals =
        {
            String.valueOf(episodeItemId), String.valueOf(destId)
        };
	mCursor = mDb.query(
		      true, EPISODE_TABLE, mAllRowsArray,	
		      KEY_ITEMID + "=? AND " + KEY_DEST + "=?",
		      vals, null, null, null, null);
	if (mCursor != null) {
	    mCursor.moveToFirst();
	}
	else 
	{
	    Log.e("EXIST-CHECK", "FAILED, cursor was nil. wtf");
	}
        
        return mCursor;

    }
    
    /**
     * Returns the _id of the show's episode with the largest release_timestamp, or -1 if the
     * database is closed or the show has no episodes; the limit "0,1" means offset 0, one row.
     */
    public long fetchLatestEpisode(LSShow show) throws SQLException {
    	if (!isOpen())
    	    return -1;
	int destId = show.getDestId();
	String[] vals =
        {
            String.valueOf(destId)
        };
	String limitStr = "0,1";
	Cursor mCursor = mDb.query(true, EPISODE_TABLE, new String[]{KEY_ROWID}, KEY_DEST + "=?", 
				   vals, null, null, KEY_TIMESTAMP + " DESC",
		           		   limitStr);
	if (mCursor != null) {
	    mCursor.moveToFirst();
	}
	
	// The count is checked first because reading a column from an empty cursor throws.
	long latest = mCursor.getCount() > 0 ? mCursor.getLong(mCursor.getColumnIndex(KEY_ROWID)) : -1;
	mCursor.close();
	return latest;

    }
    
    /**
     * Finds the starred episode of the same show with the largest release_timestamp strictly below
     * the given row's. Example: given row at 300 and starred rows at 250 and 100 gives 250; a
     * starred row also at 300 is skipped by the strict comparison. The given row must exist in
     * that show, since its timestamp is read without a count check.
     */
    public Cursor fetchNextStarredEpisode(Long rowId, LSShow show) throws SQLException
    {
    	if (!isOpen())
    	    return null;
	Cursor origCursor = fetchEpisode(rowId, show);
	if (null == origCursor)
	    return null;
	origCursor.moveToFirst();
        LSLog.i("Cursor is " + origCursor.getCount() + " " + origCursor.getColumnCount());
        // Comparison and order are fixed here, so this method only ever steps toward older
        // episodes.
        String greaterThan = "<";
        String sort = "DESC";

	
	int destId = show.getDestId();
	String limitStr = "0,1";
	long timestamp = origCursor.getLong(
			         origCursor.getColumnIndex(KEY_TIMESTAMP)
			 );
	origCursor.close();
        String[] vals =
        {
            String.valueOf(timestamp), String.valueOf(destId)
        };
	Cursor mCursor = mDb.query(true, EPISODE_TABLE, mAllRowsArray,	
		         KEY_TIMESTAMP + greaterThan + "? AND " + KEY_DEST + "=? AND " + KEY_STAR + "=1",
		         vals, null, null, KEY_TIMESTAMP + " " + sort,
		         limitStr);
	if (mCursor != null) {
	    mCursor.moveToFirst();
	}
	return mCursor;
    }
    
    /**
     * Walks the cross-show starred list and returns the cursor positioned on the entry after the
     * one whose item_id equals the given row's. Example: item ids 7, 12, 9 in list order and a row
     * with item 12 gives a cursor on 9; a row with item 9 gives null. Only item_id is compared, so
     * the first list entry with that item id wins. The caller closes a returned cursor; on null
     * both cursors are closed here.
     */
    public Cursor networkFetchNextStarredEpisode(Long rowId, Boolean newestFirst) throws SQLException
    {
    	if (!isOpen())
    	    return null;
	Cursor origCursor = fetchEpisode(rowId, null);
	if (null == origCursor)
	    return null;
	origCursor.moveToFirst();
        LSLog.i("Cursor is " + origCursor.getCount() + " " + origCursor.getColumnCount());

	
        Cursor mCursor = networkFetchStarred(newestFirst);

	// The given row's item id is read again on each pass; it does not change, so the loop is a
	// linear scan of the starred list.
	mCursor.moveToFirst();
	while (!mCursor.isAfterLast())
	{
	    int item_id = mCursor.getInt(mCursor.getColumnIndex(KEY_ITEMID));
	    int orig_id = origCursor.getInt(origCursor.getColumnIndex(KEY_ITEMID));
	            
	    if (item_id == orig_id)
	    {
		origCursor.close();
		if (mCursor.moveToNext())
		    return mCursor;
		break;
	    }
	    mCursor.moveToNext();
	}
	origCursor.close();
	mCursor.close();
	return null;
    }
    
    /**
     * Reads the given row's sort_date and returns the stream cursor positioned on the first entry
     * strictly past it in list order. Example: newestFirst with list sort dates 500, 400, 300 and
     * an original of 400 gives 300. The original row need not be in the stream list, since only
     * values are compared. Returns null with the cursor closed when no entry qualifies.
     */
    public Cursor networkFetchNextStreamEpisode(Long rowId, Boolean newestFirst) throws SQLException
    {
    	if (!isOpen())
    	    return null;
	Cursor origCursor = fetchEpisode(rowId, null);
	if (null == origCursor)
	    return null;
	origCursor.moveToFirst();
        LSLog.i("Cursor is " + origCursor.getCount() + " " + origCursor.getColumnCount());

        // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing instead
        // of returning -1.
        long origSortDate = origCursor.getLong(origCursor.getColumnIndexOrThrow(KEY_SORT_DATE));
        origCursor.close();
        Cursor mCursor = networkFetchStream(newestFirst);

	mCursor.moveToFirst();
	while (!mCursor.isAfterLast())
	{
	    long sortDate = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_SORT_DATE));
        // && binds tighter than ||, so this reads (newestFirst and older than the original) or
        // (oldest-first and newer than the original).
        if (newestFirst && sortDate < origSortDate || !newestFirst && sortDate > origSortDate)
		    return mCursor;
		mCursor.moveToNext();
	}
	mCursor.close();
	return null;
    }

    /**
     * Steps through one show by release_timestamp: "next" finds the smallest timestamp above the
     * given row's, "prev" the largest below it, and any other value, including null or empty,
     * keeps the "next" defaults. Example: timestamps 100, 200, 300 and the row at 200 give 300 for
     * next and 100 for prev; from 300, next gives an empty cursor.
     */
    public Cursor fetchNextEpisode(Long rowId, String direction, LSShow show) throws SQLException
    {
    	if (!isOpen())
    	    return null;
	Cursor origCursor = fetchEpisode(rowId, show);
	if (null == origCursor)
	    return null;
	origCursor.moveToFirst();
        LSLog.i("Cursor is " + origCursor.getCount() + " " + origCursor.getColumnCount());
        String greaterThan = ">";
        String sort = "ASC";
        if (!LSUtils.empty(direction) && direction.equals("next")) 
        {
            greaterThan = ">";
            sort = "ASC";
        } 
        else if (!LSUtils.empty(direction) && direction.equals("prev"))
        {
            greaterThan = "<";
            sort = "DESC";
        }
	int destId = show.getDestId();

	String limitStr = "0,1";
	long timestamp = origCursor.getLong(
			         origCursor.getColumnIndex(KEY_TIMESTAMP)
			 );
	origCursor.close();
        String[] vals =
        {
            String.valueOf(timestamp), String.valueOf(destId)
        };
	Cursor mCursor = mDb.query(true, EPISODE_TABLE, mAllRowsArray,	
		         KEY_TIMESTAMP + greaterThan + "? AND " + KEY_DEST + "=?",
		         vals, null, null, KEY_TIMESTAMP + " " + sort,
		         limitStr);
	if (mCursor != null) {
	    mCursor.moveToFirst();
	}
	return mCursor;
    }
    
    /**
     * Counts every row of the show's destination, ignoring cutoff, star and play state, by
     * materialising the full projection and reading getCount.
     */
    public int getEpisodeCount(LSShow show) throws SQLException
    {
	int ret = 0;
	int destId = show.getDestId();
        String[] vals =
        {
            String.valueOf(destId)
        };
	Cursor cursor = mDb.query(EPISODE_TABLE, mAllRowsArray, KEY_DEST + "=?",
				  vals, null, null, null);
	ret = cursor.getCount();
	cursor.close();
	return ret;
    }
    
    /**
     * Returns the _id of the row with this item id in the show's destination, or -1 when none is
     * found or any exception is thrown (the exception is logged). createOrUpdate treats any value
     * below 1 as absent.
     */
    public long episodeExistsByItemId(int episodeItemId, LSShow show)
    {
	long ret = -1;
	try
	{
	    Cursor res = fetchEpisodeByItemId(episodeItemId, show);
	    if (res == null || res.getCount() <= 0)
	    {
		res.close();
		return ret;
	    }
	    // Column 0 is _id because of the projection order, and fetchEpisodeByItemId has already
	    // moved to the first row.
	    ret = res.getLong(0);
	    res.close();
	} catch (Exception e)
	{
	    LSLog.i("item doesn't exist for item " + episodeItemId + " :: " + e);
	    return ret;
	}
	return ret;
    }
    
    /**
     * Setting is_played to 1 removes the row from networkFetchStream and from FILTER_UNPLAYED
     * results and adds it to FILTER_PLAYED results.
     */
    public void setPlayed(Long rowId)
    {
	ensureDatabase();
	mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_IS_PLAYED + "=1 WHERE " + KEY_ROWID + "=" + rowId);
    }

    /**
     * Only the flag changes; star_sort_date keeps its stored value, so ordering in
     * networkFetchStarred is unaffected by when the star was added.
     */
    public void addStar(Long rowId)
    {
	ensureDatabase();
	mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_STAR + "=1 WHERE " + KEY_ROWID + "=" + rowId);
    }

    /**
     * Unstarring also clears the download path, pairing with addDownloaded, which stars the row
     * when a path is recorded.
     */
    public void removeStar(Long rowId)
    {
	ensureDatabase();
	mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_STAR + "=0 WHERE " + KEY_ROWID + "=" + rowId);
	removeDownloaded(rowId);
    }

    /**
     * An empty path is ignored; otherwise the path is bound as a query argument and the row is
     * also starred, so downloaded episodes appear in the starred lists.
     */
    public void addDownloaded(Long rowId, String path)
    {
	if (!LSUtils.empty(path))
	{
	    ensureDatabase();
	    mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_DOWNLOADED + "=? WHERE " + KEY_ROWID + "=" + rowId,
	                new Object[]{path});
	    addStar(rowId);
	}
    }

    /**
     * Setting the path to null takes the row out of fetchDownloaded; the star flag is left
     * unchanged.
     */
    public void removeDownloaded(Long rowId)
    {
	ensureDatabase();
	mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_DOWNLOADED + "=null WHERE " + KEY_ROWID + "=" + rowId);
    }
    
    /**
     * Returns last_played_pos for the row in that show, or 0 when no such row exists, matching the
     * column default.
     */
    public int getPreviousPlayPosition(Long rowId, LSShow show) throws SQLException
    {
    	ensureDatabase();
	int destId = show.getDestId();
	String limitStr = "0,1";
        String[] vals =
        {
            String.valueOf(rowId), String.valueOf(destId)
        };
	Cursor cur = mDb.query(true, EPISODE_TABLE, new String[]{
		 KEY_LAST_PLAYED
	}, KEY_ROWID + "=? AND " + KEY_DEST + "=?", vals, null, null, null,
		 limitStr);
	if (cur != null) {
	    cur.moveToFirst();
	}
	int ret = cur.getCount() > 0 ? cur.getInt(cur.getColumnIndex(KEY_LAST_PLAYED)) : 0;
	cur.close();
	return ret;
    }
    
    /**
     * Any exception is logged and swallowed, so a caller cannot tell whether the position was
     * stored.
     */
    public void updatePreviousPlayPosition(Long rowId, int position)
    {
	try
	{
	    ensureDatabase();
	    mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_LAST_PLAYED + "=" + position + " WHERE " + KEY_ROWID + "=" + rowId);
	} catch (Exception e)
	{
	    LSLog.e("Exception found while updating previous play position... " + e);
	}
    }
    
    /**
     * Sets the stored position back to 0, the same value a new row gets by default; failures are
     * logged and swallowed.
     */
    public void resetPreviousPlayPosition(Long rowId)
    {
	try
	{
	    ensureDatabase();
	    mDb.execSQL("UPDATE " + EPISODE_TABLE + " SET " + KEY_LAST_PLAYED + "=0 WHERE " + KEY_ROWID + "=" + rowId);
	} catch (Exception e)
	{
	    LSLog.e("Exception found while resetting previous play position... " + e);
	}
    }

    /**
     * Runs the same query as getPreviousPlayPosition and returns last_played_pos for the row in
     * that show, or 0 when no such row is found.
     */
    public int getNextTrack(Long rowId, LSShow show) throws SQLException
    {
	ensureDatabase();
	int destId = show.getDestId();
	String limitStr = "0,1";
        String[] vals =
        {
            String.valueOf(rowId), String.valueOf(destId)
        };
	Cursor cur = mDb.query(true, EPISODE_TABLE, new String[]{
		 KEY_LAST_PLAYED
	}, KEY_ROWID + "=? AND " + KEY_DEST + "=?", vals, null, null, null,
		 limitStr);
	if (cur != null) {
	    cur.moveToFirst();
	}
	int ret = cur.getCount() > 0 ? cur.getInt(cur.getColumnIndex(KEY_LAST_PLAYED)) : 0;
	cur.close();
	return ret;
    }
    
    /**
     * Returns the number of rows removed, 0 when the destination has no episodes.
     */
    public int deleteEpisodesForShow(int destId)
    {
        String[] vals =
        {
            String.valueOf(destId)
        };
	return mDb.delete(EPISODE_TABLE, KEY_DEST + "=?", vals);
    }

    /**
     * Schema upgrade that adds the destination column. It points mDb at the upgrade's database
     * handle, then creates episodes_TEMP, copies rows across, drops the old table and renames the
     * copy; copying must happen before the drop or the rows are lost.
     */
    public void doVersion8Migration(SQLiteDatabase db)
    {
	mDb = db;
	String EPISODE_TEMP_CREATE ="create table " + EPISODE_TABLE + "_TEMP (" 
	    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_ITEMID + " INTEGER NOT NULL, "
	    + KEY_DEST + " INTEGER NOT NULL, "
	    + KEY_TITLE + " TEXT NOT NULL, "
	    + KEY_BODY + " TEXT NULL, "
	    + KEY_BODY_DIRTY + " TEXT NULL, "
	    + KEY_URL + " TEXT NOT NULL, "
	    + KEY_FILE_CLASS + " TEXT NULL, "
	    + KEY_PERMALINK + " TEXT NULL, "
	    + KEY_BGIMAGE + " TEXT NULL, "
	    + KEY_THUMB + " TEXT NULL, "
	    + KEY_BONUS + " TEXT NULL, "
	    + KEY_PDF + " TEXT NULL, "
	    + KEY_WALLPAPER + " TEXT NULL, "
	    + KEY_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_STAR + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_IS_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_DOWNLOADED + " TEXT NULL DEFAULT NULL, "
	    + KEY_RELEASED + " TEXT NOT NULL, "
	    + KEY_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_LAST_PLAYED + " INTEGER NOT NULL DEFAULT 0 );";
	
	
	db.execSQL(EPISODE_TEMP_CREATE);
	// Every existing row is assigned this single stored destination id, spliced into the SELECT as
	// a literal value.
	String destId = LSUtils.getStringPref(mCtx, "dest_id");
	String copyTable = "INSERT INTO " + EPISODE_TABLE + "_TEMP (_id " + 
	    		", item_id, destination" + 
	    		", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos)" +
	    		"SELECT _id " +
	    		", item_id, " + destId
	    		+ ", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos FROM " + EPISODE_TABLE + ";";
	db.execSQL(copyTable);
	// The old table is dropped only after the copy, and the rename gives the new table the
	// original name the rest of the class uses.
	db.execSQL("DROP TABLE " + EPISODE_TABLE + ";");
	db.execSQL("ALTER TABLE " + EPISODE_TABLE + "_TEMP RENAME TO " + EPISODE_TABLE + ";");
    }
    
    /**
     * Upgrade that adds the low-quality media columns and update_timestamp using the same
     * copy-drop-rename steps. The low_* columns are seeded from the main url, duration, file size
     * and file class, and update_timestamp gets the migration time in seconds, inlined as one
     * constant so every row shares it.
     */
    public void doVersion9Migration(SQLiteDatabase db)
    {
	mDb = db;
	String EPISODE_TEMP_CREATE ="create table " + EPISODE_TABLE + "_TEMP (" 
	    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_ITEMID + " INTEGER NOT NULL, "
	    + KEY_DEST + " INTEGER NOT NULL, "
	    + KEY_TITLE + " TEXT NOT NULL, "
	    + KEY_BODY + " TEXT NULL, "
	    + KEY_BODY_DIRTY + " TEXT NULL, "
	    + KEY_URL + " TEXT NOT NULL, "
	    + KEY_FILE_CLASS + " TEXT NULL, "
	    + KEY_PERMALINK + " TEXT NULL, "
	    + KEY_BGIMAGE + " TEXT NULL, "
	    + KEY_THUMB + " TEXT NULL, "
	    + KEY_BONUS + " TEXT NULL, "
	    + KEY_PDF + " TEXT NULL, "
	    + KEY_WALLPAPER + " TEXT NULL, "
	    + KEY_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_STAR + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_IS_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_DOWNLOADED + " TEXT NULL DEFAULT NULL, "
	    + KEY_RELEASED + " TEXT NOT NULL, "
	    + KEY_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_LAST_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_URL + " TEXT NOT NULL, "
	    + KEY_LOW_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_CLASS + " TEXT NULL, "
	    + KEY_UPDATE_TIMESTAMP + " INTEGER NOT NULL );";
	
	db.execSQL(EPISODE_TEMP_CREATE);
	
	String copyTable = "INSERT INTO " + EPISODE_TABLE + "_TEMP (_id " + 
	    		", item_id, destination" + 
	    		", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos, low_url, low_duration, low_file_size, low_file_class" +
	    		", " + KEY_UPDATE_TIMESTAMP + ")" +
	    		"SELECT _id " +
	    		", item_id, destination" + 
	    		", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos" + 
	    		", " + KEY_URL + ", " + KEY_DURATION + ", " + KEY_FILE_SIZE + ", " + KEY_FILE_CLASS +
	    		", " + System.currentTimeMillis()/1000L + " FROM " + EPISODE_TABLE + ";";
	
	db.execSQL(copyTable);
	db.execSQL("DROP TABLE " + EPISODE_TABLE + ";");
	db.execSQL("ALTER TABLE " + EPISODE_TABLE + "_TEMP RENAME TO " + EPISODE_TABLE + ";");
    }
    
    /**
     * Upgrade that adds is_played; every copied row gets 0, so all existing episodes start as
     * unplayed.
     */
    public void doVersion10Migration(SQLiteDatabase db)
    {
	mDb = db;
	String EPISODE_TEMP_CREATE ="create table " + EPISODE_TABLE + "_TEMP (" 
	    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_ITEMID + " INTEGER NOT NULL, "
	    + KEY_DEST + " INTEGER NOT NULL, "
	    + KEY_TITLE + " TEXT NOT NULL, "
	    + KEY_BODY + " TEXT NULL, "
	    + KEY_BODY_DIRTY + " TEXT NULL, "
	    + KEY_URL + " TEXT NOT NULL, "
	    + KEY_FILE_CLASS + " TEXT NULL, "
	    + KEY_PERMALINK + " TEXT NULL, "
	    + KEY_BGIMAGE + " TEXT NULL, "
	    + KEY_THUMB + " TEXT NULL, "
	    + KEY_BONUS + " TEXT NULL, "
	    + KEY_PDF + " TEXT NULL, "
	    + KEY_WALLPAPER + " TEXT NULL, "
	    + KEY_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_STAR + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_IS_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_DOWNLOADED + " TEXT NULL DEFAULT NULL, "
	    + KEY_RELEASED + " TEXT NOT NULL, "
	    + KEY_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_LAST_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_URL + " TEXT NOT NULL, "
	    + KEY_LOW_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_CLASS + " TEXT NULL, "
	    + KEY_UPDATE_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_IS_PLAYED + " INTEGER NOT NULL DEFAULT 0);";
	
	db.execSQL(EPISODE_TEMP_CREATE);
	
	String copyTable = "INSERT INTO " + EPISODE_TABLE + "_TEMP (_id " + 
	    		", item_id, destination" + 
	    		", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos, low_url, low_duration, low_file_size, low_file_class" +
	    		", " + KEY_UPDATE_TIMESTAMP + ", " + KEY_IS_PLAYED + ")" +
	    		"SELECT _id " +
	    		", item_id, destination" + 
	    		", title, body, body_dirty, url, file_class" +
	    		", permalink_url, bg_image, thumb_image" +
	    		", bonus_url, pdf_url, wallpaper_url" +
	    		", duration, file_size, is_starred" +
	    		", is_premium_locked, downloaded_path, release_date" + 
	    		", release_timestamp, last_played_pos" + 
	    		", low_url, low_duration, low_file_size, low_file_class" +
	    		", update_timestamp, 0 FROM " + EPISODE_TABLE + ";";
	
	db.execSQL(copyTable);
	db.execSQL("DROP TABLE " + EPISODE_TABLE + ";");
	db.execSQL("ALTER TABLE " + EPISODE_TABLE + "_TEMP RENAME TO " + EPISODE_TABLE + ";");
    }
    
    /**
     * Upgrade to the current schema that adds sort_date and star_sort_date, both seeded from
     * release_timestamp, so stream and starred ordering initially follow release time.
     */
    public void doVersion11Migration(SQLiteDatabase db)
    {
	mDb = db;
	String EPISODE_TEMP_CREATE ="create table " + EPISODE_TABLE + "_TEMP (" 
	    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + KEY_ITEMID + " INTEGER NOT NULL, "
	    + KEY_DEST + " INTEGER NOT NULL, "
	    + KEY_TITLE + " TEXT NOT NULL, "
	    + KEY_BODY + " TEXT NULL, "
	    + KEY_BODY_DIRTY + " TEXT NULL, "
	    + KEY_URL + " TEXT NOT NULL, "
	    + KEY_FILE_CLASS + " TEXT NULL, "
	    + KEY_PERMALINK + " TEXT NULL, "
	    + KEY_BGIMAGE + " TEXT NULL, "
	    + KEY_THUMB + " TEXT NULL, "
	    + KEY_BONUS + " TEXT NULL, "
	    + KEY_PDF + " TEXT NULL, "
	    + KEY_WALLPAPER + " TEXT NULL, "
	    + KEY_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_STAR + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_IS_LOCKED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_DOWNLOADED + " TEXT NULL DEFAULT NULL, "
	    + KEY_RELEASED + " TEXT NOT NULL, "
	    + KEY_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_LAST_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_URL + " TEXT NOT NULL, "
	    + KEY_LOW_DURATION + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_SIZE + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_LOW_FILE_CLASS + " TEXT NULL, "
	    + KEY_UPDATE_TIMESTAMP + " INTEGER NOT NULL, "
	    + KEY_IS_PLAYED + " INTEGER NOT NULL DEFAULT 0, "
	    + KEY_SORT_DATE + " INTEGER NOT NULL, "
	    + KEY_STAR_SORT_DATE + " INTEGER NOT NULL);";
	
	db.execSQL(EPISODE_TEMP_CREATE);
	
	String copyTable = "INSERT INTO " + EPISODE_TABLE + "_TEMP (_id " + 
	    		", " + KEY_ITEMID + ", " + KEY_DEST +
	    		", " + KEY_TITLE + ", " + KEY_BODY + ", " + KEY_BODY_DIRTY + ", " + KEY_URL + ", " + KEY_FILE_CLASS +
	    		", " + KEY_PERMALINK + ", " + KEY_BGIMAGE + ", " + KEY_THUMB +
	    		", " + KEY_BONUS + ", " + KEY_PDF + ", " + KEY_WALLPAPER +
	    		", " + KEY_DURATION + ", " + KEY_FILE_SIZE + ", " + KEY_STAR +
	    		", " + KEY_IS_LOCKED + ", " + KEY_DOWNLOADED + ", " + KEY_RELEASED + 
	    		", " + KEY_TIMESTAMP + ", " + KEY_LAST_PLAYED + 
	    		", " + KEY_LOW_URL + ", " + KEY_LOW_DURATION + ", " + KEY_LOW_FILE_SIZE + ", " + KEY_LOW_FILE_CLASS +
	    		", " + KEY_UPDATE_TIMESTAMP + ", " + KEY_IS_PLAYED +
	    		", " + KEY_SORT_DATE + ", " + KEY_STAR_SORT_DATE + ")" +
	    		"SELECT _id " +
	    		", " + KEY_ITEMID + ", " + KEY_DEST +
	    		", " + KEY_TITLE + ", " + KEY_BODY + ", " + KEY_BODY_DIRTY + ", " + KEY_URL + ", " + KEY_FILE_CLASS +
	    		", " + KEY_PERMALINK + ", " + KEY_BGIMAGE + ", " + KEY_THUMB +
	    		", " + KEY_BONUS + ", " + KEY_PDF + ", " + KEY_WALLPAPER +
	    		", " + KEY_DURATION + ", " + KEY_FILE_SIZE + ", " + KEY_STAR +
	    		", " + KEY_IS_LOCKED + ", " + KEY_DOWNLOADED + ", " + KEY_RELEASED + 
	    		", " + KEY_TIMESTAMP + ", " + KEY_LAST_PLAYED + 
	    		", " + KEY_LOW_URL + ", " + KEY_LOW_DURATION + ", " + KEY_LOW_FILE_SIZE + ", " + KEY_LOW_FILE_CLASS +
	    		", " + KEY_UPDATE_TIMESTAMP + ", " + KEY_IS_PLAYED +
	    		", " + KEY_TIMESTAMP + ", " + KEY_TIMESTAMP + " FROM " + EPISODE_TABLE + ";";
	
	db.execSQL(copyTable);
	db.execSQL("DROP TABLE " + EPISODE_TABLE + ";");
	db.execSQL("ALTER TABLE " + EPISODE_TABLE + "_TEMP RENAME TO " + EPISODE_TABLE + ";");
    }

    
    /**
     * Moves every episode from the previous destination id to the new one on the given handle; it
     * does nothing when either id is empty by LSUtils.empty. Both ids are concatenated into the
     * SQL without quotes, so they are expected to be numeric strings.
     */
    public void checkStandaloneUpgrade(SQLiteDatabase db, String previous_destination_id, String new_destination_id)
    {
	if (LSUtils.empty(previous_destination_id) || LSUtils.empty(new_destination_id))
	    return;

	String updateDestId = "UPDATE " + EPISODE_TABLE + " SET " + KEY_DEST + " = " + new_destination_id +
		" WHERE " + KEY_DEST + " = " + previous_destination_id;
	db.execSQL(updateDestId);
    }
}
