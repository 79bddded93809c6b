/*
 * Adapts a cursor to a drag-and-drop list and shades each row whose sort timestamp column differs
 * from its release_timestamp. The column compared is star_sort_date unless setSortKey replaces it.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.zalnovik.dragndroplist.DragNDropCursorAdapter;

public class LibsynDragNDropCursorAdapter extends DragNDropCursorAdapter {

	/**
	 * Must name a column present in the cursor, or getColumnIndexOrThrow fails for every row.
	 */
	private String mSortKey = "star_sort_date";

	public LibsynDragNDropCursorAdapter(Context context, int layout,
			Cursor cursor, String[] from, int[] to, int handler) {
		super(context, layout, cursor, from, to, handler);
	}

	/**
	 * Overriding the DragNDropCursorAdapter getView allows us to make row
	 * adjustments at this level - adding color styling in this case for
	 * resorted rows
	 */
	
	@Override
	public View getView(int position, View view, ViewGroup group) {
		View theView = super.getView(position, view, group);
		Cursor theItem = (Cursor) super.getItem(position);
		long sortTimestamp = theItem.getLong(theItem.getColumnIndexOrThrow(mSortKey));
		long timestamp = theItem.getLong(theItem.getColumnIndexOrThrow("release_timestamp"));
		// For example, 2000 against 1000 gives the grey #FF555555 background, while equal values
		// give black, so recycled views never keep a stale colour.
		if (sortTimestamp != timestamp) {
			theView.setBackgroundColor(Color.parseColor("#FF555555"));
		} else {
			theView.setBackgroundColor(Color.BLACK);
		}

		return theView;
	}
	
	public void setSortKey(String episodeSortKey) {
		this.mSortKey = episodeSortKey;
	}


}
