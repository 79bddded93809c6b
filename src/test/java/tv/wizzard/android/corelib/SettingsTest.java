/*
 * Before each test, opens show 1001, installs it and opens its settings screen from the options
 * menu. The tests then check that changed settings are stored under the show's id and change the
 * episode list, and that the Facebook entries lead to Facebook's own screens. The unqualified
 * helpers come from the static imports of DownloadTest and ExtrasTest.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.wizzard.android.corelib.DownloadTest.*;
import static tv.wizzard.android.corelib.ExtrasTest.started;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, each stored and used; Facebook log-in and share up to Facebook's servers. */
public class SettingsTest extends Phone {

	/**
	 * Set before each test and used by every test.
	 */
	private LSRootActivity root;
	private PreferenceActivity settings;

	@Before
	public void open() throws Exception {
		// SHOW_DEST_ID is 1001, the id the preference keys below start with.
		root = Phone.openShow(Phone.SHOW_DEST_ID);
		menu(root, R.id.install_show);
		menu(root, R.id.menu_list_settings);
		settings = Phone.openNext(root);
	}

	static int textColor(Activity root, String title) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Returns the text color of the row with this title, as its adapter renders it.
		return ((TextView) list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.text1)).getCurrentTextColor();
	}

	@Test
	public void preferencesAreStoredAndUsed() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		click(settings, "1001.continuousPlayback");
		android.app.AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the third entry, which is stored as "3".
		choices.getListView().performItemClick(null, 2, 2);
		choices.dismiss(); // what ListPreference posts to the dialog's window, which Robolectric never runs
		// Runs the main looper so the choice is saved and the dialog closes.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		click(settings, "1001.downloadStarred");
		click(settings, "1001.highQuality");
		// Episode 30 is marked played straight in the database, so darkenPlayed has a played row
		// to affect.
		new EpisodeDbAdapter(settings).setPlayed(id("Episode 30: the daily roundup"));
		click(settings, "1001.darkenPlayed");
		// The root screen is resumed before its rows are read.
		resume(root);
		assertEquals("3", prefs.getString("1001.continuousPlayback", null));
		assertFalse(prefs.getBoolean("1001.downloadStarred", true));
		assertFalse(prefs.getBoolean("1001.highQuality", true));
		assertFalse(prefs.getBoolean("1001.darkenPlayed", true));

		// darkenPlayed: played rows keep white text
		assertEquals(0xFFFFFFFF, textColor(root, "Episode 30: the daily roundup"));
		// downloadStarred: a star only stars
		star(root, "Episode 29: the daily roundup");
		// The starred flag is stored as "1" in the episode's database row.
		assertEquals("1", episode("Episode 29: the daily roundup", "is_starred"));
		// Nothing is bound to a service, so no download began.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void facebookLoginGoesToFacebook() throws Exception {
		click(settings, "facebookPref");
		Intent login = started();
		// The log-in screen that starts belongs to Facebook's classes.
		assertTrue(login.getComponent().getClassName().startsWith("com.facebook."));
	}

	@Test
	public void facebookShareOpensFeedDialog() throws Exception {
		// The share path needs the INTERNET permission granted first.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		menu(root, R.id.options_share_facebook);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's class name is also the assertion message, so a failure shows what opened
		// instead.
		assertTrue(dialog.getClass().getName(), dialog.getClass().getName().startsWith("com.facebook."));
	}
}
