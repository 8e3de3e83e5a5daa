/*
 * Passes scroll and layout events on to an optional delegate after the superclass has handled
 * them. The delegate receives the new and old scroll offsets on each scroll, and the view's bounds
 * after each layout pass.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells its delegate when it scrolls and when its layout completes, so
 * the tab strip can show or hide its scroll arrows.
 */
public class TrackingHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Both callbacks pass the view itself, so one delegate can serve several scroll views.
	 */
	public interface TrackingHorizontalScrollViewDelegate {
		void TrackingHorizontalScrollViewChanged(TrackingHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);

		void TrackingHorizontalScrollViewLayoutComplete(TrackingHorizontalScrollView scrollView, int l, int t, int r, int b);
	}

	private TrackingHorizontalScrollViewDelegate delegate;

	public TrackingHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDelegate(TrackingHorizontalScrollViewDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Without a delegate, events are simply not forwarded.
		if (delegate != null) {
			delegate.TrackingHorizontalScrollViewChanged(this, l, t, oldl, oldt);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The superclass lays out the children first, so the delegate sees final sizes and
		// positions.
		super.onLayout(changed, l, t, r, b);
		if (delegate != null) {
			delegate.TrackingHorizontalScrollViewLayoutComplete(this, l, t, r, b);
		}
	}
}
