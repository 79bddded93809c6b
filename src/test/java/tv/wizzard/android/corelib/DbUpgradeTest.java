package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** An app update that raises the database version keeps each show's stored paging, search term and extras. */
public class DbUpgradeTest extends Phone {

	@Test
	public void upgradesKeepTheShowsStoredColumns() throws Exception {
		// A version 8 database lacks all four columns; a version 11 one lacks only
		// troubleshooting_url.
		assertKept(8, "wallpaper_url", "pdf_url", "bonus_url", "troubleshooting_url");
		assertKept(11, "troubleshooting_url");
	}

	/** Stores a show in a database of that version (today's tables less the later columns), then opens it as the app does. */
	private static void assertKept(int version, String... laterColumns) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Opening and closing once creates the "data" file with today's schema, which is then cut
		// back to the old version.
		new ShowDbAdapter(app).open();
		new ShowDbAdapter(app).close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("data").getPath(), null, 0);
		for (String column : laterColumns)
			db.execSQL("alter table shows drop column " + column);
		db.execSQL("delete from shows");
		// wallpaper_url exists, and is filled, only for versions above 9; at version 8 it was
		// dropped above.
		db.execSQL("insert into shows (dest_id, app_id, cutoff_date, last_search_term" + (version > 9 ? ", wallpaper_url" : "")
				+ ") values (7, 'old', 1234, 'term'" + (version > 9 ? ", 'w.png'" : "") + ")");
		// The stored version tells the next open which upgrade steps to run.
		db.setVersion(version);
		db.close();

		// A fresh process makes the adapter reopen the file and upgrade it from the stored
		// version.
		Phone.newProcess();
		ShowDbAdapter shows = new ShowDbAdapter(app);
		shows.open();
		Cursor c = shows.fetchShowByDestId(7);
		assertEquals(1234, LSUtils.getInt(c, "cutoff_date"));
		assertEquals("term", LSUtils.getString(c, "last_search_term"));
		// A column added by the upgrade reads back as "" for the old row.
		assertEquals(version > 9 ? "w.png" : "", LSUtils.getString(c, "wallpaper_url"));
		c.close();
	}
}
