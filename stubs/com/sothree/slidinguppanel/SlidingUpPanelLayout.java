// Stand-in for com.sothree.slidinguppanel.SlidingUpPanelLayout (AndroidSlidingUpPanel, pre-2.0 API):
// a ViewGroup with exactly two children, the main content and then the panel. The panel sits at the
// bottom. Collapsed, it shows its top part down to the bottom of its child that holds the drag view
// (the whole panel if there is no such visible child); expanded, it shows the whole panel over the
// content. The main content fills the space above the collapsed panel. When sliding is enabled, a click
// on the drag view toggles the panel, an upward drag on it opens it and a downward one closes it (no
// animation); the listener then gets onPanelSlide (offset 1 = expanded, 0 = collapsed) followed by
// onPanelExpanded or onPanelCollapsed.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

public class SlidingUpPanelLayout extends ViewGroup {

	public interface PanelSlideListener {
		public void onPanelSlide(View panel, float slideOffset);
		public void onPanelCollapsed(View panel);
		public void onPanelExpanded(View panel);
		public void onPanelAnchored(View panel);
	}

	private View mDragView;
	private boolean mSlidingEnabled = true;
	private boolean mExpanded;
	private PanelSlideListener mListener;
	private float mDownY;

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragView(View dragView) {
		if (mDragView != null) {
			mDragView.setOnClickListener(null);
			mDragView.setOnTouchListener(null);
		}
		mDragView = dragView;
		if (dragView != null) {
			dragView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggle();
				}
			});
			final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			dragView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent e) {
					if (e.getAction() == MotionEvent.ACTION_DOWN) {
						mDownY = e.getRawY();
					} else if (e.getAction() == MotionEvent.ACTION_UP && Math.abs(e.getRawY() - mDownY) > slop) {
						// A drag, not a click: up opens, down closes.
						if ((e.getRawY() < mDownY) != mExpanded) {
							toggle();
						}
						v.setPressed(false);
						return true;
					}
					return false;
				}
			});
		}
	}

	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mListener = listener;
	}

	private void toggle() {
		if (!mSlidingEnabled || getChildCount() != 2) {
			return;
		}
		mExpanded = !mExpanded;
		requestLayout();
		View panel = getChildAt(1);
		if (mListener != null) {
			mListener.onPanelSlide(panel, mExpanded ? 1f : 0f);
			if (mExpanded) {
				mListener.onPanelExpanded(panel);
			} else {
				mListener.onPanelCollapsed(panel);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getChildCount() != 2) {
			throw new IllegalStateException("SlidingUpPanelLayout must have exactly 2 children");
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int w = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int h = height - getPaddingTop() - getPaddingBottom();
		getChildAt(0).measure(w, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		int lpHeight = getChildAt(1).getLayoutParams().height;
		getChildAt(1).measure(w, lpHeight == LayoutParams.MATCH_PARENT ? MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
				: lpHeight >= 0 ? MeasureSpec.makeMeasureSpec(Math.min(lpHeight, h), MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View main = getChildAt(0);
		View panel = getChildAt(1);
		int left = getPaddingLeft(), top = getPaddingTop();
		int right = r - l - getPaddingRight(), bottom = b - t - getPaddingBottom();
		int panelHeight = panel.getMeasuredHeight();
		// Lay the panel out once so that the position of the drag view's row inside it is known.
		panel.layout(left, bottom - panelHeight, right, bottom);
		int collapsed = collapsedHeight(panel);
		int shown = mExpanded ? panelHeight : collapsed;
		panel.layout(left, bottom - shown, right, bottom - shown + panelHeight);
		int mainHeight = Math.max(0, bottom - top - collapsed);
		if (main.getMeasuredHeight() != mainHeight) {
			main.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(mainHeight, MeasureSpec.EXACTLY));
		}
		main.layout(left, top, right, top + mainHeight);
	}

	// Height of the panel down to the bottom of its direct child that holds the drag view.
	private int collapsedHeight(View panel) {
		View row = mDragView;
		while (row != null && row.getParent() != panel) {
			ViewParent parent = row.getParent();
			row = parent instanceof View ? (View) parent : null;
		}
		if (row == null || row.getVisibility() == GONE) {
			return panel.getMeasuredHeight();
		}
		return Math.min(row.getBottom(), panel.getMeasuredHeight());
	}
}
