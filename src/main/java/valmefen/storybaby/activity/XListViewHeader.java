/*
 * Pull-to-refresh header whose inflated container starts at zero height and grows as the caller
 * sets a visible height. Content is bottom-aligned, so the hint and arrow appear from the bottom
 * edge as it grows. setHeaderState switches among three states, swapping the arrow for a progress
 * bar while loading and flipping the arrow with short rotations between normal and ready.
 */
package valmefen.storybaby.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

/**
 * 自定义下拉刷新头
 * 
 * @ClassName: XListViewHeader
 */
public class XListViewHeader extends LinearLayout {
	private LinearLayout container;
	private ImageView arrow;
	private ProgressBar progressBar;
	private TextView hintView;

	/**
	 * Current header state, using the codes listed on setHeaderState; starts at normal.
	 */
	private int state = 0;

	private Animation rotateUp;
	private Animation rotateDown;

	private final int ROTATE_ANIM_DURATION = 180;

	public XListViewHeader(Context context) {
		super(context);
		initView(context);
	}

	public XListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 0);
		container = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.xlistview_header, null);
		addView(container, lp);
		setGravity(Gravity.BOTTOM);
		arrow = (ImageView) findViewById(R.id.xlistview_header_arrow);
		hintView = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);

		// Rotations pivot on the arrow's center and keep their end angle, so the arrow stays
		// flipped after the 180 ms animation.
		rotateUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUp.setDuration(ROTATE_ANIM_DURATION);
		rotateUp.setFillAfter(true);
		rotateDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDown.setDuration(ROTATE_ANIM_DURATION);
		rotateDown.setFillAfter(true);
	}

	// 0 = normal, 1 = ready, 2 = loading
	public void setHeaderState(int newState) {
		// Repeating the current state does nothing, so animations are not restarted.
		if (newState == state) return;
			
		if (newState == 2) {
			arrow.clearAnimation();
			arrow.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		} else {
			arrow.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		}

		switch (newState) {
		case 0:
			// Returning from ready rotates the arrow back down; returning from loading drops any
			// kept rotation.
			if (state == 1) {
				arrow.startAnimation(rotateDown);
			}
			if (state == 2) {
				arrow.clearAnimation();
			}
			hintView.setText(R.string.xlistview_header_hint_normal);
			break;
		case 1:
			if (state != 1) {
				arrow.clearAnimation();
				arrow.startAnimation(rotateUp);
				hintView.setText(R.string.xlistview_header_hint_ready);
			}
			break;
		case 2:
			hintView.setText(R.string.xlistview_header_hint_loading);
			break;
		}

		this.state = newState;
	}

	public void setVisibleHeight(int height) {
		// Negative heights clamp to 0, fully hiding the header.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container
				.getLayoutParams();
		lp.height = height;
		container.setLayoutParams(lp);
	}

	public int getVisibleHeight() {
		// Returns the laid-out height, which can lag a height just set until the next layout pass.
		return container.getHeight();
	}

}
