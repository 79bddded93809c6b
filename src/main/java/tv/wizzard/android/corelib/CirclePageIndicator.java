/*
 * Binding a ViewPager through setViewPager makes this view the pager's only page-change listener,
 * and each callback is passed on to the listener given to setOnPageChangeListener. The dot count
 * is read from the adapter at every measure and draw, so adapter changes appear once
 * notifyDataSetChanged or another layout or redraw runs. Only page selection triggers a redraw.
 */
package tv.wizzard.android.corelib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound ViewPager, the current one filled,
 * the others stroked, centred horizontally. Needs no resources.
 */
public class CirclePageIndicator extends View implements PageIndicator {
	private static final float RADIUS_DP = 4f;
	private static final float STROKE_DP = 1f;
	private static final float GAP_DP = 8f;
	private static final int FILL_COLOR = 0xFFFFFFFF;
	private static final int STROKE_COLOR = 0xFFDDDDDD;

	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mRadius, mGap;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = RADIUS_DP * density;
		mGap = GAP_DP * density;
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(FILL_COLOR);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(STROKE_COLOR);
		mPaintStroke.setStrokeWidth(STROKE_DP * density);
	}

	/** Page count of the bound pager's current adapter, read on every use */
	private int getCount() {
		if (mViewPager == null)
			return 0;
		PagerAdapter adapter = mViewPager.getAdapter();
		return (adapter == null) ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;

		// Clamped so that a shrunken adapter still leaves one dot filled.
		int current = Math.min(mViewPager.getCurrentItem(), count - 1);
		float step = 2 * mRadius + mGap;
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		// With density 1 the step is 16px. Three pages in a 100px content width make a 40px row,
		// so the first centre is 30 + 4 = 34, and the dots sit at 34, 50 and 66.
		float left = getPaddingLeft() + (width - (count * step - mGap)) / 2 + mRadius;
		// Offset by the stroke width so the top of a stroked circle is not clipped.
		float cy = getPaddingTop() + mRadius + mPaintStroke.getStrokeWidth();

		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			canvas.drawCircle(cx, cy, mRadius, (i == current) ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width: take what is offered (the count may change with only an invalidate())
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			int count = getCount();
			// A full step per page plus one pixel is slightly more than the drawn row, so the row
			// still fits after the int cast.
			width = (int) (getPaddingLeft() + getPaddingRight() + count * (2 * mRadius + mGap) + 1);
		}

		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom()
				+ 2 * (mRadius + mPaintStroke.getStrokeWidth()));
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Rebinding the same pager does nothing, which avoids a needless relayout.
		if (mViewPager == view)
			return;
		// Clears the old pager's listener so it stops calling this view.
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(null);
		mViewPager = view;
		// This replaces any listener set on the pager directly, so others must be registered on
		// this view instead.
		if (mViewPager != null)
			mViewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// setViewPager(null, position) reaches this check and throws.
		if (mViewPager == null)
			throw new IllegalStateException("ViewPager has not been bound.");
		mViewPager.setCurrentItem(item);
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// Scroll offsets are ignored, so the filled dot jumps only when a page is selected.
		invalidate();
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
