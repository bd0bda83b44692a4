package valmefen.storybaby.util;

import android.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;

class ConfirmClickListener implements OnClickListener {
	
	private final OnClickListener userListener;
	private final AlertDialog dialog;
	
	ConfirmClickListener(OnClickListener listener, AlertDialog dialog) {
		this.userListener = listener;
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View view) {
		if (userListener != null) {
			userListener.onClick(view);
		}
		dialog.dismiss();
	}

}
