/*
 * Smoke run of the app as a phone would start it under Robolectric, with prints and no assertions.
 * It resolves the launcher Activity from the manifest, waits for the tab host and prints each tab
 * label, then opens the Categories tab from its content intent. From there it opens the first
 * category, prints the non-empty show titles, taps the first show's image and prints each
 * episode's title and date line. Each step waits through Phone.waitFor for content to load before
 * reading it.
 */
package tv.wizzard.android.corelib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app as a phone would, under Robolectric, against the backend replacement.
 * Opens the manifest's launcher activity, prints its tabs, opens the Categories tab and its first
 * category, prints the shows, taps the first one and prints its episode list.
 * Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		System.out.println("backend: " + Phone.backend());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first Activity that answers the launcher intent inside this package.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity root = Phone.open(main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));

		final ShadowTabHost tabs = Shadows.shadowOf(((android.app.TabActivity) root).getTabHost());
		// The tab host is filled after opening; the stream tab is waited for before the specs are
		// read.
		Phone.waitFor(() -> tabs.getSpecByTag("stream") != null);
		// The shadow keeps its specs in a private field, read here by reflection.
		List<TabHost.TabSpec> specs = ReflectionHelpers.getField(tabs, "tabSpecs");
		for (TabHost.TabSpec spec : specs)
			System.out.println("tab: " + Shadows.shadowOf(spec).getIndicatorLabel());

		// The tab host starts a tab's activity from its content intent.
		Activity categories = Phone.open(Shadows.shadowOf(tabs.getSpecByTag("categories")).getContentAsIntent());
		final ListView list = ((android.app.ListActivity) categories).getListView();
		Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			System.out.println("category: " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.categoryText)).getText());

		Shadows.shadowOf(list).performItemClick(0);
		final Activity browse = Phone.openNext(categories);
		// Waits until the first show title slot exists and has text, which marks the category's
		// shows as loaded.
		Phone.waitFor(() -> browse.findViewById(R.id.show1title) != null
				&& ((TextView) browse.findViewById(R.id.show1title)).getText().length() > 0);
		int[] titles = { R.id.show1title, R.id.show2title, R.id.show3title };
		for (int id : titles) {
			TextView title = (TextView) browse.findViewById(id);
			// Unused title slots are missing or empty and are skipped.
			if (title != null && title.getText().length() > 0)
				System.out.println("show: " + title.getText());
		}

		System.out.println("tap: " + ((TextView) browse.findViewById(R.id.show1title)).getText());
		// The show opens from its image, not from the title text printed above.
		browse.findViewById(R.id.showImage1).performClick();
		final Activity show = Phone.openNext(browse);
		// Selects the first tab of the show screen, which holds the episode list read below.
		Phone.showTab(show, 0);
		final ListView episodes = (ListView) show.findViewById(android.R.id.list);
		Phone.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > 0);
		for (int i = 0; i < episodes.getAdapter().getCount(); i++) {
			android.view.View row = episodes.getAdapter().getView(i, null, episodes);
			System.out.println("episode: " + ((TextView) row.findViewById(R.id.text1)).getText() + " | " + ((TextView) row.findViewById(R.id.text2)).getText());
		}
	}
}
