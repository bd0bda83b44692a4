/*
 * Shows one page of city-wide popular stories in a list and keeps each row's icons in step with
 * the app's player, favorites, downloads and play list. onCreate builds the views, reads the media
 * host and starts a LoadStoriesTask. That task posts a GetCityStoryList request on a background
 * thread, then on the UI thread hands the returned list to showStories, which creates the adapter
 * once and afterwards swaps its items. The handler is registered with PlayerEngineImpl in onCreate
 * and removed in onDestroy, so the two calls must stay paired.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

public class TabCityHot extends Activity implements View.OnClickListener {
	/**
	 * Media server host, read again on every resume so a change made while this activity was
	 * paused is picked up.
	 */
	private String storyHost;
	/**
	 * Page number sent as the second request argument; it starts at 1 and nothing shown changes
	 * it, so each load asks for the first page.
	 */
	private int pageIndex = 1;
	StoryListAdapter adapter;

	XListView listView;

	private ProgressBar progressBar;
	private LinearLayout loadingLayout;
	StoryApplication app;

	List stories = new ArrayList();
	boolean loading = false;

	/**
	 * Latest load task, kept so that a new load can cancel one that is still running.
	 */
	LoadStoriesTask loadTask = null;

	/**
	 * Time in milliseconds of the last back press that showed the exit hint; starting at 0 means
	 * the first press always shows the hint.
	 */
	private long lastBackPressTime = 0;

	public Handler handler = new CityHotHandler(this);

	/**
	 * Reads the player through the application singleton on every call, so getView always sees the
	 * current play list.
	 */
	final PlaybackManager getPlayer(){
		return StoryApplication.getInstance().getPlayerProxy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because findViewById only finds views after
		// setContentView.
		setContentView(R.layout.tabcityhot);
		app = StoryApplication.getInstance();
		initViews();
		storyHost = StoryApplication.getInstance().getMediaServerHost();
		// loadStories hides loadingLayout and listView, so it must run after initViews has
		// assigned them.
		loadStories();
		PlayerEngineImpl.addHandler(handler);
	}

	private void initViews() {
		loadingLayout = (LinearLayout) findViewById(R.id.LodingType);
		loadingLayout.setOnClickListener(this);

		progressBar = (ProgressBar) findViewById(R.id.proWaitBuffer);
		listView = (XListView) findViewById(R.id.ListView01);
		// Both list features are switched off, so reloading goes only through loadStories.
		listView.setRefreshEnabled(false);
		listView.setLoadMoreEnabled(false);
		listView.setOnItemClickListener(new CityHotItemClickListener(this));
	}

	@Override
	public void onClick(View v) {
		// Only the loading layout has this listener, so a tap on it retries the load.
		if (v==loadingLayout) {
			loadStories();
		}
	}

	/**
	 * The first result creates the adapter and binds it; later results reuse it by replacing its
	 * list reference and asking the list to redraw, so the ListView keeps a single adapter
	 * instance.
	 */
	private void showStories(List result) {
		if (adapter == null) {
			adapter = new StoryListAdapter(result);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(result);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		storyHost = StoryApplication.getInstance().getMediaServerHost();
		// Rebinds the visible rows so favorite, download, play-list and now-playing states changed
		// on other screens are redrawn.
		if(adapter!=null)
			adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the addHandler call in onCreate.
		PlayerEngineImpl.removeHandler(handler);
		super.onDestroy();
	}

	/**
	 * 加载列表
	 */
	private void loadStories(){
		// Only a RUNNING task is cancelled; a PENDING or FINISHED one is simply replaced. After
		// cancel(true), AsyncTask runs onCancelled instead of onPostExecute.
		if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			loadTask.cancel(true);
		}
		loadTask = new LoadStoriesTask();

		// The retry area and the list are both hidden while the request runs; handleResult decides
		// which one to show again.
		loadingLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		// getParent() is the hosting tab activity, which supplies the context for the wait dialog.
		TabLocalBaby.showWaitDialog(getParent(), loadTask);
		StoryRequest params = new StoryRequest();
		params.action="GetCityStoryList";
		//广州市，页索引=，每页记录数=
		params.addArg("广州市");
		params.addArg(pageIndex);
		// Page size of 10 records.
		params.addArg(10);
		// execute runs doInBackground off the UI thread and then onPostExecute on the UI thread.
		loadTask.execute(params);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: // 系统回退按钮
			// Two presses within 2000 ms leave the app. For example, a first press at t=10000
			// stores 10000 and shows the hint; a second press at t=11500 gives 1500, which is not
			// over 2000, so the home intent starts. A press at t=12500 would instead show the hint
			// again and reset the stored time.
			if (System.currentTimeMillis() - lastBackPressTime > 2 * 1000) {
				AppHelper.showToast(this, "再按一次回到桌面", Toast.LENGTH_SHORT);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// ACTION_MAIN with CATEGORY_HOME opens the launcher, which sends the app to the
				// background without finishing this activity.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				startActivity(intent);
			}
			handled = true;
			break;
		}
		// Any other key gets the default handling.
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}
	/**
	 * 加载列表
	 */
	class LoadStoriesTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabCityHot tabCityHot = TabCityHot.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return doRequest(params);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			handleResult(result);
		}

		/**
		 * The holder is returned right after postRequest, so it is only as full as the callback
		 * has made it by the time postRequest returns.
		 */
		protected ResultHolder doRequest(StoryRequest... args) {
			StoryRequest request = args[0];
			ResultHolder resultHolder = new ResultHolder();
			// Requests go to the HTTP server host, not to storyHost.
			HttpApi httpApi = new HttpApi(StoryApplication.getInstance()
					.getHttpServerHost());
			httpApi.postRequest(request, new CityHotMediaCallback(this,resultHolder));
			return resultHolder;
		}
		protected void handleResult(ResultHolder resultHolder) {
			// There are three outcomes. An error item shows its code as a string-resource toast.
			// An empty message is logged as meaning there is nothing new. Otherwise the payload is
			// expected to be the list of stories.
			if(resultHolder.item!=null){
				AppHelper.showToastResId(getParent(),
						resultHolder.item.code, Toast.LENGTH_LONG);
			}else if (resultHolder.message.trim().length() <= 0) {
				AppHelper.logDebug("local medias is the last version");
			} else {
				List result = (List) resultHolder.payload;
				if (result != null) {
					// 填充列表
					showStories(result);
				}else{
					// A null payload means the reply could not be turned into a list.
					AppHelper.showToastResId(getParent(),
							R.string.error_parsejson_fail, Toast.LENGTH_LONG);
				}
			}
			// The wait dialog is dismissed on every path through this method.
			AppHelper.dismissLoading();
			// A non-empty stories list makes the list visible; an empty one shows the tap-to-retry
			// layout instead.
			if(stories.size()>0){
				loadingLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else{
				loadingLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
		
	}

	/**
	 * 列表数据适配
	 */
	protected class StoryListAdapter extends BaseAdapter {
		final TabCityHot tab = TabCityHot.this;

		private String keyword = "";

		/**
		 * Row whose duration is highlighted even when no local file exists; it starts at 0, so the
		 * first row is highlighted whenever its url is set.
		 */
		private int selectedPosition = 0;

		/**
		 * Raw list of MediaEntity objects, replaced by setItems; getCount reports a null list as
		 * zero rows.
		 */
		private List items;

		private View.OnTouchListener touchListener;

		public StoryListAdapter(List medias) {
			this.touchListener = new CityHotTouchListener(this);
			this.clickListener = new MediaButtonClickListener(this);
			this.inflater = getLayoutInflater();
			this.items = medias;
		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			// A position past the end returns null instead of throwing; items must not be null
			// here.
			return position < items.size() ? items.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setItems(List medias) {
			items = medias;
		}

		public List getItems() {
			return this.items;
		}

		private LayoutInflater inflater;

		View lastView = null;
		Button lastButton = null;
		private View.OnClickListener clickListener;

		public View getView(int position, View convertView, ViewGroup parent) {
			final MediaEntity mMedia = (MediaEntity) items.get(position);
			View view = convertView;
			ViewHolder holder;
			// Views are inflated and listeners attached only for a new row; a recycled row reuses
			// the holder from its tag and is only rebound below.
			if (convertView == null) {
				// main row
				view = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();

				holder.title = (TextView) view.findViewById(R.id.labTitle);
				holder.icon = (AutoImageView) view.findViewById(R.id.imgIcon);

				holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
				holder.info = (TextView) view.findViewById(R.id.textInfo);
				holder.total = (TextView) view.findViewById(R.id.textTotal);
				holder.duration = (TextView) view.findViewById(R.id.labdurable);

				holder.moreButton = (Button) view.findViewById(R.id.btnDown);
				holder.moreButton.setOnClickListener(clickListener);
				holder.moreLayout = (LinearLayout) view.findViewById(R.id.btn_lin);
				holder.moreLayout.setOnClickListener(clickListener);
				holder.downloadButton = (Button) view.findViewById(R.id.btn_Down);
				holder.downloadButton.setOnClickListener(clickListener);
				holder.downloadButton.setOnTouchListener(touchListener);
				holder.addButton = (Button) view.findViewById(R.id.btn_add);
				holder.addButton.setOnClickListener(clickListener);
				holder.addButton.setOnTouchListener(touchListener);
				holder.favoriteButton = (Button) view.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(clickListener);
				holder.favoriteButton.setOnTouchListener(touchListener);
				holder.mediasButton = (Button) view.findViewById(R.id.btnStoryMedias);
				holder.mediasButton.setOnClickListener(clickListener);
				holder.mediasButton.setOnTouchListener(touchListener);
				// An AdapterNotifyListener is set only when the icon has no listener yet.
				if (holder.icon.getListener() == null)
					holder.icon.setListener(new AdapterNotifyListener(this));
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// 动态信息
			View toolbars = view.findViewById(R.id.toolbar);
			toolbars.setVisibility(View.GONE);
			// The more controls carry the whole row so a click can reach that row's toolbar, while
			// the other buttons carry the MediaEntity they act on. Tags are reset on each bind
			// because recycled rows hold stale values.
			holder.moreButton.setTag(view);
			holder.moreLayout.setTag(view);
			holder.mediasButton.setTag(mMedia);
			holder.favoriteButton.setTag(mMedia);
			holder.downloadButton.setTag(mMedia);
			holder.addButton.setTag(mMedia);
			holder.title.setText(mMedia.title);
			holder.duration.setText(StringUtil.formatDuration(mMedia.duration));
			if (mMedia.smallPic != null && mMedia.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(mMedia.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}

			holder.info.setText(mMedia.info);
			holder.total.setText(String.format(getResources().getString(
					R.string.category_total), mMedia.playCount));
			holder.ratingBar.setRating(mMedia.growCount);
			// The current entry is compared by mediaId only when the play list is non-empty. A
			// matching row gets the light colors; every other path resets both views to
			// story_item_title, which a recycled row needs in order to drop an old highlight.
			if (getPlayer().getPlayList() != null
					&& getPlayer().getPlayList().size() > 0) {
				MediaEntity media = getPlayer()
						.getPlayList().getCurrent();
				if (mMedia.mediaId.equals(media.mediaId)) {
					// highlight the title if this item is playing
					holder.title.setTextColor(getResources().getColor(R.color.list_item_title_light));
					holder.duration.setTextColor(getResources().getColor(R.color.list_item_durable_light));
				} else {
					holder.title.setTextAppearance(TabCityHot.this, R.style.story_item_title);
					holder.duration.setTextAppearance(TabCityHot.this, R.style.story_item_title);
				}
			} else {
				holder.title.setTextAppearance(TabCityHot.this, R.style.story_item_title);
				holder.duration.setTextAppearance(TabCityHot.this, R.style.story_item_title);
			}
			
			if (app.isFavorite(mMedia.mediaId)) {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_fav_1), null, null);
			} else {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_fav_0), null, null);
			}
			// Downloaded and still-downloading items both show the filled download icon.
			if (app.isDownloaded(mMedia.mediaId)
					|| app.isDownloading(mMedia.mediaId)) {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_download_1), null, null);
			} else {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_download_0), null, null);
			}

			if (app.isInPlayList(mMedia.mediaId)) {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_add_1), null, null);
			} else {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(
								R.drawable.ico_add_0), null, null);
			}
			// The duration is highlighted when the media has a url and either its file exists at
			// storagePath plus the built name or the row is selectedPosition. This color overrides
			// the one set by the now-playing check above.
			if (mMedia.url != null
					&& (FileUtil.exists(AppHelper.storagePath + FileUtil.buildFileName(mMedia)) || selectedPosition == position)) {
				holder.duration.setTextColor(getResources().getColor(R.color.list_item_durable_light));
			} else {
				holder.duration.setTextColor(getResources().getColor(R.color.list_item_durable_general));
			}
			if (toolbars.getVisibility() == View.VISIBLE) {
				holder.moreButton.setBackgroundResource(R.drawable.ico_point_more_1);
			} else {
				holder.moreButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			return view;
		}

		/**
		 * 数据持有者
		 */
		private class ViewHolder {
			AutoImageView icon; // Image
			TextView title; // Title
			TextView info; // Info
			TextView total;// 总播放量
			TextView duration;// 时长
			Button moreButton;// 更多功能
			LinearLayout moreLayout;// 更多按钮区
			Button mediasButton; // 故事媒体
			Button favoriteButton;// 收藏
			Button addButton;// 播放列表
			Button downloadButton;// 下载
			RatingBar ratingBar;// 等级
		}
	}
}
