package valmefen.storybaby.activity;

import android.widget.AbsListView;

class ScrollStateListener implements AbsListView.OnScrollListener {
    final TabMain owner;

    ScrollStateListener(TabMain tabMain) {
    	this.owner = tabMain;
    }

    @Override
    public void onScroll(AbsListView parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	
    }

    @Override
    public void onScrollStateChanged(AbsListView absList, int scrollState) {
    	// These are the AbsListView constants: 0 idle, 1 touch scroll, 2 fling. The refresh stays
    	// pending while the list moves.
    	switch (scrollState) {
        case 0:
            ScrollStateListener.this.owner.pendingRefresh = false;
            return;
        case 1:
            ScrollStateListener.this.owner.pendingRefresh = true;
            return;
        case 2:
            ScrollStateListener.this.owner.pendingRefresh = true;
            return;
        default:
            return;
        }
    }
}
