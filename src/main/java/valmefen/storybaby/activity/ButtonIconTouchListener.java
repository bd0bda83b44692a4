/*
 * Gives the story list's row action buttons pressed-state feedback by swapping each button's top
 * compound drawable on touch. The download, add and detail buttons show their _1 icon while
 * pressed and their _0 icon on release. The favorite button changes only on release, and its icon
 * depends on the media's current favorite state. The listener always returns false, so the view's
 * own touch handling still runs and MediaActionClickListener receives the click after this release
 * handler.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class ButtonIconTouchListener implements View.OnTouchListener{
	final PageBabyLately.StoryListAdapter owner;

	ButtonIconTouchListener(PageBabyLately.StoryListAdapter owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		if(v.getId() == R.id.btn_Down ) { 
			if(event.getAction() == MotionEvent.ACTION_UP) {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_download_0), null, null); 
			} 
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_download_1), null, null); 
			} 
		} 
		if(v.getId() == R.id.btn_add ) { 
			if(event.getAction() == MotionEvent.ACTION_UP) {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_add_0), null, null); 
			} 
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_add_1), null, null); 
			} 
		} 

		if(v.getId() == R.id.btnFavorite ) {
			MediaEntity media = (MediaEntity)v.getTag();
			// The icon set on release shows the state after the coming click. A favorite gets
			// ico_fav_0 because the click that follows removes it, and MediaActionClickListener
			// then sets the same icon.
			if(owner.lately.app.isFavorite(media.mediaId)) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
				}
			} else {
				if(event.getAction() == MotionEvent.ACTION_UP){
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
				}
			}
		} 
		if(v.getId() == R.id.btnStoryMedias ) { 
			if(event.getAction() == MotionEvent.ACTION_UP){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_detail_0), null, null);
			}
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_detail_1), null, null);
			}
		}
		
		return false; 
	}
}
