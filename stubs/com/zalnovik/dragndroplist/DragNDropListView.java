// Stand-in for com.zalnovik.dragndroplist.DragNDropListView (a renamed copy of the DragNDropList library's
// list): a ListView whose rows can be dragged by their handle view (DragNDropAdapter.getDragHandler()).
// A touch that starts on a handle picks the row up (onItemDrag to the adapter, then the listener), a
// snapshot of the row follows the finger, and on release over another position the adapter's onItemDrop
// runs first (so getItem(endPosition) is already the dropped row), then the listener's.
package com.zalnovik.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

	public static interface OnItemDragNDropListener {
		public void onItemDrag(DragNDropListView parent, View view, int position, long id);
		public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
	}

	private DragNDropAdapter mAdapter;
	private OnItemDragNDropListener mListener;

	private View mDragView;
	private Bitmap mDragBitmap;
	private int mStartPosition = INVALID_POSITION;
	private long mDragId;
	private int mGrabOffset;
	private int mDragY;
	private final Paint mPaint = new Paint();

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter) {
		mAdapter = adapter;
		setAdapter(adapter);
	}

	public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragView == null) {
			return super.onTouchEvent(ev);
		}
		mDragY = Math.max(0, Math.min(getHeight() - 1, (int) ev.getY()));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_UP:
			stopDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		default:
			invalidate();
		}
		return true;
	}

	// Picks up the row under (x, y) if the point lies on that row's handle view.
	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (mAdapter == null || position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row == null ? null : row.findViewById(mAdapter.getDragHandler());
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		int left = 0, top = 0;
		for (View v = handle; v != this; v = (View) v.getParent()) {
			left += v.getLeft() - v.getScrollX();
			top += v.getTop() - v.getScrollY();
		}
		if (x < left || x >= left + handle.getWidth() || y < top || y >= top + handle.getHeight()) {
			return false;
		}
		mDragView = row;
		mStartPosition = position;
		mDragId = mAdapter.getItemId(position);
		mGrabOffset = y - row.getTop();
		mDragY = y;
		mDragBitmap = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		row.setVisibility(INVISIBLE);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mAdapter.onItemDrag(this, row, position, mDragId);
		if (mListener != null) {
			mListener.onItemDrag(this, row, position, mDragId);
		}
		return true;
	}

	private void stopDrag(boolean drop) {
		View view = mDragView;
		int start = mStartPosition;
		view.setVisibility(VISIBLE);
		mDragView = null;
		mDragBitmap.recycle();
		mDragBitmap = null;
		mStartPosition = INVALID_POSITION;
		invalidate();
		if (!drop) {
			return;
		}
		int end = pointToPosition(getWidth() / 2, mDragY);
		if (end == INVALID_POSITION) {
			View first = getChildAt(0);
			end = (first != null && mDragY < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		if (end == INVALID_POSITION || end == start) {
			return;
		}
		mAdapter.onItemDrop(this, view, start, end, mDragId);
		if (mListener != null) {
			mListener.onItemDrop(this, view, start, end, mDragId);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			mPaint.setAlpha(200);
			canvas.drawBitmap(mDragBitmap, mDragView.getLeft(), mDragY - mGrabOffset, mPaint);
		}
	}
}
