/*
 * Swaps the icons of a recent row's action buttons while they are pressed: download, add and
 * detail show their _1 drawable on touch down and their _0 drawable on release. The favorite
 * button changes only on release and picks its icon from the item's current favorite state. No
 * data is changed here.
 */
package valmefen.storybaby.activity;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class MyStoryTouchListener implements Button.OnTouchListener {
        final TabMyStory.RecentAdapter holder;

        MyStoryTouchListener(TabMyStory.RecentAdapter holder) {
            this.holder = holder;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each id is checked on its own, and a view with none of these ids keeps its icons.
            if (v.getId() == R.id.btn_Down) {
                // The pressed icon shows on down, and the normal one returns on up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_download_0), null, null);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_download_1), null, null);
                }
            }
            if (v.getId() == R.id.btn_add) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_add_0), null, null);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_add_1), null, null);
                }
            }
            if (v.getId() == R.id.btnFavorite) {
                MediaEntity story = (MediaEntity) v.getTag();
                // On release an item that is already a favorite shows fav_0 and any other item
                // shows fav_1. This is the opposite of its current state and the same icon
                // MyStoryGridClickListener sets when it toggles that state.
                if (holder.outer.app.isFavorite(story.mediaId)) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
                }

            }
            if (v.getId() == R.id.btnStoryMedias) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_detail_0), null, null);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_detail_1), null, null);
                }
            }
            // Returning false leaves the event unconsumed, so the button still handles the touch
            // and fires its click listener.
            return false;
        }
    }
