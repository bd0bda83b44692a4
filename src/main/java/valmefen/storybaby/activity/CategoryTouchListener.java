/*
 * Swaps the icons of a category media row's action buttons as they are pressed and released, using
 * raw touch events. The download, add and detail buttons show their _1 icon on ACTION_DOWN and
 * their _0 icon on ACTION_UP. The favorite button changes only on ACTION_UP, using the app's
 * stored favorite state, which it reads through the adapter's tabCategory.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class CategoryTouchListener implements View.OnTouchListener{
    final TabCategory.MediaAdapter owner;

    CategoryTouchListener(TabCategory.MediaAdapter owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.btn_Down) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_download_0), null, null);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_download_1), null, null);
            }
        }
        if (view.getId() == R.id.btn_add) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_add_0), null, null);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_add_1), null, null);
            }
        }
        // The tag is the row's MediaEntity. On release the button shows the icon for the opposite
        // of the current state: fav_0 for an item that is already a favorite, fav_1 for any other
        // item.
        if (view.getId() == R.id.btnFavorite) {
            MediaEntity value = (MediaEntity) view.getTag();
            if (owner.tabCategory.app.isFavorite(value.mediaId)) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
                }
            } else {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
                }
            }
        }
        if (view.getId() == R.id.btnStoryMedias) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_detail_0), null, null);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ((Button) view).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_detail_1), null, null);
            }
        }
        // Returning false leaves the touch unconsumed, so the button's own click handling still
        // runs after the icon swap.
        return false;
    }

}
