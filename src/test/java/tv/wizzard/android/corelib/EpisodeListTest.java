/*
 * Robolectric tests of the show's episode list: paging on scroll, refresh from the menu or the
 * empty view, the played filter, search, starring and the Starred tab, and install. Most tests
 * open show 1001 and install it first through installedShow. Menus come from the platform's
 * internal MenuBuilder, created by reflection and filled through the panel callbacks. Filter
 * choices are pushed straight to the spinner's listener. Asynchronous results are polled with
 * Phone.waitFor or Phone.settle.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Show-level jobs on the episode list (paging, refresh, filter, search, stars, Starred tab,
 * install). The options menu is built and clicked through the activity's own panel path
 * (SherlockFragmentActivity.onCreatePanelMenu / onMenuItemSelected), as the window does.
 */
public class EpisodeListTest extends Phone {

	/** An item-changed broadcast without an episode id leaves the list and the episode screen running. */
	@Test
	public void itemChangedWithoutAnIdKeepsTheScreens() throws Exception {
		LSRootActivity root = Phone.openShow(Phone.SHOW_DEST_ID);
		android.app.Activity episode = DownloadTest.openEpisode(root, "Two-quality audio special");
		// The action string is built from the app_id resource. No episode id extra is attached.
		root.sendBroadcast(new Intent("tv.wizzard.android." + root.getString(R.string.app_id) + ".intent.action.LS_ITEM_CHANGED"));
		Phone.settle();
		assertFalse(episode.isFinishing());
	}

	@Test
	public void installFromTheListMenu() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		Menu menu = menu(root);
		// The menu of a show that is not installed offers only Install.
		assertEquals(1, menu.size());
		click(root, menu, R.id.install_show);
		assertTrue(new LSShow(root, 1001).getInstallPosition() >= 0);
		// Asserted on the same Menu instance the click was made from.
		assertNotNull("the list menu replaces Install", menu.findItem(R.id.menu_list_refresh));
	}

	@Test
	public void scrollingToTheBottomFetchesTheSecondPage() throws Exception {
		final ListView list = list(Phone.openShow(1001));
		// The first page holds 25 rows; reaching the bottom fetches 10 more, giving 35.
		assertEquals(25, list.getCount());
		scrollToBottom(list);
		assertEquals(35, list.getCount());
		assertEquals("Episode 1: the daily roundup", title(list, 34));
		// at the end of the list another scroll finds nothing more
		scrollToBottom(list);
		assertEquals(35, list.getCount());
	}

	@Test
	public void refreshFromTheMenuOrTheEmptyView() throws Exception {
		LSRootActivity root = installedShow();
		Menu menu = menu(root);
		final ListView list = list(root);
		scrollToBottom(list);
		assertEquals(35, list.getCount());
		list.setSelection(0); // back at the top, where the list does not page on
		Thread.sleep(1100); // a moment later (the cutoff counts in seconds)
		click(root, menu, R.id.menu_list_refresh);
		Phone.waitFor(() -> list.getCount() == 25); // only the re-sent first page stays

		// With a fresh list, filter 2 (only played episodes, per the test below) leaves no rows,
		// so the empty view shows.
		filter(menu, 2);
		assertEquals(0, list.getCount());
		TextView empty = (TextView) list.getEmptyView();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make a tap on the empty view, which starts a refresh
		// with a progress dialog.
		empty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		empty.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		ProgressDialog refreshing = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Refreshing...", Shadows.shadowOf(refreshing).getMessage().toString());
		// the user cancels this one
		refreshing.cancel();
		Phone.waitFor(() -> true);
		assertEquals("Refresh canceled by user interaction", toast());
	}

	@Test
	public void playedEpisodeLeavesTheUnplayedFilter() throws Exception {
		LSRootActivity root = installedShow();
		ListView list = list(root);
		// Row 5 is "Episode 30: the daily roundup"; pressing play on its screen marks it played.
		Shadows.shadowOf(list).performItemClick(5);
		EpisodeViewActivity episode = Phone.openNext(root);
		episode.findViewById(R.id.play_pause).performClick();
		episode.finish();
		Menu menu = menu(root);
		filter(menu, 1);
		// Filter 1 drops the one played episode: 25 − 1 = 24.
		assertEquals(24, list.getCount());
		assertFalse(titles(list).contains("Episode 30: the daily roundup"));
		filter(menu, 2);
		assertEquals("[Episode 30: the daily roundup]", titles(list).toString());
		filter(menu, 0);
		assertEquals(25, list.getCount());
		// 0xFF777777 is opaque grey, the text colour asserted for the played row.
		assertEquals("played rows are grey", 0xFF777777, ((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.text1)).getCurrentTextColor());
	}

	@Test
	public void searchFiltersWhileTypingAndAsksTheServerOnSubmit() throws Exception {
		LSRootActivity root = installedShow();
		final ListView list = list(root);
		// The search action view is a group whose first child is the SearchView.
		SearchView search = (SearchView) ((ViewGroup) menu(root).findItem(R.id.action_search).getActionView()).getChildAt(0);
		// Typing without submitting filters the loaded rows locally.
		search.setQuery("Episode 1", false);
		Phone.settle();
		assertEquals(9, list.getCount());
		for (String t : titles(list))
			assertTrue(t, t.startsWith("Episode 1"));
		search.setQuery("", false);
		Phone.settle();
		assertEquals("an empty search shows every row", 25, list.getCount());

		Thread.sleep(1100); // the refresh cutoff counts in seconds
		// Submitting asks the server. The list grows to 11 with "Episode 2" last, and the term is
		// stored on the show.
		search.setQuery("Episode 2", true);
		Phone.waitFor(() -> list.getCount() == 11);
		assertEquals("Episode 2: the daily roundup", title(list, 10));
		assertEquals("Episode 2", new LSShow(root, 1001).getLastSearchTerm());
	}

	@Test
	public void starFromTheRowAndUnstarFromTheStarredTab() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		ListView list = list(root);
		// Turns off the show's downloadStarred preference before the star is tapped.
		PreferenceManager.getDefaultSharedPreferences(root).edit().putBoolean("1001.downloadStarred", false).commit();
		list.getChildAt(1).findViewById(R.id.eplist_star_toggle).performClick();
		Phone.waitFor(() -> true);
		// Reads which drawable resource the toggle's background was made from.
		assertEquals(R.drawable.star_button_filled, Shadows.shadowOf(list.getChildAt(1).findViewById(R.id.eplist_star_toggle).getBackground()).getCreatedFromResId());

		Phone.showTab(root, 2);
		ListView starred = list(root);
		Phone.waitFor(() -> starred.getCount() == 1);
		assertEquals("[Text-only announcement]", titles(starred).toString());
		Shadows.shadowOf(starred).performItemClick(0);
		Intent view = Shadows.shadowOf(root).getNextStartedActivity();
		// The tapped starred row starts the episode screen with this mode extra.
		assertEquals("4", view.getStringExtra("next_episode_mode"));

		// A long press opens the context menu, which appears as a dialog listing MenuItems.
		starred.getChildAt(0).performLongClick();
		contextItem("Remove Star");
		assertEquals(0, starred.getCount());
	}

	// --- helpers ---

	private static LSRootActivity installedShow() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		click(root, menu(root), R.id.install_show);
		return root;
	}

	/** Builds the options menu as the window does: through the activity's panel callbacks. */
	private static Menu menu(LSRootActivity root) throws Exception {
		// MenuBuilder is an internal platform class, so it is looked up and constructed by
		// reflection.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(root);
		root.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		root.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static void click(LSRootActivity root, Menu menu, int id) {
		root.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** Picks a filter in the action bar spinner; the spinner reports a choice to its listener. */
	private static void filter(Menu menu, int position) {
		Spinner spinner = (Spinner) menu.findItem(R.id.action_filter).getActionView();
		spinner.setSelection(position);
		// The chosen position is passed as both position and id.
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
	}

	private static void contextItem(String title) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Matches the dialog's rows by MenuItem title and clicks the first match; the test fails
		// when none has it.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) dialog.getListView().getAdapter().getItem(i)).getTitle().toString())) {
				Shadows.shadowOf(dialog).clickOnItem(i);
				Phone.waitFor(() -> true);
				return;
			}
		fail("no context item " + title);
	}

	private static void scrollToBottom(ListView list) throws Exception {
		// The dialog shown before scrolling. The wait below ends only once a newer dialog, the
		// page fetch's, has appeared.
		final Dialog before = ShadowDialog.getLatestDialog();
		// Selecting the last row is what makes the list fetch its next page.
		list.setSelection(list.getCount() - 1);
		Phone.waitFor(() -> ShadowDialog.getLatestDialog() != before);
		waitDialogGone();
	}

	private static void waitDialogGone() throws Exception {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Waits until the fetch's dialog is dismissed, then lets remaining work settle.
		Phone.waitFor(() -> !dialog.isShowing());
		Phone.settle();
	}

	private static ListView list(LSRootActivity root) {
		return (ListView) root.findViewById(android.R.id.list);
	}

	private static String title(ListView list, int position) {
		// The adapter's item at a row is a cursor positioned there; the title column is read from
		// it.
		Cursor c = (Cursor) list.getItemAtPosition(position);
		return c.getString(c.getColumnIndex("title"));
	}

	private static java.util.List<String> titles(ListView list) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			titles.add(title(list, i));
		return titles;
	}
}
