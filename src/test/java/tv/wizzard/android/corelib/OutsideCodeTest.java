package tv.wizzard.android.corelib;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's screens over the stand-in for outside code's drag-and-drop list. */
public class OutsideCodeTest extends Phone {

	/** Dragging a Starred row by its handle reorders the list, and the new order is stored. */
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
		// getChildAt only returns rows once the list is laid out, which starred waits for.
		View row = list.getChildAt(0), handle = row.findViewById(R.id.reorder_control), target = list.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// The handle's top is relative to its row, so the row's top is added to reach list
		// coordinates.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
		float dropY = target.getTop() + target.getHeight() / 2f;
		// All three events share down time t; the finger moves to the second row's center and
		// lifts there.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, dropY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, dropY, 0));

		List<String> moved = Arrays.asList("Episode 30: the daily roundup", "Episode 29: the daily roundup", "Two-quality audio special");
		assertEquals(moved, rowTitles(list));
		// A freshly opened Starred tab reads the stored order, which shows the move was saved.
		assertEquals(moved, rowTitles(starred()));
	}

	/** The catalog's Starred tab, its list laid out. */
	private static ListView starred() throws Exception {
		NetworkStarListActivity star = Phone.open(new Intent(RuntimeEnvironment.getApplication(), NetworkStarListActivity.class));
		ListView list = (ListView) star.findViewById(R.id.netEpisodeList);
		// Waits for at least two laid-out rows, since the drag uses rows 0 and 1.
		Phone.waitFor(() -> list.getChildCount() > 1);
		return list;
	}
}
