/*
 * Records the list header's measured height once the first layout pass has finished.
 */
package valmefen.storybaby.activity;

import android.view.ViewTreeObserver;

class HeaderHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final XListView listView;

    HeaderHeightListener(XListView listView) {
        this.listView = listView;
    }

    @Override
    public void onGlobalLayout() {
        this.listView.headerViewHeight = this.listView.headerViewContent.getHeight();
        // The listener removes itself right away, so the height is taken from the first layout
        // only and later layouts do not overwrite it.
        this.listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }
}
