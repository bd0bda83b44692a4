/*
 * A pay-by-month screen. On create it posts GetProductList through a ProductListTask, and each
 * parsed option becomes one RadiButton row in optionList, with a PayOptionClickListener on it. The
 * pay button posts CreateOrder with the login user's id and the code of selectedOption. The
 * returned OrderInfo goes to pay(), which calls Alipay on a new thread and sends the result to
 * resultHandler as message 1. Both tasks dismiss the loading indicator first and show a toast when
 * the request reports an error.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.valmefen.android.storybaby.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.LocationEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

/**
 * Pay by month. The pay options come from the server (GetProductList) as RadiButton rows, one
 * chosen at a time. Pay asks the server for the order of the chosen option (CreateOrder) and hands
 * it to Alipay; PayResultHandler shows the result.
 */
public class TabBabyPayMonth extends Activity implements View.OnClickListener {
	/**
	 * selectedOption must be set before btnPay is clicked, because onClick reads its code
	 * directly.
	 */
	RadiButton selectedButton = null;
	LocationEntity selectedOption = null;
	View payButton;
	private LinearLayout optionList;
	private ProgressDialog progress = null;
	/**
	 * Built while the activity is being constructed on the main thread, so messages sent from the
	 * pay thread are handled on the main thread.
	 */
	private Handler resultHandler = new PayResultHandler(this);

	/**
	 * Each task is made fresh for each request, because an AsyncTask can execute only once.
	 */
	ProductListTask optionTask = null;
	CreateOrderTask orderTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbabypaymonth);
		((TextView) findViewById(R.id.labTitle)).setText(R.string.paymonth_tittle);
		findViewById(R.id.btnBack).setOnClickListener(this);
		optionList = (LinearLayout) findViewById(R.id.item_list);
		// The pay button shows once an option is chosen.
		payButton = findViewById(R.id.btnPay);
		payButton.setVisibility(View.GONE);
		payButton.setOnClickListener(this);

		// The options start loading as soon as the screen opens. Until they arrive, the list is
		// empty and the pay button stays hidden.
		optionTask = new ProductListTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, optionTask);
		StoryRequest request = new StoryRequest();
		request.action = "GetProductList";
		optionTask.execute(request);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnPay:
			// A new CreateOrderTask is made on every press, for the same once-only reason.
			orderTask = new CreateOrderTask();
			AppHelper.showLoadingTask(this, R.string.alert_wait, orderTask);
			// Arguments: user id, product id.
			StoryRequest request = new StoryRequest();
			request.action = "CreateOrder";
			request.addArg(AppHelper.getLoginUser(this).userId);
			request.addArg(selectedOption.code);
			orderTask.execute(request);
			break;
		}
	}

	/**
	 * Alipay's pay call blocks, so it runs on a worker thread; its result reaches PayResultHandler
	 * as message 1.
	 */
	private void pay(final String orderInfo) {
		// Not indeterminate, and cancelable, so the back key can close the dialog; closing it does
		// not stop the pay thread.
		progress = ProgressDialog.show(this, null, "正在支付", false, true);
		new Thread() {
			@Override
			public void run() {
				String result = new AliPay(TabBabyPayMonth.this, resultHandler).pay(orderInfo);
				// obtainMessage binds the message to resultHandler, so sendToTarget delivers
				// what=1 with obj set to Alipay's result string.
				resultHandler.obtainMessage(1, result).sendToTarget();
			}
		}.start();
	}

	/**
	 * Clears progress after dismissing it, so a second call does nothing.
	 */
	void closeProgress() {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	/**
	 * The option rows: one RadiButton per pay option.
	 */
	class PayOptionHolder {
		/**
		 * The outer activity, used as the Context of each new row.
		 */
		final TabBabyPayMonth payMonth = TabBabyPayMonth.this;

		void show(List options) {
			// Rows from an earlier call are removed first, so a reload replaces the list instead
			// of adding to it.
			optionList.removeAllViews();
			for (int i = 0; i < options.size(); i++) {
				LocationEntity option = (LocationEntity) options.get(i);
				RadiButton button = new RadiButton(payMonth);
				button.setTitle(option.title);
				button.setInfo(option.address);
				// The number becomes text by String.valueOf: 0.8 shows as "0.8" and 8 shows as
				// "8.0".
				button.setDiscount(String.valueOf(option.longitude));
				// Each row's listener is given this holder, the row and its option.
				button.setOnClickListener(new PayOptionClickListener(this, button, option));
				optionList.addView(button);
			}
		}
	}

	/**
	 * Loads the pay options: {"ReturnList":[{ProductId, ProductName, Info, Discount}]}.
	 */
	class ProductListTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabBabyPayMonth payMonth = TabBabyPayMonth.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			ResultHolder result = new ResultHolder();
			// Runs on the worker thread. The callback is given result to fill, and onPostExecute
			// reads it on the main thread.
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(params[0], new ProductListCallback(this, result));
			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			AppHelper.dismissLoading();
			// When the callback set item, its message is shown as a toast and the reply is not
			// parsed.
			if (result.item != null) {
				AppHelper.showToast(payMonth, result.item.message, Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject data = (JSONObject) new JSONParser().parse(result.message);
				JSONArray array = (JSONArray) data.get("ReturnList");
				List options = new ArrayList();
				for (int i = 0; i < array.size(); i++) {
					JSONObject item = (JSONObject) array.get(i);
					LocationEntity option = new LocationEntity();
					// LocationEntity's fields are reused: code holds ProductId, title the name,
					// address the info, and longitude the discount.
					option.code = item.get("ProductId").toString();
					option.title = (String) item.get("ProductName");
					option.address = (String) item.get("Info");
					// Read through toString, so a JSON number and a numeric string both parse. A
					// missing key or a non-number ends in the catch below, and no rows are built.
					option.longitude = Double.parseDouble(item.get("Discount").toString());
					options.add(option);
				}
				new PayOptionHolder().show(options);
			} catch (Exception e) {
				AppHelper.logException(e);
				AppHelper.showToastResId(payMonth, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Gets the order of the chosen option, {"OrderInfo":"..."}, and pays it.
	 */
	class CreateOrderTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabBabyPayMonth payMonth = TabBabyPayMonth.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			ResultHolder result = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(params[0], new CreateOrderCallback(this, result));
			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			AppHelper.dismissLoading();
			if (result.item != null) {
				AppHelper.showToast(payMonth, result.item.message, Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject data = (JSONObject) new JSONParser().parse(result.message);
				// A missing OrderInfo throws a NullPointerException, which the catch below handles
				// as a parse failure.
				pay(data.get("OrderInfo").toString());
			} catch (Exception e) {
				AppHelper.logException(e);
				AppHelper.showToastResId(payMonth, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
			}
		}
	}
}
