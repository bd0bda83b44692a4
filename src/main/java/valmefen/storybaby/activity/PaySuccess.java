/*
 * Confirms a finished payment and offers follow-up actions. onCreate fills the message from the
 * payBody extra and registers the activity itself as the click listener for four views. onClick
 * then maps each view id to its action: open the payment record, open sharing, or close the
 * screen.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

public class PaySuccess extends Activity implements View.OnClickListener {

    private RelativeLayout  purchasedLayout;
    
    private RelativeLayout shareLayout;

    private Button          backButton;

    private Button          finishButton;
    
    private TextView       payInfoView, payTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paysuccess);
        
        // If the extra is missing, productName is null and is formatted into pay_success_info as
        // the text null.
        String productName = getIntent().getStringExtra("payBody");

        payInfoView=(TextView) findViewById(R.id.payinfo);
        payTimeView=(TextView) findViewById(R.id.paytime);
        payInfoView.setText(getString(R.string.pay_success_info, productName));
        
        purchasedLayout = (RelativeLayout) findViewById(R.id.success_purchased);
        purchasedLayout.setOnClickListener(this);
        
        shareLayout = (RelativeLayout) findViewById(R.id.success_share);
        shareLayout.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        finishButton = (Button) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        Intent intent;
        
        int id = v.getId();
        switch (id) {
        case R.id.success_purchased:
            // Opens the list of paid orders.
            startActivity(new Intent(this, PayRecordView.class));
            break;

        case R.id.success_share:
            // Repeated fast taps are dropped, so only one share screen opens.
            if (AppHelper.isRapidClick()) {
                return;
            }

            intent = new Intent(this, ShareView.class);
            // ShareView receives a fixed share text and an empty ShareMedia value.
            intent.putExtra("content", "我也成为故事宝宝的会员啦");
            intent.putExtra("ShareMedia", "");
            startActivity(intent);
            break;

        // The finish button and back both just close this screen.
        case R.id.btn_finish:
            finish();
            break;

		case R.id.btnBack:
			finish();
			break;
        }
    }
    
    
}
