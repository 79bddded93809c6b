package tv.wizzard.android.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 3: the app's screens over the stand-ins for outside code (drag-and-drop list, in-app purchase, sliding panel). */
public class OutsideCodeTest extends Phone {

	/** J38: dragging a Starred row by its handle reorders the list, and the new order is stored. */
	@Test
	public void draggingAStarredRowReordersTheList() throws Exception {
		Phone.allShows().findViewById(R.id.installShow1).performClick();
		ListView episodes = (ListView) Phone.openShow(1001).findViewById(android.R.id.list);
		// Settings: "Download Starred" off, so a star only stars
		PreferenceManager.getDefaultSharedPreferences(episodes.getContext()).edit().putBoolean("1001.downloadStarred", false).commit();
		for (int i = 4; i < 7; i++) // 101, 30 and 29: the row's star
			episodes.getAdapter().getView(i, null, episodes).findViewById(R.id.eplist_star_toggle).performClick();

		ListView list = starred();
		assertEquals(Arrays.asList("Episode 29: the daily roundup", "Episode 30: the daily roundup", "Two-quality audio special"), rowTitles(list));
		View row = list.getChildAt(0), handle = row.findViewById(R.id.reorder_control), target = list.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
		float dropY = target.getTop() + target.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, dropY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, dropY, 0));

		List<String> moved = Arrays.asList("Episode 30: the daily roundup", "Episode 29: the daily roundup", "Two-quality audio special");
		assertEquals(moved, rowTitles(list));
		assertEquals(moved, rowTitles(starred()));
	}

	/** J35: tapping a paid show on All Shows asks the store (Amazon here: no Google key), which answers unpaid. */
	@Test
	public void buyingAPaidShowEndsWithComingSoon() throws Exception {
		LSCatalogBrowseShowActivity browse = Phone.allShows();
		assertEquals("Laugh Track Premium", ((TextView) browse.findViewById(R.id.show3title)).getText().toString());
		browse.findViewById(R.id.showImage3).performClick();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Coming Soon", Shadows.shadowOf(dialog).getTitle().toString());
		assertNull(Shadows.shadowOf(browse).getNextStartedActivity());
		assertEquals(-1, new LSShow(browse, 1003).getInstallPosition());
	}

	/** The episode screen's panel opens and closes from its drag view, whose arrow follows. */
	@Test
	public void episodePanelOpensAndClosesFromItsDragView() throws Exception {
		LSRootActivity root = Phone.openShow(1001);
		Shadows.shadowOf((ListView) root.findViewById(android.R.id.list)).performItemClick(4); // 101, audio
		EpisodeViewActivity episode = Phone.openNext(root);
		ImageView drag = (ImageView) episode.findViewById(R.id.drag_view);
		View panel = ((android.view.ViewGroup) episode.findViewById(R.id.sliding_layout)).getChildAt(1);
		int closedTop = panel.getTop();

		drag.performClick();
		Phone.waitFor(() -> true);
		assertEquals(R.drawable.down_button, Shadows.shadowOf(drag.getDrawable()).getCreatedFromResId());
		int openTop = panel.getTop();
		assertTrue(openTop < closedTop);
		drag.performClick();
		Phone.waitFor(() -> true);
		assertEquals(R.drawable.up_button, Shadows.shadowOf(drag.getDrawable()).getCreatedFromResId());
		assertTrue(panel.getTop() > openTop);
	}

	/** The catalog's Starred tab, its list laid out. */
	private static ListView starred() throws Exception {
		NetworkStarListActivity star = Phone.open(new Intent(RuntimeEnvironment.getApplication(), NetworkStarListActivity.class));
		ListView list = (ListView) star.findViewById(R.id.netEpisodeList);
		Phone.waitFor(() -> list.getChildCount() > 1);
		return list;
	}

}
