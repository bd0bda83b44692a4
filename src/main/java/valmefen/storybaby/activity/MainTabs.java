/*
 * Hosts the app's five main screens as tabs of a TabHost and drives them from a strip of radio
 * buttons rather than the standard tab indicators. onCreate registers each screen under a string
 * tag, sends clicks on each button to onClick and checked changes on the group to a
 * TabSwitchListener, selects the first button, registers itself with the application object and
 * starts a version check. onClick tracks the last tapped button and counts repeat taps, so that
 * tapping the tab already shown sends that tab's activity back to its top view. The public static
 * flags are shared state that other screens can read, such as whether a newer version was
 * reported.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class MainTabs extends TabActivity implements OnClickListener {

	TabHost tabHost;
	private RadioButton mainRadio;
	private RadioButton categoryRadio;
	private RadioButton myStoryRadio;
	private RadioButton localBabyRadio;
	private RadioButton settingRadio;
	/**
	 * Static, so the group outlives this instance and is shared by every instance of the class.
	 */
	private static RadioGroup radioGroup;

	private StoryApplication app;

	/**
	 * Counts repeat taps on the tab named by currentTab. It is reset to 0 whenever a different
	 * button is tapped, so any value above 0 means the current tab was tapped again while it was
	 * showing.
	 */
	private int tabClickCount = 0;
	/**
	 * Starts as "TabMain" to match the radio_main button checked in onCreate. The very first tap
	 * on that button therefore counts as a repeat: the count becomes 1 and the main screen's list
	 * is hidden.
	 */
	private String currentTab = "TabMain";
	/**
	 * Written by showVersionResult: true when the server reply carries a non-blank message.
	 */
	public static boolean hasNewVersion = false;
	static boolean responseReceived = false;

	/**
	 * Static playback state that any screen can read or change; this class only declares it.
	 */
	public static boolean isPlayingStory = false;
	public static boolean isPlayerShown = false;
	public static BabyEntity currentMedia = new BabyEntity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintabs);

		app = StoryApplication.getInstance();

		radioGroup = (RadioGroup) this.findViewById(R.id.main_radio);

		tabHost = getTabHost();

		// These tags must match the strings stored in currentTab by onClick, because onClick also
		// fetches the embedded activity through getCurrentTabTag().
		TabSpec s1 = tabHost.newTabSpec("TabMain").setIndicator("TabMain")
				.setContent(new Intent(this, TabMain.class));
		tabHost.addTab(s1);

		TabSpec s2 = tabHost.newTabSpec("TabCategory")
				.setIndicator("TabCategory")
				.setContent(new Intent(this, TabCategory.class));
		tabHost.addTab(s2);

		TabSpec s3 = tabHost.newTabSpec("TabMyStory")
				.setIndicator("TabMyStory")
				.setContent(new Intent(this, TabMyStory.class));
		tabHost.addTab(s3);

		TabSpec s4 = tabHost.newTabSpec("TabLocalBaby")
				.setIndicator("TabLocalBaby")
				.setContent(new Intent(this, TabLocalBaby.class));
		tabHost.addTab(s4);

		TabSpec s5 = tabHost.newTabSpec("TabSetting")
				.setIndicator("TabSetting")
				.setContent(new Intent(this, TabSetting.class));
		tabHost.addTab(s5);

		mainRadio = (RadioButton) this.findViewById(R.id.radio_main);
		mainRadio.setOnClickListener(this);

		categoryRadio = (RadioButton) this.findViewById(R.id.radio_category);
		categoryRadio.setOnClickListener(this);

		myStoryRadio = (RadioButton) this.findViewById(R.id.radio_myStory);
		myStoryRadio.setOnClickListener(this);

		localBabyRadio = (RadioButton) this.findViewById(R.id.radio_localBaby);
		localBabyRadio.setOnClickListener(this);

		settingRadio = (RadioButton) this.findViewById(R.id.radio_setting);
		settingRadio.setOnClickListener(this);

		// The listener is installed before the check call below, so the initial selection already
		// passes through TabSwitchListener.
		radioGroup.setOnCheckedChangeListener(new TabSwitchListener(this));

		radioGroup.check(R.id.radio_main);

		// The instance is registered with the application before the version check starts.
		app.setMainTabs(this);
		checkVersion();
	}

	@Override
	public void onClick(View v) {
		// Tab switching itself is handled by TabSwitchListener when the checked button changes.
		// This method only keeps repeat-tap state and resets the visible tab on a repeat tap.
		switch (v.getId()) {
		case R.id.radio_main:
			Activity activity;
			if (currentTab.equals("TabMain")) {
				tabClickCount++;
			} else {
				currentTab = "TabMain";
				tabClickCount = 0;
			}
			// Example: tap Category while Main is showing and the count resets to 0, so nothing
			// happens. Tap Category again and the count becomes 1, so the category screen is reset
			// to its root.
			if (tabClickCount > 0) {
				// Returns the activity embedded for the current tag. The instanceof test skips the
				// call when a different activity is current or none has been created.
				activity = getLocalActivityManager().getActivity(
						tabHost.getCurrentTabTag());
				if (activity != null && activity instanceof TabMain) {
					((TabMain) activity).hideMediaList();
				}
			}
			break;
		case R.id.radio_category:
			if (currentTab.equals("TabCategory")) {
				tabClickCount++;
			} else {
				currentTab = "TabCategory";
				tabClickCount = 0;
			}
			if (tabClickCount > 0) {
				activity = getLocalActivityManager().getActivity(
						tabHost.getCurrentTabTag());
				if (activity != null && activity instanceof TabCategory) {
					((TabCategory) activity).resetToRoot();
				}
			}

			break;
		case R.id.radio_myStory:
			if (currentTab.equals("TabMyStory")) {
				tabClickCount++;
			} else {
				currentTab = "TabMyStory";
				tabClickCount = 0;
			}

			if (tabClickCount > 0) {
				activity = getLocalActivityManager().getActivity(
						tabHost.getCurrentTabTag());
				if (activity != null && activity instanceof TabMyStory) {
					((TabMyStory) activity).showMainMenu();
				}
			}

			break;

		// For these two tabs the count is tracked but a repeat tap triggers nothing.
		case R.id.radio_localBaby:
			if (currentTab.equals("TabLocalBaby")) {
				tabClickCount++;
			} else {
				currentTab = "TabLocalBaby";
				tabClickCount = 0;
			}
			break;

		case R.id.radio_setting:
			if (currentTab.equals("TabSetting")) {
				tabClickCount++;
			} else {
				currentTab = "TabSetting";
				tabClickCount = 0;
			}
			break;

		}
	}

	VersionCheckTask versionTask = null;
	CheckVersionTask listTask = null;

	private void checkVersion() {
		// If the previous check is still running, a toast is shown and no second request is
		// started.
		if (versionTask != null
				&& versionTask.getStatus().equals(Status.RUNNING)) {
			AppHelper.showToastResId(this, R.string.Setting_version_updateing,
					Toast.LENGTH_LONG);
			return;
		}

		versionTask = new VersionCheckTask();
		// The argument order is the version code, then "0", then the device id.
		StoryRequest sRequest = new StoryRequest();
		sRequest.action = "CheckVersion";
		sRequest.addArg(app.getVersionCode());
		sRequest.addArg("0");
		sRequest.addArg(app.getPhoneDeviceId());
		// The task receives the request, this activity and true.
		versionTask.execute(sRequest, this, true);
	}

	/**
	 * Posts the version request on a worker thread and interprets the reply on the UI thread in
	 * onPostExecute.
	 */
	class CheckVersionTask extends AsyncTask<Object, Integer, Object> {
		MainTabs activity;

		@Override
		protected Object doInBackground(Object... params) {
			// The whole varargs array is cast, so this task has to be executed with an actual
			// StoryRequest[].
			return fetchVersion(((StoryRequest[]) params));
		}

		@Override
		protected void onPostExecute(Object obj) {
			showVersionResult((ResultHolder) obj);
		}

		protected ResultHolder fetchVersion(StoryRequest... params) {
			StoryRequest sRequest = params[0];
			ResultHolder out = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance()
					.getHttpServerHost());
			// Once postRequest returns, the holder is passed to onPostExecute with whatever the
			// callback stored in it by then.
			api.postRequest(sRequest, new MainTabsCallback(this, out));
			return out;
		}

		protected void showVersionResult(ResultHolder out) {
			// A non-null item is treated as an error: its code is passed to the toast helper as a
			// string resource id.
			if (out.item != null) {
				AppHelper.showToastResId(activity, out.item.code,
						Toast.LENGTH_LONG);
			} else {
				// A message that is non-blank after trimming sets hasNewVersion; a blank message
				// clears it.
				if (out.message.trim().length() > 0) {
					hasNewVersion = true;
				} else {
					hasNewVersion = false;
					AppHelper.logDebug("local is the last version");
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item's id is the string resource id itself, and onOptionsItemSelected matches
		// on that same id.
		MenuItem miExit = menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit);
		miExit.setIcon(R.drawable.btn_cancel_dl_0);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
		}
		// Every item reports the selection as handled, including items that match no case.
		return true;
	}
}
