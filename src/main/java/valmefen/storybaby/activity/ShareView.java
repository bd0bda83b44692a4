/*
 * Shares text and an image to social platforms through the Umeng social SDK. onCreate takes the
 * "content" and "ShareMedia" extras and configures Sina SSO and the two WeChat platforms. It falls
 * back to the app name and the launcher icon when an extra is missing or empty. Each platform
 * button calls share, and onActivityResult passes SSO authorization results back to the matching
 * handler.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.UMSsoHandler;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;

import valmefen.storybaby.util.AppHelper;

public class ShareView extends Activity implements View.OnClickListener {
	private UMSocialService socialService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shareview);

		final String shareContent = getIntent().getStringExtra("content");
		final String shareMedia = getIntent().getStringExtra("ShareMedia");
		AppHelper.logDebug("content = " + shareContent + "**********shareMedia = " + shareMedia);
		socialService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		socialService.getConfig().setSsoHandler(new SinaSsoHandler());

		socialService.getConfig().supportWXPlatform(this, "YOUR_WEIXIN_APP_ID", "http://www.storyapp.example");

		socialService.getConfig().supportWXCirclePlatform(this, "YOUR_WEIXIN_APP_ID", "http://www.storyapp.example");

		// TextUtils.isEmpty is true for both null and "", so a missing extra and an empty one lead
		// to the same fallback.
		if (TextUtils.isEmpty(shareContent))
			socialService.setShareContent(getString(R.string.app_name));// 设置社交平台的分享内容
		else
			socialService.setShareContent(shareContent);// 设置社交平台的分享内容

		if (TextUtils.isEmpty(shareMedia))
			socialService.setShareMedia(new UMImage(ShareView.this, R.drawable.ic_launcher));// 设置社交平台的分享图片
		else
			socialService.setShareMedia(new UMImage(ShareView.this, shareMedia));// 设置社交平台的分享图片

		((Button) findViewById(R.id.sina)).setOnClickListener(this);
		((Button) findViewById(R.id.weixin)).setOnClickListener(this);
		((Button) findViewById(R.id.tencent)).setOnClickListener(this);
		((Button) findViewById(R.id.weixin_circle)).setOnClickListener(this);
		((Button) findViewById(R.id.btnCancel)).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 将授权结果交给对应的 SSO 处理器
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina: {
			share(SHARE_MEDIA.SINA);
			break;
		}
		case R.id.weixin: {
			share(SHARE_MEDIA.WEIXIN);
			break;
		}
		case R.id.tencent: {
			share(SHARE_MEDIA.TENCENT);
			break;
		}
		case R.id.weixin_circle: {
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		}
		case R.id.btnCancel:
			finish();
			break;

		}

	}

	private void share(SHARE_MEDIA platform) {
		// The listener receives the platform as well, so it knows which service the result belongs
		// to.
		socialService.postShare(this, platform, new ShareResultListener(this, platform));
	}

}
