/*
 * Tests the network Starred and Stream lists, built from shows installed in All Shows and episodes
 * starred on a show's own list. The helpers below install the first one or two shows by their "+"
 * badges and star rows by exact title after switching that show's downloadStarred setting off. The
 * tests then open a tab through Phone.openTab and check the row order, the sort buttons and the
 * descending preferences they store. On Stream they also check that remove mode marks the checked
 * rows played through a confirmation dialog.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** The network Starred and Stream tabs, over shows installed and episodes starred from the app's screens. */
public class NetworkListsTest extends Phone {

	@Test
	public void starredListsAudioAndVideoStarsOfInstalledShowsInTheChosenOrder() throws Exception {
		// Installs both shows, so the Starred list mixes 1001's and 1002's episodes.
		install(2);
		star(1002, "Pilot: what is a podcast?");
		// "Printable handout" is starred too, but it is neither audio nor video, so it is absent
		// from the expected rows.
		star(1001, "Two-quality audio special", "Video from the studio", "Printable handout");

		Activity starred = openTab("star");
		ListView list = (ListView) starred.findViewById(R.id.netEpisodeList);
		// The rows start oldest first.
		assertEquals(Arrays.asList("Pilot: what is a podcast?", "Two-quality audio special", "Video from the studio"), rowTitles(list));

		starred.findViewById(R.id.newest_first).performClick();
		assertEquals(Arrays.asList("Video from the studio", "Two-quality audio special", "Pilot: what is a podcast?"), rowTitles(list));
		// The preference key is spelled as the app stores it; 1 records newest first.
		assertEquals(1, LSUtils.getIntPref(starred, "network_star_decending"));
		// After switching to newest first, the button for the other order is shown.
		assertEquals(View.VISIBLE, starred.findViewById(R.id.oldest_first).getVisibility());

		starred.findViewById(R.id.oldest_first).performClick();
		assertEquals("Pilot: what is a podcast?", rowTitles(list).get(0));
		// Oldest first stores 0 in the same preference.
		assertEquals(0, LSUtils.getIntPref(starred, "network_star_decending"));
	}

	@Test
	public void streamRemoveModeMarksCheckedEpisodesPlayedAndSortFlipsOrder() throws Exception {
		install(1);
		Phone.openShow(1001);
		Activity stream = openTab("stream");
		ListView list = (ListView) stream.findViewById(R.id.netEpisodeList);
		List<String> before = rowTitles(list);
		// Show 1001 was opened first so its episodes are in the database when Stream lists them.
		assertEquals("Episode 11: the daily roundup", before.get(0));

		// Kept to show that Done with nothing checked opens no new dialog and leaves the rows as
		// they were.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		stream.findViewById(R.id.remove_episode).performClick();
		stream.findViewById(R.id.done_remove_episode).performClick();
		assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(before, rowTitles(list));

		stream.findViewById(R.id.remove_episode).performClick();
		// Taps the check button on the first two rows, each taken from a freshly built row view.
		for (int i = 0; i < 2; i++)
			list.getAdapter().getView(i, null, list).findViewById(R.id.delete_button).performClick();
		stream.findViewById(R.id.done_remove_episode).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to mark selected episodes as played?", Shadows.shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the marking and the list refresh finish before the rows are
		// read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// The two checked rows are gone and the rest keep their order.
		assertEquals(before.subList(2, before.size()), rowTitles(list));
		EpisodeDbAdapter db = new EpisodeDbAdapter(stream);
		db.open();
		// The database holds exactly the two marked episodes as played.
		assertEquals(2, db.fetchAll(new LSShow(stream, 1001), EpisodeDbAdapter.FILTER_PLAYED).getCount());

		stream.findViewById(R.id.newest_first).performClick();
		// Newest first puts the premium episode at the top and stores 1 in the stream preference.
		assertEquals("Premium members episode", rowTitles(list).get(0));
		assertEquals(1, LSUtils.getIntPref(stream, "network_stream_decending"));
	}

	/** Taps the "+" badges of the first shows in All Shows. */
	private static void install(int shows) throws Exception {
		LSCatalogBrowseShowActivity all = Phone.allShows();
		// Only two badges exist, so a count above 2 runs past the array.
		int[] badges = { R.id.installShow1, R.id.installShow2 };
		for (int i = 0; i < shows; i++)
			all.findViewById(badges[i]).performClick();
	}

	/** Stars episodes with the star buttons of a show's list, its "Download Starred" setting off. */
	private static void star(int destId, String... titles) throws Exception {
		// Committed before the show opens, so a star only stars instead of also starting a
		// download.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(destId + ".downloadStarred", false).commit();
		LSRootActivity root = Phone.openShow(destId);
		ListView list = (ListView) root.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Matches whole titles exactly; a row whose title is not listed is left as it is.
			if (Arrays.asList(titles).contains(((TextView) row.findViewById(R.id.text1)).getText().toString()))
				row.findViewById(R.id.eplist_star_toggle).performClick();
		}
	}

}
