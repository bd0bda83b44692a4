/*
 * Swaps the top icon of the download, favorite and detail buttons in a TabPlaying row as a touch
 * goes down and up. Only the icon changes here; returning false lets the button's own click
 * handling still run.
 */
package valmefen.storybaby.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class PlayingTouchListener implements OnTouchListener {

	/**
	 * Construct this listener.
	 * 
	 * @param adapter
	 *            the parent instance.
	 */
	PlayingTouchListener(TabPlaying.PlayingAdapter adapter) {
		this.adapter = adapter;
	}

	final TabPlaying.PlayingAdapter adapter;

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Download and detail buttons show their _1 icon while pressed and go back to _0 on
		// release.
		if (view.getId() == R.id.btn_Down) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable top = adapter.host.getResources().getDrawable(
						R.drawable.ico_download_0);
				((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable top = adapter.host.getResources().getDrawable(
						R.drawable.ico_download_1);
				((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}

		}

		// The favorite icon changes only on ACTION_UP: ico_fav_0 if the story is a favorite now,
		// otherwise ico_fav_1. The tag must hold the row's MediaEntity, or reading story.mediaId
		// throws.
		if (view.getId() == R.id.btnFavorite) {
			MediaEntity story = (MediaEntity) view.getTag();

			if (adapter.host.app.isFavorite(story.mediaId)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Drawable top = adapter.host.getResources().getDrawable(
							R.drawable.ico_fav_0);
					((Button) view).setCompoundDrawablesWithIntrinsicBounds(
							null, top, null, null);
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Drawable top = adapter.host.getResources().getDrawable(
							R.drawable.ico_fav_1);
					((Button) view).setCompoundDrawablesWithIntrinsicBounds(
							null, top, null, null);
				}
			}

		}

		if (view.getId() == R.id.btnStoryMedias) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable top = adapter.host.getResources().getDrawable(
						R.drawable.ico_detail_0);
				((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable top = adapter.host.getResources().getDrawable(
						R.drawable.ico_detail_1);
				((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
		}
		// Returning false leaves the event unconsumed, so clicks still reach the view.
		return false;
	}

}
