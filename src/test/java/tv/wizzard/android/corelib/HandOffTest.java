/*
 * Checks that a value chosen on one screen reaches the component that acts on it: a video's
 * position and the next episode's id, the next page of episodes during continuous play, each
 * show's own extras, and a search query with a space. Each test builds its screens through Phone's
 * helpers, which open a catalog show and run the main looper until its episode list is loaded. The
 * private helpers below tap list rows, read ids and row texts straight from the list adapters, and
 * pick options menu items. The continuous-play preference is committed before the first episode
 * screen opens.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import tv.wizzard.android.musicplayer.MusicService;

/** Values handed from one part of the app to the next, each through the screens that hand it on. */
public class HandOffTest extends Phone {

	/** Episode 102's video resumes where it was left, and when it ends the next episode follows. */
	@Test
	public void videoResumesAndTheNextEpisodeFollows() throws Exception {
		// openShow loads the catalog, opens show 1001 on its first tab and waits until the list
		// has rows and background tasks are done, so the row positions used below refer to a
		// loaded list.
		LSRootActivity root = Phone.openShow(1001);
		continuousNewToOld();
		// Taps row 3 and opens, through Phone.openNext, the episode screen that the tap started.
		EpisodeViewActivity episode = episode(root, 3); // 102
		episode.findViewById(R.id.play_pause).performClick();
		// Tapping Play on this episode asks the system to start LSVideoView; here that recorded
		// intent is built into a running activity with setup (create, start, resume).
		ActivityController<LSVideoView> video = Robolectric.buildActivity(LSVideoView.class,
				Shadows.shadowOf(episode).getNextStartedActivity()).setup();
		VideoView view = (VideoView) video.get().findViewById(R.id.surface_view);
		ShadowVideoView shadow = Shadows.shadowOf(view);
		// The video URI is set after the activity starts, so the looper runs until the shadow has
		// recorded it before any seeking.
		Phone.waitFor(() -> shadow.getVideoURIString() != null);

		// 40000 ms is forty seconds into the video.
		view.seekTo(40000);
		// A pause and resume cycle of the player screen; the position must survive it.
		video.pause().resume(); // a phone call
		assertEquals(40000, view.getCurrentPosition());

		// Calling the listener that the video view recorded plays the end of the video; it
		// receives null as the player.
		shadow.getOnCompletionListener().onCompletion(null);
		// A one-element array lets the lambda store the intent it finds, since a lambda may only
		// capture effectively final locals.
		Intent[] next = new Intent[1];
		// The next episode is started from the episode screen, not from the video screen.
		Phone.waitFor(() -> (next[0] = Shadows.shadowOf(episode).getNextStartedActivity()) != null);
		// The expected id is read from the adapter at position 4, one past the played row 3, so
		// the check holds whatever ids the backend assigns.
		assertEquals(idAt(root, 4), next[0].getLongExtra("_id", 0)); // 101, the next older
		assertTrue(next[0].getBooleanExtra("isPlaythrough", false));
	}

	/** Continuous play past the last listed episode loads the next page and plays on. */
	@Test
	public void playingPastTheListEndLoadsMoreAndPlaysOn() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		continuousNewToOld();
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// Picks the last row of the first loaded page, so continuous play has no listed episode
		// left to go to.
		EpisodeViewActivity episode = episode(root, list.getAdapter().getCount() - 1);
		episode.findViewById(R.id.play_pause).performClick();

		// The system's part: start the music service with what the screen asked for; the media lasts a second.
		Intent play = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Drains the recorded service starts until the one carrying the music service's URL action
		// for this app id; other services the screen started are skipped.
		while (!play.getAction().equals(MusicService.getUrlAction(episode.getString(R.string.app_id))))
			play = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Robolectric's media player only prepares data sources it knows, so the episode's URI is
		// registered as one second long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode, play.getData()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The service is built without an intent, and onStartCommand is called by hand with start
		// id 1, as the system would deliver it.
		Robolectric.buildService(MusicService.class, play).create().get().onStartCommand(play, 0, 1);

		Intent[] next = new Intent[1];
		Phone.waitFor(() -> (next[0] = Shadows.shadowOf(root).getNextStartedActivity()) != null);
		// The list has grown to 35 rows, so the next page was appended while playback went on.
		assertEquals(35, list.getAdapter().getCount());
		// Expecting position 25 ties this test to a first page of 25 rows: the played row was its
		// last, and the next episode is the first row of the page loaded after it.
		assertEquals(idAt(root, 25), next[0].getLongExtra("_id", 0));
	}

	/** Each show's Show Extras lists that show's own extras (only morningbrew has some). */
	@Test
	public void showExtrasAreEachShowsOwn() throws Exception {
		LSCatalogBrowseShowActivity browse = Phone.allShows();
		// Installs the first two catalog shows by their "+" badges, so that both 1001 and 1002 can
		// be opened below.
		browse.findViewById(R.id.installShow1).performClick();
		browse.findViewById(R.id.installShow2).performClick();
		assertEquals(Arrays.asList("Play Bonus Content", "View PDF", "View Wallpaper", "View All Episode Extras"), showExtras(1001));
		assertEquals(Arrays.asList("View All Episode Extras"), showExtras(1002));
	}

	/** A catalog search with a space finds the show. */
	@Test
	public void searchWithASpaceFindsTheShow() throws Exception {
		// Starts the backend replacement if it is not yet running and sets its URL property, so
		// the search has a server to query.
		Phone.backend();
		// ACTION_SEARCH with the SearchManager.QUERY extra is how the system hands a search to a
		// searchable activity.
		Intent search = new Intent(RuntimeEnvironment.getApplication(), ShowSearchableActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Morning Brew");
		ShowSearchableActivity activity = Phone.open(search);
		ListView list = activity.getListView();
		// text() returns "" until results arrive, so this poll never fails on an empty or unset
		// list.
		Phone.waitFor(() -> text(list, 0).startsWith("Morning Brew"));
		assertEquals("Morning Brew Radio", text(list, 0));
	}

	private static void continuousNewToOld() {
		// commit writes synchronously, so the episode screen opened next already sees show 1001's
		// continuous-playback setting.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("1001.continuousPlayback", PlaythroughManager.CONTINUOUS_NEW_TO_OLD).commit();
	}

	private static EpisodeViewActivity episode(LSRootActivity root, int position) {
		// performItemClick on the list's shadow calls its item click listener as a real tap would.
		Shadows.shadowOf((ListView) root.findViewById(android.R.id.list)).performItemClick(position);
		return Phone.openNext(root);
	}

	private static long idAt(LSRootActivity root, int position) {
		// Returns the adapter's row id, which the tests compare with the "_id" extra of a started
		// episode screen.
		return ((ListView) root.findViewById(android.R.id.list)).getAdapter().getItemId(position);
	}

	/** Picks an options menu item as the framework does when the user taps it. */
	private static void menu(Activity activity, int id) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	private static List<String> showExtras(int destId) throws Exception {
		LSRootActivity root = Phone.openShow(destId);
		// The Show Extras menu item starts the extras list, which openNext then opens.
		menu(root, R.id.menu_list_extras);
		Activity extras = Phone.openNext(root);
		return rows((ListView) extras.findViewById(android.R.id.list));
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.extra_row_title)).getText().toString());
		return rows;
	}

	private static String text(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// Returns "" when there is no adapter yet or the position is past the end, so a waitFor
		// condition can poll before the search results arrive.
		if (adapter == null || adapter.getCount() <= position)
			return "";
		TextView title = (TextView) adapter.getView(position, null, list).findViewById(R.id.searchShowText);
		// A row without a searchShowText view also yields "".
		return title == null ? "" : title.getText().toString();
	}
}
