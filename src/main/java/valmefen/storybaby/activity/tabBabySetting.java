/*
 * Edit screen for the logged-in baby profile. It fills the form from AppHelper's stored login
 * user, lets the user pick sex, city and birthday, validates the fields and posts a UserRegedit
 * request on a background task. The birthday is held in the year, month and day fields, with month
 * 0-based as in Calendar, and refreshDateText copies them to the date button. The city comes back
 * from SelectCity through onActivityResult, and on a "True" reply the login user is stored again
 * and the screen finishes.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class tabBabySetting extends Activity  implements View.OnClickListener {

	private EditText nameEdit;
	private EditText mobileEdit;
	private Button okButton;
	private Button cityButton;
	private Button backButton;
	private Button dateButton;
	private TextView loginInfoView;
	private ImageView maleIcon;
	private ImageView femaleIcon;
	private AutoImageView avatarView;
	private Button maleButton;
	private Button femaleButton;
	private TextView babyNameView;
	private final Calendar calendar = Calendar.getInstance();

	/**
	 * These default to the current date until loadUserInfo or the date picker replaces them; month
	 * is 0-based, so the first month is 0.
	 */
	int year = calendar.get(Calendar.YEAR);
	int month = calendar.get(Calendar.MONTH);
	int day = calendar.get(Calendar.DATE);
	/**
	 * Holds the last started registration task, so a still running one can be cancelled on
	 * resubmit.
	 */
	RegisterTask registerTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.tabbabysetting);

		TextView labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(R.string.babyedit_title);

		nameEdit = (EditText) findViewById(R.id.txtBabyName);
		mobileEdit = (EditText) findViewById(R.id.txtMobile);
		okButton = (Button) findViewById(R.id.btnOK);
		okButton.setOnClickListener(this);
		cityButton = (Button) findViewById(R.id.btnCity);
		cityButton.setOnClickListener(this);
		dateButton = (Button) findViewById(R.id.btnDate);
		dateButton.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		
		avatarView = (AutoImageView)findViewById(R.id.iv_img_person);
		babyNameView = (TextView) findViewById(R.id.babyName);
		loginInfoView = (TextView) findViewById(R.id.loginInfo);
		maleIcon = (ImageView) findViewById(R.id.maleSelect);
		femaleIcon = (ImageView) findViewById(R.id.wamanSelect);
		maleButton = (Button) findViewById(R.id.male);
		maleButton.setOnClickListener(this);
		femaleButton = (Button) findViewById(R.id.woman);
		femaleButton.setOnClickListener(this);

		refreshDateText();
		loadUserInfo();
	}

	@Override
	protected void onResume() {
		// Without a valid membership, TabBabyReg is opened on top while this activity still
		// resumes behind it.
		if(!AppHelper.hasValidMembership(this)){
			Intent home = new Intent(this, TabBabyReg.class);
			startActivity(home);
		}
		
		super.onResume();
	}

	final void refreshDateText() {
		final Calendar c = Calendar.getInstance();
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		Date recentday = new Date();
		try {
			recentday = s.parse(String.format("%s-%s-%s", 2013, 7, 19));
			recentday = s.parse(String.format("%s-%s-%s", year, month + 1, day));

		} catch (ParseException e) {
			e.printStackTrace();
		}


		// A birthday later than the current moment only shows the date_is_big toast and leaves the
		// button text as it was. Otherwise the button shows year-(month+1)-day without zero
		// padding, so month index 6 shows as 7.
		int re = recentday.compareTo(c.getTime());   
		if(re > 0) {
			AppHelper.showToast(this, getResources().getString(R.string.date_is_big), Toast.LENGTH_SHORT); 
		} else {
			dateButton.setText(String.format("%s-%s-%s", year, month + 1, day));
		}

	}

	private void loadUserInfo() {
		BabyEntity login = AppHelper.getLoginUser(this);

		if(!TextUtils.isEmpty(login.realName)){
			babyNameView.setText(login.realName);
		}
		cityButton.setText(login.area);
		loginInfoView.setText("所在城市：" + login.area);
		nameEdit.setText(login.realName);
		mobileEdit.setText(login.phone);
		// sex must be non-null. "1" selects male and any other value female, set through
		// onClick to keep the icons in step.
		if(login.sex.equals("1")){
			onClick(maleButton);
		}
		else{
			onClick(femaleButton);
		}
		
		if(!TextUtils.isEmpty(login.headPic)){
			avatarView.setImageUrl(login.headPic);
			avatarView.loadImage();
		}
		// The birthday is formatted as yyyy-MM-dd HH:mm:ss and cut by position: characters 0-4
		// give the year, 5-7 the month and 8-10 the day. The month is lowered by 1 for Calendar,
		// so "03" becomes 2.
		if(login.birthday!=null){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateString = sdf.format(login.birthday);
			year = Integer.valueOf(dateString.substring(0, 4));	
			month = Integer.valueOf(dateString.substring(5, 7))-1;
			day = Integer.valueOf(dateString.substring(8, 10));
			
			refreshDateText();

		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.male: 
			maleIcon.setVisibility(View.VISIBLE);
			femaleIcon.setVisibility(View.GONE);
			break;
		case R.id.woman: 
			maleIcon.setVisibility(View.GONE);
			femaleIcon.setVisibility(View.VISIBLE);
			break;
		case R.id.btnCity:
			Intent intent= new Intent(this, SelectCity.class);
			startActivityForResult(intent, 1001);
			break;
		case R.id.btnDate:
			showDatePicker();
			break;
		case R.id.btnOK: 
			// Checks run in order and stop at the first failure: baby name, mother's phone, city,
			// birthday, then phone format through AppHelper.isValidPhone. Text is trimmed first,
			// so blank input counts as empty.
			if(TextUtils.isEmpty(nameEdit.getText().toString().trim())){
				AppHelper.showToast(this, "请输入宝宝名称", Toast.LENGTH_LONG);
			}
			else if(TextUtils.isEmpty(mobileEdit.getText().toString().trim())){
		         AppHelper.showToast(this, "请输入妈妈的手机号码", Toast.LENGTH_LONG);
			}
			else if(TextUtils.isEmpty(cityButton.getText().toString().trim())){
		         AppHelper.showToast(this, "请选择宝宝所在城市", Toast.LENGTH_LONG);
			}
			else if(TextUtils.isEmpty(dateButton.getText().toString().trim())){
		         AppHelper.showToast(this, "请选择宝宝的生日", Toast.LENGTH_LONG);
			}
			else if(!AppHelper.isValidPhone(mobileEdit.getText().toString().trim())){
				 AppHelper.showToast(this, "手机号码错误", Toast.LENGTH_LONG);
			}
			else { 
				submitRegistration();

			} 
			break;
		case R.id.btnBack:
			finish();
			break;

		default:
			break;


		}

	}

	private void showDatePicker() {
		DatePickerDialog dlg = new DatePickerDialog(this,new DateSetListener(this), year, month, day);
		dlg.show();
	}

	private void submitRegistration() {
		// An earlier task that is still running is cancelled before a new one replaces it, and the
		// loading indicator is tied to the new task.
		if(registerTask!=null && registerTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			registerTask.cancel(true);
		}

		registerTask = new RegisterTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, registerTask); 

		TelephonyManager tm = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);   
		String deviceid = tm.getDeviceId(); 

		BabyEntity login = AppHelper.getLoginUser(this);
		StoryRequest request = new StoryRequest();
		request.action = "UserRegedit";
		request.addArg(nameEdit.getText());//宝宝名称
		request.addArg(dateButton.getText().toString());//宝宝生日
		// The sex is read from the male icon: visible sends "1", otherwise "2". The account sent
		// is openId, not a login name.
		request.addArg(maleIcon.getVisibility() == View.VISIBLE ? "1" : "2");//性别
		request.addArg(login.openId);//用户账号(不是loginName!!)
		request.addArg(AppHelper.getLatitude());
		request.addArg(AppHelper.getLongitude());
		request.addArg(login.userName);
		request.addArg(deviceid);
		request.addArg(cityButton.getText().toString());
		request.addArg(mobileEdit.getText().toString());//妈妈手机号

		registerTask.execute(new StoryRequest[]{request});
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
       super.onActivityResult(requestCode, resultCode, data);
       // Only the result code is checked, and it must be 1001. The city extra then replaces the
       // button text unless it is empty.
       if(resultCode==1001){
    	   Bundle bundle = data.getExtras(); 
    	   String city = bundle.getString("city");//读出数据
    	   if(!TextUtils.isEmpty(city)){
    		   cityButton.setText(city);
    	   }
       }
	}
	 /**
	  * Runs the HTTP post off the UI thread and handles the reply back on it. The parameter and
	  * result types are raw Objects, cast to StoryRequest[] and ResultHolder.
	  */
	 class RegisterTask extends AsyncTask {
		final tabBabySetting setting = tabBabySetting.this;
		  
		 
		@Override
		protected Object doInBackground(Object... params) { 
			return sendRegistration((StoryRequest[])params);
		}

		@Override
		protected void onPostExecute(Object result) { 
			handleResponse((ResultHolder)result);
		}

		protected ResultHolder sendRegistration(StoryRequest... params){
			StoryRequest request = params[0];
			ResultHolder holder = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			// The holder is passed to SettingRegCallback together with this task and is returned
			// as is to onPostExecute.
			api.postRequest(request, new SettingRegCallback(this,holder));
			return holder;
		}

		protected void handleResponse(ResultHolder result){
			// A reply item takes priority: its message is shown and the "True" check below is
			// skipped.
			if(result.item != null){
				AppHelper.showToast(tabBabySetting.this, result.item.message, Toast.LENGTH_LONG);
			}
			if(result.item==null && result != null && result.message.trim().length() >= 0){
				try{
					// Only the exact text "True" counts as success; the stored login user is
					// written back and the screen closes. Any other text shows a network failure
					// toast.
					if(result.message.equals("True")){ 
						BabyEntity login = AppHelper.getLoginUser(tabBabySetting.this);
						AppHelper.setLoginUser(tabBabySetting.this, login);  
						AppHelper.dismissLoading();
						finish();
					} else { 
						AppHelper.showToast(tabBabySetting.this, "注册失败，请检查网络是否正常", Toast.LENGTH_LONG);
						AppHelper.dismissLoading();
					}
				}catch(Exception ex){
					AppHelper.logException(ex);
				}

			}
			// Dismisses the loading indicator after the reply is handled, including the item case
			// and a caught exception.
			AppHelper.dismissLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled(); 
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}

	} 
}
