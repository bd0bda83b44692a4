/*
 * Pages through adapter views horizontally by keeping only a window of children: the current view
 * plus up to sideBuffer on each side. Children are laid out one width apart and scrolled so the
 * current one fills the view. Swipes and the auto-flow runnable call snapToScreen, whose Scroller
 * the step runnable advances every 16 ms. When the scroll stops, current moves by the screens
 * passed and resetViews rebuilds the window around it. updateIndicator keeps a CircleFlowIndicator
 * in step, and a tap is reported through performItemClick.
 */
package valmefen.storybaby.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.valmefen.android.storybaby.R;

/**
 * Shows one adapter view at a time, side by side with its neighbours (sidebuffer on each side),
 * and moves between them by swiping or, after startAutoFlow, every timeSpan ms. For an endless
 * adapter, setViewCount gives the real number of items: item clicks and the indicator use
 * position % viewCount.
 */
public class ViewFlow extends AdapterView<Adapter> {
	/**
	 * Fling speed, in px per second, above which a release moves one screen in the fling's
	 * direction, whatever the offset.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Adapter adapter;
	private int sideBuffer;
	/**
	 * 0 means the adapter's own count is the real count.
	 */
	private int viewCount;
	// Adapter position shown, and the index of its child.
	private int current;
	private int currentScreen;
	/**
	 * -1 when no snap is pending. onLayout leaves the scroll alone while it is set.
	 */
	private int nextScreen = -1;
	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;
	private CircleFlowIndicator indicator;
	private long timeSpan = 3000;
	private boolean autoFlow;

	private final Runnable flow = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself whether or not it moved, so auto flow continues until a touch
			// removes it.
			if (getChildCount() > 1) snapToScreen(currentScreen + 1);
			postDelayed(this, timeSpan);
		}
	};

	// Moves the scroll one step every frame; at the end the screen reached becomes the current
	// one and the views around it are loaded.
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
				postDelayed(this, 16);
			} else if (nextScreen != -1) {
				// Snapping from child 2 to child 3 moves current on by 1 and rebuilds the window
				// around the new current.
				int moved = nextScreen - currentScreen;
				nextScreen = -1;
				if (moved != 0) {
					current += moved;
					resetViews();
				}
			}
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewFlow);
		sideBuffer = a.getInt(R.styleable.ViewFlow_sidebuffer, 2);
		a.recycle();
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		resetViews();
	}

	@Override
	public View getSelectedView() {
		return currentScreen < getChildCount() ? getChildAt(currentScreen) : null;
	}

	@Override
	public void setSelection(int position) {
		current = position;
		resetViews();
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
		updateIndicator();
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		this.indicator = indicator;
		updateIndicator();
	}

	public void setTimeSpan(long timeSpan) {
		this.timeSpan = timeSpan;
	}

	public void startAutoFlow() {
		autoFlow = true;
		removeCallbacks(flow);
		postDelayed(flow, timeSpan);
	}

	private int realCount() {
		if (viewCount > 0) return viewCount;
		return adapter == null ? 0 : adapter.getCount();
	}

	private void updateIndicator() {
		int count = realCount();
		if (indicator != null && count > 0) {
			indicator.onSwitched(current % count, count);
		}
	}

	private void resetViews() {
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count > 0) {
			// Clamped into range, so a setSelection past the end shows the last item.
			current = Math.max(0, Math.min(current, count - 1));
			int first = Math.max(0, current - sideBuffer);
			// Long arithmetic keeps current + sideBuffer + 1 from overflowing near
			// Integer.MAX_VALUE. With count 10, current 5 and sideBuffer 2: first is 3, views is
			// min(7, 5) = 5, children cover 3 to 7, and currentScreen is 2.
			int views = (int) Math.min((long) count - first, current - first + sideBuffer + 1L);
			for (int i = 0; i < views; i++) {
				// No convertView is passed, so every rebuild makes fresh views.
				View child = adapter.getView(first + i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
			currentScreen = current - first;
		}
		requestLayout();
		invalidate();
		updateIndicator();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		// An exact height wins; otherwise the tallest child sets the height.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i sits i widths from the left, so scrolling to currentScreen * width shows the
			// current child.
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// The scroll is corrected only when no drag or snap is running, so a layout pass during a
		// swipe does not make the view jump.
		if (!dragging && nextScreen == -1 && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	private void snapToScreen(int screen) {
		// Clamped to existing children, so a snap past the last loaded child stays on it.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		nextScreen = screen;
		int dx = screen * getWidth() - getScrollX();
		// Duration in ms is twice the distance, so 300 px takes 600 ms. A distance of 0 still
		// posts step, which then settles nextScreen.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		removeCallbacks(step);
		post(step);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) return false;
		if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops any snap and the auto flow, so the finger takes over from wherever the
			// scroll is.
			scroller.forceFinished(true);
			removeCallbacks(step);
			downX = lastX = x;
			dragging = false;
			removeCallbacks(flow);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				int maxScroll = (getChildCount() - 1) * getWidth();
				// Dragging is limited to the span from the first loaded child to the last.
				int scrollX = Math.max(0, Math.min(maxScroll, getScrollX() + (int) (lastX - x)));
				scrollTo(scrollX, 0);
			}
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int width = getWidth();
			// Without a fling, the nearest screen wins: with width 400 and scrollX 620, the screen
			// is (620+200)/400 = 2.
			int screen = width > 0 ? (getScrollX() + width / 2) / width : currentScreen;
			if (dragging) {
				velocityTracker.computeCurrentVelocity(1000);
				float velocity = velocityTracker.getXVelocity();
				// A positive velocity is a swipe to the right, which goes back one screen.
				if (velocity > SNAP_VELOCITY) {
					screen = currentScreen - 1;
				} else if (velocity < -SNAP_VELOCITY) {
					screen = currentScreen + 1;
				}
			}
			snapToScreen(screen);
			if (!dragging && ev.getAction() == MotionEvent.ACTION_UP) {
				// A tap opens the item in view, which a moving flow may not have made current yet.
				int position = current + nextScreen - currentScreen;
				int count = realCount();
				performItemClick(getChildAt(nextScreen), count > 0 ? position % count : position,
						adapter.getItemId(position));
			}
			dragging = false;
			// The tracker is recycled after every gesture and obtained again on the next event.
			velocityTracker.recycle();
			velocityTracker = null;
			// Auto flow resumes timeSpan ms after the finger lifts.
			if (autoFlow) postDelayed(flow, timeSpan);
			break;
		}
		return true;
	}
}
