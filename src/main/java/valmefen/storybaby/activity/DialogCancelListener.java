package valmefen.storybaby.activity;

import android.content.DialogInterface;

import valmefen.storybaby.util.AppHelper;

class DialogCancelListener implements DialogInterface.OnCancelListener {

        final VersionCheckTask host;
        private final boolean forceUpdate;

        DialogCancelListener(VersionCheckTask owner, boolean forceUpdate) {
            this.host = owner;
            this.forceUpdate = forceUpdate;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only for a forced update does cancelling close the dialog and exit the app.
            // Otherwise cancel does nothing here.
            if (this.forceUpdate) {
                dialog.dismiss();
                AppHelper.exitApp(this.host.activity);
            }
        }
    }
