/*
 * Lets the user browse a tree of story categories from the story server: subcategories appear in
 * one list, and the stories of a chosen category appear in a paged list under a header.
 * loadCategory and showCategoryDetail each show what the app has cached first. They then start
 * CategoryTask or MediaTask with the cached version, so an empty server reply means the cache is
 * current. A static history stack of {id, name} pairs records the path taken and drives the back
 * button and back key. Bulk add and download run in AllActionTask. An ad is fetched at creation
 * and saved to shared preferences. The handler is registered with PlayerEngineImpl in onCreate and
 * removed in onDestroy.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import valmefen.storybaby.entity.CategoryEntity;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;
import valmefen.storybaby.util.StringUtil;

public class TabCategory extends Activity implements View.OnClickListener, XListView.LoadListener {
	/**
	 * Category whose stories onRefresh and onLoadMore reload through showCategoryDetail.
	 */
	CategoryEntity currentCategory;
	private MediaAdapter mediaAdapter;
	private SeekBar.OnSeekBarChangeListener seekBarListener = new CategorySeekBarListener(this);
	private TextView titleLabel;
	private TextView headerTitle;
	private TextView headerInfo;
	private Button backButton;
	private Button addAllButton;
	private Button downloadAllButton;
	private Button searchButton;
	Button playingButton;
	private AutoImageView headerImage;
	XListView mediaListView;
	LinearLayout loadingView;
	/**
	 * Stories asked for per page; handleMedias compares each page's size against it to decide
	 * whether load-more stays on.
	 */
	private int pageSize = 10;
	/**
	 * One-based page number sent with GetStorysList. startMediaTask resets it to 1 when
	 * refreshing, and handleMedias advances it when the server reports the cached page is current.
	 */
	int pageIndex = 1;
	/**
	 * While true, a blocking wait dialog is shown for category requests, and a failed or empty
	 * reply shows the retry view instead of the list.
	 */
	private boolean firstCategoryLoad = true;
	/**
	 * While true, the cached stories are read and a wait dialog is shown; handleMedias clears it
	 * after the first reply.
	 */
	boolean firstMediaLoad = true;
	/**
	 * True replaces the story list with page 1; false appends the next page to mediaItems.
	 */
	boolean refreshing = true;
	boolean allowAdd = false;
	/**
	 * The one list handed to MediaAdapter; pages accumulate here, and the bulk add and download
	 * actions read it.
	 */
	private List mediaItems = new ArrayList();
	boolean seeking = false;
	private String serverAddress;
	StoryApplication app;

	// navigation path of opened categories, each entry {id, name}
	private static Stack history = new Stack();
	/**
	 * Each task reference is kept so that starting a new one can cancel one still running.
	 */
	CategoryTask categoryTask = null;
	MediaTask mediaTask = null;
	ListView categoryList = null;
	LoadAdTask adTask = null;
	AllActionTask actionTask = null;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; a second press
	 * within 2000 ms goes home.
	 */
	private long lastBackPress = 0;
	public Handler handler = new CategoryHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = StoryApplication.getInstance();
		serverAddress = StoryApplication.getInstance().getMediaServerHost();

		setContentView(R.layout.tabcategory);

		// Views must be bound first, because loadCategory uses backButton, titleLabel and
		// categoryList.
		bindViews();
		loadAd();
		loadCategory(0, getString(R.string.tab_category_title));
		PlayerEngineImpl.addHandler(handler);
	}

	private void bindViews() {
		titleLabel = (TextView) findViewById(R.id.labTitle);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);

		playingButton = (Button) findViewById(R.id.btnIsPlaying);
		playingButton.setOnClickListener(this);

		searchButton = (Button) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(this);

		loadingView = (LinearLayout) findViewById(R.id.LodingType);
		loadingView.setOnClickListener(this);
		categoryList = (ListView) findViewById(R.id.listCategory);
		categoryList.setOnItemClickListener(new CategoryItemClickListener(this));

		mediaListView = (XListView) findViewById(R.id.listView1);
		mediaListView.setLoadMoreEnabled(true);
		mediaListView.setRefreshEnabled(false);
		mediaListView.setLoadListener(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.item_head, null);
		// The header is added as not selectable, so list positions start after it; selectMedia
		// subtracts getHeaderViewsCount for that reason.
		mediaListView.addHeaderView(view, null, false);

		addAllButton = (Button) view.findViewById(R.id.btnAllAdd);
		addAllButton.setOnClickListener(this);

		downloadAllButton = (Button) view.findViewById(R.id.btnAllDownload);
		downloadAllButton.setOnClickListener(this);

		headerTitle = (TextView) view.findViewById(R.id.tagTitlt);
		headerInfo = (TextView) view.findViewById(R.id.tagInfo);
		headerImage = (AutoImageView) view.findViewById(R.id.tagImage);

		// When this is null, showMedias creates a MediaAdapter once the first stories arrive.
		mediaAdapter = (MediaAdapter) mediaListView.getAdapter();

		mediaListView.setOnItemClickListener(new CategoryMediaClickListener(this));
	}

	/**
	 * Cache first: cached subcategories are shown at once and their version is sent. With nothing
	 * cached the version stays 0, and the task must supply the data.
	 */
	void loadCategory(int categoryId, String categoryName) {
		int version = 0;
		// The back button is hidden on category screens; showMedias shows it again for story
		// screens.
		backButton.setVisibility(View.INVISIBLE);
		List data = app.loadCategoriesInParent(categoryId);
		if (data != null) {
			firstCategoryLoad = false;
			showCategories(categoryId, categoryName, data);
			version = app.getCategoryVersion(categoryId);
		}

		startCategoryTask(categoryId, categoryName, version);
	}

	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	@Override
	protected void onDestroy() {
		PlayerEngineImpl.removeHandler(handler);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.e.a.a_2.b(this);

		// The now-playing button appears only when the player holds a playlist with at least one
		// story.
		if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() >= 1)
			playingButton.setVisibility(View.VISIBLE);
		else
			playingButton.setVisibility(View.GONE);

		// Because of the header view, the list's adapter wraps MediaAdapter in a
		// HeaderViewListAdapter. Redrawing the wrapped adapter refreshes the favorite, download
		// and playing marks changed on other screens.
		HeaderViewListAdapter adp = (HeaderViewListAdapter) this.mediaListView.getAdapter();
		if (adp != null) {
			MediaAdapter mediaAdapter = (MediaAdapter) adp.getWrappedAdapter();
			mediaAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.e.a.a_2.a(this);
	}

	private void startCategoryTask(int categoryId, String categoryName, int currVersion) {
		// Cancelling the running request keeps an older reply from replacing the screen the user
		// has just moved to.
		if (categoryTask != null && categoryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			categoryTask.cancel(true);
		}

		categoryTask = new CategoryTask(categoryId, categoryName);
		// The dialog, with a cancel listener, appears only until some category data has been
		// shown.
		if (firstCategoryLoad) {
			AppHelper.showLoadingTaskWithListener(this, R.string.alert_wait, categoryTask, new CategoryCancelListener(this));
		}

		// Arguments go in the order category id, then known version.
		StoryRequest request = new StoryRequest();
		request.action = "GetStoryCategorysWithNewVersion";
		request.addArg(categoryId);
		request.addArg(currVersion);

		categoryTask.execute(request);
	}

	private void showCategories(int categoryId, String categoryName, List data) {
		// A story page arriving late would switch the screen back to stories, so the running story
		// request is cancelled.
		if (mediaTask != null && mediaTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mediaTask.cancel(true);
		}

		titleLabel.setText(categoryName);
		// The tag keeps the id of the category now on screen.
		titleLabel.setTag(categoryId);
		pushHistory(categoryId, categoryName);
		logHistory("bindData", history);

		mediaListView.setVisibility(View.GONE);
		AppHelper.logDebug("View.VISIBLE  1");
		categoryList.setVisibility(View.VISIBLE);

		// The adapter is created once and then only given new items, so the list keeps its adapter
		// between levels.
		CategoryAdapter adapter = (CategoryAdapter) categoryList.getAdapter();

		if (adapter == null) {
			adapter = new CategoryAdapter(data);
			categoryList.setAdapter(adapter);
		} else {
			adapter.setItems(data);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows CategoryEntity rows; the views of each row are found once and kept in a CategoryHolder
	 * tag for reuse.
	 */
	protected class CategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private List items;

		public CategoryAdapter(List items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end yields null rather than an exception.
			return (position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public void setItems(List items) {
			this.items = items;
		}

		private class CategoryHolder {
			TextView titleLabel;
			TextView ageLabel;
			TextView infoLabel;
			TextView totalLabel;
			AutoImageView icon;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			final CategoryEntity item = (CategoryEntity) items.get(index);
			CategoryHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_category, null);
				holder = new CategoryHolder();
				holder.titleLabel = (TextView) convertView.findViewById(R.id.labTitle);
				holder.icon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
				holder.icon.setBackgroundDrawable(null);
				holder.ageLabel = (TextView) convertView.findViewById(R.id.labAge);
				holder.infoLabel = (TextView) convertView.findViewById(R.id.textInfo);
				holder.totalLabel = (TextView) convertView.findViewById(R.id.textTotal);

				// A recycled row keeps its listener, so it is set only when the icon has none.
				if (holder.icon.getListener() == null) {
					holder.icon.setListener(new CategoryRefreshCallback(this));
				}

				convertView.setTag(holder);
			} else {
				holder = (CategoryHolder) convertView.getTag();
			}

			if (item.iconUrl != null && item.iconUrl.startsWith("http://")) {
				holder.icon.setImageUrl(item.iconUrl);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_category);
			}

			holder.titleLabel.setText(item.name);

			// a negative id marks a top-level entry without an age range
			if (item.categoryId < 0) {
				holder.ageLabel.setText(getString(R.string.category_top));
			} else {
				holder.ageLabel.setText("(" + item.minAge + "-" + item.maxAge + "岁)");
			}
			// The category_total string is formatted with the number of stories in the category.
			holder.totalLabel.setText(String.format(getResources().getString(R.string.category_total), item.total));
			holder.infoLabel.setText(item.info);

			return convertView;
		}
	}

	/**
	 * Joins the names on the stack bottom to top, each followed by "->". A root and one child log
	 * "Root->Child->".
	 */
	private void logHistory(String msg, Stack st) {
		StringBuilder v = new StringBuilder();
		for (int i = 0; i < st.size(); i++) {
			String[] his = (String[]) st.get(i);
			v.append(his[1] + "->");
		}
		AppHelper.logDebug(msg + ":" + v.toString());
	}

	/**
	 * Scans the whole stack for the id as a string and pushes only when absent. Reopening a level
	 * already on the path leaves the stack as it is; for example, [0, 5] stays [0, 5] when 5 is
	 * loaded again.
	 */
	private void pushHistory(int categoryId, String categoryName) {
		boolean exists = false;
		for (int i = 0; i < history.size(); i++) {
			String[] his = (String[]) history.get(i);
			if (his[0].equals(String.valueOf(categoryId))) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			String[] t = new String[2];
			t[0] = String.valueOf(categoryId);
			t[1] = categoryName;
			history.push(t);
		}
	}

	/**
	 * Shows the header for a category and requests its stories. The cache is read only before the
	 * first story reply; refreshes and load-more go to the server with version 0.
	 */
	void showCategoryDetail(CategoryEntity category) {

		// Stops a category reply from taking the screen back after the user opened a category's
		// stories.
		if (categoryTask != null && categoryTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			categoryTask.cancel(true);
		}

		int version = 0;
		if (firstMediaLoad) {
			List data = app.loadMediasInCategory(category.categoryId);
			if (data != null) {
				// The cached stories are a complete first page, so old items are cleared before
				// showing them.
				mediaItems.clear();
				showMedias(category.categoryId, category.name, data);
				version = app.getCategoryVersion(category.categoryId);
				firstMediaLoad = false;
				// Load-more is turned on again with each cached first page.
				mediaListView.setLoadMoreEnabled(true);
				mediaListView.setSelection(0);
			}
		}
		headerTitle.setText(category.name);
		headerInfo.setText(category.info);

		if (category.iconUrl != null && category.iconUrl.startsWith("http://")) {
			headerImage.setImageUrl(category.iconUrl);
			headerImage.loadImage();
		} else {
			headerImage.setImageResource(R.drawable.ico_categoryinfo);
		}

		startMediaTask(category.categoryId, category.name, version);
	}

	private void startMediaTask(int categoryId, String categoryName, int currVersion) {

		if (mediaTask != null && mediaTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mediaTask.cancel(true);
		}

		// A running story request is cancelled first, so only the newest page is applied.
		mediaTask = new MediaTask(categoryId, categoryName);
		if (refreshing) {
			pageIndex = 1;
		}

		if (firstMediaLoad) {
			AppHelper.showLoadingTask(this, R.string.alert_wait, mediaTask);
		}

		// Arguments go in the order category id, version, page, page size; a first refresh sends
		// page 1 with size 10.
		StoryRequest request = new StoryRequest();
		request.action = "GetStorysList";
		request.addArg(categoryId);
		request.addArg(currVersion);
		request.addArg(pageIndex);
		request.addArg(pageSize);

		mediaTask.execute(request);
	}

	/**
	 * Switches the screen to stories: the story list is shown, the category list is hidden and the
	 * back button appears.
	 */
	private void showMedias(int categoryId, String categoryName, List data) {
		titleLabel.setText(categoryName);
		titleLabel.setTag(categoryId);
		pushHistory(categoryId, categoryName);
		logHistory("bindMediasData", history);

		mediaListView.setVisibility(View.VISIBLE);
		categoryList.setVisibility(View.GONE);

		// A refresh starts from an empty list; load-more keeps earlier pages and adds the new one
		// after them.
		if (refreshing) {
			mediaItems.clear();
		}
		mediaItems.addAll(data);

		if (mediaAdapter == null) {
			mediaAdapter = new MediaAdapter(mediaItems);
			mediaListView.setAdapter(mediaAdapter);
		} else {
			mediaAdapter.setItems(mediaItems);
			mediaAdapter.notifyDataSetChanged();
		}

		// Only a refresh jumps back to the top; an appended page keeps the scroll position.
		if (refreshing) {
			mediaListView.setSelection(0);
		}
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows MediaEntity rows with a toolbar of favorite, download, add and story buttons. Touches
	 * and clicks on every row go through one shared touch listener and one shared click listener.
	 */
	protected class MediaAdapter extends BaseAdapter {
		final TabCategory tabCategory = TabCategory.this;
		private LayoutInflater inflater = getLayoutInflater();
		private List items;
		private String keyword = "";
		private int selectedPosition = 0;

		public MediaAdapter(List items) {
			this.items = items;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public int getCount() {
			return (items == null) ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return (position < items.size()) ? items.get(position) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public void setItems(List items) {
			this.items = items;
		}

		public List getItems() {
			return items;
		}

		private class MediaHolder {
			TextView titleLabel;
			TextView durationLabel;
			Button downButton;
			LinearLayout buttonLayout;
			RatingBar ratingBar;
			TextView infoLabel;
			TextView totalLabel;
			AutoImageView icon;
			Button downloadButton;
			Button storyMediasButton;
			Button favoriteButton;
			Button addButton;
		}

		private View.OnTouchListener touchListener = new CategoryTouchListener(this);
		/**
		 * The toolbar and more button of the row that is open, shared with the click and touch
		 * listeners.
		 */
		View openedToolbar = null;
		Button openedButton = null;

		private View.OnClickListener clickListener = new CategoryClickListener(this);

		@Override
		public View getView(int index, View convertView, ViewGroup viewGroup) {
			final MediaEntity item = (MediaEntity) items.get(index);
			MediaHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);

				holder = new MediaHolder();
				holder.titleLabel = (TextView) convertView.findViewById(R.id.labTitle);
				holder.durationLabel = (TextView) convertView.findViewById(R.id.labdurable);
				holder.icon = (AutoImageView) convertView.findViewById(R.id.imgIcon);
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
				holder.infoLabel = (TextView) convertView.findViewById(R.id.textInfo);
				holder.totalLabel = (TextView) convertView.findViewById(R.id.textTotal);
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
				holder.storyMediasButton = (Button) convertView.findViewById(R.id.btnStoryMedias);
				holder.storyMediasButton.setOnClickListener(clickListener);
				holder.storyMediasButton.setOnTouchListener(touchListener);

				if (holder.icon.getListener() == null) {
					holder.icon.setListener(new CategoryAdapterRefresher(this));
				}

				convertView.setTag(holder);
			} else {
				holder = (MediaHolder) convertView.getTag();
			}

			// The toolbar is hidden on each bind, so a recycled row never shows the toolbar opened
			// on another row.
			View llToolbar = convertView.findViewById(R.id.toolbar);
			llToolbar.setVisibility(View.GONE);

			// The more button and its layout carry the row view, so the listener can find that
			// row's toolbar. The action buttons carry the story they act on.
			holder.downButton.setTag(convertView);
			holder.buttonLayout.setTag(convertView);
			holder.storyMediasButton.setTag(item);
			holder.favoriteButton.setTag(item);
			holder.downloadButton.setTag(item);
			holder.addButton.setTag(item);

			holder.titleLabel.setText(item.title);
			holder.durationLabel.setText(StringUtil.formatDuration(item.duration));
			holder.infoLabel.setText(item.author);

			holder.totalLabel.setText(String.format(getResources().getString(R.string.category_total), item.goodCount));
			holder.ratingBar.setRating(item.growCount);

			if (item.smallPic != null && item.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(item.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}

			// highlight the story that is currently playing
			if (getPlayer().getPlayList() != null && getPlayer().getPlayList().size() > 0) {
				// A story is lit when its mediaId equals that of the playlist's current entry.
				// Other rows get the normal style again, because a recycled view may still carry
				// the lit colors.
				MediaEntity entity = getPlayer().getPlayList().getCurrent();
				if (item.mediaId.equals(entity.mediaId)) {
					holder.titleLabel.setTextColor(getResources().getColor(R.color.list_item_title_light));
					holder.durationLabel.setTextColor(getResources().getColor(R.color.list_item_durable_light));
				} else {
					holder.titleLabel.setTextAppearance(TabCategory.this, R.style.story_item_title);
					holder.durationLabel.setTextAppearance(TabCategory.this, R.style.story_item_title);
				}
			} else {
				holder.titleLabel.setTextAppearance(TabCategory.this, R.style.story_item_title);
				holder.durationLabel.setTextAppearance(TabCategory.this, R.style.story_item_title);
			}
			if (app.isFavorite(item.mediaId)) {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_1), null, null);
			} else {
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_fav_0), null, null);
			}

			// A story still downloading gets the same filled icon as one already downloaded.
			if (app.isDownloaded(item.mediaId) || app.isDownloading(item.mediaId)) {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_download_1), null, null);
			} else {
				holder.downloadButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_download_0), null, null);
			}
			if (app.isInPlayList(item.mediaId)) {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_add_1), null, null);
			} else {
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ico_add_0), null, null);
			}

			if (llToolbar.getVisibility() == View.VISIBLE) {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more_1);
			} else {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			return convertView;
		}
	}

	/**
	 * Requests a level of the category tree off the main thread and applies the reply on it.
	 */
	class CategoryTask extends AsyncTask<StoryRequest, Integer, ResultHolder> {
		final TabCategory tabCategory = TabCategory.this;
		int categoryId;
		String categoryName;

		public CategoryTask(int categoryId, String categoryName) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
		}

		/**
		 * Runs on the background thread; CategoryListCallback is handed the result holder that
		 * onPostExecute then receives.
		 */
		protected ResultHolder requestCategories(StoryRequest... requests) {
			StoryRequest request = requests[0];
			ResultHolder result = new ResultHolder();

			StoryApplication application = StoryApplication.getInstance();
			HttpApi api = new HttpApi(application.getHttpServerHost());
			api.postRequest(request, new CategoryListCallback(this, result));

			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			handleCategories(result);
		}

		/**
		 * There are three outcomes. An item on the result is an error whose code is shown as a
		 * string resource. An empty message means the cached version is current. Anything else
		 * carries the parsed list as payload.
		 */
		protected void handleCategories(ResultHolder result) {
			List data = null;
			if (result.item != null) {
				AppHelper.showToastResId(TabCategory.this, result.item.code, Toast.LENGTH_LONG);
			} else {
				if (result.message.trim().length() > 0) {
					data = (List) result.payload;
					if (data != null) {
						showCategories(categoryId, categoryName, data);
					} else {
						AppHelper.showToastResId(TabCategory.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
					}
				} else {
					AppHelper.logDebug("local is the last version");
				}
			}

			// With data the list is shown and the retry view hidden. Without data the list stays
			// if something was shown before; on a first load the clickable retry view replaces it.
			if (data != null && data.size() > 0) {
				AppHelper.logDebug("View.VISIBLE  2");
				categoryList.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				firstCategoryLoad = false;
			} else {
				if (!firstCategoryLoad) {
					AppHelper.logDebug("View.VISIBLE  3");
					categoryList.setVisibility(View.VISIBLE);
					loadingView.setVisibility(View.GONE);
				} else {
					categoryList.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
				}
			}

			// Closes the wait dialog on every outcome, including when none was opened.
			AppHelper.dismissLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected ResultHolder doInBackground(StoryRequest... requests) {
			return requestCategories(requests);
		}
	}

	/**
	 * Requests one page of stories for a category off the main thread and applies it on the main
	 * thread.
	 */
	class MediaTask extends AsyncTask<StoryRequest, Integer, ResultHolder> {
		final TabCategory tabCategory = TabCategory.this;
		int categoryId;
		String categoryName;

		public MediaTask(int categoryId, String categoryName) {
			this.categoryId = categoryId;
			this.categoryName = categoryName;
		}

		protected ResultHolder requestMedias(StoryRequest... requests) {
			StoryRequest request = requests[0];
			ResultHolder result = new ResultHolder();

			StoryApplication application = StoryApplication.getInstance();
			HttpApi api = new HttpApi(application.getHttpServerHost());
			api.postRequest(request, new CategoryMediaCallback(this, result));

			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			handleMedias(result);
		}

		protected void handleMedias(ResultHolder result) {
			// On an error both list indicators are stopped here, since the first-load branch below
			// dismisses only the dialog.
			if (result.item != null) {
				AppHelper.showToastResId(TabCategory.this, result.item.code, Toast.LENGTH_LONG);

				AppHelper.dismissLoading();
				mediaListView.stopRefresh();
				mediaListView.stopLoadMore();
			} else {
				if (result.message.trim().length() > 0) {
					List data = (List) result.payload;
					if (data != null) {
						showMedias(categoryId, categoryName, data);

						// a short page means there is nothing more to load
						int moreItems = data.size() - pageSize;
						// With pageSize 10, a page of 7 gives -3 and turns load-more off, while a
						// full page of 10 gives 0 and leaves it on.
						if (moreItems < 0) {
							mediaListView.setLoadMoreEnabled(false);
						}
					}
				} else {
					AppHelper.logDebug("local medias is the last version");
					// the cached first page is current, so load-more goes on from page 2
					pageIndex++;
				}
			}

			// Until the first reply, loading shows as a dialog; after it, loading shows as the
			// list's own refresh and load-more indicators.
			if (firstMediaLoad) {
				AppHelper.dismissLoading();
				firstMediaLoad = false;
			} else {
				mediaListView.stopRefresh();
				mediaListView.stopLoadMore();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}

		@Override
		protected ResultHolder doInBackground(StoryRequest... requests) {
			return requestMedias(requests);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back walks up the history stack. When nothing is left, the first press shows a toast and
		// a press within two seconds opens the home screen.
		case R.id.btnBack:
			logHistory("back0", history);
			if (history.isEmpty()) {
				backButton.setVisibility(View.INVISIBLE);
				// a second press within two seconds goes to the home screen
				if (System.currentTimeMillis() - lastBackPress > 2000) {
					AppHelper.showToast(this, "再按一次回到桌面", 0);
					lastBackPress = System.currentTimeMillis();
				} else {
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
				}
			} else {
				// Drops the level now shown. When the stack is then empty the root is pushed
				// again, so the next back press is at the root.
				history.pop();
				if (history.isEmpty()) {
					backButton.setVisibility(View.INVISIBLE);
					if (System.currentTimeMillis() - lastBackPress > 2000) {
						AppHelper.showToast(this, "再按一次回到桌面", 0);
						lastBackPress = System.currentTimeMillis();
					} else {
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						startActivity(i);
					}
					pushHistory(0, getString(R.string.tab_category_title));
				} else {
					// The new top is reloaded as a category level. For example, [0, 5, 12] showing
					// 12 pops to [0, 5] and loads category 5, whose entry pushHistory leaves in
					// place.
					String[] his = (String[]) history.get(history.size() - 1);
					loadCategory(Integer.parseInt(his[0]), his[1]);
				}
			}
			break;
		case R.id.btnIsPlaying:
			Intent intent = new Intent(this, TabPlaying.class);
			intent.putExtra("button", true);
			startActivity(intent);
			break;
		case R.id.btnAllAdd:
			// Taps repeated in quick succession are ignored, so the bulk add is not queued twice.
			if (!AppHelper.isRapidClick()) {
				// Membership is checked with allowAdd before the whole list is queued; an empty list
				// has nothing to add.
				if (mediaItems.size() > 0 && AppHelper.checkMembershipAccess(this, allowAdd, 1)) {
					runAllAction("allAdd");
					playingButton.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.btnAllDownload:
			// The checks run in a fixed order: network, repeated tap, SD card, the hours when
			// downloads are blocked, then the daily quota. The first check that fails shows its
			// message and stops.
			if (!AppHelper.isNetworkConnected(this)) {
				Toast.makeText(this, R.string.error_NetWorkErr, Toast.LENGTH_LONG).show();
				break;
			}
			if (AppHelper.isRapidClick()) {
				break;
			}
			if (!FileUtil.isSdCardMounted()) {
				AppHelper.showToastResId(this, R.string.error_SDCardInvalid, 0);
				break;
			}
			if (app.isInActiveHours()) {
				// The {0} and {1} placeholders in the message are replaced with the start and end
				// hours of the blocked range.
				AppHelper.showAlert(this, getString(R.string.alert_fastigium_nodownload).replace("{0}", String.valueOf(StoryApplication.rangeStartHour))
						.replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
				break;
			}
			int downloadCount = app.getDownloadCountToday();
			if (downloadCount >= StoryApplication.freeDownloadPerDay) {
				AppHelper.showAlert(this, getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
				break;
			}
			// The whole list must fit in what is left of today's quota. With a quota of 20 and 15
			// used, a list of 10 gives 25 and is refused.
			if ((downloadCount + mediaItems.size()) > StoryApplication.freeDownloadPerDay) {
				AppHelper.showAlert(this, getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
				break;
			}

			if (AppHelper.checkMembershipAccess(this, allowAdd, 1)) {
				runAllAction("allDownload");
				Toast.makeText(this, "全部下载", Toast.LENGTH_LONG).show();
			}

			break;
		case R.id.btnNext:
			getPlayer().playNext();
			break;

		case R.id.btnPrev:
			getPlayer().playPrevious();

			break;
		case R.id.btnPlayAndPause:
			if (getPlayer().isPlaying()) {
				getPlayer().pause();
			} else {
				getPlayer().play();
			}
			break;

		case R.id.btnSearch:
			startActivity(new Intent(this, SearchView.class));

			break;
		// The retry view reloads the root with the wait dialog shown again.
		case R.id.LodingType:
			firstCategoryLoad = true;
			loadCategory(0, getString(R.string.tab_category_title));
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// The back key always goes through the back button's handler and is reported as handled,
		// so the activity is not finished by it.
		case KeyEvent.KEYCODE_BACK:
			// With one entry left, the press below returns to the root, so the button is hidden
			// first.
			if (history.size() == 1) {
				backButton.setVisibility(View.INVISIBLE);
			}
			onClick(backButton);
			handled = true;
			break;
		case R.id.btnNext:
			getPlayer().playNext();
			break;

		case R.id.btnPrev:
			getPlayer().playPrevious();
			break;
		case R.id.btnPlayAndPause:
			if (getPlayer().isPlaying()) {
				getPlayer().pause();
			} else {
				getPlayer().play();
			}
			break;

		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * position counts the header rows and is converted to an adapter index: with one header,
	 * position 3 marks item 2. The list scrolls only when the position lies outside the visible
	 * range.
	 */
	void selectMedia(int position) {
		if (mediaAdapter != null) {
			mediaAdapter.setSelectedPosition(position - mediaListView.getHeaderViewsCount());
			mediaAdapter.notifyDataSetChanged();
			if (position >= 0 && position < mediaAdapter.getCount() && (position > mediaListView.getLastVisiblePosition() || position < mediaListView.getFirstVisiblePosition())) {
				mediaListView.setSelection(position);
			}
		}
	}

	/**
	 * Fetches the ad for position DIALOGINDEX, cancelling an earlier fetch still running.
	 */
	private void loadAd() {
		if (adTask != null && adTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			adTask.cancel(true);
		}

		adTask = new LoadAdTask();

		StoryRequest request = new StoryRequest();
		request.action = "GetAdByPosition";
		request.addArg("DIALOGINDEX");

		adTask.execute(request);
	}

	class LoadAdTask extends AsyncTask<StoryRequest, Integer, ResultHolder> {
		final TabCategory tabCategory = TabCategory.this;
		protected ResultHolder requestAd(StoryRequest... requests) {
			StoryRequest request = requests[0];
			ResultHolder result = new ResultHolder();

			StoryApplication application = StoryApplication.getInstance();
			HttpApi api = new HttpApi(application.getHttpServerHost());
			api.postRequest(request, new CategoryDetailCallback(this, result));

			return result;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			handleAdResponse(result);
		}

		/**
		 * Each row of ReturnList replaces item, so only the last row is shown and saved. With an
		 * empty list, the blank MediaWrapper made before the loop is used.
		 */
		protected void handleAdResponse(ResultHolder result) {
			if (result.item != null) {
				AppHelper.showToastResId(TabCategory.this, result.item.code, Toast.LENGTH_LONG);
			} else {
				try {
					org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
					org.json.simple.JSONObject root = (org.json.simple.JSONObject) parser.parse(result.message);
					org.json.simple.JSONArray list = (org.json.simple.JSONArray) root.get("ReturnList");

					MediaWrapper item = new MediaWrapper();
					for (int i = 0; i < list.size(); i++) {
						org.json.simple.JSONObject row = (org.json.simple.JSONObject) list.get(i);
						item = new MediaWrapper();
						// name holds the ad position id and count holds the link type; the other
						// fields depend on that type.
						item.name = (String) row.get("AdPositionId");
						item.count = Integer.parseInt(row.get("LinkType").toString());
						if (item.count == 2) {// link type 2 carries a story
							org.json.simple.JSONObject mediaJson = (org.json.simple.JSONObject) row.get("Media");
							item.media = new MediaEntity();
							item.media.mediaId = (String) mediaJson.get("MediaID");
							item.media.categoryId = Integer.parseInt(mediaJson.get("CategoryId").toString());
							item.media.title = (String) mediaJson.get("Title");
							item.media.tag = (String) mediaJson.get("Tag");
							item.media.author = (String) mediaJson.get("Author");
							item.media.album = (String) mediaJson.get("Album");
							item.media.format = (String) mediaJson.get("Format");
							item.media.size = Integer.parseInt(mediaJson.get("Size").toString());
							item.media.duration = Integer.parseInt(mediaJson.get("Duration").toString());
							item.media.hits = Integer.parseInt(mediaJson.get("Hits").toString());
							item.media.errors = Integer.parseInt(mediaJson.get("Errors").toString());
							item.media.hasSubTitle = (String) mediaJson.get("HasSubTitle");
							item.media.subTitle = (String) mediaJson.get("SubTitle");
							item.media.isPay = (String) mediaJson.get("IsPay");
							item.media.growCount = Integer.parseInt(mediaJson.get("GrowCount").toString());
							item.media.playCount = Integer.parseInt(mediaJson.get("PlayCount").toString());
							item.media.goodCount = Integer.parseInt(mediaJson.get("GoodCount").toString());
							item.media.disCount = Integer.parseInt(mediaJson.get("DisCount").toString());
							item.media.info = (String) mediaJson.get("Info");
							item.media.downCount = Integer.parseInt(mediaJson.get("DownCount").toString());
							item.media.favoriteCount = Integer.parseInt(mediaJson.get("FavoriteCount").toString());
							item.media.url = (String) mediaJson.get("Url");
							item.media.bigPic = (String) mediaJson.get("BigPic");
							item.media.middlePic = (String) mediaJson.get("MiddlePic");
							item.media.smallPic = (String) mediaJson.get("SmallPic");
						} else {
							// Other link types keep only their link URL.
							item.cover = (String) row.get("LinkUrl");
						}

						item.description = (String) row.get("Content");
					}

					final AutoImageView img = (AutoImageView) findViewById(R.id.down_ad);
					// The image path is the server host with the last row's Content appended.
					String path = "http://" + StoryApplication.getInstance().getHttpServerHost() + item.description;

					if (path != null && path.startsWith("http://")) {
						img.setImageUrl(path);
						img.loadImage();
					} else {
						img.setImageResource(R.drawable.bg_welcome);
					}

					this.saveAd(item);
				} catch (org.json.simple.parser.ParseException e) {
					AppHelper.logException(e);
				}
			}
		}

		// stores the ad as a Base64-encoded serialized object
		private void saveAd(MediaWrapper ad) {
			// Written to the key adByPosition in the private preferences file named base64;
			// ObjectOutputStream needs MediaWrapper to be serializable.
			SharedPreferences save = TabCategory.this.getSharedPreferences("base64", MODE_PRIVATE);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(ad);
				byte[] objbase64 = baos.toByteArray();
				byte[] b64 = org.apache.commons.codec.binary.Base64.encodeBase64(objbase64);
				String objstr = new String(b64);
				SharedPreferences.Editor editor = save.edit();

				editor.putString("adByPosition", objstr);
				editor.commit();
			} catch (IOException ex) {

			}
			Logger.info("ok", "存储成功");
		}

		@Override
		protected ResultHolder doInBackground(StoryRequest... requests) {
			return requestAd(requests);
		}
	}

	/**
	 * Acts only while stories are showing: the path is cleared and the root loaded, which pushes
	 * the root as the only entry.
	 */
	public void resetToRoot() {
		if (categoryList.getVisibility() == View.GONE) {
			history.removeAllElements();

			loadCategory(0, getString(R.string.tab_category_title));
		}
	}

	/**
	 * Runs a bulk action with a wait dialog, cancelling one still running; the argument is allAdd
	 * or allDownload.
	 */
	private void runAllAction(String actionType) {
		if (actionTask != null && actionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			actionTask.cancel(true);
		}

		actionTask = new AllActionTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, actionTask);

		actionTask.execute(actionType);
	}

	class AllActionTask extends AsyncTask<String, Integer, ResultHolder> {

		/**
		 * For allAdd an empty player first gets a new Playlist, then every loaded story is added
		 * and play starts from the first. onClick allows this only when mediaItems is not empty,
		 * so get(0) has an item.
		 */
		protected ResultHolder runAction(String... args) {
			if (args[0].equals("allAdd")) {

				if (getPlayer().getPlayList() == null || getPlayer().getPlayList().size() < 1) {
					Playlist play = new Playlist();
					app.getPlayerProxy().setPlayList(play);
				}
				app.getPlayerProxy().setPlayList(getPlayer().getPlayList());
				getPlayer().addAll(mediaItems);
				getPlayer().getPlayList().selectEntity((MediaEntity) mediaItems.get(0));
				getPlayer().skipTo((MediaEntity) mediaItems.get(0));
				app.getPlayerProxy().play();
			} else if (args[0].equals("allDownload")) {
				// Every loaded story is queued and counted toward today's download quota before
				// DownloadService1 is started with action "110".
				app.addAllDownloading(mediaItems);
				app.addDownloadCount(mediaItems.size());
				Intent downloadService = new Intent(TabCategory.this, DownloadService1.class);

				downloadService.setAction(String.valueOf(110));
				startService(downloadService);
			}

			return null;
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			showActionDone(result);
		}

		/**
		 * Shows the now-playing button once a playlist exists and closes the wait dialog.
		 */
		protected void showActionDone(ResultHolder result) {
			if (getPlayer().getPlayList() != null) {
				playingButton.setVisibility(View.VISIBLE);
			}
			AppHelper.dismissLoading();
			super.onPreExecute();
		}

		@Override
		protected ResultHolder doInBackground(String... args) {
			return runAction(args);
		}
	}

	/**
	 * Reloads from page 1 and replaces the list. Load-more is turned on again, because the new
	 * first page may be full.
	 */
	@Override
	public void onRefresh() {
		refreshing = true;
		mediaListView.setLoadMoreEnabled(true);
		showCategoryDetail(currentCategory);
		Date now = new Date();
		mediaListView.setRefreshTime(now.toLocaleString());
	}

	@Override
	public void onLoadMore() {
		refreshing = false;
		showCategoryDetail(currentCategory);
	}
}
