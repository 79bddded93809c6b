package tv.wizzard.android.corelib;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.wizzard.backend.MobileBackendServer;

/**
 * The host's part of running the app under Robolectric, and the base of the tests: starts the backend
 * replacement once for the JVM and points the app at it, starts each test as a new app process, starts
 * activities as the system does, and runs the main looper while the app's background work goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	public static final String URL_PROPERTY = "tv.wizzard.backend.url";
	public static final int SHOW_DEST_ID = 1001;
	private static final List<ActivityController<?>> opened = new ArrayList<>();

	public static String backend() throws java.io.IOException {
		// The lock lets concurrent test threads start only one server; the system property marks
		// it started, and later calls return the same URL.
		synchronized (System.class) {
			if (System.getProperty(URL_PROPERTY) == null) {
				MobileBackendServer server = MobileBackendServer.start(new File("stubs/backend/data.json"));
				System.setProperty(URL_PROPERTY, server.baseUrl());
			}
			return System.getProperty(URL_PROPERTY);
		}
	}

	/**
	 * What a new app process starts without: the previous test's background work (it ends first), the app's
	 * static database handle and download service binding.
	 */
	public static void newProcess() throws InterruptedException {
		// Waits up to 20 s for the previous test's tasks, then goes on even if some still run.
		long end = System.currentTimeMillis() + 20000;
		while (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// These static fields outlive a test, so each is reset to what a fresh process would have.
		ReflectionHelpers.setStaticField(DbAdapter.class, "mCtx", RuntimeEnvironment.getApplication());
		ReflectionHelpers.setStaticField(DbAdapter.class, "mDb", null);
		ReflectionHelpers.setStaticField(LSDownloadManager.class, "lsdlIsBound", false);
		ReflectionHelpers.setStaticField(LSDownloadManager.class, "lsdl", null);
	}

	/** Runs the main looper, its clock going on with real time, until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round moves the looper clock on by 100 ms. The 50 ms sleep gives background
			// threads real time to run.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			// The condition is checked before the deadline, so one that holds at the last round
			// still passes.
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			Thread.sleep(50);
		}
	}

	/** Each test starts as a new app process. */
	@Before
	public void startProcess() throws InterruptedException {
		newProcess();
	}

	/** The process ends: its activities are paused first, which stops their timed work (the catalog pages' loaders). */
	@After
	public void endProcess() {
		for (ActivityController<?> c : opened)
			try {
				// Pausing a finished or already paused activity throws; that is ignored.
				c.pause();
			} catch (RuntimeException e) {
				// finished or already paused
			}
		opened.clear();
	}

	/** Runs the main looper until the app's background tasks are done. */
	public static void settle() throws Exception {
		// Both conditions are needed: a finished task posts its result, which leaves the looper
		// busy until it runs.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
				&& Shadows.shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Starts the activity an intent names, through create, start and resume. */
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The intent has to name its component explicitly.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
			opened.add(c);
			// An unchecked cast, so the caller's type has to match the started activity.
			return (T) c.get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the activity that the given one asked the system to start last. */
	public static <T extends Activity> T openNext(Activity from) {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		if (next == null)
			throw new AssertionError("no activity was started");
		return open(next);
	}

	/** The All Shows screen, once the catalog's shows are loaded (this stores the shows). */
	public static LSCatalogBrowseShowActivity allShows() throws Exception {
		backend();
		final LSCatalogBrowseShowActivity browse = open(new Intent(RuntimeEnvironment.getApplication(), LSCatalogBrowseShowActivity.class));
		// The title view may not exist yet until the screen's layout is built.
		waitFor(() -> browse.findViewById(R.id.show1title) != null
				&& ((TextView) browse.findViewById(R.id.show1title)).getText().length() > 0);
		return browse;
	}

	/** Opens a show of the catalog as the catalog's screens do, with its episode list loaded. */
	public static LSRootActivity openShow(int destId) throws Exception {
		allShows();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LSRootActivity.class).putExtra("destId", destId);
		LSRootActivity root = open(intent);
		// The tab host does not select a tab by itself here.
		showTab(root, 0);
		final ListView list = (ListView) root.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// The list can fill before the background work ends; settle waits for that too.
		settle();
		return root;
	}

	/** Starts the launcher's tab with this tag, once the catalog has built its tabs, as the tab host would. */
	public static <T extends Activity> T openTab(String tag) throws Exception {
		backend();
		TabActivity root = open(new Intent(RuntimeEnvironment.getApplication(), CatalogRootActivity.class));
		final ShadowTabHost tabs = Shadows.shadowOf(root.getTabHost());
		// The stream tab marks that all tabs are built, whatever tag is asked for; an unknown tag
		// fails on the null spec.
		waitFor(() -> tabs.getSpecByTag("stream") != null);
		return open(Shadows.shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent());
	}

	/** The titles (text1) of a list's rows, as its adapter shows them. */
	public static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1)).getText().toString());
		return titles;
	}

	/** The text of the latest LibsynToast (a toast with its own view), or null. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Reads the toast's own text view, so a toast without that view fails here.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Selects a tab of a screen's tab host (Robolectric's tab host leaves that to its user). */
	public static void showTab(Activity activity, int index) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(index);
	}
}
