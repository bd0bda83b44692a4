/*
 * Swaps the icon on a ShakeView row button while it is touched. Download, add and episode buttons
 * show their _1 drawable on ACTION_DOWN and their _0 drawable on ACTION_UP. The favorite button
 * changes only on ACTION_UP, with the icon chosen from the tagged MediaEntity's current favorite
 * state.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class ShakeTouchListener implements View.OnTouchListener {
	final ShakeView.StoryAdapter owner;
	ShakeTouchListener(ShakeView.StoryAdapter shakeItemHolder) {
		owner = shakeItemHolder;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if(id == R.id.btn_Down){
			if(event.getAction() == MotionEvent.ACTION_UP){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_download_0), null, null);
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_download_1), null, null);
			}
		}
		if(id == R.id.btn_add){
			if(event.getAction() == MotionEvent.ACTION_UP){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_add_0), null, null);
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_add_1), null, null);
			}
		}
		if(id == R.id.btnFavorite){
			MediaEntity entity = (MediaEntity)v.getTag();
			// On release the icon already shows the state the click will toggle to: a current
			// favorite shows ico_fav_0, matching what ShakeClickListener sets after removing it.
			if(owner.shakeView.app.isFavorite(entity.mediaId)){
				if(event.getAction() == MotionEvent.ACTION_UP){
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							null, owner.shakeView.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
				}
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP){
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(
							null, owner.shakeView.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
				}				
			}
		}
		
		if(id == R.id.btnStoryMedias){
			if(event.getAction() == MotionEvent.ACTION_UP){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_detail_0), null, null);
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_detail_1), null, null);
			}
		}
		// Returning false leaves the touch unconsumed, so the view's click handling in
		// ShakeClickListener still runs.
		return false;
	}
}
