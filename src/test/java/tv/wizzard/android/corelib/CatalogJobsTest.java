/*
 * Tests of catalog jobs started from the launcher's tabs: links on the featured web page, category
 * and All Shows browsing, adding and removing shows in My Shows, and the contact rows. Each test
 * opens a tab's Activity through Phone, acts on it, and checks the Intent it starts, the dialog it
 * shows, or what the show and episode tables hold afterwards. The titles helper reads up to nine
 * title slots of a browse screen; episodeCount counts a show's stored episodes straight from
 * EpisodeDbAdapter.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Catalog-level jobs from the launcher's tabs: featured pages, browse, add/remove a show, contact. */
public class CatalogJobsTest extends Phone {

	/** Opens the launcher and starts the activity of one of its tabs, as the tab host would. */
	@Test
	public void featuredLinksOpenFreeShowBuyPaidShowAndSearch() throws Exception {
		Activity featured = openTab("Featured");
		WebView web = (WebView) featured.findViewById(R.id.webview);
		// Downloads the page the WebView last loaded and collects its href values in page order;
		// the test then uses the first, third and last link.
		String page = org.apache.commons.io.IOUtils.toString(new URL(Shadows.shadowOf(web).getLastLoadedUrl()), "UTF-8");
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		while (m.find())
			links.add(m.group(1));
		WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
		String plain = Phone.backend() + "/pages/network.html";
		// A plain page URL is not taken over: the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(web, plain));
		assertEquals(plain, Shadows.shadowOf(web).getLastLoadedUrl());

		// The first link opens show 1001 in an LSRootActivity.
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(0)));
		Intent next = Shadows.shadowOf(featured).getNextStartedActivity();
		assertEquals(LSRootActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1001, next.getIntExtra("destId", 0));
		Activity show = Phone.open(next);
		Phone.showTab(show, 0);
		final ListView episodes = (ListView) show.findViewById(android.R.id.list);
		Phone.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() > 0);
		assertEquals("Morning Brew Radio", new LSShow(featured, 1001).getTitle());

		// The third link is a paid show: a "Coming Soon" dialog, no started Activity, and install
		// position -1, meaning the show is not added.
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(2)));
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Coming Soon", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(Shadows.shadowOf(featured).getNextStartedActivity());
		assertEquals(-1, new LSShow(featured, 1003).getInstallPosition());

		// The last link starts a search: CategoryListActivity with SearchRequested set to 1.
		assertTrue(client.shouldOverrideUrlLoading(web, links.get(links.size() - 1)));
		next = Shadows.shadowOf(featured).getNextStartedActivity();
		assertEquals(CategoryListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("SearchRequested", 0));
		Phone.open(next);
	}

	@Test
	public void categoriesOpenTheirShowsAndAllShowsListsEveryShow() throws Exception {
		ListActivity categories = openTab("categories");
		final ListView list = categories.getListView();
		// The backend replacement serves three categories; the first, Comedy, counts two shows.
		Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		View comedy = list.getAdapter().getView(0, null, list);
		assertEquals("Comedy", ((TextView) comedy.findViewById(R.id.categoryText)).getText().toString());
		assertEquals("2", ((TextView) comedy.findViewById(R.id.categoryCount)).getText().toString());

		Shadows.shadowOf(list).performItemClick(0);
		final Activity browse = Phone.openNext(categories);
		Phone.waitFor(() -> titles(browse).size() == 2);
		assertEquals("Comedy", ((TextView) browse.findViewById(R.id.category_page_title)).getText().toString());
		assertEquals(Arrays.asList("Morning Brew Radio", "Laugh Track Premium"), titles(browse));

		LSCatalogBrowseShowActivity all = Phone.allShows();
		assertEquals(Arrays.asList("Morning Brew Radio", "Tech Talk Weekly", "Laugh Track Premium", "History Hour"), titles(all));
		// Four shows fill a single pager page.
		assertEquals(1, ((ViewPager) all.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void plusBadgeAddsShowsToMyShowsAndMinusBadgeRemovesOneWithItsEpisodes() throws Exception {
		LSCatalogBrowseShowActivity all = Phone.allShows();
		// added in an order other than the catalog's (and the table's): My Shows keeps the order of adding
		all.findViewById(R.id.installShow2).performClick();
		all.findViewById(R.id.installShow1).performClick();
		Phone.openShow(1002);
		// Opening the show stores its episodes, so the later removal has rows to delete.
		assertTrue(episodeCount(1002) > 0);

		final Activity mine = openTab("installed");
		Phone.waitFor(() -> titles(mine).size() == 2);
		assertEquals(Arrays.asList("Tech Talk Weekly", "Morning Brew Radio"), titles(mine));

		// In My Shows the first slot is now Tech Talk Weekly.
		mine.findViewById(R.id.installShow1).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove \"Tech Talk Weekly\"", Shadows.shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the work queued on the main looper so any change the negative button made would
		// show before the check.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Declined: the show keeps install position 0.
		assertEquals(0, new LSShow(mine, 1002).getInstallPosition());

		mine.findViewById(R.id.installShow1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> titles(mine).equals(Arrays.asList("Morning Brew Radio")));
		assertEquals(-1, new LSShow(mine, 1002).getInstallPosition());
		assertEquals(0, new LSShow(mine, 1001).getInstallPosition());
		// Confirmed: the show leaves My Shows, Morning Brew Radio moves to position 0, and its
		// episodes are deleted.
		assertEquals(0, episodeCount(1002));
	}

	@Test
	public void contactRowsStartCallMailTwitterFacebookAndWebsite() throws Exception {
		Activity contact = openTab("contact");
		ListView list = (ListView) contact.findViewById(android.R.id.list);
		String base = Phone.backend();
		// Expected prefix of each row's data URI; index 1 is the mail row, checked through its
		// chooser instead.
		String[] expected = { "tel:555-0100", "mailto", "http://twitter.com/wizzardnet", base + "/pages/network-facebook.html", base + "/pages/network.html",
				base + "/pages/network-help.html?app_id=dordavo&app_version=" };
		assertEquals(6, list.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			Shadows.shadowOf(list).performItemClick(i);
			Intent next = Shadows.shadowOf(contact).getNextStartedActivity();
			if (i == 1) {
				assertEquals(Intent.ACTION_CHOOSER, next.getAction());
				Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals("network@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			} else
				assertEquals(expected[i], next.getDataString().substring(0, Math.min(expected[i].length(), next.getDataString().length())));
		}
	}

	/**
	 * Reads the nine show title slots in order and skips any that are missing or empty.
	 */
	private static List<String> titles(Activity a) {
		List<String> out = new ArrayList<String>();
		int[] ids = { R.id.show1title, R.id.show2title, R.id.show3title, R.id.show4title, R.id.show5title, R.id.show6title, R.id.show7title, R.id.show8title, R.id.show9title };
		for (int id : ids) {
			TextView t = (TextView) a.findViewById(id);
			if (t != null && t.getText().length() > 0)
				out.add(t.getText().toString());
		}
		return out;
	}

	private static int episodeCount(int destId) {
		EpisodeDbAdapter db = new EpisodeDbAdapter(RuntimeEnvironment.getApplication());
		db.open();
		// FILTER_ALL counts every stored episode of the show; the cursor is closed before
		// returning.
		Cursor c = db.fetchAll(new LSShow(RuntimeEnvironment.getApplication(), destId), EpisodeDbAdapter.FILTER_ALL);
		int n = c.getCount();
		c.close();
		return n;
	}
}
