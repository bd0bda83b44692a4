/*
 * Shows one baby's profile from intent extras (name, star rating, city and head picture) above a
 * list of stories fetched from the server. onCreate binds the views and reads the intent;
 * readIntent starts the load through StoryListTask and fills in the profile. onCreate also
 * registers a handler with the player engine, which onDestroy removes. StoryListTask posts the
 * request through HttpApi, and its onPostExecute passes the returned list to showItems, which
 * creates or refreshes StoryListAdapter. Each adapter row shows a MediaEntity and marks the
 * playing item, favorites, downloads and playlist membership from the application state. A row may
 * also rewrite its item's url to point at the current media host.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.StringUtil;

public class PageBabyLately extends Activity implements OnClickListener {

	StoryListAdapter adapter;
	StoryApplication app;

	private TextView babyNameView;
	private RatingBar ratingBar;
	private TextView loginInfoView;
	private Button backButton;
	ListView listView;
	private AutoImageView personImage;
	/**
	 * Sent as the page number of the story request; the page size is fixed at 10.
	 */
	private int pageIndex = 1;
	/**
	 * Media host used to rewrite item urls in getView. It is read again in onResume.
	 */
	private String storyHost;
	List items = new ArrayList();
	/**
	 * Each default is replaced by the matching intent extra in readIntent, so a missing string
	 * extra leaves the field null.
	 */
	private String objectId = "";
	private String area = "";
	private String realName = "";
	private String starLevel = "0";
	private String headPic = "";

	boolean loading = false;

	/**
	 * Registered with PlayerEngineImpl in onCreate and removed in onDestroy, so it receives player
	 * events only while this activity exists.
	 */
	public Handler handler = new LatelyRefreshHandler(this);

	/**
	 * Returns the application-wide player proxy; the adapter asks it for the current playlist
	 * entry.
	 */
	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbabylately);

		app = StoryApplication.getInstance();

		bindViews();
		storyHost = StoryApplication.getInstance().getMediaServerHost();
		readIntent();
		PlayerEngineImpl.addHandler(handler);

	}

	private void readIntent() {
		Intent it = this.getIntent();
		objectId = it.getStringExtra("objectId");
		area = it.getStringExtra("area");
		// Stored as a string of the double extra and parsed back into a float for the rating bar.
		// Example: 3.5 becomes "3.5"; a missing extra becomes "0.0".
		starLevel = String.valueOf(it.getDoubleExtra("starLevel", 0));
		realName = it.getStringExtra("realName");
		headPic = it.getStringExtra("headPic");

		// A missing objectId opens a dialog whose button goes to LatelyCloseListener. The dialog
		// does not block, so loading and the profile display below still run.
		if (objectId == null) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(getString(R.string.alert_title));
			b.setMessage(getString(R.string.alert_ParameterErr));
			b.setNeutralButton(getString(R.string.btn_ok),
					new LatelyCloseListener(this));
			b.create().show();
		}

		loadStories(objectId);
		showBabyInfo();
	}

	private void bindViews() {
		listView = (ListView) findViewById(R.id.ListView01);
		listView.setOnItemClickListener(new LatelyItemClickListener(this));

		personImage = ((AutoImageView) findViewById(R.id.iv_img_person));
		// A listener is set only when the image view has none.
		if (personImage.getListener() == null)
			personImage.setListener(new NoopActionListener(this));

		babyNameView = (TextView) findViewById(R.id.babyName);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);

		loginInfoView = (TextView) findViewById(R.id.loginInfo);

		backButton = (Button) this.findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);

	}

	private void showBabyInfo() {
		babyNameView.setText(realName);
		// The rating is parsed only when the string is non-empty.
		if ((starLevel != null) && (starLevel.length() > 0)) {
			ratingBar.setRating(Float.parseFloat(starLevel));
		}
		// A fixed city label in Chinese is prefixed to the area text.
		loginInfoView.setText("所在城市：" + area);
		if ((headPic != null) && (headPic.startsWith("http://"))) {
			personImage.setImageUrl(headPic);
			AppHelper
					.logDebug(new StringBuilder("item.headPic = ").append(headPic).toString());
			personImage.loadImage();
		} else {
			personImage.setImageResource(R.drawable.user_default);
		}
	}

	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;

		case R.id.btnIsPlaying:
			it = new Intent(this, TabPlaying.class);
			startActivity(it);
			break;
		}
	}

	/**
	 * The position is in list-view coordinates, while the adapter uses entry indexes. Example:
	 * with one header view, position 3 selects adapter entry 2.
	 */
	void scrollToItem(int position) {
		if (null == adapter)
			return;
		// refresh
		adapter.setSelectedPosition(position - listView.getHeaderViewsCount());
		adapter.notifyDataSetChanged();
		// The list scrolls only when the target row is outside the visible range, so rows already
		// on screen do not jump.
		if (position >= 0 && position < adapter.getCount()) {
			if (position > listView.getLastVisiblePosition()
					|| position < listView.getFirstVisiblePosition()) {
				listView.setSelection(position);
			}
		}
	}

	private void showItems(List items) {
		// The adapter is created on the first result and attached to the list; later results
		// replace its entries and notify the list.
		if (null == adapter) {
			adapter = new StoryListAdapter(items);
			listView.setAdapter(adapter);
		} else {
			adapter.setEntries(items);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		// The host is refreshed before the rows are drawn again, so rows rendered after a resume
		// use the current media host.
		storyHost = StoryApplication.getInstance().getMediaServerHost();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		PlayerEngineImpl.removeHandler(handler);
		super.onDestroy();
	}

	StoryListTask listTask = null;

	private void loadStories(String category) {
		// A running load is cancelled before a new one starts, because AsyncTask does not call
		// onPostExecute for a cancelled task and only the newest result should be shown.
		if (listTask != null && listTask.getStatus().equals(Status.RUNNING)) {
			listTask.cancel(true);
		}
		listTask = new StoryListTask();
		// The loading indicator is tied to this task and is dismissed at the end of showStories.
		AppHelper.showLoadingTask(this, R.string.alert_wait, listTask);

		StoryRequest sRequest = new StoryRequest();
		// The arguments are a fixed city name, the page index and a page size of 10.
		sRequest.action = "GetCityStoryList";
		sRequest.addArg("广州市");
		sRequest.addArg(pageIndex);
		sRequest.addArg(10);
		// The array is built explicitly as StoryRequest[] so that the cast in doInBackground
		// succeeds.
		listTask.execute(new StoryRequest[] { sRequest });
	}

	class StoryListTask extends AsyncTask<Object, Integer, Object> {
		final PageBabyLately lately = PageBabyLately.this;

		@Override
		protected Object doInBackground(Object... params) {
			return fetchStories(((StoryRequest[]) params));
		}

		@Override
		protected void onPostExecute(Object obj) {
			showStories((ResultHolder) obj);
		}

		protected ResultHolder fetchStories(StoryRequest... params) {
			StoryRequest sRequest = params[0];

			ResultHolder out = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance()
					.getHttpServerHost());
			// The callback fills the holder; whatever it holds when postRequest returns is handed
			// to onPostExecute.
			api.postRequest(sRequest, new LatelyListCallback(this, out));
			return out;
		}

		protected void showStories(ResultHolder out) {
			// Four outcomes: an item means an error toast; a blank message means only a log line;
			// otherwise the payload list is shown, or a parse-failure toast appears if the payload
			// is null. The loading indicator is dismissed after each of them.
			if (out.item != null) {
				AppHelper.showToastResId(PageBabyLately.this,
						out.item.code, Toast.LENGTH_LONG);
			} else {
				if (out.message.trim().length() <= 0) {
					AppHelper.logDebug("local medias is the last version");
				} else {
					List dataLst = (List) out.payload;

					if (dataLst != null) {
						showItems(dataLst);
					} else {
						AppHelper.showToastResId(PageBabyLately.this,
								R.string.error_parsejson_fail,
								Toast.LENGTH_LONG);
					}

				}
			}
			AppHelper.dismissLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem miExit = menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit);
		miExit.setIcon(R.drawable.btn_cancel_dl_0);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
		}
		return true;
	}

	protected class StoryListAdapter extends BaseAdapter {
		final PageBabyLately lately = PageBabyLately.this;
		/**
		 * Caches the views of an inflated row so that recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			AutoImageView cover;
			TextView titleView;
			TextView infoView;
			TextView totalView;
			TextView durableView;
			RatingBar ratingView;

			Button downButton;
			LinearLayout buttonRow;

			Button storyMediasButton;
			Button favoriteButton;
			Button addButton;
			Button downloadButton;
		}

		private List entries;
		private String searchKey = "";
		/**
		 * Entry index of the highlighted row. In getView the row at this index gets the light
		 * duration color even when its file is not downloaded.
		 */
		private int selectedPosition = 0;

		public void setSelectedPosition(int loc) {
			this.selectedPosition = loc;
		}

		private OnTouchListener touchListener = new ButtonIconTouchListener(this);

		View anchorView = null;
		Button actionButton = null;
		private OnClickListener clickListener = new MediaActionClickListener(this);
		private LayoutInflater inflater = getLayoutInflater();

		public StoryListAdapter(List entries) {
			this.entries = entries;
		}

		@Override
		public int getCount() {
			// A null entry list counts as empty.
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions at or past the end return null instead of throwing.
			return position < entries.size() ? entries.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setEntries(List entries) {
			this.entries = entries;
		}

		public List getEntries() {
			return this.entries;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MediaEntity item = (MediaEntity) entries.get(position);
			ViewHolder holder = null;

			// A row is inflated and its listeners attached only once per new view; recycled views
			// reuse the holder. Tags and contents are set again on every call because a recycled
			// view may show a different item.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);

				holder = new ViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.cover = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.ratingView = (RatingBar) convertView
						.findViewById(R.id.ratingBar);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.textInfo);
				holder.totalView = (TextView) convertView
						.findViewById(R.id.textTotal);
				holder.durableView = (TextView) convertView
						.findViewById(R.id.labdurable);
				holder.downButton = (Button) convertView
						.findViewById(R.id.btnDown);
				holder.downButton.setOnClickListener(clickListener);

				holder.buttonRow = (LinearLayout) convertView
						.findViewById(R.id.btn_lin);
				holder.buttonRow.setOnClickListener(clickListener);
				holder.downloadButton = (Button) convertView
						.findViewById(R.id.btn_Down);
				holder.downloadButton.setOnClickListener(clickListener);
				holder.downloadButton.setOnTouchListener(touchListener);

				holder.addButton = (Button) convertView
						.findViewById(R.id.btn_add);
				holder.addButton.setOnClickListener(clickListener);
				holder.addButton.setOnTouchListener(touchListener);
				holder.favoriteButton = (Button) convertView
						.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(clickListener);
				holder.favoriteButton.setOnTouchListener(touchListener);
				holder.storyMediasButton = (Button) convertView
						.findViewById(R.id.btnStoryMedias);
				holder.storyMediasButton.setOnClickListener(clickListener);
				holder.storyMediasButton.setOnTouchListener(touchListener);

				if (holder.cover.getListener() == null)
					holder.cover.setListener(new DataChangeListener(this));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			View toolbar = convertView.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.GONE);
			// The more button and the button row carry the row view as their tag, while the four
			// action buttons carry the MediaEntity. The shared click listener receives whichever
			// applies through the tag.
			holder.downButton.setTag(convertView);

			holder.buttonRow.setTag(convertView);
			holder.storyMediasButton.setTag(item);
			holder.favoriteButton.setTag(item);
			holder.downloadButton.setTag(item);
			holder.addButton.setTag(item);

			holder.titleView.setText(item.title);
			// The raw duration is formatted for display by StringUtil.
			holder.durableView.setText(StringUtil.formatDuration(item.duration));
			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.cover.setImageUrl(item.smallPic);
				holder.cover.loadImage();
			}
			else
			{
				holder.cover.setImageResource(R.drawable.ico_default_story);
			}
			holder.infoView.setText(item.info);
			holder.totalView.setText(String.format(getResources().getString(
					R.string.category_total), item.goodCount));
			holder.ratingView.setRating(item.growCount);

			// The title is highlighted only when the playlist is non-empty and this item's mediaId
			// equals the current entry's. In every other case the style is applied again so that a
			// recycled row does not keep an old highlight.
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
				MediaEntity current = getPlayer().getPlayList().getCurrent();
				if (item.mediaId.equals(current.mediaId)) {
					holder.titleView.setTextColor(getResources().getColor(
							R.color.list_item_title_light));
					holder.durableView.setTextColor(getResources().getColor(
							R.color.list_item_durable_light));
				} else {
					holder.titleView.setTextAppearance(PageBabyLately.this,
							R.style.story_item_title);
					holder.durableView.setTextAppearance(PageBabyLately.this,
							R.style.story_item_title);
				}
			} else {
				holder.titleView.setTextAppearance(PageBabyLately.this,
						R.style.story_item_title);
				holder.durableView.setTextAppearance(PageBabyLately.this,
						R.style.story_item_title);
			}

			if (app.isFavorite(item.mediaId)) {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources()
								.getDrawable(R.drawable.ico_fav_1), null, null);
			} else {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources()
								.getDrawable(R.drawable.ico_fav_0), null, null);
			}
			// The file's presence in the storage path decides the color. An item found on disk is
			// also added to the application's download records if it is missing there, which keeps
			// that state in step with the files.
			if (FileUtil.exists(new StringBuilder(String.valueOf(AppHelper.storagePath))
					.append(FileUtil.buildFileName(item)).toString())) {
				holder.durableView.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
				if (!app.isDownloaded(item.mediaId))
					app.addDownload(item);
			} else {
				holder.durableView.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
				// For an item not on disk, a fixed media host inside its url is replaced with the
				// configured host. This changes the entity in place, so later uses of item.url see
				// the new host.
				if ((item.url != null)
						&& (item.url.toLowerCase().indexOf("http://story.media.example") >= 0)) {
					item.url = item.url.replace("story.media.example", storyHost);
				}
			}
			// The filled download icon shows for items that are either downloaded or still
			// downloading.
			if (app.isDownloaded(item.mediaId) || app.isDownloading(item.mediaId)) {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources().getDrawable(
								R.drawable.ico_download_1), null, null);
			} else {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources().getDrawable(
								R.drawable.ico_download_0), null, null);
			}

			if (app.isInPlayList(item.mediaId)) {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ico_add_1), null,
						null);
			} else {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ico_add_0), null,
						null);
			}

			// This sets the duration color again and overrides the color chosen above. The color
			// is light when the url is non-null and either the file exists or the row is the
			// selected one. Example: a row that is not downloaded but sits at selectedPosition is
			// shown light.
			if ((item.url != null)
					&& ((FileUtil.exists(new StringBuilder(
							String.valueOf(AppHelper.storagePath)).append(
							FileUtil.buildFileName(item)).toString()))|| (selectedPosition == position))) {
				holder.durableView.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			} else {
				holder.durableView.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
			}

			if (toolbar.getVisibility() == View.VISIBLE) {
				holder.downButton
						.setBackgroundResource(R.drawable.ico_point_more_1);
			} else {
				holder.downButton
						.setBackgroundResource(R.drawable.ico_point_more);
			}

			return convertView;
		}

	}
}
