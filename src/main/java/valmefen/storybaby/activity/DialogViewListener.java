/*
 * Swaps the dialog's image for the welcome background when an image result arrives with a false
 * third argument.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

class DialogViewListener extends ActionListener {
    final DialogView dialogView;

    DialogViewListener(DialogView dialogView) {
        this.dialogView = dialogView;
    }

    @Override
    public void onResult(String message, String act, boolean success) {
        // A true third argument leaves the current background alone, and the other two arguments
        // are never read.
        if (success == false) {
            this.dialogView.imageView.setBackgroundResource(R.drawable.bg_welcome);
        }
    }
}
