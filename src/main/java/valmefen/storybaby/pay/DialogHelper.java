/*
 * A single static helper that builds and shows an alert. It must be called on the UI thread with a
 * live Activity. The OK listener is null, so the button only closes the dialog.
 */
package valmefen.storybaby.pay;

import android.app.Activity;
import android.app.AlertDialog;

import com.valmefen.android.storybaby.R;

/**
 * Message dialogs of the pay screen.
 */
public class DialogHelper {

	/**
	 * Shows a message with an icon and an OK button that closes it.
	 */
	public static void showDialog(Activity context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.btn_ok, null).show();
	}
}
