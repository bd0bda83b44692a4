/*
 * Shows the level information screen, which has only a title and a back button. The back button
 * and the hardware back key both finish the activity, and the options menu offers one exit item
 * that calls AppHelper.exitApp. onResume and onPause make the same a_2 calls as the other tab
 * screens.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.e.a.a_2;
import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

public class TabBabyLevelInfo extends Activity implements OnClickListener {
	
	private Button backButton;
	private long lastBackPressTime=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbabylevelinfo);
		initViews();
	}
	
	private void initViews(){	
		((TextView) findViewById(R.id.labTitle)).setText(R.string.levelinfo_title);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
	} 
	
	@Override
	protected void onResume(){
		super.onResume();
		a_2.b(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		a_2.a(this);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			finish();
			break;
		}
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Starts as handled so the back key is consumed after finish; all other keys take the
    	// result of the default handler.
    	boolean flag=true;
		switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						finish();
						break;
					default:
						flag=super.onKeyDown(keyCode, event);
					}
		return flag;
	}

	@Override
	protected void onDestroy(){
        super.onDestroy();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,R.string.optionmenu_exit,10,R.string.optionmenu_exit).setIcon(
				R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}
	

	/**
	 * Matches the exit item by the string resource id used as its menu id in onCreateOptionsMenu;
	 * it returns true for every item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
			break;
		}
		return true;
	}


}
