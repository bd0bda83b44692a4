/*
 * Shows the about screen: onCreate inflates the layout, then initViews sets the title text and
 * gives the back button a CloseClickListener built on this activity. The options menu adds one
 * exit item whose id and title are the same string resource id, and onOptionsItemSelected matches
 * that id to call AppHelper.exitApp.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

public class AboutView extends Activity {
	private TextView titleLabel;
	private TextView emailContent;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		initViews();
	}

	private void initViews() {
		titleLabel = (TextView) findViewById(R.id.labTitle);
		titleLabel.setText(R.string.about_title);

		emailContent = (TextView) findViewById(R.id.about_email_content);

		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new CloseClickListener(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit)
				.setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The item id is the string resource id passed to menu.add, so this case matches that
		// item; any other item still returns true.
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
		}
		return true;
	}
}
