/*
 * Signs the user in through QQ or Weibo, then logs in to or registers with the app's own server. A
 * Weibo login fetches the user's profile to get an avatar and saves the token, expiry, uid and
 * user type into the stored login user. It then calls checkLogin, which sends an encrypted
 * CheckLogin request. The reply decides the next step: a registered user is loaded with GetUsers
 * and the screen closes, while a new user is sent with UserRegedit and the settings screen opens.
 * The steps share the login BabyEntity, which is always re-read and re-saved through
 * AppHelper.getLoginUser/setLoginUser, and each task field holds the latest task of its kind.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.PayEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TabBabyReg extends Activity implements View.OnClickListener {

    private Button weiboLoginButton; // 微博登陆按钮
    private Button qqLoginButton; // QQ登陆按钮
    private Button backButton;
    /**
     * Rebuilt on every Weibo button press and kept here so onActivityResult can pass the sign-in
     * result back to it.
     */
    private com.weibo.sdk.android.a.a_2 weiboAuthRequest;
    /**
     * Built once in initViews; its d field receives the token after a successful Weibo sign-in.
     */
    private com.weibo.sdk.android.b_2 weiboAuth;
    /**
     * Created in initViews from the qq_appid string; toggleQqLogin reads its session state to
     * choose between login and logout.
     */
    private Tencent tencent;
    
    /**
     * Avatar URL from the latest Weibo sign-in; null when the profile fetch or JSON parse fails.
     */
    private String weiboProfileImage;
    
    private ArrayList<Object> items = new ArrayList<Object>();
    private long lastTime = 0L;

    /**
     * Each field keeps the most recent task of its kind so that a new request can cancel a
     * predecessor that is still RUNNING.
     */
    CheckLoginTask loginCheckTask = null;
    RegisterUserTask registerTask = null;
    GetUserTask userInfoTask = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabbabyreg);
        // Must follow setContentView, because initViews looks up views that only exist once the
        // layout is set.
        initViews();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.labTitle)).setText(R.string.reg_title);
        backButton = (Button)findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        qqLoginButton = (Button)findViewById(R.id.btnQQLogin);
        qqLoginButton.setOnClickListener(this);
        weiboLoginButton = (Button)findViewById(R.id.btnWeiboLogin);
        weiboLoginButton.setOnClickListener(this);

        tencent = Tencent.createInstance(getString(R.string.qq_appid), this);
        this.weiboAuth = com.weibo.sdk.android.b_2.a(getString(R.string.weibo_appkey), "http://app.example");
        
    }
    
    protected void onResume() {
    	super.onResume();
    	com.e.a.a_2.b(this);
    }
    
    protected void onPause() {
    	super.onPause();
    	com.e.a.a_2.a(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnQQLogin:
                this.toggleQqLogin();
                return;

            case R.id.btnWeiboLogin:
                // A fresh request object per press; because it is stored in the field,
                // onActivityResult sends the result to the latest attempt.
                this.weiboAuthRequest = new com.weibo.sdk.android.a.a_2(this, this.weiboAuth);
                this.weiboAuthRequest.a(new WeiboAuthCallback());
                return;

            case R.id.btnBack:
                finish();
                return;
        }
    }

    /**
     * Acts as a toggle: with no valid session it starts a login with the "all" scope, otherwise it
     * logs out, so a second press ends the QQ session instead of logging in again.
     */
    private void toggleQqLogin() {
        if (!tencent.isSessionValid()) {
        	QqLoginListener listener = new QqLoginListener(this);
            tencent.login(this, "all", listener);
            return;
        }

        tencent.logout(this);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * onComplete passes the result to handleComplete, the protected hook, which does nothing here;
     * cancel and error are ignored as well.
     */
    class QqLoginCallback implements IUiListener {
        protected void handleComplete(JSONObject values) {
            
        }

        public void onCancel() {
           
        }

        public void onComplete(JSONObject values) {
            this.handleComplete(values);
        }

        public void onError(UiError e) {
            
        }
    }

    class WeiboAuthCallback implements com.weibo.sdk.android.d {

		@Override
		public void a(Bundle values) {
			// The success bundle supplies the token, its lifetime in seconds as a string, and the
			// Weibo uid that is later used as openId.
			String access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			String url = "https://api.weibo.com/2/users/show.json?uid="+uid+"&access_token="+access_token;
			// fetchUrl returns an empty string on a non-200 reply, and new JSONObject("") then
			// throws a JSONException that parseProfileImage catches, so the avatar becomes null.
			weiboProfileImage = parseProfileImage(fetchUrl(url));
			
			com.weibo.sdk.android.a_2 newToken = new com.weibo.sdk.android.a_2(access_token, expires_in);
			// The stored login user is updated only when this check on the new token passes;
			// checkLogin below runs either way.
			if (newToken.a()) {
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new Date(newToken.d())); // 自动失效时间
				AppHelper.logDebug("date:" + date);
				
				BabyEntity baby = AppHelper.getLoginUser(TabBabyReg.this);
				baby.accessToken = access_token;
				Long ltime = System.currentTimeMillis();
				// Expiry in epoch milliseconds is now plus expires_in seconds times 1000; for
				// example, expires_in "7200" at now = 1,000 gives 7,201,000. A non-numeric
				// expires_in throws NumberFormatException out of this callback before checkLogin
				// is reached.
				ltime += Long.parseLong(expires_in) * 1000;
				baby.expireTime = String.valueOf(ltime);
				
				//把微博的uid存起来，后面做用户登陆用。
				baby.openId = uid;
				baby.userType = "WEIBO";
				weiboAuth.d = newToken;
				Logger.error("微博Uid", uid);
				baby.headPic = weiboProfileImage;
				Logger.error("100000000000000000000", baby.headPic + "");
				// Saves the token, openId, user type and avatar so that checkLogin and the tasks
				// can read them back through getLoginUser.
				AppHelper.setLoginUser(TabBabyReg.this, baby);
				
			}
			
			checkLogin();
		}

		@Override
        public void a(com.weibo.sdk.android.g e) {
        	Toast.makeText(getApplicationContext(), "认证失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }

		@Override
        public void a() {
        	Toast.makeText(getApplicationContext(), "取消认证", Toast.LENGTH_LONG).show();
        }

		@Override
		public void a(com.weibo.sdk.android.h error) {
			Toast.makeText(getApplicationContext(), "认证异常 " + error.getMessage(), Toast.LENGTH_LONG).show();
		}

    }

    //第统一登陆方法。
    void checkLogin() {
		AppHelper.logDebug("requestCheckLogin");
		// Only a RUNNING task is cancelled; a task that has not started yet is simply replaced in
		// the field.
		if (loginCheckTask != null && loginCheckTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			loginCheckTask.cancel(true);
		}
		loginCheckTask = new CheckLoginTask();
		// The loading dialog shown here is dismissed at the end of CheckLoginTask.handleResponse.
		AppHelper.showLoadingTask(this, R.string.alert_wait, loginCheckTask);
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);           
		telephonyManager.getDeviceId();
		StoryRequest request = new StoryRequest();
		request.action = "CheckLogin";
		BabyEntity baby = AppHelper.getLoginUser(this);
		long datetimes = Calendar.getInstance().getTimeInMillis();
		AppHelper.logDebug("DateTimes = " + datetimes);
        // Fields are joined with "_$_" in the order userId, openId, nickName, userName, current
        // millis, for example "12_$_u9_$_Ann_$_ann_$_1000". All four fields must be non-null or
        // toString throws here.
        String requestString = baby.userId.toString()+"_$_"+baby.openId.toString()+"_$_"+baby.nickName.toString()+"_$_"+baby.userName.toString()+"_$_"+datetimes;
        
        try {
            // The string is encrypted with DesUtil and then encoded; if that throws, the trace is
            // printed and the request is sent with no argument.
            request.addArg(DesUtil.encode(DesUtil.encrypt(requestString, "YOUR_KEY")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        loginCheckTask.execute(request);
	}
    
	private void registerUser() {
		// Same cancel-and-replace rule as checkLogin, but no loading dialog is shown, although
		// RegisterUserTask dismisses one when it finishes.
		if (registerTask != null && registerTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			registerTask.cancel(true);
		}
		registerTask = new RegisterUserTask();
		//get DeviceId
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);           
		String deviceId = telephonyManager.getDeviceId();
		BabyEntity baby = AppHelper.getLoginUser(this);
		StoryRequest request = new StoryRequest();
		request.action = "UserRegedit";
		// The ten arguments are positional: nickName, an empty value, sex, userType, latitude,
		// longitude, openId, deviceId, area, phone; the server reads them in this order.
		request.addArg(baby.nickName.toString());
		request.addArg("");
		request.addArg(baby.sex.toString());
		request.addArg(baby.userType.toString());
		request.addArg(AppHelper.getLatitude());
		request.addArg(AppHelper.getLongitude());
		request.addArg(baby.openId.toString());
		request.addArg(deviceId);
		request.addArg(baby.area.toString());
		request.addArg(baby.phone.toString());
		registerTask.execute(request);
	}
    
    /**
     * Passes results on only after a Weibo button press has created weiboAuthRequest; otherwise
     * only the superclass handles them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 微博登录
        if (this.weiboAuthRequest != null)
            this.weiboAuthRequest.a(requestCode, resultCode, data);
        
    }

    public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item =
		menu.add(0, R.string.optionmenu_exit,10,R.string.optionmenu_exit);
		item.setIcon(R.drawable.btn_cancel_dl_0);
	return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			//退出
			case R.string.optionmenu_exit:
				// There is no break, so control falls into default and every item, exit included,
				// is reported as handled.
				AppHelper.exitApp(this);
			default:
			return true;
		}
	}
	private void loadUserInfo() {
		if (userInfoTask != null && userInfoTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			userInfoTask.cancel(true);
		}
		userInfoTask = new GetUserTask();
		StoryRequest request = new StoryRequest();
		request.action = "GetUsers";
		BabyEntity baby = AppHelper.getLoginUser(this);
		// The server looks up the user by openId, which for Weibo is the uid stored in
		// WeiboAuthCallback.
		request.addArg(baby.openId);
		userInfoTask.execute(request);
	}
	//注册，检查是否注册过。注册得到getuser，getuser出来就当登录处理。
	class CheckLoginTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabBabyReg regActivity = TabBabyReg.this;
	    /**
	     * Runs on the worker thread through doInBackground; res is handed with this task to
	     * CheckLoginCallback and returned once postRequest finishes.
	     */
	    protected ResultHolder sendRequest(StoryRequest... params) {
	        StoryRequest request = params[0];
	        
	        ResultHolder res = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(request, new CheckLoginCallback(this, res));
	        return res;
	    }

	    /**
	     * Runs on the UI thread. A non-null item is shown as a toast, with its code used as a
	     * string resource id. Otherwise the message is decrypted and parsed, and IsError "False"
	     * means the user is already registered.
	     */
	    protected void handleResponse(ResultHolder result) {
    	 if(result.item != null) {
    		 AppHelper.showToastResId(TabBabyReg.this, result.item.code,Toast.LENGTH_LONG);
         }
    	 if(result.item == null) {
              if(result != null && result.message.trim().length() > 0) {
                  try {
                      if(result.message != null) {
                          String decryptStr = DesUtil.decrypt(result.message, "YOUR_KEY");                      
                          AppHelper.logDebug("des decrypt = " + decryptStr);
                          org.json.simple.JSONObject jsonResponse = (org.json.simple.JSONObject)new org.json.simple.parser.JSONParser().parse(decryptStr);
                          if (jsonResponse != null) {
                        	  String isError = jsonResponse.get("IsError").toString();
                        	  AppHelper.logDebug("isReg = " + isError);
                        	  BabyEntity baby = AppHelper.getLoginUser(TabBabyReg.this);
                        	  if(isError.equals("False")) {
                        		  //已注册，获取到用户信息了
                        		  baby.isReg = true;
                        		  // GetUserTask posts its result to this same UI thread, so it can
                        		  // only handle that result after this method returns and the save
                        		  // below has stored isReg.
                        		  loadUserInfo();
                        		  finish();
                        	  }else {
                        		  //跳到注册完善个人信息页面
                        		  registerUser();
                 		          Intent intent = new Intent(TabBabyReg.this, tabBabySetting.class);
                 		          startActivity(intent);
                 		          finish();
                        	  }
                        	  // Runs for both branches, but an exception earlier in the block
                        	  // skips it and the login user is left unchanged.
                        	  AppHelper.setLoginUser(TabBabyReg.this, baby);
                          }
                      }
                  } catch(Exception e) {
                      AppHelper.logException(e);
                  }
              }
          }
    	 // Runs on every path, so the dialog opened in checkLogin is always closed.
    	 AppHelper.dismissLoading();
	    }

	    @Override
	    protected ResultHolder doInBackground(StoryRequest... params) {
	        return sendRequest(params);
	    }

	    @Override
	    protected void onPostExecute(ResultHolder result) {
	        handleResponse(result);
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        AppHelper.logDebug("AsyncTaskRequest Canceled");
	    }
	}
	//获取已注册用户的信息。
	class GetUserTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabBabyReg regActivity = TabBabyReg.this;
	    protected ResultHolder sendRequest(StoryRequest... params) {
	        StoryRequest request = params[0];
	        
	        ResultHolder res = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(request, new GetUserCallback(this, res));
	        return res;
	    }

	    /**
	     * Unlike CheckLoginTask, the message is parsed as plain JSON with no decryption, and no
	     * loading dialog is dismissed.
	     */
	    protected void handleResponse(ResultHolder result) {

	    	 if(result.item != null) {
	    		 AppHelper.showToastResId(TabBabyReg.this, result.item.code,Toast.LENGTH_LONG);
	         }
	    	 if(result.item == null) {
	              if(result != null && result.message.trim().length() > 0) {
	                  try {
	                      org.json.simple.JSONObject jsonResponse = (org.json.simple.JSONObject)new org.json.simple.parser.JSONParser().parse(result.message);
	                      if (jsonResponse != null) {
	                    	  // Fields are read from ReturnObj; a missing key makes get return
	                    	  // null, and the toString call throws.
	                    	  org.json.simple.JSONObject info = (org.json.simple.JSONObject)jsonResponse.get("ReturnObj");
	                    	  if(info != null) {
	                    		  BabyEntity baby = AppHelper.getLoginUser(TabBabyReg.this);
	                    		  // Fields are written to baby in place, but it is saved only at
	                    		  // the end, so an exception partway through (a missing key, bad
	                    		  // number, or absent Pay object) is logged and nothing is stored.
	                    		  baby.userId = info.get("UserId").toString();
	                    		  baby.userName = info.get("UserName").toString();
	                    		  baby.nickName = info.get("NickName").toString();
	                    		  baby.userType = info.get("UserType").toString();
	                    		  baby.phone = info.get("Phone").toString();
	                    		  baby.realName = info.get("RealName").toString();
	                    		  baby.sex = info.get("Sex").toString();
	                    		  baby.area = info.get("Area").toString();
	                    		  // StarLevel is parsed as a double and the two counts as ints;
	                    		  // text such as "4.5" for GrowCount throws NumberFormatException.
	                    		  baby.starLevel = Double.parseDouble(info.get("StarLevel").toString());
	                    		  baby.growCount = Integer.parseInt(info.get("GrowCount").toString());
	                    		  baby.playCount = Integer.parseInt(info.get("PlayCount").toString());
	                    		  
	                    		  baby.imei = info.get("Imie").toString();
	                    		  // Pay must be a nested object, since each of its fields is read
	                    		  // without a null check.
	                    		  org.json.simple.JSONObject payInfo = (org.json.simple.JSONObject)info.get("Pay");
	                    		  baby.payInfo = new PayEntity();
	                    		  baby.payInfo.userId = payInfo.get("UserId").toString();
	                    		  baby.payInfo.beginDate = payInfo.get("BeginDate").toString();
	                    		  baby.payInfo.buyType = payInfo.get("BuyType").toString();
	                    		  baby.payInfo.endDate = payInfo.get("EndDate").toString();
	                    		  baby.payInfo.money = payInfo.get("Money").toString();
	                    		  baby.payInfo.payDate = payInfo.get("PayDate").toString();
	                    		  baby.payInfo.payType = payInfo.get("PayType").toString();
	                    		  baby.payInfo.recordId = payInfo.get("RecordId").toString();
	                    		  baby.payInfo.status = payInfo.get("Status").toString();
	                    		  
	                    		  AppHelper.setLoginUser(TabBabyReg.this, baby);
	                    	  }
	                      }
	                  } catch(Exception e) {
	                      AppHelper.logException(e);
	                  }
	              }
	          }
	    }

	    @Override
	    protected ResultHolder doInBackground(StoryRequest... params) {
	        return sendRequest(params);
	    }

	    @Override
	    protected void onPostExecute(ResultHolder result) {
	        handleResponse(result);
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        AppHelper.logDebug("AsyncTaskRequest Canceled");
	    }
	}
	//完善用户资料
	class RegisterUserTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabBabyReg regActivity = TabBabyReg.this;
	    protected ResultHolder sendRequest(StoryRequest... params) {
	        StoryRequest request = params[0];
	        
	        ResultHolder res = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(request, new RegisterUserCallback(this, res));
	        return res;
	    }

	    protected void handleResponse(ResultHolder result) {
	    	 if(result.item != null) {
	    		 AppHelper.showToastResId(TabBabyReg.this, result.item.code,Toast.LENGTH_LONG);
	         }
	    	 if(result.item == null) {
	              if(result != null && result.message.trim().length() >= 0) {
	                  try {
	                      // Only the exact string "True" counts as success; in that case the
	                      // current login user is re-saved unchanged, and any other reply shows
	                      // the failure toast.
	                      if(result.message.equals("True")) {
	                    	  BabyEntity baby = AppHelper.getLoginUser(TabBabyReg.this);
	                		  AppHelper.setLoginUser(TabBabyReg.this, baby);
	                      }else {
	                    	  AppHelper.showToast(TabBabyReg.this, "注册失败，请检查网络是否正常", Toast.LENGTH_LONG);
	                      }
	                  } catch(Exception e) {
	                      AppHelper.logException(e);
	                  }
	              }
	          }
	    	 // Closes the shared loading dialog even though registerUser never opened one itself.
	    	 AppHelper.dismissLoading();
	    }

	    @Override
	    protected ResultHolder doInBackground(StoryRequest... params) {
	        return sendRequest(params);
	    }

	    @Override
	    protected void onPostExecute(ResultHolder result) {
	        handleResponse(result);
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        AppHelper.logDebug("AsyncTaskRequest Canceled");
	    }
	}


	
	/**
	 * 请求url并返回响应内容，失败时返回空串或null
	 */
	private String fetchUrl(String url){
		String str = null;
        try {
        	// Set before anything can throw, so the method returns "" rather than null on a
        	// non-200 reply or an early exception.
        	str ="";
            URL urlConnect = new URL(url);
            HttpURLConnection connect = (HttpURLConnection)urlConnect.openConnection();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream inputStream;
            int responesCode;
            byte[] buf = new byte[1024];
            int len;
            responesCode = connect.getResponseCode();
            // Only a 200 response is read; any other status leaves str empty and skips reading the
            // body.
            if(responesCode==200){
            	Logger.error("4444444444444444444444444", "44444444444444444444444");
            	inputStream = connect.getInputStream();
	            // Copies the body in chunks of up to 1024 bytes; read returns -1 at end of stream,
	            // which ends the loop.
	            while ((len = inputStream.read(buf)) != -1) {
	            	baos.write(buf, 0, len);
	            	}
	            	// Decoded with the platform default charset, because no charset is passed to
	            	// the String constructor.
	            	str = new String(baos.toByteArray());
	            	System.out.println("result = " + str);
	            	inputStream.close();
            }
            baos.close();
            connect.disconnect();
        } catch (Exception e) {
            // 处理异常
        	e.printStackTrace();
    }
        return str;

	}
	
    /**
     * 从微博用户信息json中解析头像地址
     */
	private String parseProfileImage(String url) {
		String profile_image_url= null;
		try {
			Logger.error("77777777777777777777", "77777777777777777777777777777");
				// The parameter holds the JSON text of the profile, not a URL; empty or malformed
				// text throws JSONException, which is caught, so null is returned.
				JSONObject userInfo = new JSONObject(url);
				// getString throws JSONException when profile_image_url is absent, so a missing
				// avatar also gives null.
				profile_image_url=userInfo.getString("profile_image_url");
				Logger.error("微博头像url", profile_image_url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return profile_image_url;
	}
}
