/*
 * Draws one dot per item of a paged view and marks the shown one. ViewFlow calls onSwitched with
 * the position and count. That re-measures only when the count changes, and redraws every time.
 * Colors, fill styles, radii, spacing, centering and the fade delay come from styled attributes.
 * onDraw places the inactive dots at circleSeparation steps from the left padding, then draws the
 * active dot over the one at position.
 */
package valmefen.storybaby.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.valmefen.android.storybaby.R;

/**
 * A row of dots, one per item of a ViewFlow, the shown one drawn active. With fadeOut (ms) set
 * it fades away that long after each switch.
 */
public class CircleFlowIndicator extends View {
	private static final int STYLE_STROKE = 0;
	private static final int STYLE_FILL = 1;

	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float activeRadius;
	private final float circleSeparation;
	private final boolean centered;
	/**
	 * Delay in ms before the fade starts; 0 keeps the dots always shown.
	 */
	private final int fadeOut;
	private int count;
	private int position;

	private final Runnable fader = new Runnable() {
		@Override
		public void run() {
			// A 500 ms alpha fade, then INVISIBLE so the view stays hidden after the animation
			// ends; the next onSwitched shows it again.
			Animation fade = new AlphaAnimation(1f, 0f);
			fade.setDuration(500);
			startAnimation(fade);
			setVisibility(View.INVISIBLE);
		}
	};

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		float density = getResources().getDisplayMetrics().density;
		activePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF));
		activePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_activeType, STYLE_FILL) == STYLE_FILL
				? Paint.Style.FILL : Paint.Style.STROKE);
		inactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF));
		inactivePaint.setStyle(a.getInt(R.styleable.CircleFlowIndicator_inactiveType, STYLE_STROKE) == STYLE_FILL
				? Paint.Style.FILL : Paint.Style.STROKE);
		// Defaults are in pixels scaled by density: a 4 dp radius and a separation of four radii.
		// At density 2 that is a radius of 8 px and 32 px between dot centers.
		radius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * density);
		activeRadius = a.getDimension(R.styleable.CircleFlowIndicator_activeRadius, radius);
		circleSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation,
				2 * radius + 2 * radius);
		centered = a.getBoolean(R.styleable.CircleFlowIndicator_centered, false);
		fadeOut = a.getInt(R.styleable.CircleFlowIndicator_fadeOut, 0);
		a.recycle();
	}

	/** Called by the ViewFlow when it shows item position of count. */
	void onSwitched(int position, int count) {
		// Compared before count is overwritten, so requestLayout runs only when the width must
		// change.
		boolean resized = count != this.count;
		this.position = position;
		this.count = count;
		if (resized) requestLayout();
		invalidate();
		if (fadeOut > 0) {
			setVisibility(View.VISIBLE);
			// Each switch restarts the countdown, so the dots fade fadeOut ms after the last
			// switch.
			removeCallbacks(fader);
			postDelayed(fader, fadeOut);
		}
	}

	private float dotsWidth() {
		// The span from the first dot's left edge to the last dot's right edge. For 3 dots,
		// separation 32 and radii 8: 2*32 + 16 = 80.
		return count == 0 ? 0 : (count - 1) * circleSeparation + 2 * Math.max(radius, activeRadius);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(dotsWidth()) + getPaddingLeft() + getPaddingRight();
		int height = (int) Math.ceil(2 * Math.max(radius, activeRadius)) + getPaddingTop()
				+ getPaddingBottom();
		// resolveSize lets an exact parent size, or a smaller at-most size, override the dot span.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float big = Math.max(radius, activeRadius);
		float left = getPaddingLeft() + big;
		if (centered) {
			// Centering shifts the row by half the free width. The active dot uses the same left,
			// so it stays over its inactive circle.
			left += (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth()) / 2;
		}
		float y = getPaddingTop() + big;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * circleSeparation, y, radius, inactivePaint);
		}
		// Drawn last, so the active dot covers the inactive circle in the same place.
		if (count > 0) {
			canvas.drawCircle(left + position * circleSeparation, y, activeRadius, activePaint);
		}
	}
}
