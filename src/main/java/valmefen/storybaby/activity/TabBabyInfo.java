/*
 * Shows the logged-in baby's profile, pay period and star level, and opens the edit, level-detail,
 * pay and pay-record screens. onCreate fills the name and city from the locally stored login user,
 * and each onResume sends a "GetUsers" request for that user's openId through the inner
 * BabyInfoLoader task while a loading dialog is shown. When the reply parses, its fields overwrite
 * the stored login user, which is saved back through AppHelper and redrawn by showBabyInfo. A user
 * with an empty openId is sent to registration and no request is made.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.e.a.a_2;
import com.valmefen.android.storybaby.R;

import java.text.SimpleDateFormat;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.PayEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class TabBabyInfo extends Activity implements OnClickListener{
	
	private AutoImageView personImage;
	private TextView babyNameView;
	private TextView loginInfoView;
	private TextView userInfoDateView;
	private TextView startGradeView1;
	private TextView startGradeView2;
	private TextView targetGradeView;
	private TextView viewDetailLabel;
	private LinearLayout monthPayLayout;
	private LinearLayout dontPayLayout;
	private Button payDetailButton;
	private Button renewalButton;
	
	private ProgressBar levelProgress;
	private Button backButton;
	private Button editButton;
	private Button payButton;
	/**
	 * One icon per level, indexed 0 to 6; showBabyInfo makes icons 0 through the current level
	 * visible.
	 */
	ImageView[] levelSuns;
	boolean firstRun=true;
	private long lastBackPressTime=0;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbabyinfo);
		initViews();
		// Fills the name and city from the stored user straight away, before the network reply can
		// refresh them.
		showBabyBaseInfo ();
	}
	
	private void initViews(){	
    	((TextView) findViewById(R.id.labTitle)).setText(R.string.babyinfo_title);
    	monthPayLayout=(LinearLayout) findViewById(R.id.month_pay_layout);
    	dontPayLayout=(LinearLayout) findViewById(R.id.dont_pay_layout);
    	
    	renewalButton=(Button) findViewById(R.id.btn_Renewal);
    	renewalButton.setOnClickListener(this);
    	payDetailButton=(Button) findViewById(R.id.btn_pay_detail);
    	payDetailButton.setOnClickListener(this);
    	
		personImage=(AutoImageView) findViewById(R.id.iv_img_person);
    	
    	babyNameView = (TextView)findViewById(R.id.babyName);
    	loginInfoView=(TextView)findViewById(R.id.loginInfo);
    	userInfoDateView=(TextView)findViewById(R.id.labUserInfoDate);
    	startGradeView1 = (TextView)findViewById(R.id.labStartGrade1);
    	startGradeView2 = (TextView)findViewById(R.id.labStartGrade2);
    	targetGradeView = (TextView)findViewById(R.id.labTargetGrade);
    	levelProgress = (ProgressBar)findViewById(R.id.levelProgress);
    	
    	viewDetailLabel = (TextView)findViewById(R.id.labViewDetail);
    	viewDetailLabel.setOnClickListener(this);
    	
		backButton = (Button)findViewById(R.id.btnBack);
    	backButton.setOnClickListener(this);
    	editButton = (Button)findViewById(R.id.btnEdit);
    	editButton.setOnClickListener(this);
    	
    	payButton = (Button)findViewById(R.id.btnUserInfoPay);
    	payButton.setOnClickListener(this);
    	
    	
    	levelSuns=new ImageView[7];
    	levelSuns[0]=(ImageView)findViewById(R.id.level_sun0);
    	levelSuns[1]=(ImageView)findViewById(R.id.level_sun1);
    	levelSuns[2]=(ImageView)findViewById(R.id.level_sun2);
    	levelSuns[3]=(ImageView)findViewById(R.id.level_sun3);
    	levelSuns[4]=(ImageView)findViewById(R.id.level_sun4);
    	levelSuns[5]=(ImageView)findViewById(R.id.level_sun5);
    	levelSuns[6]=(ImageView)findViewById(R.id.level_sun6);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		BabyEntity babyEntity= AppHelper.getLoginUser(TabBabyInfo.this);
		  // An empty openId opens registration and sends no user-info request.
		  if(babyEntity.openId.length()<=0){
				  Intent intent=new Intent(this,TabBabyReg.class) ;
					startActivity(intent);
			  }
		  // The head picture is loaded from the stored URL only when one is set; an empty value
		  // leaves the view as it is.
		  if(babyEntity.headPic.length()>0){
				personImage.setImageUrl(babyEntity.headPic);
				personImage.loadImage();
		  }

		
		
		if(babyEntity.openId.length()>0)
			loadUserInfo();
		// Called on every resume and paired with the a_2.a call in onPause.
		a_2.b(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		a_2.a(this);
	}
	
	private void showBabyBaseInfo (){
		  BabyEntity babyEntity=AppHelper.getLoginUser(this);
		  babyNameView.setText(babyEntity.realName);
		  loginInfoView.setText("所在城市："+babyEntity.area);
	}
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.btnEdit:
			// Renewal and the pay button below both open the same monthly payment screen.
			intent = new Intent(this, tabBabySetting.class);
			startActivity(intent);
			break;
		case R.id.labViewDetail:
		    intent = new Intent (this,TabBabyLevelInfo.class);
			startActivity(intent);
			break;

		case R.id.btn_Renewal:
			intent=new Intent(this,TabBabyPayMonth.class);
			startActivity(intent);
			break;
		case R.id.btn_pay_detail:
			intent=new Intent(this,PayRecordView.class);
			startActivity(intent);
			break;
		case R.id.btnUserInfoPay:
			intent=new Intent(this,TabBabyPayMonth.class);
			startActivity(intent);
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			flag = true;
			onClick(backButton);
			break;
		}
		return flag ? flag : super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy(){
        super.onDestroy();
	}
	
	/**
	 * Kept between calls so that a reload started while an earlier one is still running cancels
	 * the earlier one first.
	 */
	BabyInfoLoader loadTask=null;
	private void loadUserInfo() {
		// Only a task in the RUNNING state is cancelled; a finished or pending task is simply
		// replaced by the new one.
		if(loadTask!=null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			loadTask.cancel(true);
		}
		
		AppHelper.getLoginUser(this);
		
		loadTask= new BabyInfoLoader();
		// The loading dialog is tied to this task, and handleResponse dismisses it at the end of a
		// completed request.
		AppHelper.showLoadingTask(this, R.string.alert_wait, loadTask);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.getDeviceId();
		StoryRequest sreq=new StoryRequest();
		sreq.action = "GetUsers";
		sreq.addArg(AppHelper.getLoginUser(TabBabyInfo.this).openId);
		// The request travels as the single element of the varargs array, which is why
		// doInBackground can cast its parameters back to StoryRequest[].
		loadTask.execute(new StoryRequest[]{sreq});
	}
	
	class BabyInfoLoader extends AsyncTask<Object, Object, Object>{
		/**
		 * Holds the enclosing activity.
		 */
		final TabBabyInfo tabBabyInfo = TabBabyInfo.this;
		@Override
		protected ResultHolder doInBackground(Object... params) {
			return requestUserInfo((StoryRequest[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResponse((ResultHolder)result);
		}
		
		/**
		 * Posts the request to the application's HTTP host, with a callback that is given the
		 * result holder, and returns that holder so handleResponse can read its item and message.
		 */
		protected ResultHolder requestUserInfo(StoryRequest... params) {
			StoryRequest sreq =params[0];
			ResultHolder result = new ResultHolder();
			HttpApi httpApi = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			httpApi.postRequest(sreq, new BabyInfoRequestCallback(this, result));
			return result;
		}
		
		/**
		 * Runs on the UI thread after the request; an error item wins over the message body, and
		 * the loading dialog is dismissed whichever branch runs.
		 */
		protected void handleResponse(ResultHolder resultObj) {
			if(resultObj.item!=null){
				// The error item's code is used as a string resource id for the toast text.
				AppHelper.showToastResId(TabBabyInfo.this,resultObj.item.code,Toast.LENGTH_LONG);
			}
			// Parsing happens only when there is no error item and the raw message is not blank; a
			// reply without a ReturnObj node changes nothing.
			if(resultObj.item==null && resultObj != null && resultObj.message.trim().length()>0){
				BabyEntity dbUserInfo = null;
				try{
					
						JSONParser parser = new JSONParser();
						
						JSONObject obj = (JSONObject) parser.parse(resultObj.message);
						if(obj!=null){
							JSONObject childNode = (JSONObject) obj.get("ReturnObj");
							if(childNode != null){
								dbUserInfo = AppHelper.getLoginUser(TabBabyInfo.this);
								// Each key must be present: a missing one makes toString throw,
								// which is caught below, so the user is not saved and the screen
								// is not redrawn.
								dbUserInfo.userId = childNode.get("UserId").toString();
								dbUserInfo.userName = childNode.get("UserName").toString();
								dbUserInfo.nickName = childNode.get("NickName").toString();
								dbUserInfo.userType = childNode.get("UserType").toString();
								dbUserInfo.phone = childNode.get("Phone").toString();
								dbUserInfo.realName = childNode.get("RealName").toString();
								dbUserInfo.sex = childNode.get("Sex").toString();
								dbUserInfo.area = childNode.get("Area").toString();
								dbUserInfo.starLevel = Double.parseDouble(childNode.get("StarLevel").toString());
								dbUserInfo.growCount = Integer.parseInt(childNode.get("GrowCount").toString());
								dbUserInfo.playCount = Integer.parseInt(childNode.get("PlayCount").toString());
								dbUserInfo.imei = childNode.get("Imie").toString();
								
								SimpleDateFormat dfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								// Birthday must be in "yyyy-MM-dd HH:mm:ss" form, or the parse
								// fails and the whole update is dropped.
								dbUserInfo.birthday = dfDateTime.parse(childNode.get("Birthday").toString());
								JSONObject payObj=(JSONObject) childNode.get("Pay");
								Log.e("用户信息", ""+payObj);
								// A new PayEntity replaces any earlier pay info, filled only from
								// the "Pay" object of this reply.
								dbUserInfo.payInfo=new PayEntity();
								dbUserInfo.payInfo.userId=payObj.get("UserId").toString();
								dbUserInfo.payInfo.beginDate=payObj.get("BeginDate").toString();
								dbUserInfo.payInfo.buyType=payObj.get("BuyType").toString();
								dbUserInfo.payInfo.endDate=payObj.get("EndDate").toString();
								dbUserInfo.payInfo.money=payObj.get("Money").toString();
								dbUserInfo.payInfo.payDate=payObj.get("PayDate").toString();
								dbUserInfo.payInfo.payType=payObj.get("PayType").toString();
								dbUserInfo.payInfo.recordId=payObj.get("RecordId").toString();
								dbUserInfo.payInfo.status=payObj.get("Status").toString();
								
								Log.e("---status----", dbUserInfo.payInfo.status);
								Log.e("---beginDate----", dbUserInfo.payInfo.beginDate);
								Log.e("---enddate----", dbUserInfo.payInfo.endDate);
								// Saved only after every field has parsed, then redrawn from the
								// same object.
								AppHelper.setLoginUser(TabBabyInfo.this, dbUserInfo);
								showBabyInfo(dbUserInfo);
							}
						}
				}catch(Exception ex){
						// Any parse or conversion failure is logged and swallowed; the dialog is
						// still dismissed after this.
						AppHelper.logException(ex);
						
				}
			}
			AppHelper.dismissLoading();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is the string resource id itself, which onOptionsItemSelected matches on.
		menu.add(0,R.string.optionmenu_exit,10,R.string.optionmenu_exit).setIcon(
				R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Needs payInfo to be set, as it is after a successful reply, because status and both dates
	 * are read without null checks.
	 */
	public void showBabyInfo (BabyEntity baby){
		babyNameView.setText(baby.realName);
		loginInfoView.setText("所在城市："+baby.area);
		// Only the status text "1" counts as paid and shows the monthly layout; any other value
		// shows the unpaid layout.
		if(!baby.payInfo.status.equals("1")){
			dontPayLayout.setVisibility(View.VISIBLE);
			monthPayLayout.setVisibility(View.GONE);
		}else{
			dontPayLayout.setVisibility(View.GONE);
			monthPayLayout.setVisibility(View.VISIBLE);
		}

		String start = baby.payInfo.beginDate;
		// Keeps only the text before the first space of each date, so a value with a trailing time
		// shows just its date part.
		String[] startParts=start.split(" ");
		String end =baby.payInfo.endDate;
		String[] endParts=end.split(" ");
		userInfoDateView.setText(startParts[0]+"至"+endParts[0]);
		
		int level=0;
		int progress = 0;
		
		// star level: hundreds are the level, the remainder is the progress within it
		if (baby.starLevel!=0){
			// For example a starLevel of 250 gives level 2 and progress 50, making icons 0 to 2
			// visible and showing level 3's name as the target; a value of 0 leaves both at 0.
			level = (int)(baby.starLevel/100);
			progress = (int) (baby.starLevel%100);
		}
		
		AppHelper.logDebug("level"+level);
		// Icons are only ever made visible here, never hidden again, and the loop reads
		// levelSuns[level], so the level must stay at most 6.
		for(int j=0;j<=level;j++){
			levelSuns[j].setVisibility(View.VISIBLE);
		}
		startGradeView1.setText(getResources().getStringArray(R.array.BabyLevel)[level]);
		startGradeView2.setText(getResources().getStringArray(R.array.BabyLevel)[level]);
		levelProgress.setProgress(progress);
		// The level-name array must have an entry at level + 1 for the next-level name.
		targetGradeView.setText((getResources().getStringArray(R.array.BabyLevel)[level+1]));	
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
			break;
		}
		// Reports every item as handled, including ids it does not recognise.
		return true;
	}
}
