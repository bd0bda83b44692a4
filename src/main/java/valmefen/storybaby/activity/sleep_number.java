package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.valmefen.android.storybaby.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valmefen.storybaby.util.AppHelper;

/**
 * Sleep-by-count tab. Its active flag is read by sleep_time and it reads sleep_time's flag, so
 * only one of the two choices is restored at a time.
 */
public class sleep_number extends Activity {
private Map radioButtons=new HashMap();
private CompoundButton.OnCheckedChangeListener checkedListener = new SleepNumberCheckListener(this);
/**
 * Static, so the last choice lasts while the process lives. It holds the number of stories; 0
 * means off.
 */
static int sleepCount=0;
private static boolean sleepActive=false;
public static boolean isSleepActive() {
	return sleepActive;
}
public static void setSleepActive(boolean sleepActive) {
	sleep_number.sleepActive = sleepActive;
}

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.sleep_number);
	Log.d("------------", "oncread()");
	// Keys 1..5 are numbers of stories. Key 0 is the off option.
	radioButtons.put(1, (RadioButton)findViewById(R.id.rdo15));
	radioButtons.put(2, (RadioButton)findViewById(R.id.rdo30));
	radioButtons.put(3, (RadioButton)findViewById(R.id.rdo45));
	radioButtons.put(4, (RadioButton)findViewById(R.id.rdo60));
	radioButtons.put(5, (RadioButton)findViewById(R.id.rdo90));
	radioButtons.put(0, (RadioButton)findViewById(R.id.rdo0));
	Log.d("sleep_time+onStart()", ""+sleep_time.isSleepActive());
	Log.d("------------",""+PlayerService.isRunning());
	// Restore the last choice only while the player runs and the other timer is inactive.
	// Otherwise show off and clear this flag.
	if(!sleep_time.isSleepActive()&&PlayerService.isRunning()){
		selectOption(sleepCount);
	}
	else{
		selectOption(0);
		setSleepActive(false);
	}
	// Bound after selectOption, so restoring the check fires no listener.
	bindListeners();
}
//网事件监听器中注入事件绑定
private void bindListeners(){
	Iterator i = radioButtons.keySet().iterator();
	while(i.hasNext()){
		int npage = ((Integer)i.next());

		((RadioButton)radioButtons.get(npage)).setTag(npage);
		((RadioButton)radioButtons.get(npage)).setOnCheckedChangeListener(
				checkedListener);
		((RadioButton)radioButtons.get(npage)).setOnClickListener(
                new SleepNumberClickListener(this)
                );
	}
}
//根据点击选项更新睡眠时间设置
private void selectOption(int count) {
	Iterator i = radioButtons.keySet().iterator();
	while(i.hasNext()){
		int npage = ((Integer)i.next());

		// A key with no button leaves nothing checked and sleepCount unchanged.
		if (npage == count) {
			((RadioButton)radioButtons.get(npage)).setChecked(true);
			sleepCount = count;

		}
	}
}
//任选其中的一钟时间
final void uncheckOthers(int nPage) {
	// Unchecks every button but nPage, so at most one stays selected. nPage's own state is left as
	// is.
	Iterator i = radioButtons.keySet().iterator();
	while(i.hasNext()){
		int npage = ((Integer)i.next());

		if (npage != nPage) {
			((RadioButton)radioButtons.get(npage)).setChecked(false);
		}
	}
}
protected void applySleepTimer() {
	AppHelper.logDebug("apply sleep after " + sleepCount + " minutes");
	
	// A value above 0 sends this dialog's start action, and 0 sends stop_sleeping.
	// TabPlaying.sleepDialog must be non-null here.
	Intent intent = new Intent(StoryApplication.getInstance(), PlayerService.class);
	//如果设置的value不为0，则发起start_sleeping消息；设为0，发起stop_sleeping消息
	if(sleepCount>0){
		intent.setAction("start_sleeping_number");
	} else {
		intent.setAction("stop_sleeping");
	}
	StoryApplication.getInstance().startService(intent);
	TabPlaying.sleepDialog.dismiss();
}
//按下按键时，如果对话框正在显示就隐藏它
@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

	// Any key closes the shown dialog. The key is then still handled normally.
	if (TabPlaying.sleepDialog.isShowing()) {
		TabPlaying.sleepDialog.dismiss();
	}
	return super.onKeyDown(keyCode, event);
}
}
