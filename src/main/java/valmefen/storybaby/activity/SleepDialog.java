/*
 * Shows a dialog with two intent-backed tabs, a timed and a counted sleep setting, switched by two
 * custom buttons. onCreate wires the buttons, builds the two intents and a LocalActivityManager
 * tied to the host Activity, and only then sets up the TabHost, because tabs whose content is an
 * Intent need that manager. The time tab is selected first. Each button click selects its tab and
 * swaps both backgrounds, so exactly one button looks active.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;

import com.valmefen.android.storybaby.R;

import java.util.HashMap;
import java.util.Map;

public class SleepDialog extends AlertDialog implements View.OnClickListener {

	/**
	 * Must be an Activity, because onCreate casts it to build the LocalActivityManager.
	 */
	private Context context;
	private Map tabMap = new HashMap();
	private TabHost tabHost;
	private Button timeButton;
	private Button numberButton;
	private LocalActivityManager actManager;
	private Intent sleeptime_intent;
	private Intent sleepnumber_intent;
	private static int selectedTab = 0;

	public SleepDialog(Context context) {
		super(context);
		this.context = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_sleep);

		timeButton = (Button) findViewById(R.id.btnSleepTime);
		timeButton.setOnClickListener(this);
		numberButton = (Button) findViewById(R.id.btnSleepNumber);
		numberButton.setOnClickListener(this);
		sleeptime_intent = new Intent(context, sleep_time.class);
		sleepnumber_intent = new Intent(context, sleep_number.class);

		// false turns off single-activity mode, so each tab keeps its own embedded activity.
		actManager = new LocalActivityManager(((Activity) context), false);
		// The manager must be created here before any tab launches an activity through it.
		actManager.dispatchCreate(savedInstanceState); // 设置activity

		TabHost mth = (TabHost) this.findViewById(R.id.mytabhost);
		// setupTabs looks up this same TabHost and calls setup again, this time with the activity
		// manager.
		mth.setup();

		setupTabs();

	}

	private void setupTabs() {

		tabHost = (TabHost) this.findViewById(R.id.mytabhost);
		// Tab content given as an Intent requires setup with a LocalActivityManager; plain setup()
		// would make addTab fail for these tabs.
		tabHost.setup(actManager);
		tabHost.addTab(createTab("sleep_time", "定时", sleeptime_intent));
		tabHost.addTab(createTab("sleep_number", "定量", sleepnumber_intent));
		// 默认显示第一个TAB
		tabHost.setCurrentTabByTag("sleep_time");
		// The starting backgrounds match the btnSleepTime branch of onClick, so the time button
		// shows as active.
		timeButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.btn_sleep_time_1));
		numberButton.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.btn_sleep_number_0));
	}

	/**
	 * The tag given here is what setCurrentTabByTag looks up, so it must match the "sleep_time"
	 * and "sleep_number" strings used in onClick.
	 */
	private TabHost.TabSpec createTab(String tab, String name, Intent intent) {
		return tabHost.newTabSpec(tab).setIndicator(name, null)
				.setContent(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSleepTime:
			tabHost.setCurrentTabByTag("sleep_time");
			timeButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_sleep_time_1));
			numberButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_sleep_number_0));
			break;
		case R.id.btnSleepNumber:
			tabHost.setCurrentTabByTag("sleep_number");
			timeButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_sleep_time_0));
			numberButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_sleep_number_1));
			break;
		}
	}

}
