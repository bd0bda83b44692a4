/*
 * Shows the logged-in user's paid orders and their total. onCreate binds the views and calls
 * loadOrders, which builds an encrypted GetOrderList request and runs it on a LoadOrderListTask.
 * The task posts the request in the background and, back on the UI thread, decrypts and parses the
 * reply into OrderItem rows for OrderAdapter. While doing so it adds each price into totalMoney
 * for the summary line.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class PayRecordView extends Activity {
	/**
	 * Holds the task from the last load, so a new load can cancel one that is still running.
	 */
	LoadOrderListTask loadTask = null;
	private ListView listView;
	private Button backButton;
	private TextView titleView, paySumView;
	/**
	 * Sum of the parsed order prices shown in paySumView; only showOrders adds to it.
	 */
	private double totalMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_record);

		listView = (ListView) findViewById(R.id.pay_list);
		titleView = (TextView) findViewById(R.id.labTitle);
		titleView.setText(R.string.record_title);
		paySumView=(TextView) findViewById(R.id.paySum);
		
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new FinishClickListener(this));

		loadOrders();
	}

	private void loadOrders() {
		// A still-running earlier load is cancelled so that only the new task's onPostExecute
		// fills the list, since a cancelled AsyncTask calls onCancelled instead.
		if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			loadTask.cancel(true);
		}

		loadTask = new LoadOrderListTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, loadTask);

		BabyEntity user = AppHelper.getLoginUser(this);
		StoryRequest req = new StoryRequest();
		req.action = "GetOrderList";

		// The request text joins user id, access token, IMEI, user name and the current time in
		// milliseconds with the separator _$_; for id 42, token t, IMEI i, name n and time 1000 it
		// reads 42_$_t_$_i_$_n_$_1000.
		long now = Calendar.getInstance().getTimeInMillis();
		StringBuilder requestText = new StringBuilder();
		requestText.append(user.userId.toString()).append("_$_").append(user.accessToken.toString()).append("_$_")
				.append(user.imei.toString()).append("_$_").append(user.userName.toString()).append("_$_").append(now);

		try {
			// The joined text is encrypted, and the ciphertext is passed through DesUtil.encode
			// before it becomes the request's only argument; showOrders decrypts the reply with
			// the same key.
			String encrypted = DesUtil.encrypt(requestText.toString(), "YOUR_KEY");
			encrypted = DesUtil.encode(encrypted);

			req.addArg(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
		loadTask.execute(req);
	}

	class LoadOrderListTask extends AsyncTask<StoryRequest, Integer, ResultHolder> {
		final PayRecordView view = PayRecordView.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... request) {
			return fetchOrders(request);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			showOrders(result);
		}

		/**
		 * Posts only request[0] and returns the same holder that PayRecordCallback was given to
		 * fill.
		 */
		protected ResultHolder fetchOrders(StoryRequest... request) {
			StoryRequest req = request[0];

			ResultHolder result = new ResultHolder();
			StoryApplication app = StoryApplication.getInstance();
			HttpApi api = new HttpApi(app.getHttpServerHost());
			api.postRequest(req, new PayRecordCallback(this, result));
			return result;
		}

		protected void showOrders(ResultHolder result) {
			OrderItem item;
			org.json.simple.parser.JSONParser parser;
			org.json.simple.JSONArray array;
			org.json.simple.JSONObject data, subObj;
			List list = null;

			// A non-null item carries a message to show instead of order data; otherwise message
			// holds the encrypted reply.
			if (result.item != null) {
				AppHelper.showToast(PayRecordView.this, result.item.message, Toast.LENGTH_LONG);
			} else {
				try {
					String responseString = DesUtil.decrypt(result.message, "YOUR_KEY");

					String debugContent = "GetOrderList = " + responseString;
					AppHelper.logDebug(debugContent);
					parser = new org.json.simple.parser.JSONParser();
					data = (org.json.simple.JSONObject) parser.parse(responseString);

					// Each ReturnList element becomes one OrderItem, built from its ListProduct
					// array, its Price and its PaidTime.
					array = (org.json.simple.JSONArray) data.get("ReturnList");
					list = new ArrayList();
					for (int i = 0; i < array.size(); i++) {
						item = new OrderItem();
						subObj = (org.json.simple.JSONObject) array.get(i);

						org.json.simple.JSONArray productArray = (org.json.simple.JSONArray) subObj.get("ListProduct");
						for (int j = 0; j < productArray.size(); j++) {
							org.json.simple.JSONObject prodObj = (org.json.simple.JSONObject) productArray.get(j);
							item.productName = (String) prodObj.get("ProductName");
							AppHelper.logDebug("entity.name = " + item.productName);
						}
						// Price goes through toString, so it parses whether the JSON holds a
						// number or a string; both 9.9 and "9.9" give 9.9.
						item.price = Double.parseDouble(subObj.get("Price").toString());
						totalMoney +=item.price;
						item.paidTime = (String) subObj.get("PaidTime");
						list.add(item);
					}

					// The adapter is attached only when the list has none yet and at least one
					// order was parsed, so an empty ReturnList leaves the list blank.
					if (listView.getAdapter() == null) {
						if (list != null && list.size() > 0) {
							OrderAdapter adapter = new OrderAdapter(list);
							listView.setAdapter(adapter);
							AppHelper.setListViewHeight(listView);
						}
					}
				} catch (org.json.simple.parser.ParseException e) {
					AppHelper.logException(e);
				} catch (Exception e) {
					AppHelper.logException(e);
				}
			}
			// Runs after both branches, so the summary is set and the loading dialog dismissed
			// even after an error message or a parse failure; {0} in pay_money is replaced by the
			// total, and a total of 30 shows as 30.0 because String.valueOf(double) keeps the
			// decimal.
			paySumView.setText(getString(R.string.pay_money).replace("{0}", String.valueOf(totalMoney)));
			AppHelper.dismissLoading();
		}
	}

	/**
	 * Feeds OrderItem rows to the list and reuses row views through a ViewHolder stored as each
	 * view's tag.
	 */
	protected class OrderAdapter extends BaseAdapter {

		private List items;
		private LayoutInflater inflater = PayRecordView.this.getLayoutInflater();

		public OrderAdapter(List items) {
			this.items = items;
		}

		public int getCount() {
			// A null list counts as empty.
			return this.items == null ? 0 : this.items.size();
		}

		public Object getItem(int position) {
			Object item = null;
			// Positions past the end give null rather than throwing.
			if (position < items.size()) {
				item = items.get(position);
			}
			return item;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			OrderItem item = (OrderItem) items.get(position);
			ViewHolder holder = null;

			// A fresh row is inflated and its three text views are looked up once; recycled rows
			// get them back from the tag instead of calling findViewById again.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_record, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.payTitle);
				holder.moneyView = (TextView) convertView.findViewById(R.id.payMoney);
				holder.timeView = (TextView) convertView.findViewById(R.id.payTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleView.setText(item.productName);
			AppHelper.logDebug("item.name = " + item.productName);

			holder.timeView.setText(item.paidTime);
			// Each row uses the same pay_money template as the total, with the row's price in
			// place of {0}.
			holder.moneyView.setText(getString(R.string.pay_money).replace("{0}", String.valueOf(item.price)));

			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
			TextView moneyView;
			TextView timeView;
		}
	}

	/**
	 * One parsed order; the enclosing classes read and write its private fields directly, which
	 * Java allows between nested members.
	 */
	private class OrderItem {
		private String productName;
		private String paidTime;
		private double price;
	}
}
