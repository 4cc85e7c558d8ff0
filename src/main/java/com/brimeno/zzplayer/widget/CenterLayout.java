/*
 * Places each child centered in this view's measured area, shifted by the x and y offsets carried
 * in its own LayoutParams. onMeasure measures the children and sizes the view to the farthest
 * child edge plus padding. onLayout then uses those stored sizes to place each child. Children
 * marked GONE take no space and are not placed.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CenterLayout extends ViewGroup {

	public CenterLayout(Context context) {
		super(context);
	}

	public CenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CenterLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int measuredWidth;
    private int measuredHeight;

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only CenterLayout.LayoutParams pass this check, which the casts in onLayout and
		// onMeasure rely on. Other kinds are converted through generateLayoutParams.
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Wraps foreign params, keeping their width and height, with x and y left at 0.
		return new LayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);

			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();

				int childLeft = paddingLeft + lp.x;

				// A positive lp.width is a fixed size. MATCH_PARENT and WRAP_CONTENT are negative,
				// so those cases use the child's measured width.
				if (lp.width > 0) {
					// Example: measured width 400, lp.width 100 and x 10 give 0 + 10 + 150 = 160.
					// An odd gap such as 299 gives 149.5, truncated to 149. A child wider than the
					// view gets a negative offset.
					childLeft += (int) (((measuredWidth - lp.width) / 2.0));
				} else {
					childLeft += (int) ((measuredWidth - child.getMeasuredWidth()) / 2.0);
				}

				int childTop = paddingTop + lp.y;

				if (lp.height > 0) {
					childTop += (int) ((measuredHeight - lp.height) / 2.0);
				} else {
					childTop += (int) ((measuredHeight - child.getMeasuredHeight()) / 2.0);
				}

				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
						childTop + child.getMeasuredHeight());
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int maxHeight = 0;

		final int count = getChildCount();

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final LayoutParams lp = (LayoutParams) child.getLayoutParams();
				// The right edge is the child's offset plus its measured width. Centering is not
				// counted here, so the view grows to fit the farthest offset child.
				int childRight = lp.x + child.getMeasuredWidth();
				int childBottom = lp.y + child.getMeasuredHeight();

				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}

		maxWidth += paddingLeft + paddingRight;
		maxHeight += paddingTop + paddingBottom;

		maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

		// resolveSize keeps each result within an exact or at-most spec.
		setMeasuredDimension(
				resolveSize(Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(maxHeight, heightMeasureSpec));
	}

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int x;
		public int y;

		public LayoutParams(ViewGroup.LayoutParams params) {
			super(params);
		}

		public LayoutParams(int width, int height, int x, int y) {
			super(width, height);
			this.x = x;
			this.y = y;
		}

	}

}
