/*
 * Tests of the app against the backend replacement: the launcher's tab labels, the Back key on the
 * featured page, and a show's episode list with titles and dates as served. Each test opens its
 * screen through Phone and waits for loaded content before it reads it. assertRow builds a fresh
 * row view from the adapter and checks its title and date texts.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/** The app against the backend replacement: the launcher's catalog tabs and a show's episode list. */
public class CatalogTest extends Phone {

	@Test
	public void launcherShowsTheCatalogTabs() throws Exception {
		Phone.backend();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity root = Phone.open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
		// The launcher Activity resolved from the manifest is CatalogRootActivity.
		assertTrue(root instanceof CatalogRootActivity);

		// Robolectric's tab host keeps the specs rather than indicator views
		final ShadowTabHost tabs = Shadows.shadowOf(((TabActivity) root).getTabHost());
		// Stream is the last tab, so once it exists every label is there.
		Phone.waitFor(() -> tabs.getSpecByTag("stream") != null);
		List<String> labels = new ArrayList<>();
		for (TabHost.TabSpec spec : ReflectionHelpers.<List<TabHost.TabSpec>>getField(tabs, "tabSpecs"))
			labels.add(Shadows.shadowOf(spec).getIndicatorLabel());
		// The labels, in the order the tabs were added.
		assertEquals(Arrays.asList("Featured", "My Shows", "Categories", "Contact", "Starred", "Stream"), labels);
	}

	/** Back on the featured page with no page history leaves it. */
	@Test
	public void backOnTheFeaturedPageLeavesIt() throws Exception {
		Activity featured = Phone.openTab("Featured");
		// A key down and up pair is dispatched, as the Back key sends them.
		featured.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		featured.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(featured.isFinishing());
	}

	/** Tapping the first show of All Shows lists its episodes, newest first, titles and dates as served. */
	@Test
	public void showListsItsEpisodesFromTheBackend() throws Exception {
		LSCatalogBrowseShowActivity browse = Phone.allShows();
		assertEquals("Morning Brew Radio", ((TextView) browse.findViewById(R.id.show1title)).getText().toString());
		browse.findViewById(R.id.showImage1).performClick();
		Activity show = Phone.openNext(browse);
		Phone.showTab(show, 0);
		final ListView list = (ListView) show.findViewById(android.R.id.list);
		Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

		// 25 rows: five special episodes at rows 0 to 4, then numbered episodes 30 down to 11 at
		// rows 5 to 24, which is 20 rows.
		assertEquals(25, list.getAdapter().getCount());
		assertRow(list, 0, "Premium members episode", "Monday, Feb 5 2024");
		assertRow(list, 4, "Two-quality audio special", "Thursday, Feb 1 2024");
		assertRow(list, 5, "Episode 30: the daily roundup", "Tuesday, Jan 30 2024");
		assertRow(list, 24, "Episode 11: the daily roundup", "Thursday, Jan 11 2024");
	}

	private static void assertRow(ListView list, int position, String title, String date) {
		// A new view per call, so the texts reflect the adapter's current data.
		android.view.View row = list.getAdapter().getView(position, null, list);
		assertEquals(title, ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals(date, ((TextView) row.findViewById(R.id.text2)).getText().toString());
	}
}
