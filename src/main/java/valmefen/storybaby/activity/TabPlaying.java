/*
 * Runs the player page, which shows the queue's current story with artwork, subtitle pages, seek
 * bar and transport buttons, and can switch to a list of the whole queue. onCreate builds the
 * views, registers handler with PlayerEngineImpl, then refreshCurrent reads the queue from the
 * PlaybackManager, fills PlayingAdapter and starts a DetailRequestTask. That task's JSON reply
 * becomes a fresh MediaEntity that showMedia writes into the controls. playerListener is
 * registered with the application in onResume and cleared in onPause. List rows share app state
 * for downloads, favorites and queue membership, and horizontal flings flip the ViewFlipper only
 * when the current media has subtitles.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.e.a.a_2;
import com.valmefen.android.storybaby.R;

import java.io.File;
import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;
import valmefen.storybaby.util.StringUtil;

/**
 * 播放页面&&播放列表页面
 */
public class TabPlaying extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener,
		View.OnTouchListener {
	/**
	 * Assigned in onCreate only after initViews has run, so it is still null while the views are
	 * being wired.
	 */
	StoryApplication app;
	private TextView titleText;
	private Button backButton;
	private LinearLayout loadingLayout;
	private LinearLayout listLayout;
	private LinearLayout pageLayout;
	private LinearLayout listContainer;
	private RelativeLayout lrcLayout;
	private RelativeLayout bottomLayout;
	private LinearLayout bottomLinear;
	/**
	 * The very list returned by the queue's getItems(), and the same object handed to
	 * PlayingAdapter, so removing or clearing here also changes the adapter's rows and the queue's
	 * items.
	 */
	private List mediaList = null;
	/**
	 * Static and replaced by a new dialog on every sleep-button click.
	 */
	public static SleepDialog sleepDialog;
	static ListView listView;
	private TextView lrcText;
	private Button playlistButton;
	private Button prevButton;
	private Button nextButton;
	private Button likeButton;
	private ImageButton sleepButton;
	private Button downloadButton;
	private Button shareButton;

	Button playPauseButton;
	SeekBar seekBar;
	/**
	 * Set only by showMedia from a parsed detail reply, so it stays null until the first reply
	 * arrives; sharing and the fling gate read it.
	 */
	private MediaEntity currentMedia = null;
	private int playIndex = 0;
	private long lastTime = 0;
	boolean seeking = false;
	/**
	 * Holds the mediaId of the last queue entry as it was just before a row removal, to tell
	 * whether the removed playing item was the final one.
	 */
	private String lastMediaId;
	private AutoImageView bigPicImage;
	private ImageButton storyMediasButton;
	private Button errorButton;
	ProgressBar bufferProgress;
	TextView playedTimeText;
	TextView durationText;
	private Button deleteAllButton;
	private ViewFlipper viewFlipper;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initViews must come first because refreshCurrent and showMedia write into the views it
		// looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabplaying);
		initViews();
		app = StoryApplication.getInstance();
		PlayerEngineImpl.addHandler(handler);// 注册handler，接受消息刷新视图
		// May call finish() when the queue is empty; the handler stays registered until onDestroy
		// removes it.
		refreshCurrent();
	}

	/**
	 * Looked up from the application singleton on every call rather than cached, so it always
	 * reflects the current proxy.
	 */
	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	/**
	 * With an empty or missing queue the page closes; otherwise it rebuilds the list adapter, sets
	 * the title and requests details. The playback controls themselves are filled later, when
	 * DetailRequestTask's reply reaches showMedia.
	 */
	final void refreshCurrent() {
		// 检查播放队列，必须有播放队列才能继续
		if (getPlayer().getPlayList() == null || getPlayer().getPlayList().size() <= 0) {
			finish();
			// finish() only schedules closing, so the return is what keeps the code below from
			// reading an empty queue.
			return;
		}
		mediaList = getPlayer().getPlayList().getItems();
		setPlaylist(mediaList);

		MediaEntity newMedia = getPlayer().getPlayList().getCurrent();

		if (newMedia != null) {
			// While the list panel is open the title shows the playlist label, so the story title
			// is written only when that panel is hidden.
			if (listContainer.getVisibility() == View.GONE) {
				titleText.setText(newMedia.title.toString());
			}
			loadMediaDetail(newMedia.mediaId);
		}
	}



	private void initViews() {
		titleText = (TextView) findViewById(R.id.labTitle);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		lrcText = (TextView) findViewById(R.id.textLrc);
		bigPicImage = (AutoImageView) findViewById(R.id.bigPicUrl);
		shareButton = (Button) findViewById(R.id.btnShare);
		shareButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.LodingType);
		listLayout = (LinearLayout) findViewById(R.id.linearList);
		pageLayout = (LinearLayout) findViewById(R.id.page_lin);
		listContainer = (LinearLayout) findViewById(R.id.listView_lin);
		listView = (ListView) findViewById(R.id.listView1);
		deleteAllButton = (Button) findViewById(R.id.btn_download_allDelete);
		deleteAllButton.setOnClickListener(this);
		listView.setOnItemClickListener(new PlayingItemClickListener(this));
		playedTimeText = (TextView) findViewById(R.id.labPlayedTime);
		durationText = (TextView) findViewById(R.id.labDurable);
		seekBar = (SeekBar) findViewById(R.id.SeekBar01);
		seekBar.setOnSeekBarChangeListener(seekListener);
		sleepButton = (ImageButton) findViewById(R.id.btnSleep);
		sleepButton.setOnClickListener(this);
		playPauseButton = (Button) findViewById(R.id.btnPlayAndPause);
		playPauseButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(this);
		prevButton = (Button) findViewById(R.id.btnPrev);
		prevButton.setOnClickListener(this);
		playlistButton = (Button) findViewById(R.id.btnIsPlaying);
		playlistButton.setVisibility(View.VISIBLE);
		playlistButton.setOnClickListener(this);
		playlistButton.setBackgroundResource(R.drawable.btn_playlist_bg);
		storyMediasButton = (ImageButton) findViewById(R.id.btnStoryMedias);
		storyMediasButton.setOnClickListener(this);
		errorButton = (Button) findViewById(R.id.btnAnError);
		errorButton.setOnClickListener(this);
		bottomLinear = (LinearLayout) findViewById(R.id.bottom_lin);

		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// The activity is its own gesture listener; events reach the detector only through
		// onTouch.
		gestureDetector = new GestureDetector(this);
		viewFlipper.setOnTouchListener(this);
		// onDown returns false, so onTouch returns false for ACTION_DOWN; being long-clickable
		// makes the flipper's own onTouchEvent consume that DOWN, and the rest of the gesture is
		// then delivered, which onFling needs.
		viewFlipper.setLongClickable(true);
		lrcLayout = (RelativeLayout) findViewById(R.id.bg_lrc);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom);

		bufferProgress = (ProgressBar) findViewById(R.id.proWaitBuffer);
		// When the "button" extra is false or absent, a buffering spinner replaces the play/pause
		// button until showMedia sees playback running or a detail request fails.
		if(!getIntent().getBooleanExtra("button",false)){
			bufferProgress.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
		}
		likeButton = (Button) findViewById(R.id.btnLike);
		likeButton.setOnClickListener(this);
		downloadButton = (Button) findViewById(R.id.btnDownload);
		downloadButton.setOnClickListener(this);

		// 加载图片监听器
		if (bigPicImage.getListener() == null) {
			// Installed only once; a view that already has a listener keeps it.
			bigPicImage.setListener(new PlayingDataObserver(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the null registration in onPause, so player callbacks reach the page only
		// while it is in the foreground.
		StoryApplication.getInstance().registerListener(playerListener);

		a_2.b(this);
	}

	/**
	 * 更新控件
	 * */
	private void showMedia(MediaEntity newMedia) {
		// The tag mirrors the icon: null while the pause icon is shown, true while the play icon
		// is shown. The spinner is hidden only in the playing branch.
		if (getPlayer()!=null) {
			if (getPlayer().isPlaying()) {
				AppHelper.logDebug("1");
				bufferProgress.setVisibility(View.GONE);
				playPauseButton.setVisibility(View.VISIBLE);
				playPauseButton.setBackgroundResource(R.drawable.btn_pause);
				playPauseButton.setTag(null);
			} else {
				playPauseButton.setBackgroundResource(R.drawable.btn_ico_play);
				playPauseButton.setTag(true);
			}

			// 检查播放队列，必须有播放队列才能继续
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
				prevButton.setEnabled(true);
				nextButton.setEnabled(true);
				playPauseButton.setEnabled(true);
			}

			// 检查播放队列，必须有播放队列才能继续
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0 && newMedia != null) {
				currentMedia = newMedia;
				durationText.setText(StringUtil.formatDuration(newMedia.duration));
				seekBar.setMax(newMedia.duration);
				playedTimeText.setText(StringUtil.formatDuration(getPlayer().getPosition()));
				seekBar.setProgress(getPlayer().getPosition());
				Logger.debug("xt-debug", "getPlayerEngine().getCurrSeconds():" + getPlayer().getPosition());
				if (listContainer.getVisibility() == View.GONE) {
					titleText.setText(newMedia.title.toString());
				}
				// "1" shows the subtitle text and the page indicator; any other value hides them
				// and returns the flipper to child 0 so the empty subtitle page isn't left on
				// screen; null leaves all of it unchanged.
				if (newMedia.hasSubTitle != null) {
					if (newMedia.hasSubTitle.equals("1")) {
						lrcText.setText(newMedia.subTitle);
						pageLayout.setVisibility(View.VISIBLE);
					} else {
						pageLayout.setVisibility(View.GONE);
						if (viewFlipper.getDisplayedChild() == 1) {
							viewFlipper.setDisplayedChild(0);
						}
						lrcText.setText("");
					}
				}
				if (newMedia.bigPic != null && newMedia.bigPic.startsWith("http://")) {
					bigPicImage.setImageUrl(newMedia.bigPic);
					bigPicImage.loadImage();
				} else {
					bigPicImage.setImageResource(R.drawable.person1);
				}

				// Only the filled icon is set here; for a non-favorite the icon is left as it
				// already was.
				if (app.isFavorite(newMedia.mediaId)) {
					likeButton.setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.ico_fav_1), null, null);
				}
			}
		}

		// Runs whether or not the player was found: when the app reports playing, it notifies
		// playerListener of a stop, clears the flag, shows the spinner, resets the played time to
		// "00:00" and shows app.getCount() as the duration.
		if (app.isPlaying()) {
			playerListener.onStopped();
			app.setPlaying(false);
			bufferProgress.setVisibility(View.VISIBLE);
			playPauseButton.setVisibility(View.GONE);
			playedTimeText.setText("00:00");
			durationText.setText(StringUtil.formatDuration(app.getCount()));
		}
	}

	/**
	 * 显示播放列表 * @param list
	 */
	private void setPlaylist(List list) {
		// A new adapter is built on every call. The queue's resolved index becomes the selection,
		// and the list scrolls only when that index is valid and off screen: with 20 rows, rows 0
		// to 7 visible and index 12, setSelection(12) runs; with index 3 or -1 it doesn't.
		PlayingAdapter playlistAdapter = new PlayingAdapter(list);
		int index = 0;
		if (getPlayer()!=null && getPlayer().getPlayList() != null) {
			index = getPlayer().getPlayList().resolveIndex();
		}
		playlistAdapter.setSelectedPosition(index);
		listView.setAdapter(playlistAdapter);
		if (index >= 0 && index < playlistAdapter.getCount()
				&& (index > listView.getLastVisiblePosition() || index < listView.getFirstVisiblePosition())) {
			listView.setSelection(playlistAdapter.selectedPosition);
		}
	}

	@Override
	public void onClick(View view) {
		// Read before the switch for every button, so the queue must exist whenever any click
		// arrives here.
		MediaEntity newMedia = getPlayer().getPlayList().getCurrent();
		Intent intent;
		switch (view.getId()) {

			case R.id.btnDownload:
				// The download path checks, in order, the SD card, whether the story is already
				// downloaded or downloading, and whether the target file already exists; only if
				// all pass is the item queued and DownloadService1 started.
				if(!FileUtil.isSdCardMounted()){
					AppHelper.showToastResId(this, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
				} else if (!app.isDownloaded(newMedia.mediaId) && !app.isDownloading(newMedia.mediaId)) {
					AppHelper.logDebug("GO Download:" + newMedia.title + "," + newMedia.url);
					String fileName = FileUtil.buildFileName(newMedia);
					File file = new File(AppHelper.storagePath + fileName);
					if (file.exists()) {
						AppHelper.showToast(this, newMedia.title + getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);
					} else {
						app.addDownloading(newMedia);

						intent = new Intent(this, DownloadService1.class);
						intent.setAction(String.valueOf(110));
						startService(intent);
						AppHelper.showToast(this, "成功将 " + newMedia.title + " 加入下载列表", Toast.LENGTH_SHORT);
					}
				} else {
					AppHelper.showToast(this, newMedia.title + getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);
				}
				break;
			case R.id.btnStoryMedias:
				intent = new Intent(this, StoryMedias.class);
				intent.putExtra("MediaId", newMedia.mediaId);
				startActivity(intent);
				break;
			case R.id.btn_download_allDelete:
				// The adapter's list, mediaList and the queue's items are one object, so the first
				// clear empties all three; the remaining calls clear the app's stored lists and
				// the player, stop PlayerService and switch to the empty-list layout.
				PlayingAdapter adapter = (PlayingAdapter) listView.getAdapter();
				if (adapter != null) {
					adapter.clearEntities();
					adapter.notifyDataSetChanged();
				}
				mediaList.clear();
				getPlayer().getPlayList().getItems().clear();
				app.clearCategoryMedia(1);
				app.loadStoredPlayList().clear();
				getPlayer().clear();
				stopService(new Intent(this, PlayerService.class));
				playlistButton.setVisibility(View.INVISIBLE);
				loadingLayout.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
				titleText.setText(R.string.btn_playlis);
				break;
			case R.id.btnBack:
				finish();
				break;
			case R.id.btnIsPlaying:
				// Toggles between the list panel and the player panel by swapping the visibility
				// of both groups of views and the playlist button's background.
				if (listContainer.getVisibility() == View.GONE) {
					titleText.setText(R.string.btn_playlis);
					listContainer.setVisibility(View.VISIBLE);
					bottomLinear.setVisibility(View.GONE);
					viewFlipper.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
					lrcLayout.setVisibility(View.GONE);
					seekBar.setVisibility(View.GONE);
					playlistButton.setBackgroundResource(R.drawable.btn_play_bg);

					// 播放列表项更新
					adapter = (PlayingAdapter) listView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					// Returning to the player panel re-requests the current story's details so the
					// controls are refilled.
					if (newMedia != null) {
						titleText.setText(newMedia.title);
						loadMediaDetail(newMedia.mediaId);
					}
					listContainer.setVisibility(View.GONE);
					bottomLinear.setVisibility(View.VISIBLE);
					viewFlipper.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
					lrcLayout.setVisibility(View.VISIBLE);
					seekBar.setVisibility(View.VISIBLE);
					playlistButton.setBackgroundResource(R.drawable.btn_playlist_bg);
				}
				break;
			case R.id.btnSleep:
				sleepDialog = new SleepDialog(this);
				sleepDialog.show();
				break;
			case R.id.btnPrev:
				// Skipped when AppHelper.isRapidClick() reports a rapid repeat; otherwise the
				// queue moves back and refreshCurrent rebuilds the list and requests details for
				// the new current item.
				if(!AppHelper.isRapidClick()){
					getPlayer().playPrevious();
					refreshCurrent();
				}
				break;
			case R.id.btnPlayAndPause:
				// Only the player state changes here; the button's icon is not touched in this
				// branch.
				if(getPlayer().isPlaying()){
					getPlayer().pause();
				}else{
					getPlayer().play();
				}
				break;
			case R.id.btnNext:
				// Same rapid-click guard and refresh as the previous-track button, moving forward
				// in the queue instead.
				if(!AppHelper.isRapidClick()){
					getPlayer().playNext();
					refreshCurrent();
				}
				break;
			case R.id.btnAnError:
				intent = new Intent(this, ReportError.class);
				intent.putExtra("MediaId", newMedia.mediaId);
				startActivity(intent);
				break;
			case R.id.btnShare:
				if(!AppHelper.isRapidClick()){
					intent = new Intent(this, ShareView.class);
					// With no details loaded yet, ShareView is started without the content and
					// picture extras.
					if (currentMedia != null) {
						intent.putExtra("content", "我在宝宝故事听到一个很好的故事，推荐给你听听" + currentMedia.title);
						intent.putExtra("ShareMedia", currentMedia.bigPic);
					}
					startActivity(intent);
				}
				break;
			case R.id.btnLike:
				// Toggles the favorite in app and swaps the button's icon to match the new state.
				if (app.isFavorite(newMedia.mediaId)) {
					app.removeFavorite(newMedia.mediaId);
					((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.ico_fav_0), null, null);
				} else {
					app.addFavorite(newMedia);
					((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
							getResources().getDrawable(R.drawable.ico_fav_1), null, null);
				}
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.info("APP", "PlayerActivity.onPause");
		// Clearing the callback stops player events from updating a paused page; the cast gives
		// the null argument its parameter type.
		StoryApplication.getInstance().registerListener((PlayerCallback) null);
		a_2.a(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration made in onCreate before the activity is torn down.
		PlayerEngineImpl.removeHandler(handler);
		super.onDestroy();
	}

	/**
	 * 刷新播放位置 * @param position
	 */
	void updatePlaylistPosition(int position) {
		PlayingAdapter adapter = (PlayingAdapter) listView.getAdapter();
		if (adapter != null) {
			adapter.setSelectedPosition(position - listView.getHeaderViewsCount());
			adapter.notifyDataSetChanged();
			if (position >= 0
					&& position < adapter.getCount()
					&& (position > listView.getLastVisiblePosition() || position < listView.getFirstVisiblePosition())) {
				listView.setSelection(position);
			}
		}
	}

	/**
	 * 向服务器上报媒体状态
	 * @param newMedia
	 * @param state true-"1"，false-"0"
	 */
	final void reportPlay(MediaEntity newMedia, final boolean state) {
		if (newMedia != null && newMedia.url != null && newMedia.url.startsWith("http://")) {
			StoryRequest request = new StoryRequest();
			request.action = "Report";
			request.addArg(newMedia.url);
			request.addArg(state ? "1" : "0");
			new PlayReportTask().execute(request);
		}
	}

	/**
	 * Posts params[0] off the main thread. The reply goes to PlayReportCallback, and nothing
	 * is handed back to the page.
	 */
	class PlayReportTask extends AsyncTask<StoryRequest, Void, Void> {
		@Override
		protected Void doInBackground(StoryRequest... params) {
			StoryRequest request = params[0];
			new HttpApi(StoryApplication.getInstance().getHttpServerHost()).postRequest(request,
					new PlayReportCallback(this));
			return null;
		}

		/**
		 * Empty hook called from onPostExecute; the report result is not used by the page.
		 */
		protected void onResult(Void result) {
		}

		@Override
		protected void onPostExecute(Void result) {
			onResult(result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}

	/**
	 * The most recent detail request; each loadMediaDetail call replaces it.
	 */
	private DetailRequestTask extInfoTask = null;

	/**
	 * Fetches one story's details on a worker thread, then parses them on the UI thread and hands
	 * the result to showMedia.
	 */
	class DetailRequestTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
		final TabPlaying outer = TabPlaying.this;
		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			StoryRequest request = params[0];
			// The holder is returned once postRequest returns; whatever DetailRequestCallback
			// stored in it by then is what onResult sees.
			ResultHolder result = new ResultHolder();
			new HttpApi(StoryApplication.getInstance().getHttpServerHost()).postRequest(request,
					new DetailRequestCallback(this, result));
			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			onResult(result);
		}

		protected void onResult(ResultHolder result) {
			// A non-null item carries an error message: it is toasted and the play button replaces
			// the spinner. Otherwise message holds the JSON reply, whose "ReturnObj" object
			// supplies the fields.
			if (result.item != null) {
				AppHelper.showToast(TabPlaying.this, result.item.message, Toast.LENGTH_LONG);
				bufferProgress.setVisibility(View.GONE);
				playPauseButton.setVisibility(View.VISIBLE);
			} else {
				// Every numeric field goes through toString and Integer.parseInt: a Duration of 125
				// becomes 125, while 12.5 throws NumberFormatException and a missing key throws
				// NullPointerException; those are caught with the parse exception, and such a reply
				// shows no details.
				try {
					org.json.simple.JSONObject rootObj = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(result.message);
					org.json.simple.JSONObject returnObj = (org.json.simple.JSONObject) rootObj.get("ReturnObj");
					MediaEntity newMedia = new MediaEntity();
					newMedia.mediaId = (String) returnObj.get("MediaID");
					newMedia.categoryId = Integer.parseInt(returnObj.get("CategoryId").toString());
					newMedia.title = (String) returnObj.get("Title");
					newMedia.tag = (String) returnObj.get("Tag");
					newMedia.author = (String) returnObj.get("Author");
					newMedia.album = (String) returnObj.get("Album");
					newMedia.format = (String) returnObj.get("Format");
					newMedia.size = Integer.parseInt(returnObj.get("Size").toString());
					newMedia.duration = Integer.parseInt(returnObj.get("Duration").toString());
					newMedia.hits = Integer.parseInt(returnObj.get("Hits").toString());
					newMedia.errors = Integer.parseInt(returnObj.get("Errors").toString());
					newMedia.hasSubTitle = (String) returnObj.get("HasSubTitle");
					newMedia.subTitle = (String) returnObj.get("SubTitle");
					newMedia.isPay = (String) returnObj.get("IsPay");
					newMedia.growCount = Integer.parseInt(returnObj.get("GrowCount").toString());
					newMedia.playCount = Integer.parseInt(returnObj.get("PlayCount").toString());
					newMedia.goodCount = Integer.parseInt(returnObj.get("GoodCount").toString());
					newMedia.disCount = Integer.parseInt(returnObj.get("DisCount").toString());
					newMedia.info = (String) returnObj.get("Info");
					newMedia.downCount = Integer.parseInt(returnObj.get("DownCount").toString());
					newMedia.favoriteCount = Integer.parseInt(returnObj.get("FavoriteCount").toString());
					newMedia.url = (String) returnObj.get("Url");
					newMedia.bigPic = (String) returnObj.get("BigPic");
					newMedia.middlePic = (String) returnObj.get("MiddlePic");
					newMedia.smallPic = (String) returnObj.get("SmallPic");
					// The fresh entity, not the queue's entry, drives the controls, so queue items
					// are not updated by this reply.
					showMedia(newMedia);
				} catch (org.json.simple.parser.ParseException | NumberFormatException | NullPointerException e) {
					AppHelper.logException(e);
				}
			}
		}
	}

	/**
	 * 加载Lrc
	 * 
	 * @param mediaId
	 */
	private void loadMediaDetail(String mediaId) {
		// 若旧任务仍在运行，先取消旧的任务
		if (extInfoTask != null && extInfoTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// A task cancelled this way gets onCancelled instead of onPostExecute, so a slow
			// earlier reply cannot overwrite the newer story. Only RUNNING tasks are cancelled; a
			// PENDING one is left alone.
			extInfoTask.cancel(true);
		}
		extInfoTask = new DetailRequestTask();
		StoryRequest request = new StoryRequest();
		request.action = "GetStoryMediasExtInfo";
		request.addArg(mediaId);
		request.addArg("*,@BigPic,@MiddlePic,@SmallPic");
		extInfoTask.execute(request);
	}

	/**
	 * Built during construction, before onCreate runs, so it already exists when onCreate
	 * registers it.
	 */
	public Handler handler = new PlayingHandler(this);

	/**
	 * 播放列表适配器
	 */
	protected class PlayingAdapter extends BaseAdapter {
		final TabPlaying host = TabPlaying.this;
		BitmapDrawable normalIcon = null;
		BitmapDrawable activeIcon = null;
		private String keyword = "";

		/**
		 * A single holder field shared by every row, overwritten on each getView call.
		 */
		ViewHolder holder;
		/**
		 * setPlaylist reads it to scroll; row highlighting in getView compares mediaIds instead.
		 */
		private int selectedPosition = 0;// 选中的位置
		private View.OnTouchListener touchListener = new PlayingTouchListener(this);
		private List entities;
		/**
		 * Taken from the activity when the adapter is constructed.
		 */
		private LayoutInflater inflater = getLayoutInflater();

		// 上次开启详细信息的Item
		View openedToolbar = null;
		Button openedButton = null;

		public PlayingAdapter(List entities) {
			this.entities = entities;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return entities == null ? 0 : entities.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end return null instead of throwing.
			return position < entities.size() ? entities.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void clearEntities() {
			// Clears the list passed to the constructor, which is also mediaList and the queue's
			// items.
			entities.clear();
		}

		private class ViewHolder {
			AutoImageView icon;

			TextView infoText;

			TextView totalText;

			RatingBar ratingBar;

			TextView titleText, durationText;

			Button moreButton;

			LinearLayout moreLayout;

			Button storyMediasButton, favoriteButton, deleteButton, downloadButton;

		}

		/**
		 * position is fixed when the row view is first inflated and recycled rows keep it, so the
		 * handlers read the tags that getView rebinds on every bind instead.
		 */
		public class ItemClickListener implements View.OnClickListener {
			private int position;

			public ItemClickListener(int position) {
				this.position = position;
			}

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					// Both the arrow button and its surrounding layout carry the row view as their
					// tag, so either one toggles that row's toolbar.
					case R.id.btn_lin:
					case R.id.btnDown:
						// 若上次打开了详细菜单，先关闭之
						if (openedToolbar != null && openedToolbar.getVisibility() == View.VISIBLE) {
							openedToolbar.setVisibility(View.GONE);
							openedButton.setBackgroundResource(R.drawable.ico_point_more);
						}

						View itemView = (View) view.getTag();
						View toolbar = itemView.findViewById(R.id.toolbar);
						Button button = (Button) itemView.findViewById(R.id.btnDown);
						// Tapping the row that is already open: the block above has just hidden
						// it, so toolbar is GONE and equals openedToolbar; tracking is cleared and
						// it stays closed. Any other row opens and becomes the tracked one.
						if (toolbar.getVisibility() == View.GONE) {
							// 如果是显示上一次的菜单就作普通的“关闭”处理
							if (openedToolbar != null && openedToolbar == toolbar) {
								openedToolbar = null;
								openedButton = null;
								break;
							}
							toolbar.setVisibility(View.VISIBLE);
							button.setBackgroundResource(R.drawable.ico_point_more_1);
							openedToolbar = toolbar;
							openedButton = button;

						} else {
							toolbar.setVisibility(View.GONE);
							button.setBackgroundResource(R.drawable.ico_point_more);
						}
						break;
					case R.id.btn_Down:
						if(!FileUtil.isSdCardMounted()){
							AppHelper.showToastResId(TabPlaying.this, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
						} else {
							MediaEntity item = (MediaEntity) view.getTag();
							// The downloaded icon is set before the time-window and daily-limit
							// checks, so it changes even when one of them then blocks the
							// download.
							if (!app.isDownloaded(item.mediaId) && !app.isDownloading(item.mediaId)) {
								((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
										getResources().getDrawable(R.drawable.ico_download_1), null, null);
								boolean inActiveHours = app.isInActiveHours();
								// Inside the restricted hours the alert fills {0} and {1} with
								// StoryApplication's start and end hours; otherwise a daily count
								// at or above freeDownloadPerDay blocks, so with a limit of 5 the
								// sixth download of the day shows the restriction alert.
								if(inActiveHours){
									AppHelper.showAlert(
											TabPlaying.this,
											getString(R.string.alert_fastigium_nodownload)
													.replace("{0}", String.valueOf(StoryApplication.rangeStartHour))
													.replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
								} else if (app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {
									AppHelper.showAlert(TabPlaying.this,
											getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
								} else {
									String fileName = FileUtil.buildFileName(item);
									File file = new File(AppHelper.storagePath + fileName);
									if (file.exists()) {
										AppHelper.showToast(TabPlaying.this, item.title + " 已下载", Toast.LENGTH_SHORT);
									} else {
										app.addDownloading(item);

										Intent intent = new Intent(TabPlaying.this, DownloadService1.class);
										intent.setAction(String.valueOf(110));
										startService(intent);
										AppHelper.showToast(TabPlaying.this, "成功将 " + item.title + " 加入下载列表", Toast.LENGTH_SHORT);
									}
								}
							} else {
								((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
										getResources().getDrawable(R.drawable.ico_download_1), null, null);
								AppHelper.showToast(TabPlaying.this, item.title + getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);
							}
						}
						break;
					case R.id.btn_add:
						MediaEntity item = (MediaEntity) view.getTag();
						// Row position stored by getView under the R.id.auto_focus key. With the
						// current index at 4, removing row 2 passes true, while removing row 4 or
						// row 6 passes false.
						int pos = (Integer) view.getTag(R.id.auto_focus);
						MediaEntity playing = getPlayer().getPlayList().getCurrent();
						// The flag passed to setIndexAfterPos records only whether the removed
						// row lies before the queue's current index.
						if (pos < getPlayer().getPlayList().resolveIndex()) {
							Logger.error("进入函数", "setIndexAfterPos(true)");
							AppHelper.setIndexAfterPos(true);

						} else {
							AppHelper.setIndexAfterPos(false);
							Logger.error("进入函数", "setIndexAfterPos(false)");
						}
						// Read before anything is removed, so it names the queue's last entry as
						// it was before this removal.
						lastMediaId = ((MediaEntity) mediaList.get(mediaList.size() - 1)).mediaId;
						try {
							if (app.isInPlayList(item.mediaId)) {
								app.removeFromPlayList(item.mediaId);
								mediaList.remove(item);
								notifyDataSetChanged();

								/*
								 * 删除的是正在播放的项：若为列表最后一项则直接停止播放服务，否则继续播放
								 */
								if (item.mediaId.equals(playing.mediaId)) {
									if (lastMediaId.equals(item.mediaId)) {
										Intent intent = new Intent(TabPlaying.this, PlayerService.class);
										stopService(intent);
									} else {
										getPlayer().play();
									}
								}
								// An emptied queue switches the page to the same empty-list layout
								// used after deleting everything.
								if (getPlayer().getPlayList().size() <= 0) {
									AppHelper.showToastResId(TabPlaying.this, R.string.error_play_tolast, Toast.LENGTH_LONG);
									loadingLayout.setVisibility(View.VISIBLE);
									listLayout.setVisibility(View.GONE);
									playlistButton.setVisibility(View.INVISIBLE);
									titleText.setText(R.string.btn_playlis);
								}

							} else {
								AppHelper.showToast(TabPlaying.this, "删除失败", Toast.LENGTH_LONG);
							}
						} catch (Exception e) {
							AppHelper.showToast(TabPlaying.this, "删除失败", Toast.LENGTH_LONG);
						}
						break;
					case R.id.btnFavorite:
						item = (MediaEntity) view.getTag();
						// Same favorite toggle as the player page's like button, for this row's
						// item.
						if (app.isFavorite(item.mediaId)) {
							app.removeFavorite(item.mediaId);
							((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
									getResources().getDrawable(R.drawable.ico_fav_0), null, null);
						} else {
							app.addFavorite(item);
							((Button) view).setCompoundDrawablesWithIntrinsicBounds(null,
									getResources().getDrawable(R.drawable.ico_fav_1), null, null);
						}
						break;
					case R.id.btnStoryMedias:
						item = (MediaEntity) view.getTag();
						Intent intent = new Intent(TabPlaying.this, StoryMedias.class);
						intent.putExtra("MediaId", item.mediaId);
						startActivity(intent);
						break;
				}
			}

		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			MediaEntity item = (MediaEntity) entities.get(position);

			View view = contentView;
			if (view == null) {
				view = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.titleText = (TextView) view.findViewById(R.id.labTitle);
				holder.durationText = (TextView) view.findViewById(R.id.labdurable);
				holder.moreButton = (Button) view.findViewById(R.id.btnDown);
				// Each button gets its own listener carrying the position of the first inflation.
				holder.moreButton.setOnClickListener(new ItemClickListener(position));
				holder.moreLayout = (LinearLayout) view.findViewById(R.id.btn_lin);
				holder.moreLayout.setOnClickListener(new ItemClickListener(position));
				holder.icon = (AutoImageView) view.findViewById(R.id.imgIcon);
				holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
				holder.infoText = (TextView) view.findViewById(R.id.textInfo);
				holder.totalText = (TextView) view.findViewById(R.id.textTotal);
				holder.downloadButton = (Button) view.findViewById(R.id.btn_Down);
				holder.downloadButton.setOnClickListener(new ItemClickListener(position));
				holder.downloadButton.setOnTouchListener(touchListener);
				holder.deleteButton = (Button) view.findViewById(R.id.btn_add);
				holder.deleteButton.setOnClickListener(new ItemClickListener(position));
				holder.deleteButton.setOnTouchListener(touchListener);
				holder.favoriteButton = (Button) view.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(new ItemClickListener(position));
				holder.favoriteButton.setOnTouchListener(touchListener);
				holder.storyMediasButton = (Button) view.findViewById(R.id.btnStoryMedias);
				holder.storyMediasButton.setOnClickListener(new ItemClickListener(position));
				holder.storyMediasButton.setOnTouchListener(touchListener);

				// 图片加载监听器
				if (holder.icon.getListener() == null) {
					// The icon's listener is installed once per inflated view and kept across
					// recycling.
					holder.icon.setListener(new PlayingRefreshListener(this));
				}
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			View toolbar = view.findViewById(R.id.toolbar);
			// Reset on every bind, so a recycled view never shows another item's open toolbar.
			toolbar.setVisibility(View.GONE);

			holder.moreButton.setTag(view);
			holder.moreLayout.setTag(view);
			holder.storyMediasButton.setTag(item);
			holder.favoriteButton.setTag(item);
			holder.downloadButton.setTag(item);
			holder.deleteButton.setTag(item);
			// The delete button carries both the item and its row position, since removal needs
			// the position to compare with the queue's current index.
			holder.deleteButton.setTag(R.id.auto_focus, position);
			holder.titleText.setText(item.title);
			holder.durationText.setText(StringUtil.formatDuration(item.duration));
			AppHelper.logDebug("item.SmallPic:" + item.smallPic);
			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}
			holder.infoText.setText(item.author);
			// The total label is the category_total format filled with goodCount; the rating bar
			// shows growCount.
			holder.totalText.setText(String.format(TabPlaying.this.getResources().getString(R.string.category_total), item.goodCount));
			holder.ratingBar.setRating(item.growCount);

			// The row whose mediaId matches the queue's current item gets the highlight colors and
			// every other row the normal style; an empty queue uses the general colors for all
			// rows.
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
				if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
					MediaEntity newMedia = getPlayer().getPlayList().getCurrent();
					if (item.mediaId.equals(newMedia.mediaId)) {
						holder.titleText.setTextColor(getResources().getColor(R.color.list_item_title_light));
						holder.durationText.setTextColor(getResources().getColor(R.color.list_item_durable_light));

					} else {
						holder.titleText.setTextAppearance(TabPlaying.this, R.style.story_item_title);
						holder.durationText.setTextAppearance(TabPlaying.this, R.style.story_item_title);
					}

				} else {
					holder.titleText.setTextAppearance(TabPlaying.this, R.style.story_item_title);
					holder.durationText.setTextAppearance(TabPlaying.this, R.style.story_item_title);
				}

			} else {
				holder.titleText.setTextColor(getResources().getColor(R.color.list_item_title_general));
				holder.durationText.setTextColor(getResources().getColor(R.color.list_item_durable_general));
			}

			// Favorite and download icons are recomputed from app state on every bind, because
			// recycled views keep the previous item's icons.
			if (app.isFavorite(item.mediaId)) {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_1),
						null, null);
			} else {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_0),
						null, null);
			}

			if (!app.isDownloaded(item.mediaId) && !app.isDownloading(item.mediaId)) {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
						.getDrawable(R.drawable.ico_download_0), null, null);
			} else {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources()
						.getDrawable(R.drawable.ico_download_1), null, null);
			}
			holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_del_0),
					null, null);
			holder.deleteButton.setText("删除");
			// 如果显示更多的（详细菜单）也改变按钮背景
			if (toolbar.getVisibility() == View.VISIBLE) {
				holder.moreButton.setBackgroundResource(R.drawable.ico_point_more_1);
			} else {
				holder.moreButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			return view;
		}

	}
	private SeekBar.OnSeekBarChangeListener seekListener = new PlayerSeekBarListener(this);
	private PlayerCallback playerListener = new TabPlayingPlayerListener(this);

	// ////// 手势滑动画面 //////
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Gestures are fed to the detector only when the current media's hasSubTitle is "1".
		// currentMedia is null until the first detail reply and hasSubTitle may be null; the empty
		// catch turns those cases into returning false.
		boolean b = false;
		// 仅在有字幕时处理滑动手势
		try {
			if (currentMedia.hasSubTitle.equals("1")) {
				b= gestureDetector.onTouchEvent(event);
			}
		} catch (Exception e) {
		}
		return b;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	// 滑动事件
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		ImageView page = (ImageView) findViewById(R.id.page);
		ImageView page_now = (ImageView) findViewById(R.id.page_now);

		// A fling counts only with more than 80 px of horizontal travel and a horizontal speed
		// above 150 px/s; e.g. from x 300 to x 150 at -900 px/s moves 150 px and flips to the next
		// page.
		if (Math.abs(e1.getX() - e2.getX()) <= 80 || Math.abs(velocityX) <= 150) return false;
		// 自动切换页号
		if (viewFlipper.getDisplayedChild() == 0) {
			page.setImageResource(R.drawable.page_now);
			page_now.setImageResource(R.drawable.page);
		} else {
			page.setImageResource(R.drawable.page);
			page_now.setImageResource(R.drawable.page_now);
		}

		// A leftward swipe (start right of the end) pairs enter-from-right with exit-to-left and
		// shows the next child; a rightward swipe uses the mirrored pair and shows the previous
		// child.
		if (e1.getX() - e2.getX() > 80 && Math.abs(velocityX) > 150) {
			System.out.println("onFling");
			viewFlipper.setInAnimation(createInFromRight());
			viewFlipper.setOutAnimation(createOutToLeft());
			viewFlipper.showNext();
		} else if (e2.getX() - e1.getX() > 80 && Math.abs(velocityX) > 150) {
			System.out.println("onFling1");
			viewFlipper.setInAnimation(createInFromLeft());
			viewFlipper.setOutAnimation(createOutToRight());
			viewFlipper.showPrevious();
		}

		// Returns false even after flipping.
		return false;
	}

	/** 定义从右侧进入的动画效果 **/
	protected Animation createInFromRight() {
		// Slides in from one parent width to the right (+1.0) to its place (0.0) with no vertical
		// movement, over 200 ms while speeding up.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromRight.setDuration(200);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		System.out.println("定义从右侧进入的动画效果");
		return inFromRight;
	}

	/** 定义从左侧退出的动画效果 **/
	protected Animation createOutToLeft() {
		// Slides out from its place to one parent width to the left (-1.0) over 200 ms, the exit
		// that goes with createInFromRight.
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outtoLeft.setDuration(200);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		System.out.println("定义从左侧退出的动画效果");
		return outtoLeft;
	}

	/** 定义从左侧进入的动画效果 **/
	protected Animation createInFromLeft() {
		// Mirror of createInFromRight, starting one parent width to the left.
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		inFromLeft.setDuration(200);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		System.out.println("定义从左侧进入的动画效果");
		return inFromLeft;
	}

	/** 定义从右侧退出时的动画效果 **/
	protected Animation createOutToRight() {
		// Mirror of createOutToLeft, ending one parent width to the right; used with
		// createInFromLeft for the previous page.
		Animation outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f);
		outToRight.setDuration(200);
		outToRight.setInterpolator(new AccelerateInterpolator());
		System.out.println("定义从右侧退出时的动画效果");
		return outToRight;
	}

	/** Creates the menu item */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id also serves as the item id, which is what onOptionsItemSelected
		// switches on; 10 is the item's order.
		MenuItem mi = menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit);

		mi.setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}

	/** Handles menu item selections 退出 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case R.string.optionmenu_exit:
				AppHelper.exitApp(TabPlaying.this);
				break;
		}
		// Reports every selection as handled, including ids other than the exit item.
		return true;
	}
}
