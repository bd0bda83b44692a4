/*
 * Sleep-by-minutes tab of the sleep dialog. Its radio buttons are keyed by 15, 30, 45, 60 and 90
 * minutes, plus 0 for off, and one is checked at a time; the choice is kept in static
 * sleepMinutes. This tab's sleepActive flag is read by sleep_number, and this tab reads
 * sleep_number's flag, so only one of the two tabs restores its choice. applySleepTimer sends the
 * chosen value to PlayerService and closes TabPlaying.sleepDialog.
 */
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

public class sleep_time extends Activity  {
    private Map radioButtons=new HashMap();
    private CompoundButton.OnCheckedChangeListener checkedListener = new SleepTimeCheckListener(this);
    /**
     * Static, so the last choice lasts while the process lives; 0 means off.
     */
    static int sleepMinutes=0;//睡眠分钟数 
    private static boolean sleepActive=false;
    public static boolean isSleepActive() {
		return sleepActive;
	}
	public static void setSleepActive(boolean sleepActive) {
		sleep_time.sleepActive = sleepActive;
	}
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_time);
        radioButtons.put(15, (RadioButton)findViewById(R.id.rdo15));
    	radioButtons.put(30, (RadioButton)findViewById(R.id.rdo30));
    	radioButtons.put(45, (RadioButton)findViewById(R.id.rdo45));
    	radioButtons.put(60, (RadioButton)findViewById(R.id.rdo60));
    	radioButtons.put(90, (RadioButton)findViewById(R.id.rdo90));
    	radioButtons.put(0, (RadioButton)findViewById(R.id.rdo0));
    	Log.d("sleep_num+onStart()", ""+sleep_number.isSleepActive());
    	Log.d("------------",""+PlayerService.isRunning());
    	// The saved minutes are restored only while the player runs and the count tab is not
    	// active. Otherwise 0 is checked and this tab's flag is cleared.
    	if(!sleep_number.isSleepActive()&&PlayerService.isRunning()){
    		selectOption(sleepMinutes);
    	}
    	else{
    		selectOption(0);
    		setSleepActive(false);
    	}
    	bindListeners();
    }
    //网事件监听器中注入事件绑定
    private void bindListeners(){
    	Iterator i = radioButtons.keySet().iterator();
    	while(i.hasNext()){
    		int npage = ((Integer)i.next());

    		((RadioButton)radioButtons.get(npage)).setTag(npage);
    		((RadioButton)radioButtons.get(npage)).setOnCheckedChangeListener(checkedListener);
    		((RadioButton)radioButtons.get(npage)).setOnClickListener(new SleepTimeClickListener(this));
        }
    }
    //根据点击选项更新睡眠时间设置
    private void selectOption(int minute) {
    	Iterator i = radioButtons.keySet().iterator();
    	while(i.hasNext()){
    		int npage = ((Integer)i.next());

    		// A minute value with no button, such as 20, checks nothing and leaves sleepMinutes
    		// unchanged.
    		if (npage == minute) {
    			((RadioButton)radioButtons.get(npage)).setChecked(true);
    			sleepMinutes = minute;

    		}
    	}
    }
    //任选其中的一钟时间
    final void uncheckOthers(int nPage) {
    	Iterator i = radioButtons.keySet().iterator();
    	while(i.hasNext()){
    		int npage = ((Integer)i.next());

    		// Unchecks every button except nPage, keeping one checked at a time.
    		if (npage != nPage) {
    			((RadioButton)radioButtons.get(npage)).setChecked(false);
    		}
    	}
    }
    protected void applySleepTimer() {
    	AppHelper.logDebug("apply sleep after " + sleepMinutes + " minutes");
		
		// A value above 0 starts the timer and 0 sends stop_sleeping. TabPlaying.sleepDialog must be
		// non-null.
		Intent intent = new Intent(StoryApplication.getInstance(), PlayerService.class);
		//如果设置的value不为0，则发起start_sleeping消息；设为0，发起stop_sleeping消息
		if(sleepMinutes>0){
			intent.setAction("start_sleeping_time");
		} else {
			intent.setAction("stop_sleeping");
		}
		StoryApplication.getInstance().startService(intent);
		TabPlaying.sleepDialog.dismiss();
    }
    //按下按键时，如果对话框正在显示就隐藏它
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

    	// Any key press closes the dialog if it is showing, and the key still goes on to the
    	// default handling.
    	if (TabPlaying.sleepDialog.isShowing()) {
    		TabPlaying.sleepDialog.dismiss();
    	}
    	return super.onKeyDown(keyCode, event);
    }
	}
