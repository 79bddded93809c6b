package tv.wizzard.android.corelib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * This is the layout for a Show Object.
 * It is responsible for positioning the Show Image (square)
 * And the Title and Install elements.
 */
public class LSShowLayout extends ViewGroup {

	/**
	 * Height of the Title
	 */
	private int mTitleHeight = 20;
	
	/**
	 * Amount of padding around the icon, derived from the layout height. 
	 */
	private int mIconPadding = 10;
	
	public LSShowLayout(Context context) {
		super(context);
	}
	
	public LSShowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		try {
			TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.LSShowLayout);
			// Read as an int, with the current 20 as the default; the setter calls requestLayout
			// only if the value changes.
			setTitleHeight(attributes.getInt(R.styleable.LSShowLayout_titleHeight, mTitleHeight));

			// release
			attributes.recycle();
		} catch (RuntimeException ex) {
			throw ex;
		}
		
	}
	
	public LSShowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public int getTitleHeight() {
		return mTitleHeight;
	}
	
	public void setTitleHeight(int titleHeight) {
		if (titleHeight != mTitleHeight) {
			mTitleHeight = titleHeight;
			requestLayout();
		}
	}	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered, but never less than the suggested minimum; children are not
        // measured here.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
		
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        
        setMeasuredDimension(w, h );

	}

	/**
	 * Padding is recomputed from the height before any child is placed: 140 px tall gives 140 / 7
	 * = 20.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// padding scales with the height of the element
		mIconPadding = (b - t) / 7;
		
		final int childCount = getChildCount();

		// layout our children
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// Children are matched by their String tag; a child with no tag or any other tag
				// is not laid out.
				String tag = (String)child.getTag();

				if (tag != null) {
					if (tag.equals("show_image_id")) {
						onLayoutImage(child, changed, l, t, r, b);
					} else if (tag.equals("show_title_id")) {
						onLayoutTitle(child, changed, l, t, r, b);
					} else if (tag.equals("show_install_id")) {
						onLayoutInstall(child, changed, l, t, r, b);
					}
				}
			}
		}
	}	
	
	/**
	 * Draw the showImage. It is always a square with a side of
	 * height - padding - title height
	 */	
	private void onLayoutImage(View child, boolean changed, int l, int t, int r, int b) {
		// Example with height 140, padding 20 and title 20: inner 120, image 100 x 100, left edge
		// 20 + 10 = 30, top 20.
		int innerHeight = b - t - mIconPadding;
		int showImageHeight = innerHeight - mTitleHeight;
		int showImageWidth = showImageHeight;

		int showImageLeftEdge = mIconPadding + mTitleHeight / 2;
		int showImageTopEdge = mIconPadding;		
        child.layout(showImageLeftEdge, showImageTopEdge, 
        		showImageLeftEdge + showImageWidth, showImageTopEdge + showImageHeight);
			
	}

	/**
	 * Draw the title
	 */
	private void onLayoutTitle(View child, boolean changed, int l, int t, int r, int b) {
		// The title fills the bottom strip, title height tall, in this view's own coordinates:
		// with height 140 and title 20 it spans 120 to 140.
		child.layout(mIconPadding, b - t - mTitleHeight, r - l, b - t);
		
		// Only an exact TextView is centred; a subclass of TextView keeps its own gravity.
		if (child.getClass().equals(TextView.class)) {
            // set the alignment so that it shows in this box
            ((TextView)child).setGravity(Gravity.LEFT);							
            ((TextView)child).setGravity(Gravity.CENTER);
		}
	}

	/**
	 * Draw the install graphic
	 */
	private void onLayoutInstall(View child, boolean changed, int l, int t, int r, int b) {
		// square of twice the padding, centred on the image's left edge, at the top
		int installIconDim = mIconPadding * 2;
		// The square is centred on the image's left edge: padding 20 and title 20 give a side of
		// 40, left edge 30 - 20 = 10, spanning 10 to 50 across and 0 to 40 down.
		int installIconLeftEdge = mIconPadding + mTitleHeight / 2 - (installIconDim / 2);
        child.layout(installIconLeftEdge, 0, installIconLeftEdge + installIconDim, installIconDim);
	}	
	
}
