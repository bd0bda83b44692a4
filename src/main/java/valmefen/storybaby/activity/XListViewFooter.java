/*
 * Footer for a list that inflates the xlistview_footer layout and exposes its content area for
 * load-more feedback. setHintState shows either a hint text or a progress bar, while the margin
 * and content-height methods let the caller push the footer up or collapse it.
 */
package valmefen.storybaby.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

public class XListViewFooter extends LinearLayout {
	private Context context;

	private View contentView;
	private View progressBar;
	private TextView hintView;

	public XListViewFooter(Context context) {
		super(context);
		initView(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	// 1 = ready, 2 = loading, anything else = normal
	public void setHintState(int hintState) {
		// Everything is hidden first so exactly one of the hint or the progress bar ends up
		// visible.
		hintView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		hintView.setVisibility(View.INVISIBLE);
		if (hintState == 1) {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_ready);
		} else if (hintState == 2) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			hintView.setVisibility(View.VISIBLE);
			hintView.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	/**
	 * Negative heights are ignored, leaving the current margin unchanged.
	 */
	public void setBottomMargin(int height) {
		if (height < 0)
			return;
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.bottomMargin = height;
		contentView.setLayoutParams(lp);
	}

	public int getBottomMargin() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		return lp.bottomMargin;
	}

	/**
	 * Collapses the content to zero height; showContent restores wrap-content sizing.
	 */
	public void hideContent() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = 0;
		contentView.setLayoutParams(lp);
	}

	public void showContent() {
		LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
		lp.height = LayoutParams.WRAP_CONTENT;
		contentView.setLayoutParams(lp);
	}

	private void initView(Context context) {
		this.context = context;
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(this.context)
				.inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		// Stretches to the footer's width and wraps its own height.
		moreView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));

		// The three views are looked up inside the inflated layout, so initView must run before
		// any other method touches them.
		contentView = moreView.findViewById(R.id.xlistview_footer_content);
		progressBar = moreView.findViewById(R.id.xlistview_footer_progressbar);
		hintView = (TextView) moreView.findViewById(R.id.xlistview_footer_hint_textview);
	}

}
