/*
 * Tests of actions that leave the app or list extras: the external player, PDF episodes, episode
 * and show extras, links, and the contact tab. They reuse DownloadTest's static helpers for menus
 * and for opening episodes. Outgoing intents are taken from Robolectric's started-activity queue
 * instead of being launched. Extras and links lists are adapters of Map rows read by their "title"
 * key.
 */
package tv.wizzard.android.corelib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tv.wizzard.android.corelib.DownloadTest.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** External player, PDF episodes, episode and show extras, links, contact actions. */
public class ExtrasTest extends Phone {

	private LSRootActivity root;

	@Before
	public void open() throws Exception {
		root = Phone.openShow(Phone.SHOW_DEST_ID);
	}

	static Intent started() {
		// Removes the next started intent from the queue, so each call consumes one; null when
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ListView rows(Activity a) throws Exception {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The list fills later, so this waits for an adapter with at least one row.
		Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((Map<String, String>) list.getAdapter().getItem(i)).get("title"));
		return titles;
	}

	static void tap(ListView list, String title) {
		int i = titles(list).indexOf(title);
		// The position is passed as the id too; a missing title gives index −1.
		list.performItemClick(null, i, i);
	}

	@Test
	public void openExternallySendsMediaToPlayer() throws Exception {
		menu(root, R.id.install_show);
		Activity locked = openEpisode(root, "Premium members episode");
		// A locked episode shows the lock toast and starts nothing.
		menu(locked, R.id.menu_episode_launchexternal);
		assertTrue(toast().startsWith("This episode is locked."));
		assertNull(started());

		menu(openEpisode(root, "Two-quality audio special"), R.id.menu_episode_launchexternal);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/*", view.getType());
		assertTrue(view.getDataString().endsWith("/files/mb-101.mp3"));
	}

	@Test
	public void pdfEpisodeIsDownloadedAndOpenedInViewer() throws Exception {
		openEpisode(root, "Printable handout").findViewById(R.id.pdf_open).performClick();
		// Peeks so the intent stays queued for started() to take.
		Phone.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent view = started();
		assertEquals("application/pdf", view.getType());
		File pdf = new File(view.getData().getPath());
		assertTrue(pdf.getPath().endsWith("/wizzapp/view_pdf.pdf"));
		// ISO-8859-1 maps each byte to one character, so the first four characters are the file's
		// first four bytes.
		assertEquals("%PDF", new String(java.nio.file.Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));
	}

	@Test
	public void episodeExtrasOpenWallpaperAndLinks() throws Exception {
		menu(root, R.id.install_show);
		menu(openEpisode(root, "Premium members episode"), R.id.menu_episode_extras);
		assertTrue(toast().startsWith("This episode is locked."));
		assertNull(started());

		Activity episode = openEpisode(root, "Two-quality audio special");
		menu(episode, R.id.menu_episode_extras);
		ListView extras = rows(Phone.openNext(episode));
		assertEquals(Arrays.asList("Play Bonus Content", "View PDF", "View Wallpaper", "Episode Links", "Version: 1.0"), titles(extras));
		tap(extras, "View Wallpaper");
		assertTrue(started().getDataString().endsWith("/files/wallpaper-101.png"));
		tap(extras, "Episode Links");
		Intent linksIntent = started();
		// The links screen is opened for the episode's show, 1001.
		assertEquals("the episode's show", 1001, linksIntent.getLongExtra("destId", 0));
		ListView links = rows(Phone.open(linksIntent));
		assertEquals(Arrays.asList("show notes", "our sponsor"), titles(links));
		tap(links, "our sponsor");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/pages/sponsor.html"));
	}

	@Test
	public void showExtrasLeadToAllEpisodeExtras() throws Exception {
		menu(root, R.id.install_show);
		menu(root, R.id.menu_list_extras);
		ListView extras = rows(Phone.openNext(root));
		assertEquals(Arrays.asList("Play Bonus Content", "View PDF", "View Wallpaper", "View All Episode Extras"), titles(extras));
		tap(extras, "View All Episode Extras");
		List<String> all = titles(rows(Phone.open(started())));
		int first = all.indexOf("Two-quality audio special");
		// The four entries right after the episode's own row are its extras.
		assertEquals(Arrays.asList("Play Bonus Content", "View PDF", "View Wallpaper", "Episode Links"), all.subList(first + 1, first + 5));
		assertTrue(all.contains("Text-only announcement"));
		assertFalse(all.contains("Premium members episode"));
	}

	@Test
	public void contactTabActions() throws Exception {
		Phone.showTab(root, 1);
		ListView contact = rows(root);
		List<String> uris = new ArrayList<>();
		for (String title : titles(contact)) {
			tap(contact, title);
			Intent sent = started();
			// Email goes through a chooser, so the first address of the wrapped intent is read.
			// Other actions have their local server prefix stripped, which makes the comparison
			// independent of the port.
			uris.add(sent.getAction().equals(Intent.ACTION_CHOOSER)
					? ((Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
					: sent.getDataString().replaceFirst("^http://127.0.0.1:\\d+", ""));
		}
		assertEquals("tel:555-0101", uris.get(0));
		assertEquals("hello@morningbrew.example", uris.get(1));
		assertEquals("http://twitter.com/morningbrew", uris.get(2));
		assertEquals("/pages/morningbrew-facebook.html", uris.get(3));
		assertEquals("/pages/morningbrew.html", uris.get(4));
		// The help page's query carries the app id and version, the OS version, then the device
		// model.
		assertTrue(uris.get(5), uris.get(5).startsWith("/pages/morningbrew-help.html?app_id=morningbrew&app_version=1&os_version=35&model="));
	}
}
