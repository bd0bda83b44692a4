/*
 * Gives TabSearch row buttons a pressed look. Download, add and detail switch to their _1 icon on
 * ACTION_DOWN and back to _0 on ACTION_UP. Returning false leaves the event unconsumed, so the
 * buttons' click handling still runs after the icon swap.
 */
package valmefen.storybaby.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class StoryTouchListener implements OnTouchListener {

	StoryTouchListener(TabSearch.SearchAdapter adapter) {
		owner = adapter;
	}

	final TabSearch.SearchAdapter owner;

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// The action checks are separate ifs, so any action other than ACTION_DOWN or ACTION_UP
		// changes no icon.
		if (arg0.getId() == R.id.btn_Down) {
			if (arg1.getAction() == MotionEvent.ACTION_UP) {

				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_download_0);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {

				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_download_1);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}

		}
		if (arg0.getId() == R.id.btn_add) {
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_add_0);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_add_1);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
		}
		// The favorite icon changes only on ACTION_UP and depends on the state before the click. A
		// current favorite shows ico_fav_0 and any other story shows ico_fav_1, the same icons
		// StoryClickListener sets when it removes or adds a favorite. The tag must hold a
		// MediaEntity.
		if (arg0.getId() == R.id.btnFavorite) {
			MediaEntity entity = (MediaEntity) arg0.getTag();
			if (owner.host.application.isFavorite(entity.mediaId)) {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					Drawable top = owner.host.getResources().getDrawable(
							R.drawable.ico_fav_0);
					((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(
							null, top, null, null);
				}
			} else {
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					Drawable top = owner.host.getResources().getDrawable(
							R.drawable.ico_fav_1);
					((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(
							null, top, null, null);
				}

			}
		}

		if (arg0.getId() == R.id.btnStoryMedias) {
			if (arg1.getAction() == MotionEvent.ACTION_UP) {
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_detail_0);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
			if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_detail_1);
				((Button) arg0).setCompoundDrawablesWithIntrinsicBounds(null,
						top, null, null);
			}
		}

		// Not consuming the touch is what lets the click listener on the same button fire.
		return false;
	}

}
