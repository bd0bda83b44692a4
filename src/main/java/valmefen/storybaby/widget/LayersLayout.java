/*
 * Sees touches before its children do. For a drag that began on the ViewFlow and turns mostly
 * sideways, it asks the flow's parent chain not to intercept, so the horizontal swipe reaches the
 * flow. Its own intercept decision is left to LinearLayout unchanged.
 */
package valmefen.storybaby.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds a list whose header has a ViewFlow. A drag that starts on the flow and goes more
 * sideways than up or down is kept from the list, so the flow swipes instead of the list
 * scrolling.
 */
public class LayersLayout extends LinearLayout {
	private final int touchSlop;
	private ViewFlow viewFlow;
	private boolean onFlow;
	private float downX;
	private float downY;

	public LayersLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setViewFlow(ViewFlow viewFlow) {
		this.viewFlow = viewFlow;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (viewFlow != null) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				Rect rect = new Rect();
				// A hidden flow never counts as touched.
				onFlow = viewFlow.isShown() && viewFlow.getGlobalVisibleRect(rect)
						&& rect.contains((int) ev.getRawX(), (int) ev.getRawY());
				downX = ev.getX();
				downY = ev.getY();
			} else if (onFlow && ev.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = Math.abs(ev.getX() - downX);
				// With a touch slop of 16, a move of 20 sideways and 10 down claims the gesture
				// for the flow; 20 sideways and 25 down does not.
				if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
					viewFlow.getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
