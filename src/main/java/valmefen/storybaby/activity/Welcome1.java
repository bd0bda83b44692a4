/*
 * Splash screen that starts a timer running WelcomeTimerTask every 100 ms from now and cancels it
 * when the activity is destroyed.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valmefen.android.storybaby.R;

import java.util.Timer;

import valmefen.storybaby.util.AppHelper;

public class Welcome1 extends Activity {
	
	static int ticks = 0;
	Timer timer;
	

	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		setContentView(R.layout.welcome);
		startTimer();
	}

	void startTimer() {
		// ticks is static, so resetting it to 1 here affects every instance.
		ticks = 1;
		timer = new Timer();
		timer.schedule(new WelcomeTimerTask(this), 0, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppHelper.logDebug("onActivityResult:" + requestCode);
	}

}
