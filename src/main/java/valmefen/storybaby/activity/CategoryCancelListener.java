/*
 * When the dialog is cancelled, hides the tab's category list and shows its loading view in its
 * place, so the screen falls back to the loading state.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;

class CategoryCancelListener implements OnCancelListener {
	final TabCategory category;

	CategoryCancelListener(TabCategory tabCategory) {
		category = tabCategory;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		category.categoryList.setVisibility(View.GONE);
		category.loadingView.setVisibility(View.VISIBLE);
	}
}
