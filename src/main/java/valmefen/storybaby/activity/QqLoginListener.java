/*
 * Receives a completed QQ login and builds a BabyEntity from the returned openid, access_token and
 * expires_in. It stores that entity as the login user, then asks the registration screen to check
 * the login.
 */
package valmefen.storybaby.activity;

import org.json.JSONException;
import org.json.JSONObject;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.util.AppHelper;

class QqLoginListener extends TabBabyReg.QqLoginCallback {
	final TabBabyReg regActivity;

	QqLoginListener(TabBabyReg tabBabyReg) {
		// The superclass is an inner class of TabBabyReg, so its outer instance must be given
		// explicitly.
		tabBabyReg.super();
		regActivity = tabBabyReg;
	}

	@Override
	protected void handleComplete(JSONObject jsonObject) {
		BabyEntity regUser = new BabyEntity();
		try {
			regUser.openId = jsonObject.get("openid").toString();
			regUser.accessToken = jsonObject.get("access_token").toString();
			// expires_in is in seconds, so a value of 3600 sets the expiry 3600000 ms after now.
			long exptime = System.currentTimeMillis() + Long.parseLong(jsonObject.get("expires_in").toString()) * 1000;
			regUser.expireTime = String.valueOf(exptime);
			regUser.userType = "QQ";

			AppHelper.setLoginUser(regActivity, regUser);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// 第三方登录验证
		regActivity.checkLogin();
	}
}
