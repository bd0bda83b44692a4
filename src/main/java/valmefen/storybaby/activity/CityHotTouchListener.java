/*
 * Swaps the icons of a TabCityHot story row's buttons as they are pressed and released, reading
 * resources and favorite state through the adapter's tab. The download, add and detail buttons
 * show their _1 icon on ACTION_DOWN and their _0 icon on ACTION_UP. The favorite button changes
 * only on ACTION_UP.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class CityHotTouchListener implements View.OnTouchListener{
    final TabCityHot.StoryListAdapter owner;

    CityHotTouchListener(TabCityHot.StoryListAdapter owner){
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(view.getId() == R.id.btn_Down){
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tab.getResources().getDrawable(R.drawable.ico_download_0), null, null);
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null,owner.tab.getResources().getDrawable(R.drawable.ico_download_1),null,null);
            }
        }
        if(view.getId() == R.id.btn_add){
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tab.getResources().getDrawable(R.drawable.ico_add_0), null, null);
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null,owner.tab.getResources().getDrawable(R.drawable.ico_add_1),null,null);
            }
        }
        if(view.getId() == R.id.btnFavorite){
            // The favorite button's tag is its row's MediaEntity. On release it shows fav_0 for an
            // item already in favorites and fav_1 otherwise, the opposite of the current state.
            MediaEntity entity = (MediaEntity)view.getTag();
            if(owner.tab.app.isFavorite(entity.mediaId)){
                if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null,owner.tab.getResources().getDrawable(R.drawable.ico_fav_0),null,null);
                }
            }
            else{
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tab.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
                }
            }
        }
        if(view.getId() == R.id.btnStoryMedias){
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tab.getResources().getDrawable(R.drawable.ico_detail_0), null, null);
            }
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                ((Button)view).setCompoundDrawablesWithIntrinsicBounds(null,owner.tab.getResources().getDrawable(R.drawable.ico_detail_1),null,null);
            }
        }
        // Returning false leaves the event unconsumed, so the button's click handling still runs.
        return false;
    }
}
