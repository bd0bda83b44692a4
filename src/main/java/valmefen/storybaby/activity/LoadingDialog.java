/*
 * Shows a centered loading dialog with a spinning image and an optional message. The create
 * factory builds each dialog and also stores it in a static field. The focus and setMessage
 * methods act on that stored dialog, so they affect whichever dialog was created last.
 */
package valmefen.storybaby.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

public class LoadingDialog extends Dialog {
    /**
     * Each call to create replaces this value, so only the most recent dialog is reachable through
     * it.
     */
    private static LoadingDialog instance = null;
    private Context context = null;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * create must run before setMessage, since setMessage reads the static instance.
     */
    public static LoadingDialog create(Context context) {
        instance = new LoadingDialog(context, R.style.CustomProgressDialog);
        instance.setContentView(R.layout.customprogressdialog);
        instance.getWindow().getAttributes().gravity = Gravity.CENTER;
        return instance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // No animation starts until create has set the static instance.
        if (instance == null)
            return;

        ImageView imageView = (ImageView) instance
                .findViewById(R.id.loadingImageView);
        // Pivots of 0.5 relative to self spin the image about its own center; one full turn takes
        // 1000 ms, repeats without end, and the linear interpolator keeps the speed steady.
        Animation mRotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mRotateAnimation.setDuration(1000);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator interpolator = new LinearInterpolator();
        mRotateAnimation.setInterpolator(interpolator);
        imageView.startAnimation(mRotateAnimation);
    }

    public LoadingDialog setMessage(String strMessage) {
        TextView id_tv_loadingmsg = (TextView) instance
                .findViewById(R.id.id_tv_loadingmsg);

        // If the layout has no message view, the text is skipped and the dialog is still returned
        // for chaining.
        if (id_tv_loadingmsg != null) {
            id_tv_loadingmsg.setText(strMessage);
        }
        return instance;
    }
}
