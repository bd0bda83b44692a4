/*
 * Activity that requests one page of nearby users for the current city and lists them in an
 * XListView with refresh and load-more turned off. requestUsers runs a RequestBabyUserTask that
 * posts the request through HttpApi into a ResultHolder filled by BabyListCallback. showResult
 * then shows a toast or the list, and leaves either the list or a tap-to-retry loading view
 * visible.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.util.List;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class TabStoryBabys extends Activity implements View.OnClickListener {
	private XListView listView;
	private ProgressBar progressBar;
	private LinearLayout loadingView;
	private int page = 1;
	/**
	 * Latest request task, kept so a running one can be cancelled before a new one starts.
	 */
	RequestBabyUserTask loadTask = null;

	/**
	 * Time in ms of the last back press that showed the exit hint; 0 means none yet.
	 */
	private long lastBackTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabstorybabys);
		this.initViews();
		this.requestUsers();
	}

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.proWaitBuffer);
		loadingView = (LinearLayout) findViewById(R.id.LodingType);
		loadingView.setOnClickListener(this);

		listView = (XListView) findViewById(R.id.ListView01);
		listView.setRefreshEnabled(false);
		listView.setLoadMoreEnabled(false);
		listView.setOnItemClickListener(new BabyItemClickListener(this));
	}

	/**
	 * Creates the adapter on the first call, and afterwards swaps the new list into the same
	 * adapter and notifies it to redraw.
	 */
	private void showUsers(List users) {
		BabyUserAdapter adapter = (BabyUserAdapter) listView.getAdapter();
		if (adapter == null) {
			adapter = new BabyUserAdapter(users);
			listView.setAdapter(adapter);
		} else {
			adapter.setUsers(users);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View arg0) {
		if (arg0 == loadingView) {
			requestUsers();
		}
	}

	/**
	 * An AsyncTask instance can run only once, so each call makes a fresh task; a still-running
	 * one is cancelled first so its onPostExecute does not fire.
	 */
	private void requestUsers() {
		if (loadTask != null
				&& loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			loadTask.cancel(true);
		}
		loadTask = new RequestBabyUserTask();
		TabLocalBaby.showWaitDialog(this.getParent(), loadTask);
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);

		StoryRequest request = new StoryRequest();
		String cityName = AppHelper.getCurrentCity();
		request.action = "GetNearbyUserList";
		// falls back to a default city when none is known
		request.addArg(TextUtils.isEmpty(cityName) ? "广州市"
				: cityName);
		// Arguments are positional: city, an empty second value, page number, then page size 10.
		request.addArg("");
		request.addArg(Integer.valueOf(page));
		request.addArg(Integer.valueOf(10));
		loadTask.execute(request);
	}

	class RequestBabyUserTask extends
			AsyncTask<StoryRequest, Integer, ResultHolder> {
		final TabStoryBabys host = TabStoryBabys.this;
		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return this.doRequest(params);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			this.showResult(result);
		}

		public RequestBabyUserTask() {
		}

		/**
		 * Returns the holder that BabyListCallback writes into; the holder is returned as soon as
		 * postRequest returns.
		 */
		protected ResultHolder doRequest(StoryRequest... params) {
			StoryRequest request = params[0];

			ResultHolder result = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance()
					.getHttpServerHost());

			api.postRequest(request, new BabyListCallback(this, result));

			return result;
		}

		/**
		 * Three outcomes: an error item shows its message; an empty reply message only logs;
		 * otherwise the payload is treated as the user list, and a null payload shows a
		 * parse-failure toast.
		 */
		protected void showResult(ResultHolder result) {
			List users = null;
			if (result.item != null) {
				AppHelper.showToast(getParent(), result.item.message,
						Toast.LENGTH_LONG);
			} else if (result.message.trim().length() <= 0) {
				AppHelper.logDebug("local is the last version");
			} else {
				users = (List) result.payload;
				if (users != null)
					showUsers(users);
				else {
					AppHelper.showToastResId(getParent(),
							R.string.error_parsejson_fail, Toast.LENGTH_LONG);
				}
			}
			AppHelper.dismissLoading();

			progressBar.setVisibility(View.GONE);

			// An empty or missing list brings back the loading view so the user can tap it to
			// retry.
			if (users != null && users.size() > 0) {
				loadingView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequestBabyUser Canceled");
		}
	}

	protected class BabyUserAdapter extends BaseAdapter {
		private List users;
		private LayoutInflater inflater;

		public BabyUserAdapter(List users) {
			this.inflater = getLayoutInflater();
			this.users = users;
		}

		@Override
		public int getCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position < users.size() ? users.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setUsers(List users) {
			this.users = users;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BabyEntity item = (BabyEntity) this.users.get(position);
			ViewHolder holder;
			// Inflates and caches the child views only for a new row; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_user, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.icon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.listeningView = (TextView) convertView
						.findViewById(R.id.labListening);
				holder.areaView = (TextView) convertView
						.findViewById(R.id.labArea);

				// Attaches a refresh listener once per image view, so recycled rows keep their
				// first one.
				if (holder.icon.getListener() == null) {
					holder.icon.setListener(new BabyRefreshListener(this));
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (item.headPic != null && item.headPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.headPic);
				AppHelper.logDebug("item.headPic = " + item.headPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.user_default);
			}
			holder.titleView.setText(item.nickName);
			holder.areaView.setText(item.area);
			// The listening label is filled from the area field and then always hidden.
			holder.listeningView.setText("正在收听：" + item.area);
			holder.listeningView.setVisibility(View.GONE);

			return convertView;
		}

		private class ViewHolder {
			TextView titleView;
			AutoImageView icon;
			TextView listeningView;
			TextView areaView;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Two back presses within 2000 ms send the user to the home screen; the first press,
			// or one after a longer gap, only shows a hint and resets the timer. Back is always
			// consumed here.
			if (System.currentTimeMillis() - lastBackTime > 2000) {
				AppHelper.showToast(this, "再按一次回到桌面", Toast.LENGTH_SHORT);
				lastBackTime = System.currentTimeMillis();
			} else {
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startActivity(startMain);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
