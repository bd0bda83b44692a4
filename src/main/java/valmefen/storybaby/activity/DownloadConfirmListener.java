/*
 * Handles the confirm button of an update prompt. When an SD card is available it closes the
 * prompt and starts the APK update from the "Download" URL. Otherwise it shows a toast and, if it
 * was told to, exits the app.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONObject;

import valmefen.storybaby.util.AppHelper;

class DownloadConfirmListener implements DialogInterface.OnClickListener {
    final VersionCheckTask host;
    private final JSONObject params;
    private final boolean finishOnFail;

    DownloadConfirmListener(VersionCheckTask host, JSONObject params, boolean finishOnFail) {
        this.host = host;
        this.params = params;
        this.finishOnFail = finishOnFail;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (AppHelper.isSdCardAvailable()) {
            dialog.dismiss();
            // finishOnFail is passed on unchanged, so the update routine learns whether the app
            // must close if the update fails.
            AppHelper.startApkUpdate(host.activity, (String) params.get("Download"), finishOnFail);
        } else {
            Toast.makeText(host.activity, R.string.error_SDCardInvalid, Toast.LENGTH_LONG).show();

            // When finishOnFail is false the dialog stays open after the toast, so the user can
            // try again once a card is present.
            if (finishOnFail) {
                dialog.dismiss();
                AppHelper.exitApp(host.activity);
            }
        }
    }
}
