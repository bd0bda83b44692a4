/*
 * Splash screen that bumps a launch counter and stores the current version code in preferences,
 * then starts a timer that runs SplashTimerTask every 100 ms from now.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valmefen.android.storybaby.R;

import java.util.Timer;

import valmefen.storybaby.util.AppHelper;

public class Welcome extends Activity {
	
	static int ticks = 0;
	Timer timer;
	
	SharedPreferences prefs;


	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		prefs = getSharedPreferences("count", MODE_WORLD_READABLE);
		// This second call replaces the first, so both the "count" and "version" keys are read and
		// written in the "version" file.
		prefs = getSharedPreferences("version", MODE_WORLD_READABLE);
		
		int current_ver = StoryApplication.getInstance().getVersionCode();
		int ver = prefs.getInt("count", 0);
		prefs.getInt("version", current_ver);
		
		setContentView(R.layout.welcome);
		startTimer();
		
		SharedPreferences.Editor editor = prefs.edit();
		// The count starts at 0 when absent, so the first launch stores 1.
		editor.putInt("count", ver+1);
		editor.putInt("version", current_ver);
		editor.commit();
	}

	void startTimer() {
		ticks = 1;
		timer = new Timer();
		timer.schedule(new SplashTimerTask(this), 0, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppHelper.logDebug("onActivityResult:" + requestCode);
	}

}
