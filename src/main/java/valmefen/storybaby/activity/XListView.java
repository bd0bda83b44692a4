/*
 * A ListView that turns vertical drags at its ends into refresh and load-more requests. On each
 * ACTION_MOVE at the top, the header's visible height grows; at the bottom, the footer's bottom
 * margin grows. Both grow by the drag divided by PULL_RATIO. On any other action, a refresh or
 * load-more starts if the pull went past its threshold. The header or footer then springs back
 * through the Scroller, which springBack steps every 16 ms. The refreshing and loadingMore flags
 * stay set until the owner calls stopRefresh or stopLoadMore.
 */
package valmefen.storybaby.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

/**
 * ListView with a pull-down refresh header (row 0) and a load-more footer. Pulling the header
 * below its full height and letting go refreshes; pulling up past the end, or tapping the
 * footer, loads more.
 */
public class XListView extends ListView {
	/**
	 * A finger move of 18 px grows the header or footer by 10 px.
	 */
	private static final float PULL_RATIO = 1.8f;
	/**
	 * Footer bottom margin, in pixels, beyond which a release loads more.
	 */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	private static final int SCROLL_DURATION = 400;

	public interface LoadListener {
		void onRefresh();

		void onLoadMore();
	}

	private LoadListener loadListener;
	private Scroller scroller;
	// What the scroller springs back: the header height or the footer margin.
	private boolean scrollingHeader;
	/**
	 * -1 means no move has been tracked yet; the next event seen sets it.
	 */
	private float lastY = -1;
	private final Runnable springBack = new Runnable() {
		@Override
		public void run() {
			// Stops reposting once the scroll has ended, so each reset runs to completion and no
			// further.
			if (scroller.computeScrollOffset()) {
				if (scrollingHeader) {
					header.setVisibleHeight(scroller.getCurrY());
				} else {
					footer.setBottomMargin(scroller.getCurrY());
				}
				postDelayed(this, 16);
			}
		}
	};

	private XListViewHeader header;
	View headerViewContent;
	/**
	 * Full header height: the threshold past which a release refreshes, and the height the header
	 * holds while refreshing.
	 */
	int headerViewHeight;
	private TextView headerTimeView;
	private boolean refreshEnabled = true;
	private boolean refreshing = false;

	private XListViewFooter footer;
	private boolean loadMoreEnabled = false;
	private boolean loadingMore = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, new DecelerateInterpolator());

		header = new XListViewHeader(context);
		headerViewContent = header.findViewById(R.id.xlistview_header_content);
		headerTimeView = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Added before any other header, so it is row 0; it is not selectable.
		addHeaderView(header, null, false);
		getViewTreeObserver().addOnGlobalLayoutListener(
				new HeaderHeightListener(this));

		footer = new XListViewFooter(context);
		footer.setOnClickListener(new XListClickListener(this));
		// Load-more is off by default, so the footer starts hidden.
		footer.hideContent();
		addFooterView(footer, null, false);
	}

	public void setLoadListener(LoadListener loadListener) {
		this.loadListener = loadListener;
	}

	public void setRefreshEnabled(boolean enable) {
		refreshEnabled = enable;
		headerViewContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setLoadMoreEnabled(boolean enable) {
		loadMoreEnabled = enable;
		if (enable) {
			footer.showContent();
			footer.setHintState(0);
		} else {
			footer.hideContent();
		}
	}

	public void setRefreshTime(String time) {
		headerTimeView.setText(time);
	}

	public void stopRefresh() {
		// Only an active refresh is closed: the header state returns to 0 and the header springs
		// shut.
		if (refreshing) {
			refreshing = false;
			header.setHeaderState(0);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			footer.setHintState(0);
		}
	}

	void startLoadMore() {
		// A second trigger while loading is ignored, so onLoadMore fires once per load until
		// stopLoadMore.
		if (!loadMoreEnabled || loadingMore) return;
		loadingMore = true;
		footer.setHintState(2);
		if (loadListener != null) loadListener.onLoadMore();
	}

	private void startRefresh() {
		refreshing = true;
		header.setHeaderState(2);
		if (loadListener != null) loadListener.onRefresh();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If ACTION_DOWN was not seen, tracking starts at whatever event comes first.
		if (lastY == -1) lastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			// A new touch stops any spring-back in progress, so the finger takes the height as it
			// is.
			removeCallbacks(springBack);
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows on a downward drag at the top, and once open it follows the finger
			// both ways.
			if (refreshEnabled && getFirstVisiblePosition() == 0
					&& (header.getVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / PULL_RATIO);
			} else if (loadMoreEnabled && getLastVisiblePosition() == getCount() - 1
					&& (footer.getBottomMargin() > 0 || deltaY < 0)) {
				// The sign is flipped, so dragging up (negative deltaY) grows the footer margin.
				updateFooterHeight(-deltaY / PULL_RATIO);
			}
			break;
		// Up, cancel and any other action end the drag.
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (refreshEnabled && !refreshing
						&& header.getVisibleHeight() > headerViewHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			}
			if (getLastVisiblePosition() == getCount() - 1) {
				// A margin of 51 loads more; 50 does not.
				if (footer.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void updateHeaderHeight(float delta) {
		header.setVisibleHeight((int) delta + header.getVisibleHeight());
		if (!refreshing) {
			// State 1 while pulled past full height, 0 otherwise. A running refresh keeps its
			// state 2.
			header.setHeaderState(header.getVisibleHeight() > headerViewHeight ? 1 : 0);
		}
	}

	/** Springs the header back: to its full height while refreshing, else closed. */
	private void resetHeaderHeight() {
		int height = header.getVisibleHeight();
		// Nothing to do when the header is closed, or when refreshing and not pulled past full
		// height. A running refresh is never shrunk below its full header.
		if (height == 0 || (refreshing && height <= headerViewHeight)) return;
		int finalHeight = refreshing ? headerViewHeight : 0;
		scrollingHeader = true;
		// Scrolls from the current height by finalHeight - height; for example, 90 down to 60 is a
		// dy of -30 over 400 ms.
		scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		removeCallbacks(springBack);
		post(springBack);
	}

	private void updateFooterHeight(float delta) {
		int height = footer.getBottomMargin() + (int) delta;
		if (!loadingMore) {
			footer.setHintState(height > PULL_LOAD_MORE_DELTA ? 1 : 0);
		}
		footer.setBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = footer.getBottomMargin();
		if (bottomMargin > 0) {
			scrollingHeader = false;
			// Always returns to a margin of 0; the footer does not stay open while loading.
			scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
			removeCallbacks(springBack);
			post(springBack);
		}
	}
}
