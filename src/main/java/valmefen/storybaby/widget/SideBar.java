/*
 * Draws 26 letters in equal bands down its height and maps a touch's y to a band index. The
 * listener is called only when a new letter is reached. The background changes while pressed, and
 * it resets along with the choice on release or cancel.
 */
package valmefen.storybaby.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valmefen.android.storybaby.R;

/**
 * The letters A-Z in a column. Touching or sliding over a letter reports it once.
 */
public class SideBar extends View {
	public interface LetterListener {
		void onLetterSelected(String letter);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private LetterListener letterListener;
	/**
	 * -1 means no letter. It is reset at the end of each touch, so touching the same letter again
	 * reports it again.
	 */
	private int chosen = -1;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.sideBar_item));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterListener(LetterListener letterListener) {
		this.letterListener = letterListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = (float) getHeight() / LETTERS.length;
		paint.setTextSize(h * 0.7f);
		// Moves the baseline so each letter is centered vertically in its band.
		float offset = h / 2 - (paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, h * i + offset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a height of 520, each band is 20 px, so y 45 gives index 2, which is C. A y of 520
		// or more gives 26 or more, which the range check ignores.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundResource(R.drawable.sidebar_titlt_back);
			// fall through: the touched letter counts too
		case MotionEvent.ACTION_MOVE:
			if (index != chosen && index >= 0 && index < LETTERS.length) {
				chosen = index;
				if (letterListener != null) letterListener.onLetterSelected(LETTERS[index]);
			}
			break;
		default:
			setBackgroundResource(0);
			chosen = -1;
			break;
		}
		// Always consumed, so the view keeps receiving the moves and the up of the gesture.
		return true;
	}
}
