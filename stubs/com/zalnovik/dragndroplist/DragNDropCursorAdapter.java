// Stand-in for com.zalnovik.dragndroplist.DragNDropCursorAdapter (a renamed copy of the DragNDropList
// library's cursor adapter): a v4 SimpleCursorAdapter whose rows can be reordered by DragNDropListView.
// It keeps a permutation of cursor positions; getView/getItem/getItemId follow the moved order.
// The permutation is reset whenever the cursor changes (changeCursor goes through swapCursor).
package com.zalnovik.dragndroplist;

import java.util.ArrayList;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class DragNDropCursorAdapter extends SimpleCursorAdapter implements DragNDropAdapter {

	private final int mHandler;
	private ArrayList<Integer> mOrder;

	public DragNDropCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int handler) {
		super(context, layout, cursor, from, to, 0);
		mHandler = handler;
	}

	// Cursor position shown at the given list position.
	private int map(int position) {
		int count = getCount();
		if (mOrder == null || mOrder.size() != count) {
			mOrder = new ArrayList<Integer>(count);
			for (int i = 0; i < count; i++) {
				mOrder.add(i);
			}
		}
		return (position >= 0 && position < count) ? mOrder.get(position) : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(map(position), convertView, parent);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(map(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(map(position));
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		mOrder = null;
		return super.swapCursor(newCursor);
	}

	@Override
	public int getDragHandler() {
		return mHandler;
	}

	@Override
	public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
	}

	@Override
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
		map(0);
		if (startPosition < 0 || startPosition >= mOrder.size() || endPosition < 0 || endPosition >= mOrder.size()) {
			return;
		}
		mOrder.add(endPosition, mOrder.remove(startPosition));
		notifyDataSetChanged();
	}
}
