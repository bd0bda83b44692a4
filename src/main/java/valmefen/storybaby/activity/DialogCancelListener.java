package valmefen.storybaby.activity;

import android.content.DialogInterface;

import valmefen.storybaby.util.AppHelper;

class DialogCancelListener implements DialogInterface.OnCancelListener {

        final VersionCheckTask host;
        private final boolean dismissable;

        DialogCancelListener(VersionCheckTask owner, boolean dismissable) {
            this.host = owner;
            this.dismissable = dismissable;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Only when dismissable is set does cancelling close the dialog and exit the app.
            // Otherwise cancel does nothing here.
            if (this.dismissable) {
                dialog.dismiss();
                AppHelper.exitApp(this.host.activity);
            }
        }
    }
