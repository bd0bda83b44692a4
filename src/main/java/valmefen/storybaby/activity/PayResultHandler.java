/*
 * Handles the payment result sent with what equal to 1 and the result string in obj. It closes the
 * progress display, extracts the resultStatus value and checks the signature with SignVerifier. It
 * then either opens PaySuccess with the selected option's text and finishes the pay screen, or
 * shows a dialog.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.pay.DialogHelper;
import valmefen.storybaby.pay.SignVerifier;

class PayResultHandler extends Handler {
	final TabBabyPayMonth payMonth;

	PayResultHandler(TabBabyPayMonth payMonth) {
		this.payMonth = payMonth;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			String string = (String) msg.obj;

			switch (msg.what) {

			case 1: {
				payMonth.closeProgress();
				try {
					String strRet = string;
					// The status is the text between "resultStatus={" and "};memo=", so
					// "resultStatus={9000};memo={}" yields "9000"; a string without "};memo="
					// throws and reaches the catch below.
					int imemo = strRet.indexOf("resultStatus=");
					String strStatus = strRet.substring(
							imemo + "resultStatus={".length(),
							strRet.indexOf("};memo="));
					SignVerifier signVerifier = new SignVerifier(string);
					// A checkSign result of 1 shows the signature-failure dialog and skips the
					// status check entirely.
					if (signVerifier.checkSign() == 1) {
						DialogHelper.showDialog(
								payMonth,
								"提示",
								payMonth.getResources().getString(
										R.string.check_sign_failed),
								android.R.drawable.ic_dialog_alert);
					} else {
						if (strStatus.equals("9000")) {
							Intent intent = new Intent(payMonth,
									PaySuccess.class);
							intent.putExtra(
									"payBody",
									payMonth.selectedButton
											.getSelectedText());
							payMonth.startActivity(intent);
							payMonth.finish();

						} else {
							DialogHelper.showDialog(payMonth, "提示", "支付失败。交易状态码:"
									+ strStatus, R.drawable.infoicon);
						}
					}

				} catch (Exception e) {
					// On any failure in this block, the raw result string is shown in a dialog
					// instead.
					e.printStackTrace();
					DialogHelper.showDialog(payMonth, "提示", string,
							R.drawable.infoicon);
				}
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
