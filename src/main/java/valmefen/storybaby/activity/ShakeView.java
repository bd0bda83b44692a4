/*
 * Runs a shake screen where a shake or a tap on the animated image fetches a list of stories from
 * the server and shows them in a list. A tap stops the ShakeDetector and disables the image, then
 * StoryListTask posts the request on a worker thread. On the UI thread, parseResult turns the JSON
 * reply into MediaEntity objects for showList, and both restart the detector. The adapter is built
 * on the first list and reused after that. The add-all button runs AddAllTask, which puts the
 * adapter's items into the player's playlist and starts the first one.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.ShakeDetector;
import valmefen.storybaby.util.StringUtil;

public class ShakeView extends Activity implements View.OnClickListener {
	/**
	 * Stopped while a list request runs and while the screen is stopped; showList, parseResult and
	 * onRestart start it again.
	 */
	ShakeDetector shakeDetector;
	StoryApplication app;
	LinearLayout listContainer, loadingLayout;
	StoryAdapter adapter;
	private ListView listView;
	TextView infoText;
	ImageView shakeImage;
	Vibrator vibrator;
	private Button backButton, addAllButton;
	private String mediaServerHost;
	Random random = new Random();
	/**
	 * Set to true once any parsed entity has IsPay equal to "1"; nothing in this class sets it
	 * back to false.
	 */
	boolean hasPayable = false;
	/**
	 * Holds the latest list request so loadStoryList and onDestroy can cancel it while it is still
	 * running.
	 */
	StoryListTask storyListTask = null;
	AddAllTask addAllTask = null;

	/**
	 * Reads the player proxy from the application singleton on every call instead of keeping it in
	 * a field.
	 */
	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shake);
		app = StoryApplication.getInstance();
		listContainer = (LinearLayout) findViewById(R.id.shakeList_lin);
		listView = (ListView) findViewById(R.id.shakeList);
		listView.setOnItemClickListener(new ShakeItemClickListener(this));

		TextView title = (TextView) findViewById(R.id.labTitle);
		title.setText(R.string.title_shake);
		loadingLayout = (LinearLayout) findViewById(R.id.shake_img);
		infoText = (TextView) findViewById(R.id.textInfo);
		shakeImage = (ImageView) findViewById(R.id.img);
		shakeImage.setOnClickListener(this);

		// Builds a looping two-frame animation at 500 ms per frame, so the image flips every half
		// second and a full cycle takes 1000 ms.
		Drawable bottom = getResources().getDrawable(R.drawable.ico_shake_0);
		Drawable top = getResources().getDrawable(R.drawable.ico_shake_1);
		AnimationDrawable animationDrawable = new AnimationDrawable();
		animationDrawable.addFrame(top, 500);
		animationDrawable.addFrame(bottom, 500);
		animationDrawable.setOneShot(false);

		shakeImage.setBackgroundDrawable(animationDrawable);
		animationDrawable.start();

		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		addAllButton = (Button) findViewById(R.id.btn_all_add);
		addAllButton.setOnClickListener(this);

		initShakeDetector();
	}

	/**
	 * Gets the vibrator the image click uses, then starts the detector and attaches a
	 * ShakeLoadListener bound to this activity.
	 */
	private void initShakeDetector() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		shakeDetector = new ShakeDetector(this);
		shakeDetector.start();
		shakeDetector.addListener(new ShakeLoadListener(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume, so a host changed while the screen was away is picked up.
		mediaServerHost = StoryApplication.getInstance().getMediaServerHost();
	}

	@Override
	protected void onRestart() {
		// onStop stops the detector and disables the image, so both work again when the screen
		// comes back. A reply that came while hidden has already restarted the detector, and a
		// second start of a started detector throws: it is stopped first, as in showList.
		shakeDetector.stop();
		shakeDetector.start();
		shakeImage.setEnabled(true);
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		shakeDetector.stop();
		shakeImage.setEnabled(false);
		Log.i("url", "shakeDetector.stop()");
	}

	@Override
	protected void onDestroy() {
		// cancel(true) interrupts the worker thread, and AsyncTask then skips onPostExecute, so
		// parseResult never touches the views of a destroyed activity.
		shakeDetector.stop();
		if (this.storyListTask != null && storyListTask.getStatus().equals(AsyncTask.Status.RUNNING))
			storyListTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Cancelling a running request first means only the newest reply reaches parseResult. The
	 * request carries the action name and a single argument.
	 */
	final void loadStoryList() {
		if (this.storyListTask != null && storyListTask.getStatus().equals(AsyncTask.Status.RUNNING))
			storyListTask.cancel(true);
		storyListTask = new StoryListTask();
		StoryRequest request = new StoryRequest();
		request.action = "GetStoryListByMove";
		request.addArg("10");
		storyListTask.execute(new StoryRequest[] { request });
	}

	/**
	 * The first call creates the adapter and attaches it. Later calls swap in the new list and
	 * notify the list view. Either way the list replaces the loading panel, and the detector is
	 * restarted.
	 */
	public void showList(List entities) {
		if (adapter == null) {
			adapter = new StoryAdapter(entities);
			listView.setAdapter(adapter);
		} else {
			adapter.setItems(entities);
			adapter.notifyDataSetChanged();
		}
		listContainer.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		shakeDetector.stop();
		shakeDetector.start();
	}

	/**
	 * doInBackground runs requestList on a worker thread, and onPostExecute hands its ResultHolder
	 * to parseResult on the UI thread.
	 */
	class StoryListTask extends AsyncTask {
		final ShakeView shakeView = ShakeView.this;

		@Override
		protected Object doInBackground(Object... params) {
			return requestList((StoryRequest[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			parseResult((ResultHolder) result);
		}

		/**
		 * Fills a ResultHolder through the callback and returns it once postRequest returns, so
		 * item and message must already be set by then for parseResult to read them.
		 */
		protected ResultHolder requestList(StoryRequest... params) {
			StoryRequest data = params[0];
			ResultHolder holder = new ResultHolder();
			HttpApi api = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			api.postRequest(data, new ShakeResponseCallback(this, holder));
			return holder;
		}

		/**
		 * Three cases are possible: an ErrorResponse in item shows its message as a toast and in
		 * the info text, a non-blank message is parsed as the story list, and a blank message
		 * shows nothing new. All three end by re-enabling the detector and the image.
		 */
		protected void parseResult(ResultHolder result) {
			if (result.item != null) {
				AppHelper.showToast(ShakeView.this, result.item.message, Toast.LENGTH_LONG);
				infoText.setText(result.item.message);

			} else if (result.message.trim().length() > 0) {
				try {
					// Expects an object whose "ReturnList" array holds one object per story.
					// Numeric fields go through toString first, so both 1024 and "1024" for Size
					// give 1024.
					org.json.simple.JSONObject obj = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(result.message);
					org.json.simple.JSONArray array = (org.json.simple.JSONArray) obj.get("ReturnList");
					List list = new ArrayList();
					for (int i = 0; i < array.size(); i++) {
						org.json.simple.JSONObject item = (org.json.simple.JSONObject) array.get(i);
						MediaEntity entity = new MediaEntity();
						entity.mediaId = (String) item.get("MediaID");
						// Integer.parseInt throws on a missing or non-numeric value, and the catch
						// below reports that as a parse failure.
						entity.categoryId = Integer.parseInt(item.get("CategoryId").toString());
						entity.title = (String) item.get("Title");
						entity.tag = (String) item.get("Tag");
						entity.author = (String) item.get("Author");
						entity.album = (String) item.get("Album");
						entity.format = (String) item.get("Format");
						entity.size = Integer.parseInt(item.get("Size").toString());
						entity.duration = Integer.parseInt(item.get("Duration").toString());
						entity.hits = Integer.parseInt(item.get("Hits").toString());
						entity.errors = Integer.parseInt(item.get("Errors").toString());
						entity.hasSubTitle = (String) item.get("HasSubTitle");
						entity.subTitle = (String) item.get("SubTitle");
						entity.isPay = (String) item.get("IsPay");
						// A missing IsPay makes this equals call throw, and the catch below
						// reports that as a JSON parse failure.
						if (entity.isPay.equals("1")) {
							hasPayable = true;
						}
						entity.growCount = Integer.parseInt(item.get("GrowCount").toString());
						entity.playCount = Integer.parseInt(item.get("PlayCount").toString());
						entity.goodCount = Integer.parseInt(item.get("GoodCount").toString());
						entity.disCount = Integer.parseInt(item.get("DisCount").toString());
						entity.info = (String) item.get("Info");
						entity.downCount = Integer.parseInt(item.get("DownCount").toString());
						entity.favoriteCount = Integer.parseInt(item.get("FavoriteCount").toString());
						entity.url = (String) item.get("Url");
						entity.bigPic = (String) item.get("BigPic");
						entity.middlePic = (String) item.get("MiddlePic");
						entity.smallPic = (String) item.get("SmallPic");
						list.add(entity);
						// showList runs after each entity is added, with the same growing list. A
						// reply of three stories shows one row, then two, then three.
						if (list.size() > 0) {
							showList(list);
						}
					}
				} catch (Exception e) {
					AppHelper.logException(e);
					// The error code is the string resource id itself. Entities shown before the
					// failing item stay on screen, because showList already ran for them.
					result.item = new ErrorResponse();
					result.item.code = R.string.error_parsejson_fail;
					result.item.message = getString(R.string.error_parsejson_fail);
					infoText.setText(result.item.message);
				}
			}
			// The detector and the image were stopped for this load: a load that shows no list
			// leaves them working again as well.
			shakeDetector.stop();
			shakeDetector.start();
			shakeImage.setEnabled(true);
		}
	}

	/**
	 * Adapts the list of MediaEntity objects to item_playing rows, reusing each row's views
	 * through a ViewHolder kept in the row's tag.
	 */
	protected class StoryAdapter extends BaseAdapter {
		final ShakeView shakeView = ShakeView.this;

		private List items;
		private String keyword = "";
		private int selectedIndex = 0;
		public StoryAdapter(List entities) {
			items = entities;
		}

		public int getCount() {
			// A null list counts as empty, so the list view shows no rows instead of throwing.
			return (items == null) ? 0 : items.size();
		}

		public Object getItem(int position) {
			// A position past the end gives null instead of throwing: with three items, position 3
			// returns null.
			return (position < items.size()) ? items.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setItems(List entities) {
			this.items = entities;
		}
		public List getItems() {
			return this.items;
		}

		private class ViewHolder {
			TextView titleView;
			AutoImageView coverImage;
			TextView totalView;
			TextView infoView;
			TextView durationView;
			RatingBar ratingBar;
			Button downButton, mediasButton, favoriteButton, downloadButton, addButton;
			LinearLayout buttonLayout;
		}

		private LayoutInflater inflater = getLayoutInflater();
		private View.OnTouchListener touchListener = new ShakeTouchListener(this);// 处理按钮的按下状态

		View openedToolbar = null;
		Button openedButton = null;

		private View.OnClickListener clickListener = new ShakeClickListener(this);// 处理列表项中按钮的点击事件

		/**
		 * Rows are inflated and wired to the shared click and touch listeners only once. Every
		 * call rebinds tags, icons and text, because a recycled row may now show a different
		 * entity.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final MediaEntity entity = (MediaEntity) items.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.labTitle);
				holder.coverImage = (AutoImageView) convertView.findViewById(R.id.imgIcon);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
				holder.infoView = (TextView) convertView.findViewById(R.id.textInfo);
				holder.totalView = (TextView) convertView.findViewById(R.id.textTotal);
				holder.durationView = (TextView) convertView.findViewById(R.id.labdurable);

				holder.downButton = (Button) convertView.findViewById(R.id.btnDown);
				holder.downButton.setOnClickListener(clickListener);

				holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.btn_lin);
				holder.buttonLayout.setOnClickListener(clickListener);
				holder.downloadButton = (Button) convertView.findViewById(R.id.btn_Down);
				holder.downloadButton.setOnClickListener(clickListener);
				holder.downloadButton.setOnTouchListener(touchListener);

				holder.addButton = (Button) convertView.findViewById(R.id.btn_add);
				holder.addButton.setOnClickListener(clickListener);
				holder.addButton.setOnTouchListener(touchListener);

				holder.favoriteButton = (Button) convertView.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(clickListener);
				holder.favoriteButton.setOnTouchListener(touchListener);

				holder.mediasButton = (Button) convertView.findViewById(R.id.btnStoryMedias);
				holder.mediasButton.setOnClickListener(clickListener);
				holder.mediasButton.setOnTouchListener(touchListener);

				if (holder.coverImage.getListener() == null) {
					holder.coverImage.setListener(new ShakeDataObserver(this));
				}

				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The toolbar pane is hidden on every bind, so a pane opened on a recycled row does
			// not appear under another story. As a result the check at the end always sets the
			// plain ico_point_more background.
			View pane = convertView.findViewById(R.id.toolbar);
			pane.setVisibility(View.GONE);

			// The down button and the button layout carry the row view, while the four action
			// buttons carry the entity, so the click listener receives whichever one the button
			// needs.
			holder.downButton.setTag(convertView);
			holder.buttonLayout.setTag(convertView);
			holder.mediasButton.setTag(entity);
			holder.favoriteButton.setTag(entity);// 收藏
			holder.downloadButton.setTag(entity);
			holder.addButton.setTag(entity);

			// Each icon is set in both branches, so a recycled row never keeps the favorite,
			// download or playlist state of the entity it showed before.
			if (app.isFavorite(entity.mediaId))
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_1), null,
						null);
			else
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_0), null,
						null);

			// A story still downloading shows the same icon as one already downloaded.
			if (app.isDownloaded(entity.mediaId) || app.isDownloading(entity.mediaId))
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_download_1),
						null, null);
			else
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_download_0),
						null, null);

			if (app.isInPlayList(entity.mediaId))
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_add_1), null, null);
			else
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_add_0), null, null);

			holder.titleView.setText(entity.title);
			holder.durationView.setText(StringUtil.formatDuration(entity.duration));

			if (entity.smallPic != null && entity.smallPic.startsWith("http://")) {
				holder.coverImage.setImageUrl(entity.smallPic);
				holder.coverImage.loadImage();
			} else
				holder.coverImage.setImageResource(R.drawable.ico_default_story);
			holder.infoView.setText(entity.author);

			// goodCount fills the category_total format string, and growCount is used directly as
			// the star rating.
			holder.totalView.setText(String.format(getResources().getString(R.string.category_total), entity.goodCount));
			holder.ratingBar.setRating(entity.growCount);

			// The row of the media the playlist marks as current gets the light title colour.
			// Every other row, and every row when the playlist is empty or missing, is reset to
			// the normal title style.
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
				MediaEntity currentMedia = getPlayer().getPlayList().getCurrent();// 从播放列表中获取当前播放的媒体
				if (entity.mediaId.equals(currentMedia.mediaId)) {
					holder.titleView.setTextColor(getResources().getColor(R.color.list_item_title_light));
					holder.durationView.setTextColor(getResources().getColor(R.color.list_item_title_light));
				} else {
					holder.titleView.setTextAppearance(ShakeView.this, R.style.story_item_title);
					holder.durationView.setTextAppearance(ShakeView.this, R.style.story_item_title);
				}
			} else {
				holder.titleView.setTextAppearance(ShakeView.this, R.style.story_item_title);
				holder.durationView.setTextAppearance(ShakeView.this, R.style.story_item_title);
			}
			if (pane.getVisibility() == View.VISIBLE) {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more_1);
			} else {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			return convertView;
		}

	}

	/**
	 * The exit item uses its string resource id as the item id, which onOptionsItemSelected
	 * matches; 10 is its order in the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 加入退出菜单
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit).setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit: {
			AppHelper.exitApp(ShakeView.this);
			break;
		}

		}
		// Returns true for any item, including ones not matched above.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_all_add: {
			Toast.makeText(this, "全部添加", Toast.LENGTH_LONG).show();
			runAddAll("allAdd");
			break;
		}
		// Shows the waiting text and the loading panel in place of the list before the request
		// starts.
		case R.id.img:
			infoText.setText("正在获取数据，请稍候……");
			listContainer.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			shakeDetector.stop();
			shakeImage.setEnabled(false);
			// The detector is stopped before loading so another shake cannot start a second
			// request. The reply's handling restarts it.
			vibrator.vibrate(800);
			loadStoryList();
			break;
		case R.id.btnBack:
			ShakeView.this.finish();
			break;
		}
	}

	/**
	 * Cancels an add-all that is still running, then shows the loading dialog tied to the new task
	 * before executing it.
	 */
	private void runAddAll(String action) {
		if (addAllTask != null && addAllTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			addAllTask.cancel(true);
		}
		addAllTask = new AddAllTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, addAllTask);
		addAllTask.execute(new String[] { action });
	}

	class AddAllTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			return addAll((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((ResultHolder) result);
		}

		/**
		 * Runs only for the "allAdd" action. It makes sure a playlist exists, appends every
		 * adapter item, then selects and plays the first one. It returns null, which showResult
		 * does not read.
		 */
		protected ResultHolder addAll(String... params) {
			if (params[0].equals("allAdd")) {

				// Makes sure a playlist exists, so getPlayList() in the next lines is not null.
				if (getPlayer().getPlayList() == null || getPlayer().getPlayList().size() < 1) {
					Playlist list = new Playlist();
					app.getPlayerProxy().setPlayList(list);
				}

				app.getPlayerProxy().setPlayList(getPlayer().getPlayList());
				getPlayer().addAll(adapter.getItems());
				getPlayer().getPlayList().selectEntity((MediaEntity) adapter.getItem(0));
				getPlayer().playTrack((MediaEntity) adapter.getItem(0));
				app.getPlayerProxy().play();
			}
			return null;
		}

		/**
		 * Closes the loading dialog that runAddAll opened.
		 */
		protected void showResult(ResultHolder result) {
			AppHelper.dismissLoading();
			super.onPreExecute();
		}
	}
}
