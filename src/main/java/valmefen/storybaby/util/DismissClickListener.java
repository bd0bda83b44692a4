/*
 * Alert button handler that only dismisses the dialog it was clicked in.
 */
package valmefen.storybaby.util;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
}
