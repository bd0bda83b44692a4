/*
 * When the dialog is cancelled, shows the main list if any tags are loaded and otherwise keeps the
 * loading layout up, so exactly one of the two is visible afterwards.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;
import android.view.View;

class CancelRefreshListener implements DialogInterface.OnCancelListener {
	final TabMain owner;
	
	CancelRefreshListener(TabMain tabMain) {
		this.owner = tabMain;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (this.owner.tagList.size() > 0) {
			this.owner.mainList.setVisibility(View.VISIBLE);
			this.owner.loadingLayout.setVisibility(View.GONE);
		} else {
			this.owner.mainList.setVisibility(View.GONE);
			this.owner.loadingLayout.setVisibility(View.VISIBLE);
		}
	}
}
