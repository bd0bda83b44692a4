/*
 * Shows the user's story collections (favourites, recent items, finished downloads and items still
 * downloading) as four panels behind a menu of tiles, and lets a tapped item be played or
 * downloads be started, stopped or deleted. onCreate registers handlers with DownloadService1 and
 * PlayerEngineImpl and builds every list from StoryApplication. onResume refreshes the recent
 * list, the four totals and the now-playing button, and onDestroy removes the handlers again. Bulk
 * actions go through runAction, which cancels a still-running ActionTask before starting a new
 * one. Its executeAction sends an action number to DownloadService1 or clears the storage folder
 * on the worker thread, and handleResult updates the lists on the UI thread. The four adapters
 * share the same row rules for highlighting the current playlist entry and for colouring items
 * whose file is already stored.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.StringUtil;

/**
 * Acts both as the click listener for the menu tiles and buttons and as the item-click listener
 * for the favourite, recent and finished-download lists; the downloading list gets no item-click
 * listener.
 */
public class TabMyStory extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The menu of four tiles. Its visibility is the screen state: GONE means a panel is open, and
	 * onClick, onKeyDown and showMainMenu test it to decide whether Back returns to the menu.
	 */
	private LinearLayout myStoryLayout; // myStory
	private LinearLayout recentlyLayout;
	private LinearLayout downloadTabLayout;
	private LinearLayout downloadingTabLayout;
	private LinearLayout favoriteTabLayout;

	/**
	 * Empty-state panel shown in place of a list when the chosen collection has no items;
	 * loadingTypeInfo holds the message for that collection.
	 */
	private LinearLayout loadingTypeLayout;
	private TextView titleLabel;
	private TextView recentlyTotalLabel;
	TextView downloadTotalLabel;
	TextView downloadingTotalLabel;
	private TextView favoriteTotalLabel;
	private TextView loadingTypeInfo;
	private Button backButton;
	/**
	 * Opens TabPlaying. onResume shows it only while the player's playlist holds at least one
	 * entry, and onItemClick and handleResult show it after a track has been queued.
	 */
	Button playingButton;
	private Button deleteAllDownloadsButton;
	private Button startAllButton;
	private Button stopAllButton;
	private Button deleteAllDownloadingButton;

	/**
	 * Time in milliseconds of the last Back press that showed the exit toast. It starts at 0, so
	 * the first Back on the menu is always more than 2000 ms later and shows the toast.
	 */
	private long lastBackPressed = 0;

	/**
	 * Assigned in onCreate before initViews, which reads every list through it, so nothing may use
	 * it earlier.
	 */
	StoryApplication app;

	// data list
	private XListView favoriteList;
	private XListView recentList;

	private LinearLayout downloadLayout;
	XListView downloadList;
	private LinearLayout downloadingLayout;
	XListView downloadingList;

	// data
	List favorites;
	/**
	 * Each of these lists is the very object handed to its adapter in initViews, so clearing one
	 * in handleResult also empties that adapter's rows; recentItems is instead replaced by a fresh
	 * app.getRecent() in onResume together with a new RecentAdapter.
	 */
	List recentItems;
	List downloads;
	List downloadingItems;

	// map
	Map downloadsByUrl = new HashMap();

	// adapter
	FavoriteAdapter favoriteAdapter;
	RecentAdapter recentAdapter;
	DownloadingAdapter downloadingAdapter;
	DownloadAdapter downloadAdapter;

	/**
	 * Each call asks StoryApplication for its current player proxy; nothing is cached in this
	 * activity, so callers always see the proxy's current playlist.
	 */
	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	boolean loaded = false;

	/**
	 * Order matters here: the layout must be set before initViews looks up views, and app must be
	 * assigned before initViews reads the lists from it. Both handlers registered here are removed
	 * in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mystory);

		app = StoryApplication.getInstance();

		// serviceHandler is a field initialiser, so it already exists when onCreate registers it.
		DownloadService1.registerHandler(serviceHandler);

		PlayerEngineImpl.addHandler(stateHandler);

		initViews();

	}

	/**
	 * Built with this activity as its argument; registered with DownloadService1 in onCreate and
	 * unregistered in onDestroy.
	 */
	private Handler serviceHandler = new DownloadMessageHandler(this);

	/**
	 * Also called directly from onItemClick, onClick, onKeyDown and showMainMenu to refresh the
	 * screen. Each total is the size of the list it counts, formatted through the category_total
	 * string. It reads favorites, recentItems, downloads and downloadingItems without null checks,
	 * so initViews must have filled them first.
	 */
	@Override
	protected void onResume() {
		// recreate the recent adapter with fresh data
		if (recentItems != null) {
			// recentItems is non-null once initViews has run, so this branch rebuilds the recent
			// list on every resume; a new adapter is set because the list object itself is
			// replaced.
			recentItems = app.getRecent();
			recentAdapter = new RecentAdapter(recentItems);
			recentList.setAdapter(recentAdapter);
		}

		// Favourites keep their list object, so a notify is enough to redraw rows with the current
		// highlight and icon state.
		if (favoriteAdapter != null)
			favoriteAdapter.notifyDataSetChanged();

		// set totals
		favoriteTotalLabel.setText(String.format(
				getResources().getString(R.string.category_total),
				favorites.size()));

		recentlyTotalLabel.setText(String.format(
				getResources().getString(R.string.category_total),
				recentItems.size()));

		downloadTotalLabel.setText(String.format(
				getResources().getString(R.string.category_total),
				downloads.size()));

		downloadingTotalLabel.setText(String.format(
				getResources().getString(R.string.category_total),
				downloadingItems.size()));

		// Hidden when the playlist is null or has size 0, shown for size 1 or more.
		if (getPlayer().getPlayList() == null
				|| getPlayer().getPlayList().size() < 1) {
			playingButton.setVisibility(View.INVISIBLE);
		} else {
			playingButton.setVisibility(View.VISIBLE);
		}
		super.onResume();

	}

	/**
	 * Undoes both registrations made in onCreate before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		DownloadService1.unregisterHandler(serviceHandler);

		PlayerEngineImpl.removeHandler(stateHandler);
		super.onDestroy();
	}

	/**
	 * Looks up every view, wires clicks and builds the four adapters from StoryApplication's
	 * lists. Back starts invisible because the menu is shown first. Pull-to-refresh and load-more
	 * are turned off on each XListView; its rows come only from the lists passed to the adapters.
	 */
	private void initViews() {
		recentlyLayout = (LinearLayout) findViewById(R.id.recently);
		recentlyLayout.setOnClickListener(this);

		downloadTabLayout = (LinearLayout) findViewById(R.id.download);
		downloadTabLayout.setOnClickListener(this);

		downloadingTabLayout = (LinearLayout) findViewById(R.id.downloading);
		downloadingTabLayout.setOnClickListener(this);

		favoriteTabLayout = (LinearLayout) findViewById(R.id.mylove);
		favoriteTabLayout.setOnClickListener(this);

		myStoryLayout = (LinearLayout) findViewById(R.id.myStory);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.INVISIBLE);

		playingButton = (Button) findViewById(R.id.btnIsPlaying);
		playingButton.setOnClickListener(this);

		titleLabel = (TextView) findViewById(R.id.labTitle);
		titleLabel.setText(R.string.radio_babycenter);

		recentlyTotalLabel = (TextView) findViewById(R.id.recentlyTotal);
		downloadTotalLabel = (TextView) findViewById(R.id.downloadTotal);
		downloadingTotalLabel = (TextView) findViewById(R.id.downloadingTotal);
		favoriteTotalLabel = (TextView) findViewById(R.id.FavoriteTotal);

		favoriteList = (XListView) findViewById(R.id.Favorite_List);
		favoriteList.setRefreshEnabled(false);
		favoriteList.setLoadMoreEnabled(false);

		favorites = app.getFavorites();
		favoriteAdapter = new FavoriteAdapter(favorites);
		favoriteList.setAdapter(favoriteAdapter);
		// Item clicks on favourites, recent items and finished downloads all reach onItemClick,
		// which plays the tapped entry.
		favoriteList.setOnItemClickListener(this);

		recentList = (XListView) findViewById(R.id.Recently_List);
		recentList.setRefreshEnabled(false);
		recentList.setLoadMoreEnabled(false);

		recentItems = app.getRecent();
		recentAdapter = new RecentAdapter(recentItems);
		recentList.setAdapter(recentAdapter);
		recentList.setOnItemClickListener(this);

		// download list
		downloadLayout = (LinearLayout) findViewById(R.id.Download_lin);
		downloadList = (XListView) findViewById(R.id.Download_List);
		downloadList.setRefreshEnabled(false);
		downloadList.setLoadMoreEnabled(false);

		deleteAllDownloadsButton = (Button) findViewById(R.id.btn_download_allDelete);
		deleteAllDownloadsButton.setOnClickListener(this);

		downloads = app.getDownloads();
		downloadAdapter = new DownloadAdapter(downloads);
		downloadList.setAdapter(downloadAdapter);
		downloadList.setOnItemClickListener(this);
		// downloading list
		downloadingLayout = (LinearLayout) findViewById(R.id.Downloading_lin);
		downloadingList = (XListView) findViewById(R.id.Downloading_List);
		downloadingList.setRefreshEnabled(false);
		downloadingList.setLoadMoreEnabled(false);
		deleteAllDownloadingButton = (Button) findViewById(R.id.btn_downloading_allDelete);
		deleteAllDownloadingButton.setOnClickListener(this);

		startAllButton = (Button) findViewById(R.id.btn_all_start);
		startAllButton.setOnClickListener(this);
		stopAllButton = (Button) findViewById(R.id.btn_all_stop);
		stopAllButton.setOnClickListener(this);
		downloadingItems = app.getDownloading();
		downloadingAdapter = new DownloadingAdapter(downloadingItems);
		// No item-click listener is set for the downloading list; its rows act only through their
		// own buttons.
		downloadingList.setAdapter(downloadingAdapter);

		loadingTypeLayout = (LinearLayout) findViewById(R.id.LodingType);
		loadingTypeInfo = (TextView) findViewById(R.id.lodingType_info);

	}

	/**
	 * Plays the tapped entry. After the membership check passes, it makes sure a playlist exists,
	 * adds the entry, selects it, skips to it and starts playback, then opens TabPlaying and
	 * refreshes this screen through onResume. The entry comes from parent.getItemAtPosition, so
	 * the adapter's getItem decides what is returned.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		MediaEntity entity = (MediaEntity) parent.getItemAtPosition(position);
		// isPay must not be null. The value "1" is passed as the free flag to the membership
		// check.
		if (AppHelper.checkMembershipAccess(this,
				entity.isPay.equals("1"), 0)) {
			// 判断是否有播放列表
			if (getPlayer().getPlayList() == null
					|| getPlayer().getPlayList().size() < 1) {
				// 重新建立播放列表
				Playlist playlist = new Playlist();
				// A new empty Playlist is installed only when none exists or the current one is
				// empty, so an existing queue keeps its entries and the tapped track is appended
				// to it.
				app.getPlayerProxy().setPlayList(playlist);
			}

			// getPlayer() and app.getPlayerProxy() both return StoryApplication's proxy, so this
			// hands the proxy its own current playlist again.
			app.getPlayerProxy().setPlayList(getPlayer().getPlayList());

			// The order is add, then select, then skip to the entry, and play() is called only
			// after all three.
			getPlayer().addTrack(entity);

			getPlayer().getPlayList().selectEntity(entity);

			getPlayer().skipTo(entity);

			app.getPlayerProxy().play();
			// Shown here directly, as the playlist now holds at least the tapped entry.
			playingButton.setVisibility(View.VISIBLE);

			// start playing activity
			final Intent intent = new Intent(this, TabPlaying.class);
			startActivity(intent);

			// Refreshes totals and the now-playing state after TabPlaying has been started.
			onResume();

		}
	}

	// 单击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.recently:
			titleLabel.setText(R.string.myStory_recently);
			recentList.setVisibility(View.VISIBLE);
			myStoryLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			if (recentItems.size() > 0) {
				recentList.setVisibility(View.VISIBLE);
			} else {
				loadingTypeLayout.setVisibility(View.VISIBLE);
				loadingTypeInfo.setText(R.string.alert_recently_lodingType);
			}
			break;

		// For finished downloads the containing downloadLayout is shown, and the list inside it
		// only when there is at least one item.
		case R.id.download:
			titleLabel.setText(R.string.myStory_download);
			downloadLayout.setVisibility(View.VISIBLE);
			myStoryLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			if (downloads.size() > 0) {
				downloadList.setVisibility(View.VISIBLE);
			} else {
				loadingTypeLayout.setVisibility(View.VISIBLE);
				loadingTypeInfo.setText(R.string.alert_download_lodingType);
			}

			break;
		case R.id.downloading:
			titleLabel.setText(R.string.myStory_downloading);
			downloadingLayout.setVisibility(View.VISIBLE);
			myStoryLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			if (downloadingItems.size() > 0) {
				downloadingList.setVisibility(View.VISIBLE);
			} else {
				loadingTypeLayout.setVisibility(View.VISIBLE);
				loadingTypeInfo.setText(R.string.alert_downloading_lodingType);
			}

			break;
		// Favourites have no container layout, so only favoriteList itself is toggled.
		case R.id.mylove:
			titleLabel.setText(R.string.myStory_myLove);
			myStoryLayout.setVisibility(View.GONE);
			backButton.setVisibility(View.VISIBLE);
			if (favorites.size() > 0) {
				favoriteList.setVisibility(View.VISIBLE);
			} else {
				loadingTypeLayout.setVisibility(View.VISIBLE);
				loadingTypeInfo.setText(R.string.alert_favorite_lodingType);
			}

			break;
		// Acts only while a panel is open, that is while the menu is GONE; either way onResume
		// then refreshes the totals.
		case R.id.btnBack:
			if (myStoryLayout.getVisibility() == View.GONE) {
				titleLabel.setText(R.string.radio_babycenter);
				myStoryLayout.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.INVISIBLE);
				favoriteList.setVisibility(View.GONE);
				recentList.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.GONE);
				downloadingLayout.setVisibility(View.GONE);
				loadingTypeLayout.setVisibility(View.GONE);
			}
			onResume();

			break;
		// Clearing the downloaded files runs on the ActionTask worker thread through runAction.
		case R.id.btn_download_allDelete:
			runAction("allDownloadDelete");

			break;
		// The checks run in order: the active-hours rule first, then the daily count. Either one
		// shows an alert and leaves the switch without starting any download.
		case R.id.btn_all_start:
			// 设置不下载时间
			if (app.isInActiveHours()) {
				// The {0} and {1} placeholders in the alert text are replaced with rangeStartHour
				// and rangeEndHour, in that order.
				AppHelper.showAlert(
						this,
						getString(R.string.alert_fastigium_nodownload)
								.replace(
										"{0}",
										String.valueOf(StoryApplication.rangeStartHour))
								.replace(
										"{1}",
										String.valueOf(StoryApplication.rangeEndHour)));

				break;
			}
			// 设置下载数量
			if (app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {

				// Refused when today's count is equal to or above the free limit; with a limit of
				// 5, a count of 5 is already refused and a count of 4 passes.
				AppHelper.showAlert(
						this,
						getString(R.string.alert_download_restricted,
								StoryApplication.freeDownloadPerDay));
				break;
			}
			// start all downloads
			runAction(String.valueOf(110));

			break;
		case R.id.btn_all_stop:
			// stop all downloads
			runAction(String.valueOf(106));

			break;
		case R.id.btn_downloading_allDelete:

			// Deletes the unfinished downloads through runAction; handleResult empties the
			// downloading list afterwards.
			runAction("allDownloadingDelete");
			break;
		case R.id.btnIsPlaying:

			// TabPlaying is opened here with the boolean extra "button" set to true, while
			// onItemClick opens it without that extra.
			Intent intent = new Intent(this, TabPlaying.class);
			intent.putExtra("button", true);

			startActivity(intent);

			break;
		default:
			break;
		}

	}

	/**
	 * Back from a panel restores the menu. Back on the menu shows a toast the first time, and a
	 * second press within 2000 ms starts the home screen. For example, presses at 10000 ms and
	 * 11500 ms are 1500 apart, not above 2000, so the second opens home; a press at 12500 after
	 * one at 10000 shows the toast again. Back always returns true, so the default Back handling
	 * never runs; other keys go to super.
	 */
	@ Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (myStoryLayout.getVisibility() == View.GONE) {
				titleLabel.setText(R.string.radio_babycenter);

				backButton.setVisibility(View.INVISIBLE);

				myStoryLayout.setVisibility(View.VISIBLE);
				favoriteList.setVisibility(View.GONE);
				recentList.setVisibility(View.GONE);
				downloadLayout.setVisibility(View.GONE);
				downloadingLayout.setVisibility(View.GONE);
				loadingTypeLayout.setVisibility(View.GONE);

				onResume();

			}

			else if (System.currentTimeMillis() - lastBackPressed > 2000) {

				AppHelper.showToast(this, "再按一次回到桌面", Toast.LENGTH_SHORT);
				lastBackPressed = System.currentTimeMillis();
				// After the toast the timer restarts from now, so the next press must come within
				// 2000 ms of this one.
				break;
			} else {
				// Sends the home intent rather than calling finish(), so this activity stays in
				// its task.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				startActivity(home);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Public counterpart of the Back handling that also hides the empty-state panel and sets the
	 * title to app_name rather than radio_babycenter; it does nothing while the menu is already
	 * shown.
	 */
	public void showMainMenu() {
		if (myStoryLayout.getVisibility() == View.GONE) {
			loadingTypeLayout.setVisibility(View.GONE);

			titleLabel.setText(R.string.app_name);

			myStoryLayout.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			favoriteList.setVisibility(View.GONE);
			recentList.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			downloadingLayout.setVisibility(View.GONE);
			onResume();

		}
	}

	/**
	 * Rows for favourite stories, using the item_playing layout with a toolbar of actions. The
	 * favourite button is relabelled with the delete text here. Each row's more button and toolbar
	 * are tagged with the row view and each action button with its MediaEntity; the click and
	 * touch listeners are built with this adapter.
	 */
	protected class FavoriteAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List items;

		/**
		 * Holds the looked-up child views of one row; it is stored as the row's tag so a recycled
		 * row skips findViewById.
		 */
		private class FavoriteViewHolder {
			TextView title;
			TextView duration;
			Button downButton;
			LinearLayout toolbarLayout;
			RatingBar rating;
			TextView info;
			TextView total;
			AutoImageView icon;
			Button downloadButton;
			Button storyMediasButton;
			Button favoriteButton;
			Button addButton;
		}

		/**
		 * Reference to the enclosing activity, package-visible for the listener classes that are
		 * given this adapter.
		 */
		final TabMyStory outer = TabMyStory.this;
		/**
		 * Built during field initialisation, so this adapter is passed to the listener before the
		 * constructor body has run.
		 */
		private View.OnTouchListener touchListener = new FavoriteButtonTouchListener(this);

		/**
		 * Package-visible slots that start null; getView neither reads nor writes them.
		 */
		View openedToolbar = null;
		Button openedButton = null;
		private View.OnClickListener clickListener = new MyStoryClickListener(this);

		/**
		 * Keeps the given list itself rather than a copy, so later changes to it appear after
		 * notifyDataSetChanged.
		 */
		public FavoriteAdapter(List list) {
			inflater = getLayoutInflater();
			items = list;
		}

		@Override
		public int getCount() {
			// A null list gives 0 rows.
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			// Indices at or past the end give null; a negative index is passed on to the list.
			return i < items.size() ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			// The row id is simply its position.
			return i;
		}

		/**
		 * A new row is inflated and wired only when convertView is null; a recycled row reuses its
		 * holder and only has its tags, texts, colours and icons set again. Each visual state is
		 * set in both branches of its check, because a recycled row may still carry the previous
		 * item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavoriteViewHolder viewHolder;
			MediaEntity item = (MediaEntity) items.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				viewHolder = new FavoriteViewHolder();
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.labTitle);

				viewHolder.duration = (TextView) convertView
						.findViewById(R.id.labdurable);

				viewHolder.icon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);

				viewHolder.rating = (RatingBar) convertView
						.findViewById(R.id.ratingBar);

				viewHolder.info = (TextView) convertView
						.findViewById(R.id.textInfo);
				viewHolder.total = (TextView) convertView
						.findViewById(R.id.textTotal);

				viewHolder.downButton = (Button) convertView
						.findViewById(R.id.btnDown);
				viewHolder.downButton.setOnClickListener(clickListener);

				viewHolder.toolbarLayout = (LinearLayout) convertView
						.findViewById(R.id.btn_lin);

				viewHolder.toolbarLayout.setOnClickListener(clickListener);
				viewHolder.downloadButton = (Button) convertView
						.findViewById(R.id.btn_Down);
				viewHolder.downloadButton.setOnClickListener(clickListener);
				viewHolder.downloadButton.setOnTouchListener(touchListener);

				viewHolder.addButton = (Button) convertView
						.findViewById(R.id.btn_add);
				viewHolder.addButton.setOnClickListener(clickListener);
				viewHolder.addButton.setOnTouchListener(touchListener);

				viewHolder.favoriteButton = (Button) convertView
						.findViewById(R.id.btnFavorite);
				viewHolder.favoriteButton.setText(R.string.btn_delete);
				viewHolder.favoriteButton.setOnClickListener(clickListener);
				viewHolder.favoriteButton.setOnTouchListener(touchListener);
				viewHolder.storyMediasButton = (Button) convertView
						.findViewById(R.id.btnStoryMedias);
				viewHolder.storyMediasButton.setOnClickListener(clickListener);
				viewHolder.storyMediasButton.setOnTouchListener(touchListener);

				// The observer is attached once per AutoImageView; a recycled icon keeps the one
				// it already has.
				if (viewHolder.icon.getListener() == null) {
					viewHolder.icon
							.setListener(new MyStoryDataObserver(this));
				}

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (FavoriteViewHolder) convertView.getTag();
			}

			// The toolbar is collapsed on every bind, so a recycled row never shows actions opened
			// on the item it held before.
			View toolbar = convertView.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.GONE);

			// The row view and the MediaEntity are the only per-row data attached to the buttons;
			// they are refreshed on every bind because recycled rows change items.
			viewHolder.downButton.setTag(convertView);
			viewHolder.toolbarLayout.setTag(convertView);
			viewHolder.storyMediasButton.setTag(item);
			viewHolder.favoriteButton.setTag(item);
			viewHolder.downloadButton.setTag(item);
			viewHolder.addButton.setTag(item);
			// 填充数据
			viewHolder.title.setText(item.title);

			viewHolder.duration.setText(StringUtil
					.formatDuration(item.duration));
			viewHolder.info.setText(item.info);
			viewHolder.total.setText(String.format(
					getResources().getString(R.string.category_total), item.goodCount));
			// The rating bar shows growCount as given, with no scaling.
			viewHolder.rating.setRating(item.growCount);
			// highlight the item that is currently playing
			if (getPlayer().getPlayList() != null
					&& getPlayer().getPlayList().size() > 0) {
				// item.mediaId must not be null. Rows not playing get the base style back, because a
				// recycled row may carry highlight colours.
				MediaEntity current = getPlayer().getPlayList()
						.getCurrent();
				if (item.mediaId.equals(current.mediaId)) {
					viewHolder.title.setTextColor(getResources().getColor(
							R.color.list_item_title_light));

					viewHolder.duration.setTextColor(getResources().getColor(
							R.color.list_item_durable_light));
				} else {
					viewHolder.title.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

					viewHolder.duration.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

				}

			} else {
				viewHolder.title.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

				viewHolder.duration.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);
			}

			// Each of the three action icons picks its _1 drawable when the app reports the state
			// (favourite; downloaded or downloading; in the playlist) and its _0 drawable
			// otherwise.
			if (app.isFavorite(item.mediaId)) {
				viewHolder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_fav_1),
						null, null);
			} else {
				viewHolder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_fav_0),
						null, null);
			}
			// Either a finished or a running download lights the download icon.
			if (app.isDownloaded(item.mediaId) || app.isDownloading(item.mediaId)) {
				viewHolder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_download_1),
						null, null);

			} else {
				viewHolder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_download_0),
						null, null);

			}

			if (app.isInPlayList(item.mediaId)) {
				viewHolder.addButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources().getDrawable(R.drawable.ico_add_1),
						null, null);

			} else {
				viewHolder.addButton.setCompoundDrawablesWithIntrinsicBounds(
						null, getResources().getDrawable(R.drawable.ico_add_0),
						null, null);

			}

			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				viewHolder.icon.setImageUrl(item.smallPic);
				viewHolder.icon.loadImage();
			} else {
				viewHolder.icon.setImageResource(R.drawable.ico_default_story);
			}
			// highlight the duration when the file is already downloaded
			if (item.url != null
					&& FileUtil.exists(AppHelper.storagePath
							+ FileUtil.buildFileName(item))) {
				// This runs after the playing highlight above, so the duration colour ends up
				// decided here: light when the file built from the item exists under storagePath,
				// general otherwise, and always general for a null url.
				viewHolder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			} else {
				viewHolder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
			}
			// 更多按钮
			if (toolbar.getVisibility() == View.VISIBLE)
				viewHolder.downButton
						.setBackgroundResource(R.drawable.ico_point_more_1);
			else
				viewHolder.downButton
						.setBackgroundResource(R.drawable.ico_point_more);

			return convertView;
		}

	}

	/**
	 * Rows for recently played stories, with the same layout and binding rules as FavoriteAdapter.
	 * Here the favourite button keeps its layout text, and the listeners are MyStoryTouchListener
	 * and MyStoryGridClickListener, each built with this adapter.
	 */
	protected class RecentAdapter extends BaseAdapter {

		private int selected = 0;

		private LayoutInflater inflater;
		private List items;

		private class RecentViewHolder {
			TextView title;
			TextView duration;
			Button downButton;
			LinearLayout toolbarLayout;
			RatingBar rating;
			TextView info;
			TextView total;
			AutoImageView icon;
			Button downloadButton;
			Button storyMediasButton;
			Button favoriteButton;
			Button addButton;
		}

		final TabMyStory outer = TabMyStory.this;
		private View.OnTouchListener touchListener = new MyStoryTouchListener(this);

		View openedToolbar = null;
		Button openedButton = null;
		private View.OnClickListener clickListener = new MyStoryGridClickListener(this);

		public RecentAdapter(List list) {
			inflater = getLayoutInflater();
			items = list;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return i < items.size() ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecentViewHolder holder;
			// The row is read straight from items, so the position must be below getCount();
			// unlike getItem there is no bounds check here.
			MediaEntity item = (MediaEntity) items.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new RecentViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.duration = (TextView) convertView
						.findViewById(R.id.labdurable);

				holder.icon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);

				holder.rating = (RatingBar) convertView
						.findViewById(R.id.ratingBar);

				holder.info = (TextView) convertView
						.findViewById(R.id.textInfo);
				holder.total = (TextView) convertView
						.findViewById(R.id.textTotal);

				holder.downButton = (Button) convertView
						.findViewById(R.id.btnDown);
				holder.downButton.setOnClickListener(clickListener);

				holder.toolbarLayout = (LinearLayout) convertView
						.findViewById(R.id.btn_lin);

				holder.toolbarLayout.setOnClickListener(clickListener);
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

				if (holder.icon.getListener() == null) {
					// Attached only to a newly inflated icon; recycled rows keep their observer.
					holder.icon.setListener(new MyStoryGridDataObserver(this));
				}
				convertView.setTag(holder);
			} else {
				holder = (RecentViewHolder) convertView.getTag();
			}
			// Collapsed on every bind so a recycled row starts with its actions hidden.
			View toolbar = convertView.findViewById(R.id.toolbar);
			toolbar.setVisibility(View.GONE);

			// Row view for the more button and toolbar, MediaEntity for the action buttons, set
			// anew for every bind.
			holder.downButton.setTag(convertView);
			holder.toolbarLayout.setTag(convertView);
			holder.storyMediasButton.setTag(item);
			holder.favoriteButton.setTag(item);
			holder.downloadButton.setTag(item);
			holder.addButton.setTag(item);
			// 填充数据
			holder.title.setText(item.title);
			holder.duration.setText(StringUtil.formatDuration(item.duration));

			holder.info.setText(item.info);
			holder.total.setText(String.format(
					getResources().getString(R.string.category_total), item.goodCount));
			holder.rating.setRating(item.growCount);
			// highlight the item that is currently playing
			if (getPlayer().getPlayList() != null
					&& getPlayer().getPlayList().size() > 0) {
				// item.mediaId must not be null. Rows not playing get the base style back, because a
				// recycled row may carry highlight colours.
				MediaEntity current = getPlayer().getPlayList()
						.getCurrent();
				if (item.mediaId.equals(current.mediaId)) {
					holder.title.setTextColor(getResources().getColor(
							R.color.list_item_title_light));

					holder.duration.setTextColor(getResources().getColor(
							R.color.list_item_durable_light));
				} else {
					holder.title.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

					holder.duration.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

				}

			} else {
				holder.title.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

				holder.duration.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

			}

			if (app.isFavorite(item.mediaId)) {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_fav_1),
						null, null);
			} else {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_fav_0),
						null, null);
			}
			// A finished or running download both light the download icon.
			if (app.isDownloaded(item.mediaId) || app.isDownloading(item.mediaId)) {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_download_1),
						null, null);

			} else {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(
						null,
						getResources().getDrawable(R.drawable.ico_download_0),
						null, null);

			}

			if (app.isInPlayList(item.mediaId)) {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ico_add_1),
						null, null);

			} else {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.ico_add_0),
						null, null);

			}

			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}
			// highlight the duration when the file is already downloaded
			if (item.url != null
					&& FileUtil.exists(AppHelper.storagePath
							+ FileUtil.buildFileName(item))) {
				// As in the favourite rows, the file check comes after the playing highlight, so
				// it decides the final duration colour.
				holder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			} else {
				holder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
			}
			// 更多按钮
			if (toolbar.getVisibility() == View.VISIBLE)
				holder.downButton
						.setBackgroundResource(R.drawable.ico_point_more_1);
			else
				holder.downButton
						.setBackgroundResource(R.drawable.ico_point_more);

			return convertView;
		}

	}

	// download
	protected class DownloadAdapter extends BaseAdapter {

		private int selected = 0;
		final TabMyStory outer = TabMyStory.this;
		/**
		 * The only button listener in these rows is MyStoryDeleteClickListener, set on the more
		 * button. getView redraws that button with the delete background and tags it with the
		 * row's MediaEntity.
		 */
		private View.OnClickListener clickListener = new MyStoryDeleteClickListener(this);
		private LayoutInflater inflater;
		private List items;

		private class DownloadViewHolder {
			TextView title;
			TextView duration;
			Button downButton;
			RatingBar rating;
			TextView info;
			TextView total;
			AutoImageView icon;
		}

		public DownloadAdapter(List list) {
			inflater = getLayoutInflater();
			items = list;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return i < items.size() ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rows for finished downloads. The toolbar is hidden once when the row is inflated and no
		 * favourite, download or add icons are set. Here the playing highlight runs after the file
		 * check, so for the current track the duration takes the playing colour instead of the
		 * file colour.
		 */
		@Override
		public View getView(int selectedItemId, View convertView,
				ViewGroup parent) {
			DownloadViewHolder holder;
			// Despite its name, selectedItemId is the row position passed by the list.
			MediaEntity item = (MediaEntity) items.get(selectedItemId);

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new DownloadViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.labTitle);

				holder.duration = (TextView) convertView
						.findViewById(R.id.labdurable);

				holder.icon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);

				holder.rating = (RatingBar) convertView
						.findViewById(R.id.ratingBar);

				holder.info = (TextView) convertView
						.findViewById(R.id.textInfo);
				holder.total = (TextView) convertView
						.findViewById(R.id.textTotal);

				holder.downButton = (Button) convertView
						.findViewById(R.id.btnDown);
				holder.downButton
						.setBackgroundResource(R.drawable.btn_del_select);
				holder.downButton.setOnClickListener(clickListener);

				// Only done at inflate; nothing in this adapter makes the toolbar visible again,
				// so recycled rows keep it hidden.
				convertView.findViewById(R.id.toolbar).setVisibility(View.GONE);

				if (holder.icon.getListener() == null) {
					holder.icon
							.setListener(new MyStoryAdapterObserver(this));
				}

				convertView.setTag(holder);
			} else {
				holder = (DownloadViewHolder) convertView.getTag();
			}

			// The delete button's tag is reset on every bind so it always points at the item now
			// shown.
			holder.downButton.setTag(item);
			holder.title.setText(item.title);
			holder.duration.setText(StringUtil.formatDuration(item.duration));

			holder.info.setText(item.info);
			holder.total.setText(String.format(
					getResources().getString(R.string.category_total), item.goodCount));
			holder.rating.setRating(item.growCount);

			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}

			if (item.url != null
					&& FileUtil.exists(AppHelper.storagePath
							+ FileUtil.buildFileName(item))) {
				holder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_light));
			} else {
				holder.duration.setTextColor(getResources().getColor(
						R.color.list_item_durable_general));
			}
			// highlight the item that is currently playing
			if (getPlayer().getPlayList() != null
					&& getPlayer().getPlayList().size() > 0) {
				MediaEntity current = getPlayer().getPlayList()
						.getCurrent();
				if (item.mediaId.equals(current.mediaId)) {
					holder.title.setTextColor(getResources().getColor(
							R.color.list_item_title_light));

					holder.duration.setTextColor(getResources().getColor(
							R.color.list_item_durable_light));
				} else {
					holder.title.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

					holder.duration.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

				}

			} else {
				holder.title.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

				holder.duration.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

			}
			return convertView;
		}

	}

	/*
	 * downloadingList
	 */
	protected class DownloadingAdapter extends BaseAdapter {

		private int selected = 0;
		final TabMyStory outer = TabMyStory.this;
		/**
		 * MyStoryActionClickListener gets every button and button layout in a row. The tags differ
		 * per action: pause, download and continue join mediaId and url with ",", "_" and "@"
		 * respectively, while cancel carries the MediaEntity.
		 */
		private View.OnClickListener clickListener = new MyStoryActionClickListener(this);
		private LayoutInflater inflater;
		private List items;

		/**
		 * Holds a downloading row's views, but is rebuilt on each bind and not stored as the row's
		 * tag.
		 */
		private class DownloadingViewHolder {// downloading
			AutoImageView icon;
			TextView title;

			LinearLayout downloadLayout;
			Button downloadButton;

			LinearLayout pauseLayout;
			Button pauseButton;

			LinearLayout continueLayout;
			Button continueButton;
			LinearLayout cancelLayout;
			Button cancelButton;
			ProgressBar progress;
		}

		public DownloadingAdapter(List list) {
			inflater = getLayoutInflater();
			items = list;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int i) {
			return i < items.size() ? items.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		// asks the download service to enqueue the given url
		final void requestDownload(String url) {
			Intent startIntent = new Intent(TabMyStory.this,
					DownloadService1.class);
			// Actions are sent as the decimal number in string form, the same form runAction
			// passes to ActionTask; the url goes in the "Url" extra.
			startIntent.setAction(String.valueOf(107));
			startIntent.putExtra("Url", url);
			startService(startIntent);
		}

		/**
		 * Builds a new holder and wires every listener on each call, whether or not the row is
		 * recycled. The buttons start as download shown, pause and progress hidden; the state is
		 * then taken from downloadsByUrl only while the item's file is not yet in storage.
		 */
		@Override
		public View getView(int selectedItemId, View convertView,
				ViewGroup parent) {
			DownloadingViewHolder holder;
			MediaEntity item = (MediaEntity) items.get(selectedItemId);

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.item_downloading, null);
			}
			holder = new DownloadingViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.labTitle);

			holder.icon = (AutoImageView) convertView.findViewById(R.id.imgIcon);

			holder.downloadLayout = (LinearLayout) convertView
					.findViewById(R.id.lin_btnDownload);
			holder.downloadLayout.setOnClickListener(clickListener);
			holder.downloadButton = (Button) convertView
					.findViewById(R.id.btnDownload);
			holder.downloadButton.setOnClickListener(clickListener);

			holder.pauseLayout = (LinearLayout) convertView
					.findViewById(R.id.lin_btnPause);
			holder.pauseLayout.setOnClickListener(clickListener);

			holder.pauseButton = (Button) convertView
					.findViewById(R.id.btnPause);
			holder.pauseButton.setOnClickListener(clickListener);

			holder.continueLayout = (LinearLayout) convertView
					.findViewById(R.id.lin_btnContinue);
			holder.continueLayout.setOnClickListener(clickListener);
			holder.continueButton = (Button) convertView
					.findViewById(R.id.btnContinue);
			holder.continueButton.setOnClickListener(clickListener);

			holder.cancelLayout = (LinearLayout) convertView
					.findViewById(R.id.lin_btnCancel);
			holder.cancelLayout.setOnClickListener(clickListener);
			holder.cancelButton = (Button) convertView
					.findViewById(R.id.btnCancel);
			holder.cancelButton.setOnClickListener(clickListener);

			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.prsDownload);

			// Each tag is rebuilt from the current item, so a recycled row's buttons always
			// describe the item now shown.
			holder.pauseButton.setTag(item.mediaId + "," + item.url);
			holder.downloadButton.setTag(item.mediaId + "_" + item.url);
			holder.continueButton.setTag(item.mediaId + "@" + item.url);
			holder.cancelButton.setTag(item);

			holder.pauseLayout.setTag(item.mediaId + "," + item.url);
			holder.downloadLayout.setTag(item.mediaId + "_" + item.url);
			holder.cancelLayout.setTag(item);
			holder.continueLayout.setTag(item.mediaId + "@" + item.url);

			if (holder.icon.getListener() == null) {
				holder.icon
						.setListener(new MyStoryListObserver(this));
			}

			holder.title.setText(item.title);

			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}

			if (getPlayer().getPlayList() != null
					&& getPlayer().getPlayList().size() > 0) {
				MediaEntity current = getPlayer().getPlayList()
						.getCurrent();
				if (item.mediaId.equals(current.mediaId)) {
					holder.title.setTextColor(getResources().getColor(
							R.color.list_item_title_light));

				} else {
					holder.title.setTextAppearance(TabMyStory.this,
							R.style.story_item_title);

				}

			} else {
				holder.title.setTextAppearance(TabMyStory.this,
						R.style.story_item_title);

			}
			// 显示更新
			holder.downloadButton.setVisibility(View.VISIBLE);
			holder.pauseButton.setVisibility(View.GONE);
			holder.progress.setVisibility(View.GONE);

			// The progress bar is tagged with the url only while the file is missing, so a null
			// tag marks a row whose file already exists.
			holder.progress.setTag(null);
			if (!FileUtil.exists(AppHelper.storagePath
					+ FileUtil.buildFileName(item))) {
				String url = item.url;
				holder.progress.setTag(url);
				// Rows with no entry in downloadsByUrl keep the download button; statuses other
				// than 0, 1, 3 and 4 leave the defaults set above.
				if (downloadsByUrl.containsKey(url)) {
					Download download = (Download) downloadsByUrl.get(url);

					switch (download.status) {
					// Status 0 shows pause and an empty bar, with max and progress both 0.
					case 0:
						holder.pauseButton.setVisibility(View.VISIBLE);
						holder.downloadButton.setVisibility(View.GONE);
						holder.continueButton.setVisibility(View.GONE);
						holder.progress.setVisibility(View.VISIBLE);
						holder.progress.setMax(0);
						holder.progress.setProgress(0);
						break;

					// Status 1 sizes the bar from totalSize and fills it to downloadedSize; for
					// example 200 of 1000 fills a fifth.
					case 1:
						holder.pauseButton.setVisibility(View.VISIBLE);
						holder.downloadButton.setVisibility(View.GONE);
						holder.continueButton.setVisibility(View.GONE);
						holder.progress.setVisibility(View.VISIBLE);
						holder.progress.setMax(download.totalSize);
						holder.progress.setProgress(download.downloadedSize);
						break;

					// Status 3 logs the url and falls back to the download button, leaving the bar
					// hidden from the defaults.
					case 3:
						AppHelper.logDebug("STATUS_CANCELED" + download.url);

						holder.pauseButton.setVisibility(View.GONE);
						holder.downloadButton.setVisibility(View.VISIBLE);
						holder.continueButton.setVisibility(View.GONE);
						break;
					// Status 4 shows continue in place of pause and keeps the bar at the stored
					// sizes.
					case 4:
						holder.downloadButton.setVisibility(View.GONE);
						holder.pauseButton.setVisibility(View.GONE);
						holder.continueButton.setVisibility(View.VISIBLE);
						holder.progress.setVisibility(View.VISIBLE);
						holder.progress.setMax(download.totalSize);
						holder.progress.setProgress(download.downloadedSize);
						break;
					default:
						break;
					}

				} else {
					holder.pauseButton.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.continueButton.setVisibility(View.GONE);
				}

			}

			return convertView;
		}

	}

	/**
	 * Built with this activity; registered with PlayerEngineImpl in onCreate and removed in
	 * onDestroy.
	 */
	public Handler stateHandler = new TabMyStoryRefreshHandler(this);

	/**
	 * The most recent ActionTask, kept so runAction can cancel it when another action starts.
	 */
	ActionTask actionTask = null;

	/**
	 * Cancels the last task only while its status is RUNNING, then starts a new one behind the
	 * loading dialog. The argument is wrapped in a one-element String array, which executeAction
	 * reads as params[0].
	 */
	private void runAction(String entity) {
		if (actionTask != null
				&& actionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			actionTask.cancel(true);
		}

		actionTask = new ActionTask();

		AppHelper.showLoadingTask(this, R.string.alert_wait, actionTask);

		actionTask.execute(new String[] { entity });

	}

	/**
	 * Runs one named or numbered action off the UI thread and hands its ResultHolder to
	 * handleResult on the UI thread. Only the two delete actions set a payload, and handleResult
	 * keys on it.
	 */
	class ActionTask extends AsyncTask<Object, Integer, ResultHolder> {

		@Override
		protected ResultHolder doInBackground(Object... inputs) {

			// The varargs array built in runAction is a String[], so this cast holds for every
			// call that comes through runAction.
			return executeAction((String[]) inputs);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {

			handleResult(result);
		}

		/**
		 * Names are matched first; any other string goes through Integer.valueOf, so an argument
		 * that is neither name nor number throws NumberFormatException. The numbered cases send
		 * that same number to DownloadService1 as the intent action.
		 */
		protected ResultHolder executeAction(String... params) {
			ResultHolder result = new ResultHolder();

			if (params[0].equals("allDownloadDelete")) {

				try {
					// The storage folder is cleared first; clearCategoryMedia(4) then clears the
					// application's list even when this step threw.
					FileUtil.clearDirectory(AppHelper.storagePath);

				} catch (Exception e) {

					e.printStackTrace();
					AppHelper.showToast(TabMyStory.this, e.getMessage(),
							Toast.LENGTH_LONG);
				}

				// Set whether or not the clearing succeeded, so handleResult always updates the
				// list.
				result.payload = params[0];
				// 清除列表
				app.clearCategoryMedia(4);

			} else if (params[0].equals("allDownloadingDelete")) {

				// The unfinished downloads are handed to DownloadService1 as action 108; the
				// in-memory lists are emptied later in handleResult.
				Intent startIntent = new Intent(TabMyStory.this,
						DownloadService1.class);
				startIntent.setAction(String.valueOf(108));
				startService(startIntent);
				result.payload = params[0];

			} else

				switch (Integer.valueOf(params[0])) {

				// stop all
				case 106:
					// Each numbered case starts DownloadService1 with an action equal to its own
					// number; a number with no case does nothing.
					Intent intent = new Intent(TabMyStory.this,
							DownloadService1.class);
					intent.setAction(String.valueOf(106));
					startService(intent);
					break;

				// start
				case 109:
					AppHelper.logDebug("DownloadService1.ACTION_START:click");

					Intent startIntent = new Intent(TabMyStory.this,
							DownloadService1.class);
					startIntent.setAction(String.valueOf(109));
					startService(startIntent);
					break;

				// start all
				case 110:
					AppHelper
							.logDebug("DownloadService1.ACTION_START_ALL:click");
					Intent startIntent_all = new Intent(TabMyStory.this,
							DownloadService1.class);
					startIntent_all.setAction(String.valueOf(110));
					startService(startIntent_all);
					break;

				default:
					break;
				}

			return result;
		}

		// refreshes the lists after an action has finished
		protected void handleResult(ResultHolder result) {
			if (getPlayer().getPlayList() == null
					|| getPlayer().getPlayList().size() < 1) {
			} else {
				playingButton.setVisibility(View.VISIBLE);
			}

			AppHelper.logDebug("onPostExecute ing...");
			if (result.payload != null) {
				if (result.payload.toString().equals("allDownloadDelete")) {
					// Shown here on the UI thread: a first toast made on the worker thread fails.
					AppHelper.showToastResId(TabMyStory.this,
							R.string.alert_clear_files_success,
							Toast.LENGTH_SHORT);
					// downloads is the list DownloadAdapter holds, so clearing it and notifying
					// empties the rows.
					downloads.clear();
					downloadAdapter.notifyDataSetChanged();

					downloadList.setVisibility(View.GONE);
					loadingTypeLayout.setVisibility(View.VISIBLE);
					loadingTypeInfo.setText(R.string.alert_download_lodingType);

				} else if (result.payload.toString().equals(
						"allDownloadingDelete")) {
					// Both the application's downloading list and the one this activity holds are
					// cleared before the adapter is notified.
					app.getDownloading().clear();
					downloadingItems.clear();
					downloadingAdapter.notifyDataSetChanged();
					downloadingList.setVisibility(View.GONE);
					loadingTypeLayout.setVisibility(View.VISIBLE);
					loadingTypeInfo
							.setText(R.string.alert_downloading_lodingType);

				}
			}
			// Dismissed whatever the payload, including for the numbered actions, where payload
			// stays null.
			AppHelper.dismissLoading();
			super.onPreExecute();
		}
	}

}
