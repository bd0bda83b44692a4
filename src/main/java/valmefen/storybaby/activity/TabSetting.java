/*
 * Settings screen that keeps its controls in step with stored preferences and dispatches taps on
 * its panels. onCreate wires the views and loads the server name and value arrays. Each onResume
 * shows the now-playing bar only when the playlist has entries and the exit button only with a
 * valid membership. It then detaches the checkbox and radio listeners, lets refreshSettings
 * restore the saved states and reattaches them. onClick handles a double back press to the home
 * screen, cache clearing after a dialog, SMS sharing, the version check through VersionCheckTask
 * and logout.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.IOException;

import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

/**
 * 用户设置
 *
 */
public class TabSetting extends Activity implements View.OnClickListener{
	private Button backButton;
	private Button playingButton;
	private TextView titleLabel;
	StoryApplication application;
	
	private LinearLayout clearCacheLayout;		//清除缓存按钮
	private LinearLayout saveNumberLayout;		//储存号码显示按钮（关于登陆）
	private LinearLayout aboutLayout;			//关于我们按钮
	private LinearLayout shareLayout;			//分享给好友按钮
	private LinearLayout feedbackLayout;
	private LinearLayout versionLayout;			//版本更新按钮
	private RadioGroup playModeGroup;			//播放模式选择按钮（分为“随机播放”、“顺序播放”）
	private RadioGroup addPlayModeGroup;
	private Button exitButton;					//用户退出按钮
	private TextView versionLabel;				//显示当前版本
	CheckBox offlineCheck;
	private CheckBox debugCheck;				//客户端log
	
	/**
	 * Parallel arrays, loaded in onCreate from the HttpServerText and HttpServerValue resources.
	 */
	private String[] httpServerTexts = null;
	private String[] httpServerValues = null;
	
	/**
	 * 最近一次点回退按钮的时间
	 */
	private long lastBackTime = 0L;
	/**
	 * Kept so checkVersion can tell that a check is already running.
	 */
	VersionCheckTask versionTask = null;
	
	/**
     * Get the playback service
     */
    private PlaybackManager getPlayerService() {
    	 return StoryApplication.getInstance().getPlayerProxy();
    }
	    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabsetting);
        application = StoryApplication.getInstance();
        initViews();
        httpServerTexts = getResources().getStringArray(R.array.HttpServerText);
        httpServerValues = getResources().getStringArray(R.array.HttpServerValue);
    }
    
    /**
     * 解析控件和设置监听事件 
     */
    private void initViews() { 
    	//返回按钮
        backButton = (Button)findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        // Hidden, but the back key still reaches its click handling through onKeyDown.
        backButton.setVisibility(View.INVISIBLE);
        //页面标题文字
        titleLabel = (TextView)findViewById(R.id.labTitle);
        titleLabel.setText(R.string.radio_setting);
        //关于我们
        aboutLayout =  (LinearLayout) findViewById(R.id.about);
        aboutLayout.setVisibility(View.GONE);
        aboutLayout.setOnClickListener(this);
        //用户反馈
        feedbackLayout =  (LinearLayout) findViewById(R.id.feedback);
        feedbackLayout.setOnClickListener(this);
        //退出
        exitButton = (Button) findViewById(R.id.btnExit);
        exitButton.setOnClickListener(this);
        //离线时选择
        offlineCheck = (CheckBox) findViewById(R.id.chkOffLine);
        //播放模式：随机播放、顺序播放
        playModeGroup = (RadioGroup)findViewById(R.id.rdoPlayModes);
        //添加播放模式：当前、列表
        addPlayModeGroup = (RadioGroup)findViewById(R.id.rdoAddPlayModes);
        //清理临时文件
        clearCacheLayout = (LinearLayout) findViewById(R.id.pnlClearCache);
        clearCacheLayout.setOnClickListener(this);
        //短信分享给好友
        shareLayout = (LinearLayout) findViewById(R.id.pnlShare);
        shareLayout.setOnClickListener(this);
        //检查更新
        versionLayout = (LinearLayout) findViewById(R.id.pnlVersion);
        versionLayout.setOnClickListener(this);
        //储存号码
        saveNumberLayout=(LinearLayout)findViewById(R.id.save_number);
        saveNumberLayout.setOnClickListener(this);
        //当前版本
        versionLabel = (TextView)findViewById(R.id.labVersion);
        //客户端log
        debugCheck=(CheckBox)findViewById(R.id.chkDebug);
   
        //Go to TabPlaying的小bar
        playingButton = (Button) findViewById(R.id.btnIsPlaying);
        playingButton.setOnClickListener(this);
    }
    
    
    /**
     * 界面恢复时刷新
     */
	@Override
	protected void onResume() {
		super.onResume();
		// The bar that opens TabPlaying appears only when the playlist has at least one entry.
		if(getPlayerService().getPlayList()!=null&&getPlayerService().getPlayList().size()>=1){
			playingButton.setVisibility(View.VISIBLE);
		}
		else {
			playingButton.setVisibility(View.INVISIBLE);
		}
		
		if(AppHelper.hasValidMembership(this)){
			exitButton.setVisibility(View.VISIBLE);
		}else{
			exitButton.setVisibility(View.GONE);
		}
		// Listeners are removed before refreshSettings sets the saved states, so restoring them
		// does not fire as if the user had changed a setting; refreshSettings attaches new
		// listeners at its end.
		offlineCheck.setOnCheckedChangeListener(null);
		playModeGroup.setOnCheckedChangeListener(null);
		addPlayModeGroup.setOnCheckedChangeListener(null);
		debugCheck.setOnCheckedChangeListener(null);
		
		refreshSettings();
    	com.e.a.a_2.b(this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		com.e.a.a_2.a(this);
	}
	
	
	private void refreshSettings(){
		versionLabel.setText("当前版本: " + application.getVersionName());
		// The offline checkbox mirrors the stored offline setting.
		offlineCheck.setChecked(application.isOfflineEnabled());
		debugCheck.setChecked(AppHelper.debugEnabled);
		if(AppHelper.isRandomPlayMode(this)) {
			playModeGroup.check(R.id.rdoRandom);
		} else {
			playModeGroup.check(R.id.rdoSequence);
		}
		
		if(AppHelper.isAddPlayMode(this)){
			addPlayModeGroup.check(R.id.rdoCurrent);
		}else{
			addPlayModeGroup.check(R.id.rdoList);
		}

		// Attached only after every control holds its stored value.
		offlineCheck.setOnCheckedChangeListener(new OfflineSwitchListener(this));
		playModeGroup.setOnCheckedChangeListener(new PlayModeListener(this));
		//监听添加播放模式--是在当前列表还是整个列表
		addPlayModeGroup.setOnCheckedChangeListener(new AddPlayModeListener(this));
		
		debugCheck.setOnCheckedChangeListener(new DebugModeListener(this));
	}
	
	
	
	
	
	/**
	 * 捕捉每个按钮的单击事件
	 */
	@Override
	public void onClick(View v) {
		// 事件源
		int id = v.getId();
		switch (id) {
		
		case R.id.btnBack://back按钮
			// lastBackTime starts at 0, so the first press always shows the toast and records the
			// time. For example, a press at t and another at t+1500 ms goes to the home screen,
			// but a second press at t+2500 ms only shows the toast again.
			if(System.currentTimeMillis()-lastBackTime>2000){
				AppHelper.showToast(this, "再按一次回到桌面",Toast.LENGTH_SHORT);
				lastBackTime=System.currentTimeMillis();
			}else{
				//回到桌面
            	Intent startMain = new Intent(Intent.ACTION_MAIN);
            	startMain.addCategory(Intent.CATEGORY_HOME);
            	startActivity(startMain);
			}
			break;
		case R.id.btnIsPlaying://go to TabPlaying的 小bar
			Intent intent = new Intent(this, TabPlaying.class);
			// Marks the launch of TabPlaying as coming from this bar through the "button" extra.
			intent.putExtra("button", true);
			this.startActivity(intent);
			break;
		case R.id.pnlClearCache:
			// Nothing is cleared until the user confirms; the OK button is handled by a
			// SettingClickListener built with this activity.
			AppHelper.showCustomDialog(this, R.string.alert_title,
					R.string.alert_clear_files, R.string.btn_ok, R.string.btn_cancel,
					new SettingClickListener(this), null);
			break;
		case R.id.save_number:
			// Opens SaveNumberDialog.
			SaveNumberDialog timer=new SaveNumberDialog(TabSetting.this);			
			timer.show();
			break;
		case R.id.about:
			intent = new Intent(TabSetting.this, AboutView.class);
			this.startActivity(intent);
			break;
		case R.id.feedback:
			intent = new Intent(TabSetting.this, FeedBackView.class);
			this.startActivity(intent);
			break;
		case R.id.pnlShare: 
			//发短信
	        Uri smsToUri = Uri.parse("smsto:");
	        intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
	        intent.putExtra("sms_body", getString(R.string.setting_shareto_msg));
	        startActivity(intent);
			break;
		case R.id.pnlVersion:
			checkVersion();
			break;
		case R.id.btnExit:
			// Clears the stored login and hides the exit button right away instead of waiting for
			// the next onResume.
			AppHelper.setLoginUser(this, null);
			exitButton.setVisibility(View.GONE);
			AppHelper.showToastResId(this, R.string.alert_success_exit, Toast.LENGTH_LONG);
			break;
		}
      
	}
	
	/**清理手机上的所有缓存，彻底删除文件*/
	final void clearCache(){
    	// The steps run in order inside one try; an exception skips the remaining steps and the
    	// success toast and shows its message instead.
    	try {
			application.clearCategoryMedia(4);
			application.getDownloads().clear();
			FileUtil.clearDirectory(AppHelper.storagePath);
    		AppHelper.showToastResId(TabSetting.this, R.string.alert_clear_files_success, Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
			AppHelper.showToast(TabSetting.this, e.getMessage(), Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * 捕捉回退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// The back key is consumed here and super is not called, so only the double-press
				// logic in onClick decides what happens.
				onClick(backButton);
				processed = true;
				break;
			default:
				processed = super.onKeyDown(keyCode, event);
				break;
		}
		return processed;
	}
	
	
	private void checkVersion(){
		// A check already in progress leads to a toast instead of a second task.
		if (versionTask != null
				&& versionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AppHelper.showToastResId(this, R.string.Setting_version_updateing,
					Toast.LENGTH_LONG);
		} else {
			versionTask = new VersionCheckTask();
			AppHelper.showLoadingTask(this, R.string.alert_wait, versionTask);
			StoryRequest request = new StoryRequest();
			request.action = "CheckVersion";
			// Sends the version code, the string "0" and the phone's device id as the three
			// request arguments.
			request.addArg(application.getVersionCode());
			request.addArg("0");
			request.addArg(application.getPhoneDeviceId());
			versionTask.execute(request,this,false);
		}
	}
	
	
	
}
