/*
 * Robolectric tests drive the show list, the episode screen, the downloads screen and the download
 * notification through the app's own views and menu callbacks. Each test then checks the result in
 * the episode database and on external storage. Every test starts from the show list opened in the
 * @Before method, with faked free space and the download service bound in-process, so starring an
 * episode runs a real download. The helpers are static so other test classes can import them.
 * Outcomes that arrive later are polled with Phone.waitFor instead of being read at once.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Downloading, deleting and managing episode downloads, and the download notification. */
public class DownloadTest extends Phone {

	/**
	 * Show list opened fresh before each test; every tap in a test starts here.
	 */
	private LSRootActivity root;
	/**
	 * Where a finished download of the two-quality episode lands. Tests check its length (512 from
	 * the default backend, 700 from the local server) and that deleting removes it.
	 */
	private final File mp3 = new File(Environment.getExternalStorageDirectory(), "morningbrew/files-mb-101.mp3");

	/** The phone: free space on the card, and the system binding LSDownloadService when asked. */
	@Before
	public void phone() throws Exception {
		// Stat figures for the external storage directory, so StatFs reports free space. With the
		// shadow's 4096-byte blocks, 100000 blocks give 409,600,000 bytes, the "409.6 MB Free"
		// asserted on the downloads screen.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// A created service instance whose binder is registered for its component, so the app's
		// bindService receives it in-process.
		LSDownloadService service = Robolectric.buildService(LSDownloadService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LSDownloadService.class), service.onBind(null));
		root = Phone.openShow(Phone.SHOW_DEST_ID);
	}

	/** The app's statics outlive a test: its open database (the previous test's file) and its bound download service. */
	static int row(ListView list, String title) {
		// Linear scan of the adapter's cursor rows by their title column. It returns the first
		// match and throws AssertionError when none matches, so a missing episode fails at lookup.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(LSUtils.getString((Cursor) list.getAdapter().getItem(i), "title")))
				return i;
		throw new AssertionError("no row " + title);
	}

	static void star(Activity root, String title) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		// getView with no recycled view builds the row even when it is off screen, then clicks its
		// star toggle.
		list.getAdapter().getView(row(list, title), null, list).findViewById(R.id.eplist_star_toggle).performClick();
	}

	static Activity openEpisode(Activity root, String title) {
		ListView list = (ListView) root.findViewById(android.R.id.list);
		int i = row(list, title);
		// Clicks with the row's position and its adapter id, as a real tap does; openNext returns
		// the activity that click started.
		list.performItemClick(null, i, list.getAdapter().getItemId(i));
		return Phone.openNext(root);
	}

	/** Opens the options menu as the system does and taps the item with the given id. */
	static boolean menu(Activity a, int id) {
		// A new menu on each call, so the items reflect the activity's current state. The create,
		// prepare, select order is the platform's, and the return is whether the activity handled
		// the item.
		RoboMenu menu = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	static long id(String title) {
		// Long.parseLong(null) throws NumberFormatException, so asking for an episode that is not
		// stored fails here.
		return Long.parseLong(episode(title, "_id"));
	}

	static String downloaded(String title) {
		// Null until a download has completed and recorded its file name; tests poll this.
		return episode(title, "downloaded_path");
	}

	/** Reads the stored episode on a connection of its own (the app's shared one is closed by its own threads at any time). */
	static String episode(String title, String column) {
		// Opens the "data" database read-only.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The column name is pasted into the SQL and the title is bound as a parameter. The first
		// matching row's value is returned, or null when no row matches.
		try (Cursor c = db.rawQuery("select " + column + " from episodes where title = ?", new String[] { title })) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// Closed in finally, so the connection is released even when the query throws.
			db.close();
		}
	}

	/** Installs the show from the list menu and downloads an episode by starring it. */
	private void download(String title) throws Exception {
		// Install comes first: before it, starring only shows the preview toast (see the first
		// test).
		menu(root, R.id.install_show);
		star(root, title);
		Phone.waitFor(() -> downloaded(title) != null);
	}

	@Test
	public void starDownloadsOnceShowIsInstalled() throws Exception {
		// Not installed yet: starring shows the preview toast and stores no path.
		star(root, "Two-quality audio special");
		assertTrue(toast().startsWith("PREVIEW MODE"));
		assertNull(downloaded("Two-quality audio special"));

		download("Two-quality audio special");
		assertEquals("files-mb-101.mp3", downloaded("Two-quality audio special"));
		// 512 bytes is the size this test expects the backend to serve for this file.
		assertEquals(512, mp3.length());

		// a locked (premium) episode is not downloaded
		star(root, "Premium members episode");
		assertTrue(toast().startsWith("This episode is locked."));
		assertNull(downloaded("Premium members episode"));
	}

	/** The episode's file is served from elsewhere: stores its URL as an item refresh would. */
	static void setUrl(String title, String url) {
		// Flag 0 is OPEN_READWRITE, which this update needs.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data").getPath(), null, 0);
		db.execSQL("update episodes set url = ? where title = ?", new Object[] { url, title });
		db.close();
	}

	/** A second download asked for before the download service has connected is made too. */
	@Test
	public void twoDownloadsAskedAtOnceBothLand() throws Exception {
		menu(root, R.id.install_show);
		// Both stars are made back to back, before either download is waited on.
		star(root, "Two-quality audio special");
		star(root, "Episode 30: the daily roundup");
		Phone.waitFor(() -> downloaded("Two-quality audio special") != null && downloaded("Episode 30: the daily roundup") != null);
	}

	/** A file served without a length is downloaded whole; one the server refuses ends with the failure notification. */
	@Test
	public void downloadsWithoutALengthOrRefused() throws Exception {
		// Port 0 makes the system pick a free port, which is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A response length of 0 makes this server send the body chunked, with no
			// Content-Length. The 700 zero bytes must therefore be read until the stream ends.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[700]);
			}
		});
		server.start();
		try {
			// Same file name as before, so the download still lands at mp3.
			setUrl("Two-quality audio special", "http://127.0.0.1:" + server.getAddress().getPort() + "/files/mb-101.mp3");
			download("Two-quality audio special");
			assertEquals(700, mp3.length());
		} finally {
			// Stopped in finally so a failed assertion does not leave the port open.
			server.stop(0);
		}

		// A path the backend does not serve, so this download is refused.
		setUrl("Episode 30: the daily roundup", Phone.backend() + "/missing/mb-30.mp3");
		star(root, "Episode 30: the daily roundup");
		NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
		String failed = root.getString(R.string.notification_download_fail);
		// tickerText is a CharSequence; String.valueOf lets a null ticker compare as unequal
		// instead of throwing.
		Phone.waitFor(() -> failed.equals(String.valueOf(shadowOf(nm).getAllNotifications().get(0).tickerText)));
		assertNull(downloaded("Episode 30: the daily roundup"));
	}

	/** A destroyed download service stops posting its download list. */
	@Test
	public void destroyedDownloadServiceStopsItsListBroadcasts() {
		LSDownloadService service = Robolectric.buildService(LSDownloadService.class).create().destroy().get();
		// Reads the private handler and runnable by reflection; after destroy, no post of that
		// runnable may remain queued.
		android.os.Handler handler = ReflectionHelpers.getField(service, "handler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(service, "sendDownloadListToUI")));
	}

	@Test
	public void episodeMenuDeletesDownload() throws Exception {
		download("Two-quality audio special");
		Activity episode = openEpisode(root, "Two-quality audio special");
		menu(episode, EpisodeViewActivity.PURGE);
		assertNull(downloaded("Two-quality audio special"));
		assertFalse(mp3.exists());
	}

	@Test
	public void downloadsScreenListsCancelsAndPurges() throws Exception {
		menu(root, R.id.install_show);
		// Collects AsyncTask work instead of running it, so both downloads stay queued while the
		// downloads screen is checked.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		star(root, "Two-quality audio special");
		// Runs the main-thread work the first star posted before the second star is made.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		star(root, "Episode 30: the daily roundup");
		menu(root, R.id.menu_list_settings);
		android.preference.PreferenceActivity settings = Phone.openNext(root);
		click(settings, "downloadsPref");
		Activity downloads = Phone.openNext(settings);
		ListView list = (ListView) downloads.findViewById(R.id.downloadsListView);
		// The adapter is set later, so the test waits for it before reading rows.
		Phone.waitFor(() -> list.getAdapter() != null);
		// Row 1 is the second starred episode; the title and the state are joined by two spaces.
		assertEquals("Episode 30: the daily roundup  (Queued)", list.getAdapter().getItem(1));
		// Tapping the row asks for confirmation; yes() accepts and the row is cancelled, leaving
		// one.
		list.performItemClick(null, 1, 1);
		yes();
		Phone.waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(list.getAdapter().getItem(0).toString().startsWith("Two-quality audio special  ("));

		// Later tasks run on threads of their own, and each held task is started on its own
		// thread. Only the first episode's download then completes, and the cancelled one stays
		// unstored.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		for (Runnable r : held)
			new Thread(r).start();
		Phone.waitFor(() -> downloaded("Two-quality audio special") != null);
		assertNull(downloaded("Episode 30: the daily roundup"));

		// An extra file in the cache directory proves that Clear Cache empties it.
		File cached = new File(downloads.getCacheDir(), "x");
		assertTrue(cached.createNewFile());
		button(downloads, "Clear Cache").performClick();
		yes();
		assertFalse(cached.exists());
		button(downloads, "Remove All Downloads").performClick();
		yes();
		assertFalse(mp3.exists());
		assertNull(downloaded("Two-quality audio special"));
		// Nothing downloaded now, and free space is the registered 409.6 MB.
		assertEquals("0 B Used / 409.6 MB Free", ((TextView) downloads.findViewById(R.id.usageTextview)).getText().toString());
	}

	@Test
	public void tappingFinishedDownloadNotificationOpensEpisode() throws Exception {
		download("Two-quality audio special");
		NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
		// The saved intent behind the notification's PendingIntent is what a tap would deliver.
		Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		resume(root, tap);
		// Handling the new intent makes the list start EpisodeViewActivity with the episode's _id.
		Intent next = shadowOf(root).getNextStartedActivity();
		assertEquals(EpisodeViewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(id("Two-quality audio special"), next.getLongExtra("_id", 0));
	}

	/** The user comes back to an activity (with a new intent for a single-top one, if given). */
	static void resume(Activity a, Intent... newIntent) {
		// Pause, zero or more new intents, then resume, in the order the system uses. Finally the
		// main looper is idled so work posted by these callbacks runs.
		android.app.Instrumentation system = ReflectionHelpers.getField(a, "mInstrumentation");
		system.callActivityOnPause(a);
		for (Intent i : newIntent)
			system.callActivityOnNewIntent(a, i);
		system.callActivityOnResume(a);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static void yes() {
		// Positive button of the most recent alert dialog, then idles the main looper so its
		// handler's posted work finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static android.widget.Button button(Activity a, String text) {
		ArrayList<android.view.View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. The
		// first match is returned, and get(0) throws when nothing matches.
		a.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		return (android.widget.Button) found.get(0);
	}

	/** Taps a preference of a settings screen as its list row would. */
	static void click(android.preference.PreferenceActivity a, String key) {
		ListView list = a.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == a.findPreference(key)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no preference " + key);
	}
}
