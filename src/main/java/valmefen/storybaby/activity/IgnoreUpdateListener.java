/*
 * Stores the offered version number as the one the user chose to skip, then closes the prompt and
 * tells the user they will be asked again at the next version.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONObject;

class IgnoreUpdateListener implements DialogInterface.OnClickListener {
    final VersionCheckTask host;
    private final JSONObject params;

    IgnoreUpdateListener(VersionCheckTask host, JSONObject params) {
        this.host = host;
        this.params = params;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        SharedPreferences.Editor editor = prefs.edit();
        // The value goes through toString before parseInt, so a Version of 12 works whether the
        // JSON holds it as a number or as the string "12"; a non-numeric value throws
        // NumberFormatException.
        editor.putInt("IgnoreUpdate", Integer.parseInt(params.get("Version").toString()));
        // commit writes the preference synchronously, so it is saved before the dialog closes.
        editor.commit();
        dialog.dismiss();
        Toast.makeText(host.activity, R.string.Setting_version_waitnext, Toast.LENGTH_LONG).show();
    }
}
