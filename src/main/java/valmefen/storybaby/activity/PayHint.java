/*
 * Tells the user that content must be paid for and offers to open the monthly payment screen or
 * leave. When the intent extra "list" is true, the title is replaced with fixed text saying the
 * list contains paid stories.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

public class PayHint extends Activity implements OnClickListener  {

	private Button payButton;
	private Button cancelButton;
	private Button backButton;

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.payhint);

		backButton = (Button) this.findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);

		payButton = (Button) this.findViewById(R.id.pay);
		payButton.setOnClickListener(this);


		cancelButton = (Button) this.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		titleView = (TextView)PayHint.this.findViewById(R.id.titleInfo);

		Intent it=this.getIntent();
		boolean bList = it.getBooleanExtra("list", false);

		if (bList){
			titleView.setText("此列表中有收费故事，付费后可收听！");
		}

	}

	/**
	 * Back and cancel both close this screen. Pay opens TabBabyPayMonth without finishing, so
	 * returning from payment comes back here.
	 */
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
		case R.id.cancel:
			finish();
			break;
		case R.id.pay:
			it = new Intent(this, TabBabyPayMonth.class);
			startActivity(it);
			break;
		}
	}
}
