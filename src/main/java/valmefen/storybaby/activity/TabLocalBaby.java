/*
 * Hosts two embedded tabs, the story-babies list and the city-hot list, under a header that shows
 * the logged-in member and a now-playing shortcut. Custom buttons switch tabs by tag and swap
 * their own background drawables to mark the selected tab. On each resume, a member's stored
 * profile is shown at once and then refreshed by a UserInfoTask, which posts a GetUsers request
 * and writes the parsed reply back as the stored login user; non-members see default text and
 * icon. tabHost is public static and set in setupTabs, so it is null until this activity has been
 * created.
 */
package valmefen.storybaby.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.text.SimpleDateFormat;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.util.AppHelper;

public class TabLocalBaby extends TabActivity implements View.OnClickListener {

	private TextView loginInfoView;
	private TextView babyNameView;
	private TextView titleView;
	public static TabHost tabHost;

	private Button storyBabysButton;
	private Button cityHotButton;
	private Button playingButton;
	private Button backButton;

	private Intent storyBabysIntent;
	private Intent cityHotIntent;

	private AutoImageView iconView;

	/**
	 * Cleared once the first user-info result arrives.
	 */
	private boolean firstLoad = true;

	UserInfoTask userTask = null; // 本地用户信息任务

	private long lastBackPressTime = 0;

	private PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_localbaby);

		// These intents become the content of the two tabs, each launching its activity inside the
		// tab.
		storyBabysIntent = new Intent().setClass(this, TabStoryBabys.class);
		cityHotIntent = new Intent().setClass(this, TabCityHot.class);

		// initViews must run first, because setupTabs sets backgrounds on the two tab buttons that
		// initViews looks up.
		initViews();
		setupTabs();

	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.labTitle);
		titleView.setText(R.string.radio_localBaby);
		storyBabysButton = (Button) findViewById(R.id.btnStorybabys);
		cityHotButton = (Button) findViewById(R.id.btnCityhot);
		playingButton = (Button) findViewById(R.id.btnIsPlaying);
		backButton = (Button) findViewById(R.id.btnBack);
		// INVISIBLE rather than GONE, so the button still takes up its layout space.
		backButton.setVisibility(View.INVISIBLE);

		storyBabysButton.setOnClickListener(this);
		cityHotButton.setOnClickListener(this);
		playingButton.setOnClickListener(this);

		iconView = (AutoImageView) findViewById(R.id.imgIcon);
		iconView.setOnClickListener(this);
		babyNameView = (TextView) findViewById(R.id.babyName);

		loginInfoView = (TextView) findViewById(R.id.loginInfo);

	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgIcon:
			// 如果不是合法会员，返回注册页面
			if (!AppHelper.hasValidMembership(this)) {
				startActivity(new Intent(this, TabBabyReg.class));
			} else {
				startActivity(new Intent(this, TabBabyInfo.class));
			}
			break;
		// 故事宝贝们
		case R.id.btnStorybabys:
			// Tags must match the ones given in setupTabs. Each switch also swaps both button
			// backgrounds, so exactly one button shows the selected drawable.
			tabHost.setCurrentTabByTag("tabStoryBabys");
			storyBabysButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mystory_tab01));
			cityHotButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mystory_tab10));
			break;
		// 同城最热
		case R.id.btnCityhot:
			tabHost.setCurrentTabByTag("tabCityHot");
			storyBabysButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mystory_tab00));
			cityHotButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.bg_mystory_tab11));
			break;
		// 显示当前播放
		case R.id.btnIsPlaying:
			Intent intent = new Intent(this, TabPlaying.class);
			intent.putExtra("button", true);
			startActivity(intent);
			break;
		}
	}

	private void setupTabs() {
		// Fills the static field that other code reads.
		tabHost = getTabHost();

		TabHost.TabSpec storyBabys = createTab("tabStoryBabys", "故事宝贝们",
				storyBabysIntent);

		TabHost.TabSpec cityHot = createTab("tabCityHot", "同城最热",
				cityHotIntent);

		tabHost.addTab(storyBabys);
		tabHost.addTab(cityHot);

		tabHost.setCurrentTabByTag("tabStoryBabys");
		storyBabysButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_mystory_tab01));
		cityHotButton.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.bg_mystory_tab10));
	}

	private TabHost.TabSpec createTab(String tabTag, String label, Intent intent) {
		// A null icon leaves each tab indicator with only its text label; setContent with an
		// intent starts that activity inside the tab.
		return tabHost.newTabSpec(tabTag).setIndicator(label, null).setContent(
				intent);
	}

	@Override
	protected void onResume() {
		// Runs on every return to this screen, so the profile is refreshed each time and not only
		// when the activity is created.
		super.onResume();

		// 如果是合法的会员，获取会员信息
		if (AppHelper.hasValidMembership(this)) {
			// 加载用户信息
			loadUser();
		} else {
			babyNameView.setText(R.string.babyName);
			loginInfoView.setText(R.string.lging_info);
			iconView.setBackgroundResource(R.drawable.ico_mystory_person);
		}
		// INVISIBLE keeps the header layout stable while there is nothing to play.
		if (getPlayer().getPlayList() != null
				&& getPlayer().getPlayList().size() >= 1) {
			playingButton.setVisibility(View.VISIBLE);
		} else {
			playingButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示用户信息
	 * 
	 * @param user
	 *            用户信息
	 */
	private void showUser(BabyEntity user) {
		babyNameView.setText(user.realName);
		loginInfoView.setText("所在城市：" + user.area);
	}

	/**
	 * 加载用户信息
	 */
	private void loadUser() {
		// A still-running lookup is cancelled so that only the newest reply updates the header.
		if (userTask != null && userTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			userTask.cancel(true);
		}

		// 先显示本地的
		BabyEntity user = AppHelper.getLoginUser(this);
		// getLoginUser must return a non-null user with a non-null headPic, since both are
		// dereferenced right away.
		showUser(user);
		// An empty headPic keeps whatever icon the view already shows.
		if (user.headPic.length() > 0) {
			iconView.setImageUrl(user.headPic);
			iconView.loadImage();
		}

		userTask = new UserInfoTask();
		TelephonyManager tm = (TelephonyManager) super
				.getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();
		StoryRequest params = new StoryRequest();
		params.action = "GetUsers";
		// The lookup uses the openId of the stored login user.
		params.addArg(AppHelper.getLoginUser(this).openId);
		userTask.execute(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 系统回退按钮
			// Same two-press rule as TabCityHot: presses 1800 ms apart open the home screen, while
			// presses 2500 ms apart show the hint again.
			if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
				AppHelper.showToast(this, "再按一次回到桌面", Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			handled = true;
			break;
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * 用户信息任务
	 */
	class UserInfoTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabLocalBaby tab = TabLocalBaby.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return doRequest(params);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			handleResult(result);
		}

		protected ResultHolder doRequest(StoryRequest... args) {
			StoryRequest request = args[0];
			ResultHolder resultHolder = new ResultHolder();
			HttpApi httpApi = new HttpApi(StoryApplication.getInstance()
					.getHttpServerHost());
			// The listener fills resultHolder; the holder is returned once postRequest returns.
			httpApi.postRequest(request, new UserInfoResponseListener(
                    this,resultHolder));
			return resultHolder;
		}

		protected void handleResult(ResultHolder resultHolder) {
			// When an error item is present, a toast shows its code and parsing is skipped,
			// because the next test requires item to be null.
			if (resultHolder.item != null) {
				AppHelper.showToastResId(TabLocalBaby.this,
						resultHolder.item.code, Toast.LENGTH_LONG);
			}
			if (resultHolder.item == null
					&& resultHolder != null
					&& resultHolder.message.trim().length() > 0) {
				try {
					org.json.simple.parser.JSONParser json = new org.json.simple.parser.JSONParser();
					// The reply is parsed as a JSON object whose ReturnObj holds the user's
					// fields.
					org.json.simple.JSONObject jsonResponse = (org.json.simple.JSONObject) json.parse(resultHolder.message);
					if (jsonResponse != null) {
						org.json.simple.JSONObject data = (org.json.simple.JSONObject) jsonResponse
								.get("ReturnObj");
						if (data != null) {
							BabyEntity user = AppHelper
									.getLoginUser(TabLocalBaby.this);
							// Each value is read with toString, so a missing key throws and the
							// catch below skips the rest; setLoginUser and showUser run only if
							// every field parses.
							user.userId = data.get("UserId").toString();
							user.userName = data.get("UserName").toString();
							user.nickName = data.get("NickName").toString();
							user.userType = data.get("UserType").toString();
							user.phone = data.get("Phone").toString();
							user.realName = data.get("RealName").toString();
							user.sex = data.get("Sex").toString();
							user.area = data.get("Area").toString();
							// StarLevel is parsed as a double and the counts as ints; a
							// NumberFormatException is caught below as well.
							user.starLevel = Double.parseDouble(data.get("StarLevel")
									.toString());
							user.growCount = Integer.parseInt(data.get("GrowCount")
									.toString());
							user.playCount = Integer.parseInt(data.get("PlayCount")
									.toString());
							// The imei field is read from the key Imie, spelled as it is here.
							user.imei = data.get("Imie").toString();
							// Birthday must match the yyyy-MM-dd HH:mm:ss pattern; any other text
							// raises ParseException, which is caught below.
							user.birthday = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss").parse(data.get(
									"Birthday").toString());
							AppHelper.setLoginUser(TabLocalBaby.this, user);
							showUser(user);
						}
					}
				} catch (Exception e) {
					// On failure the header keeps the stored values it was already showing.
					AppHelper.logException(e);
				}
			}
			if (firstLoad) {
				firstLoad = false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * Shows the shared wait dialog with the alert_wait text and passes the given task along;
	 * TabCityHot calls it with its parent activity as the context.
	 */
	public static void showWaitDialog(Context context, AsyncTask task) {
		AppHelper.showLoadingTask(context, R.string.alert_wait, task);
	}
}
