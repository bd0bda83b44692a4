/*
 * Reports a share's progress to ShareView as short toasts: one when it starts, a success notice
 * for status 200 except on the two WEIXIN targets, and otherwise a failure toast that includes the
 * status code.
 */
package valmefen.storybaby.activity;

import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

class ShareResultListener implements SocializeListeners.SnsPostListener {
	final ShareView shareView;
	private final SHARE_MEDIA media;

	ShareResultListener(ShareView shareView, SHARE_MEDIA platform) {
		this.shareView = shareView;
		this.media = platform;
	}

	@Override
	public void onStart() {
		Toast.makeText(shareView, "开始分享.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
		String showText = "分享失败";
		if (eCode == 200) {
			// Tests the platform given at construction, not the callback's platform argument; a
			// success on SHARE_MEDIA.WEIXIN or WEIXIN_CIRCLE shows no toast.
			if(media != SHARE_MEDIA.WEIXIN && media != SHARE_MEDIA.WEIXIN_CIRCLE){
				showText = "分享成功.";
				Toast.makeText(shareView, showText, Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			String eMsg = "";
			// Example: for -101 a separate authorization toast appears, then the failure toast
			// reads "分享失败[-101] 没有授权".
			if (eCode == -101) {
				eMsg = "没有授权";
				Toast.makeText(shareView, "没有授权.", Toast.LENGTH_SHORT)
						.show();
			}
			Toast.makeText(shareView,
					showText += "[" + eCode + "] " + eMsg, Toast.LENGTH_SHORT)
					.show();
		}
	}
}
