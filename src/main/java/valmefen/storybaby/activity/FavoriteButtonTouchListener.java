/*
 * Touch listener shared by the row buttons of TabMyStory's FavoriteAdapter. It checks the touched
 * view's id and swaps that button's top compound drawable to show press and release, while the
 * actual actions run in the click listener.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

/**
 * Gives pressed feedback by swapping icons: the _1 icon on press and the _0 icon on release.
 */
class FavoriteButtonTouchListener implements View.OnTouchListener {
	/**
	 * adapter.outer supplies the resources for the icons and, for the favorite button, the app
	 * that reports favorite state.
	 */
	final TabMyStory.FavoriteAdapter adapter;

	FavoriteButtonTouchListener(TabMyStory.FavoriteAdapter favoriteAdapter) {
		this.adapter = favoriteAdapter;
	}
	/**
	 * Each ACTION_UP restores the unpressed icon even when the finger slid off and no click
	 * follows.
	 */
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Release restores ico_download_0. After a click, MyStoryClickListener sets
		// ico_download_1 again.
		if (v.getId() == R.id.btn_Down) {
			// Moves and cancels change nothing, so a cancelled press keeps the pressed icon.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(
						null,
						adapter.outer
								.getResources()
								.getDrawable(R.drawable.ico_download_0),
						null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Button) v).setCompoundDrawablesWithIntrinsicBounds(
						null,
						adapter.outer
								.getResources()
								.getDrawable(R.drawable.ico_download_1),
						null, null);
			}
		}
		// The add button uses the same pair, ico_add_1 on press and ico_add_0 on release. The id
		// checks are separate if blocks, but a view has one id, so at most one block acts per
		// event.
		if(v.getId() == R.id.btn_add){
		if (event.getAction() == MotionEvent.ACTION_UP) {
				((Button) v)
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								adapter.outer.getResources()
										.getDrawable(
												R.drawable.ico_add_0),
								null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Button) v)
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								adapter.outer.getResources()
										.getDrawable(
												R.drawable.ico_add_1),
								null, null);
			}
		}
		
		// Press does nothing here. On release the icon shows the opposite of the current favorite
		// state, which matches the state after the click toggles it.
		if(v.getId() == R.id.btnFavorite){
			// The tag must be a MediaEntity, like the one read by the click listener.
			MediaEntity fav = (MediaEntity) v.getTag();
			if (adapter.outer.app.isFavorite(fav.mediaId)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((Button) v)
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									adapter.outer.getResources()
											.getDrawable(
													R.drawable.ico_fav_0),
									null, null);
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					((Button) v)
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									adapter.outer.getResources()
											.getDrawable(
													R.drawable.ico_fav_1),
									null, null);
				}
			}
		}
		
		// The detail button follows the same pattern, with ico_detail_1 on press and ico_detail_0
		// on release.
		if(v.getId() == R.id.btnStoryMedias) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				((Button) v)
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								adapter.outer.getResources()
										.getDrawable(
												R.drawable.ico_detail_0),
								null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				((Button) v)
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								adapter.outer.getResources()
										.getDrawable(
												R.drawable.ico_detail_1),
								null, null);
			}
		}
		// Returning false leaves the event unconsumed, so the click listener still receives the
		// tap.
		return false;
	}
}
