/*
 * Keeps TabMain's pendingRefresh flag in step with the list's scroll state: raised while the user
 * drags or the list flings, cleared once it comes to rest.
 */
package valmefen.storybaby.activity;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener {
    final TabMain owner;

    ScrollStateListener(TabMain tabMain) {
    	this.owner = tabMain;
    }

    /**
     * Scroll positions are not needed; only the state changes below matter.
     */
    @Override
    public void onScroll(AbsListView parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	
    }

    @Override
    public void onScrollStateChanged(AbsListView absList, int scrollState) {
    	// The refresh stays pending while the list moves.
    	switch (scrollState) {
        case SCROLL_STATE_IDLE:
            ScrollStateListener.this.owner.pendingRefresh = false;
            return;
        case SCROLL_STATE_TOUCH_SCROLL:
            ScrollStateListener.this.owner.pendingRefresh = true;
            return;
        case SCROLL_STATE_FLING:
            ScrollStateListener.this.owner.pendingRefresh = true;
            return;
        // Any other state value leaves the flag as it was.
        default:
            return;
        }
    }
}
