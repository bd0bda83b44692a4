/*
 * Click handler that closes the held PayRecordView by calling its finish method.
 */
package valmefen.storybaby.activity;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final PayRecordView view;
	FinishClickListener(PayRecordView view) {
		this.view = view;
	}
	public void onClick(View v) {
		view.finish();
	}
}
