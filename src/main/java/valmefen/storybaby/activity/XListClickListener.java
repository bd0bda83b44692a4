/*
 * Asks the list view to load more items whenever the attached view is clicked.
 */
package valmefen.storybaby.activity;

import android.view.View;

class XListClickListener implements View.OnClickListener {
    final XListView listView;

    XListClickListener(XListView listView) {
        this.listView = listView;
    }

    @Override
    public void onClick(View v) {
        this.listView.startLoadMore();
    }
}
