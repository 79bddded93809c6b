/*
 * Shares one SQLite database, named "data" at schema version 12, among every adapter subclass
 * through static context, helper and database fields. DatabaseHelper creates the episodes, shows
 * and categories tables on a fresh install. On upgrade it either migrates one version at a time,
 * from version 7 or later, or drops and recreates all three tables. Migration steps and the checks
 * run on every writable open are handed to ShowDbAdapter and EpisodeDbAdapter. Subclasses call
 * ensureDatabase or open before using mDb, and because the fields are static, close and the latest
 * constructor's context affect every adapter.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/*
 * Base database adapter class, to be extended by other database adapters
 */
public abstract class DbAdapter {

	/**
	 * Raising this value needs a matching branch in migrateToVersion, because onUpgrade calls it
	 * once for each step up to this number.
	 */
	private static final int DATABASE_VERSION = 12;

	/**
	 * Static, so every adapter instance shares one context, helper and database; each constructor
	 * overwrites mCtx.
	 */
	protected static Context mCtx = null;
	protected static DatabaseHelper mDbHelper;
	protected static SQLiteDatabase mDb;

	private static final String DATABASE_NAME = "data";
	
	/*
	 * DatabaseHelper - subclasses SQLiteOpenHelper and creates/upgrades database
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Construction does not open the file; SQLiteOpenHelper opens or creates it when
		 * getWritableDatabase is first called.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Fresh installs get this schema directly and never run the step migrations.
			db.execSQL("create table episodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER NOT NULL, " +
					"destination INTEGER NOT NULL, title TEXT NOT NULL, body TEXT NULL, body_dirty TEXT NULL, " +
					"url TEXT NOT NULL, file_class TEXT NULL, permalink_url TEXT NULL, " +
					"bg_image TEXT NULL, thumb_image TEXT NULL, bonus_url TEXT NULL, pdf_url TEXT NULL, wallpaper_url TEXT NULL, duration INTEGER NOT NULL DEFAULT 0, " +
					"file_size INTEGER NOT NULL DEFAULT 0, is_starred INTEGER NOT NULL DEFAULT 0, is_premium_locked INTEGER NOT NULL DEFAULT 0, " +
					"downloaded_path TEXT NULL DEFAULT NULL, release_date TEXT NOT NULL, " +
					"release_timestamp INTEGER NOT NULL, last_played_pos INTEGER NOT NULL DEFAULT 0, low_url TEXT NOT NULL, " +
					"low_duration INTEGER NOT NULL DEFAULT 0, low_file_size INTEGER NOT NULL DEFAULT 0, low_file_class TEXT NULL, " +
					"update_timestamp INTEGER NOT NULL, is_played INTEGER NOT NULL DEFAULT 0, sort_date INTEGER NOT NULL, star_sort_date INTEGER NOT NULL);");			
			db.execSQL("create table shows (_id INTEGER PRIMARY KEY AUTOINCREMENT, dest_id INTEGER NOT NULL, app_id TEXT NOT NULL, " +
					"title TEXT NULL, phone TEXT NULL, twitter TEXT NULL, website TEXT NULL, " +
					"facebook TEXT NULL, email TEXT NULL, archives_state TEXT NULL, url TEXT NULL, " +
					"selected_position INTEGER NULL DEFAULT 0, thumbnail INTEGER NULL DEFAULT 0, last_updated INTEGER NULL DEFAULT 0, " +
					"splash_url TEXT NULL, icon_url TEXT NULL, bg_url TEXT NULL, " +
					"position INTEGER NULL DEFAULT -1, install_position INTEGER NULL DEFAULT -1, product_id TEXT NULL, " +
					"purchase_request_id TEXT NULL, cutoff_date INTEGER NULL DEFAULT 0, last_search_term TEXT NULL, " +
					"wallpaper_url TEXT NULL, pdf_url TEXT NULL, bonus_url TEXT NULL, troubleshooting_url TEXT NULL );");
			db.execSQL("create table categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, cat_id INTEGER NOT NULL, " +
					"name TEXT NOT NULL, count INTEGER NULL DEFAULT 0, image_url TEXT NULL );");
		
			// Seeding works on the db handle passed in, not on mDb, and relies on mCtx already
			// being set by an adapter constructor.
			ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
			dbHelper.doShowDBInit(db);
		}
		
		@Override
		public void onOpen(SQLiteDatabase db) {
			
			LSLog.e("On open called ");
			
			// The standalone upgrade checks run only for writable handles, shows first and then
			// episodes, each given the same previous and new destination ids from string
			// resources.
			if (!db.isReadOnly()) {
				
				ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
				dbHelper.checkStandaloneUpgrade(
					db, 
					mCtx.getString(R.string.previous_destination_id), 
					mCtx.getString(R.string.new_destination_id)
				);
				
				EpisodeDbAdapter epDbHelper = new EpisodeDbAdapter(mCtx);
				epDbHelper.checkStandaloneUpgrade(
					db, 
					mCtx.getString(R.string.previous_destination_id), 
					mCtx.getString(R.string.new_destination_id)
				);
				
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Example: upgrading from 9 to 12 calls migrateToVersion with 10, 11 and 12 in that
			// order. From 6, all three tables are dropped and recreated, and their data is lost.
			if (oldVersion >= 7) {
				
				for (int fromVersion = oldVersion; fromVersion < newVersion; fromVersion++) {
					migrateToVersion(db, fromVersion + 1);
				}
				
			} else {
				
				Log.w("LS DB", "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS episodes");
				db.execSQL("DROP TABLE IF EXISTS shows");
				db.execSQL("DROP TABLE IF EXISTS categories");
				onCreate(db);
				
			}
		}
		
		/**
		 * A target with no branch does nothing. Because onUpgrade only steps from version 7 up,
		 * the lowest target reached is 8.
		 */
		public void migrateToVersion(SQLiteDatabase db, int newVersion) {
		
			if (newVersion == 8) {
				doVersion8Migration(db);
			}
			
			else if (newVersion == 9) {
				doVersion9Migration(db);
			}
			
			else if (newVersion == 10) {
				doVersion10Migration(db);
			}
			
			else if (newVersion == 11) {
				doVersion11Migration(db);
			}
			
			else if (newVersion == 12) {
				doVersion12Migration(db);
			}
			
		}
		
		public void doVersion8Migration(SQLiteDatabase db) {
			ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
			dbHelper.doVersion8Migration(db);
			
			EpisodeDbAdapter epDbHelper = new EpisodeDbAdapter(mCtx);
			epDbHelper.doVersion8Migration(db);
		}
		
		
		public void doVersion9Migration(SQLiteDatabase db) {
			ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
			dbHelper.doVersion9Migration(db);

			EpisodeDbAdapter epDbHelper = new EpisodeDbAdapter(mCtx);
			epDbHelper.doVersion9Migration(db);
		}
		
		public void doVersion10Migration(SQLiteDatabase db) {
			ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
			dbHelper.doVersion10Migration(db);

			EpisodeDbAdapter epDbHelper = new EpisodeDbAdapter(mCtx);
			epDbHelper.doVersion10Migration(db);
		}
		
		/**
		 * Only the episodes side changes at version 11, and only the shows side at version 12.
		 */
		public void doVersion11Migration(SQLiteDatabase db) {
			EpisodeDbAdapter epDbHelper = new EpisodeDbAdapter(mCtx);
			epDbHelper.doVersion11Migration(db);
		}
		
		public void doVersion12Migration(SQLiteDatabase db) {
			ShowDbAdapter dbHelper = new ShowDbAdapter(mCtx);
			dbHelper.doVersion12Migration(db);
		}
		
	}

	// constructor - takes the context to allow the database to be
	// opened/created
	// but doesn't actually open the database
	public DbAdapter(Context ctx) {
		mCtx = ctx;
	}

	protected void ensureDatabase() throws SQLException {
		
		// Opens only when there is no handle or it has been closed. With a null context nothing is
		// opened, mDb keeps its old value, and only a log entry shows it.
		if (mDb == null || !mDb.isOpen()) {
			if (mCtx != null) {
				mDbHelper = new DatabaseHelper(mCtx);
				mDb = mDbHelper.getWritableDatabase();
			}
		}
		
		if (mCtx == null) {
			Log.e("DB-ADAPTER", "context was null... ");
		}
		
	}

	/**
	 * Reports false before any open has succeeded.
	 */
	public boolean isOpen() {
	    return mDb == null ? false : mDb.isOpen();
	}

	// open the database, creating it if needed; failures are logged
	public void open() {
		
		try {
			// A new helper replaces the old one on every call, but an already open mDb is kept.
			// Failures are logged, not thrown, so mDb can still be null afterwards.
			mDbHelper = new DatabaseHelper(mCtx);
			if (mDb == null || !mDb.isOpen()) {
				mDb = mDbHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			LSLog.f("error opening database... " + e);
		}
		
	}

	public void close() {
		// The helper is closed before the database. Any exception, such as the
		// NullPointerException raised when nothing was ever opened, is printed and swallowed.
		try {
			mDbHelper.close();	
			mDb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	
}
