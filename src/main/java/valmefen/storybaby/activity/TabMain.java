/*
 * Runs the main tab screen, which swaps between two XListViews in one layout: a tag list headed by
 * a rotating ad strip, and a story list for the chosen tag. Tags, stories and ads are fetched by
 * AsyncTasks that post StoryRequest objects through HttpApi. On the UI thread, the results are
 * parsed into the shared lists tagList, mediaList and adList, which back the adapters. Paging
 * counters and the initial/refreshing flags decide whether a load shows a blocking dialog,
 * replaces or appends to its list, and restarts at page one. The activity also runs AMap location
 * updates, shows a stored ad dialog, and runs bulk add-to-playlist or download actions on the
 * listed stories.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.valmefen.android.storybaby.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.entity.TagEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.StringUtil;
import valmefen.storybaby.widget.AdFlowAdapter;
import valmefen.storybaby.widget.CircleFlowIndicator;
import valmefen.storybaby.widget.LayersLayout;
import valmefen.storybaby.widget.ViewFlow;

public class TabMain extends Activity implements GestureDetector.OnGestureListener,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
		AMapLocationListener, XListView.LoadListener {
	/**
	 * Fetches the application-wide player proxy on every call instead of caching it, so callers
	 * always see whatever playlist StoryApplication currently holds.
	 */
	final PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	/**
	 * Items requested per page in both tag and story requests; a response with fewer items than
	 * this is taken as the last page and turns load-more off.
	 */
	int pageSize = 10;

	StoryApplication app;
	// ~ Fields ------------------------------------------------------------
	private TextView titleLabel;
	private Button backButton;
	private Button shakeButton;
	Button playingButton;
	private AutoImageView tagImage;
	private Button addAllButton, downloadAllButton;
	private TextView tagTitleView;
	private TextView tagInfoView;
	private String mediaServerHost;
	TagEntity currentTag;

	/**
	 * Static, so it is shared by every instance of this activity; logNavigation casts each entry
	 * to String[] and reads element 1, so entries need at least two elements.
	 */
	private static Stack navStack = new Stack();

	XListView mainList;
	LinearLayout loadingLayout;

	XListView mediasList;

	private ViewFlow adFlow;
	private LayersLayout layersLayout;

	/**
	 * Next tag page to request, starting at 1; handleTagResponse increments it after each
	 * non-empty page, and loadTagList resets it to 1 while refreshingTags is set.
	 */
	private int pageIndex = 1;
	/**
	 * True until the first tag response is handled. While set, loadTagList shows a blocking wait
	 * dialog, and handleTagResponse dismisses that dialog instead of stopping the pull-to-refresh
	 * indicators.
	 */
	private boolean initialTagLoad = true;
	/**
	 * When set, loadTagList restarts at page 1 and bindTagList clears tagList before adding the
	 * next non-empty page; bindTagList then clears the flag.
	 */
	private boolean refreshingTags = false;
	/**
	 * Page number placed in story requests; loadMedias resets it to 1 when refreshingMedia is set.
	 */
	int mediaPageIndex = 1;
 
	/**
	 * While true, showTag first binds the stories the application has cached for the tag,
	 * loadMedias shows a blocking dialog, and handleMediaResponse dismisses it and clears this
	 * flag.
	 */
	boolean initialMediaLoad = true;
	/**
	 * When set, bindMedias empties mediaList before appending, and loadMedias requests page 1.
	 */
	boolean refreshingMedia = false;
	/**
	 * Passed to AppHelper.checkMembershipAccess before the add-all and download-all actions.
	 */
	boolean loginRequired = false;
	boolean pendingRefresh;

	/**
	 * TagAdapter and MediaAdapter are built on these list objects themselves, so clear and addAll
	 * here change what the lists show once notifyDataSetChanged runs.
	 */
	List tagList = new ArrayList();
	List mediaList = new ArrayList();
	MediaAdapter mediaAdapter;

	/**
	 * Created in onCreate before startLocation uses it; onDestroy removes the updates, releases
	 * the proxy and sets this to null.
	 */
	LocationManagerProxy locationManager = null;

	/**
	 * Cleared and refilled by each ad response, then handed to AdFlowAdapter.
	 */
	List adList = new ArrayList();
	/**
	 * Set true in onCreate and false once the ad dialog is started, so each activity instance
	 * opens at most one ad dialog.
	 */
	private boolean adDialogAllowed;

	/**
	 * Each task reference is kept so that starting a new load of the same kind can cancel one that
	 * is still running.
	 */
	MediaLoadTask mediaTask = null;
	TagLoadTask tagTask = null;
	AdLoadTask adTask = null;

	// / 再按一次退出界面
	private long lastBackPressTime = 0;
	/**
	 * Receives the location summary text built in onLocationChanged(AMapLocation).
	 */
	private Handler locationHandler = new LocationStopHandler(this);

	/**
	 * Order matters: initViews must run first because loadAds, loadCachedTags and the rest use its
	 * views. The location proxy must exist before startLocation. stateHandler is registered with
	 * PlayerEngineImpl here and removed in onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabmain);
		app = StoryApplication.getInstance();
		initViews();
		loadAds();
		loadCachedTags();
		locationManager = LocationManagerProxy.getInstance(this);

		startLocation();
		adDialogAllowed = true;
		PlayerEngineImpl.addHandler(stateHandler);

	}

	/**
	 * Re-reads the media server host and shows the now-playing button only if the playlist has at
	 * least one entry. It then redraws the story rows so favorite, download, playlist and
	 * current-track marks reflect changes made on other screens.
	 */
	@Override
	protected void onResume() {

		this.mediaServerHost = StoryApplication.getInstance().getMediaServerHost();
		if (this.getPlayer().getPlayList() != null&&this.getPlayer().getPlayList().size()>=1) {
			playingButton.setVisibility(View.VISIBLE);
		}else{
			playingButton.setVisibility(View.INVISIBLE);
		}
		showAdDialog();
		// Because a header view was added, the story list's adapter is a HeaderViewListAdapter
		// wrapping MediaAdapter; it stays null until bindMedias first sets an adapter.
		HeaderViewListAdapter hadapter = (HeaderViewListAdapter) mediasList
				.getAdapter();
		if (hadapter != null)
			((MediaAdapter) hadapter.getWrappedAdapter()).notifyDataSetChanged();

		super.onResume();

	}

	/**
	 * Reads a Base64 string stored under "adByPosition" in the "base64" preferences, decodes it
	 * and deserializes a MediaWrapper. It opens DialogView only under three conditions: the
	 * wrapper's name differs from the stored ad position id, no dialog has been shown by this
	 * instance, and a picture file named after the wrapper's description exists under picturePath.
	 * Stream and class errors are printed and no dialog is shown.
	 */
	private void showAdDialog() {
		SharedPreferences sp = getSharedPreferences("base64", MODE_PRIVATE);
		byte[] adByPositionBase64 = org.apache.commons.codec.binary.Base64.decodeBase64(sp.getString(
				"adByPosition", "").getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(adByPositionBase64);
		ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(bais);
			try {
				MediaWrapper adByPosition = (MediaWrapper) ois.readObject();
				String positionId = AppHelper.getAdPositionId(this);
				if (adByPosition.name != null && !adByPosition.name.equals(positionId)) {
					if (adByPosition != null && adDialogAllowed
							&& FileUtil.exists(AppHelper.picturePath
									+ FileUtil.getFileName(adByPosition.description))) {
						Intent intent = new Intent(this, DialogView.class);
						Bundle bundle = new Bundle();
						// putExtras copies the bundle's current contents, so only the call after
						// putSerializable carries the wrapper to DialogView.
						intent.putExtras(bundle);
						bundle.putSerializable("adByPosition", adByPosition);
						intent.putExtras(bundle);
						this.startActivity(intent);
						adDialogAllowed = false;
						// Records this ad's name so later onResume calls compare against it and
						// skip the same ad.
						AppHelper.setAdPositionId(this, adByPosition.name);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops location updates and releases the proxy, then unregisters stateHandler so the player
	 * engine stops posting to this destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (null != locationManager) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		PlayerEngineImpl.removeHandler(stateHandler);
		super.onDestroy();

	}

	/**
	 * Requests updates from the "lbs" provider with a 5000 ms and 10 m threshold; any exception is
	 * reported with a long toast instead of propagating.
	 */
	public void startLocation() {

		try {
			locationManager.requestLocationUpdates("lbs", 5000,
					10, this);
		} catch (Exception e) {
			AppHelper.showToast(this, "无法定位", Toast.LENGTH_LONG);
		}
	}

	/**
	 * Wires both lists and their header views. The tag list gets the ad ViewFlow header and item
	 * clicks. The story list gets the tag header with bulk-action buttons, scroll and item
	 * listeners, and load-more with pull-to-refresh disabled.
	 */
	public void initViews() {

		titleLabel = (TextView) findViewById(R.id.labTitle);
		backButton = (Button) findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		backButton.setVisibility(View.GONE);
		shakeButton = (Button) findViewById(R.id.btnYao);
		shakeButton.setOnClickListener(this);
		// The two button images become a looping two-frame animation that switches every 500 ms;
		// the AnimationStarter is posted to run 1000 ms after this call.
		Drawable d1 = getResources().getDrawable(R.drawable.btn_yao0);
		Drawable d0 = getResources().getDrawable(R.drawable.btn_yao1);
		// 声明动画对象
		AnimationDrawable anim = new AnimationDrawable();
		// 为AnimationDrawable添加动画帧
		anim.addFrame(d0, 500);
		anim.addFrame(d1, 500);
		anim.setOneShot(false);
		shakeButton.setBackgroundDrawable(anim);
		shakeButton.setGravity(Gravity.CENTER_HORIZONTAL);
		shakeButton.postDelayed(new AnimationStarter(this, anim), 1000);
		playingButton = (Button) findViewById(R.id.btnIsPlaying);
		playingButton.setOnClickListener(this);

		// 主页面
		// / 分类列表
		mainList = (XListView) findViewById(R.id.main_item_list);

		loadingLayout = (LinearLayout) findViewById(R.id.LodingType);
		loadingLayout.setOnClickListener(this);

		// /ad view 布局
		layersLayout = (LayersLayout) findViewById(R.id.layerslayout);
		LayoutInflater inflater = LayoutInflater
				.from(getApplicationContext());
		View convertView = inflater.inflate(R.layout.main, null);
		// The ad header occupies the first row of mainList, so positions passed to its click
		// listener include this header.
		mainList.addHeaderView(convertView);
		mainList.setLoadMoreEnabled(true);
		mainList.setLoadListener(this);
		adFlow = (ViewFlow) convertView.findViewById(R.id.viewflow);
		adFlow.setOnItemClickListener(new AdItemClickListener(this));
		// The indicator is looked up in the activity layout, not in the inflated header.
		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		adFlow.setFlowIndicator(indic);
		adFlow.setTimeSpan(4500);
		adFlow.setSelection(4000); // 设置初始位置
		adFlow.startAutoFlow();

		layersLayout.setViewFlow(adFlow);

		mainList.setOnItemClickListener(new TagItemClickListener(this));
		//
		// / 媒体列表
		//
		mediasList = (XListView) findViewById(R.id.mediasListView);
		LayoutInflater inf = LayoutInflater.from(this);
		convertView = inf.inflate(R.layout.item_head, null);
		// Passing false for isSelectable keeps the header, which holds the tag image, texts and
		// the add-all and download-all buttons, from being clicked as a list item.
		mediasList.addHeaderView(convertView, null, false);

		addAllButton = (Button) convertView.findViewById(R.id.btnAllAdd);
		addAllButton.setOnClickListener(this);

		downloadAllButton = (Button) convertView
				.findViewById(R.id.btnAllDownload);
		downloadAllButton.setOnClickListener(this);
		tagImage = (AutoImageView) convertView.findViewById(R.id.tagImage);
		tagTitleView = (TextView) convertView.findViewById(R.id.tagTitlt);
		tagInfoView = (TextView) convertView.findViewById(R.id.tagInfo);

		// If this returns null, bindMedias creates the MediaAdapter on the first bind.
		mediaAdapter = (MediaAdapter) this.mediasList.getAdapter();
		mediasList.setLoadListener(this);
		// Pull-to-refresh is off for the story list, so its stories reload through load-more or
		// through onRefresh's story branch.
		mediasList.setRefreshEnabled(false);
		mediasList.setOnScrollListener(new ScrollStateListener(this));
		mediasList.setOnItemClickListener(new MediaItemClickListener(this));
	}

	/**
	 * On the first load only, binds any stories the application has cached for the tag and scrolls
	 * to the top. It then fills the title and header and always requests the current page from the
	 * server. bindMedias switches the screen to the story list.
	 */
	void showTag(TagEntity ent) {
		if (initialMediaLoad) {
			List localMedias = app.loadMediasInTag(ent.tagId);
			if (localMedias != null) {
				mediaList.clear();
				bindMedias(localMedias);
				initialMediaLoad = false;
				mediasList.setLoadMoreEnabled(true);
			}
			if (mediaAdapter != null && mediaAdapter.getCount() > 0)
				mediasList.setSelection(0);
		}

		titleLabel.setText(ent.tagName);
		tagTitleView.setText(ent.tagName);
		tagInfoView.setText(ent.info);

		if (ent.middlePic != null && ent.middlePic.startsWith("http://")) {
			tagImage.setImageUrl(ent.middlePic);
			tagImage.loadImage();
		} else {
			tagImage.setImageResource(R.drawable.ico_categoryinfo);
		}
		this.loadMedias(ent.tagId, ent.tagName);

	}

	/**
	 * An empty page is ignored entirely, so the list and refreshingTags stay unchanged. Each
	 * non-empty page builds a fresh TagAdapter over the whole tagList, with the highlight at 0.
	 */
	private void bindTagList(List items) {
		if (items.size() != 0) {
			if (refreshingTags) {
				tagList.clear();
				refreshingTags = false;
			}

			tagList.addAll(items);
			TagAdapter adapter = new TagAdapter(tagList);
			adapter.setHighlight(0);
			mainList.setAdapter(adapter);
			if (0 < adapter.getCount()) {
				// Jumps to the highlighted row, which is always 0 here, when nothing is laid out
				// yet (last visible is -1) or when the list is scrolled down (first visible above
				// 0). For example, first visible 5 scrolls back to the top.
				if ((0 > mainList.getLastVisiblePosition())
						|| (0 < mainList.getFirstVisiblePosition())) {
					mainList.setSelection(adapter.highlightPosition);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Takes a list position that includes header rows and subtracts the header count for the
	 * highlight: with one header, index 3 highlights item 2. It scrolls only when the index is
	 * within the adapter count and outside the visible range.
	 */
	void selectMediaPosition(int index) {

		if (mediaAdapter != null) {
			mediaAdapter.setHighlight(index - this.mediasList.getHeaderViewsCount());
			mediaAdapter.notifyDataSetChanged();
			if (0 <= index && index < mediaAdapter.getCount()
					&& ((index > this.mediasList.getLastVisiblePosition())
					|| (index < this.mediasList.getFirstVisiblePosition())))
				mediasList.setSelection(index);
		}
	}

	/**
	 * Builds a trail such as "A->B->" from element 1 of each stacked String[] and logs it with the
	 * given prefix.
	 */
	private void logNavigation(String prefix, Stack stack) {
		String navigationText = "";
		for (int i = 0; i < stack.size(); i++) {
			String[] itemArray = (String[]) stack.get(i);
			navigationText += new StringBuilder(String.valueOf(itemArray[1]))
					.append("->").toString();
		}
		AppHelper.logDebug(prefix + ":" + navigationText);
	}

	/**
	 * Cancels a running tag load because the screen now switches to the story list. It then
	 * appends or replaces stories and shows the back button in place of the shake button. Null
	 * items still switch the screen.
	 */
	private void bindMedias(List items) {
		if (tagTask != null
				&& tagTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			tagTask.cancel(true);
		}
		logNavigation("bindMediasData", navStack);
		mediasList.setVisibility(View.VISIBLE);
		mainList.setVisibility(View.GONE);
		if (refreshingMedia) {
			mediaList.clear();
		}
		if (items != null) {
			mediaList.addAll(items);
		}

		if (mediaAdapter == null) {
			mediaAdapter = new MediaAdapter(mediaList);
			mediasList.setAdapter(mediaAdapter);
		} else {
			// The adapter is pointed at mediaList again, which is the same object it already
			// shows, and redrawn.
			mediaAdapter.setItems(mediaList);
			mediaAdapter.notifyDataSetChanged();
		}
		backButton.setVisibility(View.VISIBLE);
		shakeButton.setVisibility(View.GONE);
	}

	/**
	 * Cancels a running story load before starting a new one. The request arguments are the tag
	 * id, page number and page size, in that order.
	 */
	private void loadMedias(String tagId, String tagName) {
		if (mediaTask != null
				&& mediaTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			mediaTask.cancel(true);
		}
		mediaTask = new MediaLoadTask(tagId, tagName);
		if (initialMediaLoad) {
			AppHelper.showLoadingTask(this, R.string.alert_wait, mediaTask);
		}
		if (refreshingMedia)
			mediaPageIndex = 1;
		StoryRequest request = new StoryRequest();
		request.action = "GetStoryListByTagId";
		request.addArg(tagId);
		request.addArg(mediaPageIndex);
		request.addArg(pageSize);
		mediaTask.execute(new StoryRequest[] { request });
	}

	/**
	 * Item clicks on both lists go to the listener objects set in initViews, so this override does
	 * nothing.
	 */
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {

	}

	// ~ Inner Classes ---------------------------------------------------

	protected class TagAdapter extends BaseAdapter {

		/**
		 * Holds the tagList object passed in, so later changes to tagList show after
		 * notifyDataSetChanged.
		 */
		private List tags;
		/**
		 * Read by bindTagList to choose the scroll target; getView does not use it.
		 */
		private int highlightPosition = 0;
		private LayoutInflater inflater = getLayoutInflater();

		public TagAdapter(List tags) {
			this.tags = tags;
		}

		public void setHighlight(int position) {
			this.highlightPosition = position;
		}

		public int getCount() {
			// A null list counts as empty.
			return tags == null ? 0 : tags.size();
		}

		public Object getItem(int position) {
			Object ret = null;
			// Positions past the end return null instead of throwing.
			if (position < tags.size())
				ret = tags.get(position);
			return ret;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through the TagViewHolder stored as the view's tag, and inflates
		 * and looks up the child views only for new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TagViewHolder holder;
			TagEntity ent = (TagEntity) tags.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_tag, null);
				holder = new TagViewHolder();
				holder.panel = (RelativeLayout) convertView
						.findViewById(R.id.pnlLayout);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.textInfo);
				holder.icon = (AutoImageView) convertView
						.findViewById(R.id.SmallPic);
				// The image listener is attached once per inflated row, not on every bind.
				if (holder.icon.getListener() == null) {
					holder.icon.setListener(new TabMainListObserver(this));
				}
				convertView.setTag(holder);
			} else {
				holder = (TagViewHolder) convertView.getTag();
			}
			if (ent.smallPic != null && ent.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(ent.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.icon_category1);
			}

			holder.titleView.setText(ent.tagName);
			holder.infoView.setText(ent.info);

			return convertView;
		}

		private class TagViewHolder {

			RelativeLayout panel;
			TextView titleView;
			TextView infoView;
			AutoImageView icon;

		}

	}

	/**
	 * Binds story rows for the story list. A row's state icons (favorite, downloaded or
	 * downloading, in playlist) and the current-track highlight are computed from application and
	 * player state at bind time. Calling notifyDataSetChanged is therefore what refreshes them
	 * after that state changes.
	 */
	protected class MediaAdapter extends BaseAdapter {
		final TabMain outer = TabMain.this;

		private class MediaViewHolder {
			TextView titleView, infoView, totalView, durableView;
			AutoImageView icon;
			Button downButton;
			LinearLayout toolbarLayout;
			Button storyMediasButton;
			Button favoriteButton;
			Button addButton;
			Button downloadStateButton;
			RatingBar ratingBar;

		}

		private List items;
		private String filter = "";
		private int highlightPosition = 0;
		/**
		 * One touch listener and one click listener are shared by every row's buttons; the rows'
		 * view tags tell them which row or story was used.
		 */
		private View.OnTouchListener touchListener = new MediaButtonTouchListener(
				this);

		public void setHighlight(int position) {
			this.highlightPosition = position;
		}

		View openedToolbar = null;
		Button openedButton = null;
		private View.OnClickListener clickListener = new MediaRowClickListener(
				this);
		private LayoutInflater inflater = getLayoutInflater();

		public MediaAdapter(List items) {
			this.items = items;
		}

		public int getCount() {
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			Object ret = null;
			if (position < items.size())
				ret = items.get(position);
			return ret;
		}

		public long getItemId(int position) {
			return position;
		}

		public void setItems(List items) {
			this.items = items;
		}

		public List getItems() {
			return items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MediaViewHolder holder;
			MediaEntity ent = (MediaEntity) items.get(position);

			// Also re-inflates when a recycled view has no holder tag, so a view not built by this
			// adapter is never cast.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_playing, null);
				AppHelper.logDebug("创建Item");
				holder = new MediaViewHolder();
				holder.titleView = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.icon = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);
				holder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.ratingBar);

				holder.infoView = (TextView) convertView
						.findViewById(R.id.textInfo);
				holder.totalView = (TextView) convertView
						.findViewById(R.id.textTotal);
				holder.durableView = (TextView) convertView
						.findViewById(R.id.labdurable);

				holder.downButton = (Button) convertView
						.findViewById(R.id.btnDown);
				holder.downButton.setOnClickListener(this.clickListener);
				holder.toolbarLayout = (LinearLayout) convertView
						.findViewById(R.id.btn_lin);
				holder.toolbarLayout.setOnClickListener(this.clickListener);

				holder.downloadStateButton = (Button) convertView
						.findViewById(R.id.btn_Down);
				holder.downloadStateButton
						.setOnClickListener(this.clickListener);
				holder.downloadStateButton
						.setOnTouchListener(this.touchListener);

				holder.addButton = (Button) convertView
						.findViewById(R.id.btn_add);
				holder.addButton.setOnClickListener(this.clickListener);
				holder.addButton.setOnTouchListener(this.touchListener);

				holder.favoriteButton = (Button) convertView
						.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(this.clickListener);
				holder.favoriteButton.setOnTouchListener(this.touchListener);

				holder.storyMediasButton = (Button) convertView
						.findViewById(R.id.btnStoryMedias);
				holder.storyMediasButton.setOnClickListener(this.clickListener);
				holder.storyMediasButton
						.setOnTouchListener(this.touchListener);
				if (holder.icon.getListener() == null)
					holder.icon
							.setListener(new TabMainDataObserver(this));
				convertView.setTag(holder);
			} else {
				holder = (MediaViewHolder) convertView.getTag();
			}

			// Each bind hides the row toolbar, so a recycled row never shows another story's
			// expanded toolbar.
			View toolbar = convertView.findViewById(R.id.toolbar);

			toolbar.setVisibility(View.GONE);

			// The more button and toolbar carry the row view, and the action buttons carry the
			// story entity, so the shared click listener can tell which row or story was used.
			holder.downButton.setTag(convertView);
			holder.toolbarLayout.setTag(convertView);

			holder.storyMediasButton.setTag(ent);
			holder.favoriteButton.setTag(ent);
			holder.downloadStateButton.setTag(ent);
			holder.addButton.setTag(ent);

			if (app.isFavorite(ent.mediaId)) {
				Drawable d = getResources().getDrawable(R.drawable.ico_fav_1);
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null, d, null, null);
			} else {
				Drawable d = getResources().getDrawable(R.drawable.ico_fav_0);
				holder.favoriteButton.setCompoundDrawablesWithIntrinsicBounds(
						null, d, null, null);
			}

			// Stories that are downloading and stories already downloaded get the same icon.
			if (app.isDownloaded(ent.mediaId) || app.isDownloading(ent.mediaId)) {
				Drawable d = getResources().getDrawable(
						R.drawable.ico_download_1);
				holder.downloadStateButton
						.setCompoundDrawablesWithIntrinsicBounds(null, d, null,
								null);
			} else {
				Drawable d = getResources().getDrawable(
						R.drawable.ico_download_0);
				holder.downloadStateButton
						.setCompoundDrawablesWithIntrinsicBounds(null, d, null,
								null);
			}
			if (app.isInPlayList(ent.mediaId)) {
				Drawable d = getResources().getDrawable(R.drawable.ico_add_1);
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						d, null, null);
			} else {
				Drawable d = getResources().getDrawable(R.drawable.ico_add_0);
				holder.addButton.setCompoundDrawablesWithIntrinsicBounds(null,
						d, null, null);
			}

			holder.titleView.setText(ent.title);
			holder.durableView.setText(StringUtil.formatDuration(ent.duration));
			if (ent.smallPic != null && ent.smallPic.startsWith("http://")) {
				holder.icon.setImageUrl(ent.smallPic);
				holder.icon.loadImage();
			} else {
				holder.icon.setImageResource(R.drawable.ico_default_story);
			}

			holder.infoView.setText(ent.author);
			// The category_total format string receives the story's goodCount.
			holder.totalView.setText(String.format(
					getResources().getString(R.string.category_total),
					ent.goodCount));
			// The star rating is taken from growCount, cast to float.
			holder.ratingBar.setRating((float) ent.growCount);

			// The row whose media id matches the player's current entry gets the highlight colors.
			// Every other row has its style reset, because a recycled row may still carry the
			// highlight.
			if (TabMain.this.getPlayer().getPlayList() != null&&TabMain.this.getPlayer().getPlayList().size()>0) {
				MediaEntity currentEnt = TabMain.this.getPlayer().getPlayList()
						.getCurrent();
				if (ent.mediaId.equals(currentEnt.mediaId)) {
					holder.titleView.setTextColor(getResources().getColor(
							R.color.list_item_title_light));
					holder.durableView.setTextColor(getResources().getColor(
							R.color.list_item_durable_light));
				} else {
					holder.titleView.setTextAppearance(TabMain.this,
							R.style.story_item_title);
					holder.durableView.setTextAppearance(TabMain.this,
							R.style.story_item_title);
				}

			} else {
				holder.titleView.setTextAppearance(TabMain.this,
						R.style.story_item_title);
				holder.durableView.setTextAppearance(TabMain.this,
						R.style.story_item_title);
			}

			if (toolbar.getVisibility() == View.VISIBLE)
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more_1);
			else
				holder.downButton
						.setBackgroundResource(R.drawable.ico_point_more);

		
			return convertView;
		}

	}

	/**
	 * The gesture callbacks in this block consume nothing and return false.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onItemSelected(AdapterView arg0, View arg1, int arg2, long arg3) {

	}

	@Override
	public void onNothingSelected(AdapterView arg0) {

	}

	/**
	 * Chooses the list by mainList visibility: the tag branch reloads tags from page 1, and the
	 * story branch restarts the current tag's stories through showTag. The refresh time shown is
	 * taken when the request starts.
	 */
	@Override
	public void onRefresh() {
		Date date = new Date();
		if (mainList.getVisibility() == View.VISIBLE) {
			this.refreshingTags = true;
			mainList.setLoadMoreEnabled(true);
			loadTagList();
			mainList.setRefreshTime(date.toLocaleString());
		} else {
			this.refreshingMedia = true;
			mediasList.setLoadMoreEnabled(true);
			showTag(currentTag);
			mediasList.setRefreshTime(date.toLocaleString());
		}

	}

	/**
	 * Requests the next page of whichever list is showing and clears the refresh flag so results
	 * append. After the first story load, showTag skips the cache and only fetches.
	 */
	@Override
	public void onLoadMore() {
		if (mainList.getVisibility() == View.VISIBLE) {
			refreshingTags = false;
			loadTagList();
		} else {
			refreshingMedia = false;
			showTag(currentTag);
		}

	}

	/**
	 * Cached tags, if any, are shown without the blocking dialog. Setting refreshingTags makes the
	 * server's first page replace them instead of appending. A server request is always made.
	 */
	private void loadCachedTags() {
		backButton.setVisibility(View.GONE);
		List localTags = app.loadTags();
		if (localTags != null) {
			initialTagLoad = false;
			bindTagList(localTags);
			refreshingTags = true;
		}
		loadTagList();
	}

	/**
	 * Cancels a running tag load, shows the wait dialog only on the first load, and sends
	 * arguments in the order "Index", 0, page number, page size.
	 */
	private void loadTagList() {
		if (tagTask != null
				&& tagTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			tagTask.cancel(true);
		}
		tagTask = new TagLoadTask();
		if (initialTagLoad) {
			AppHelper.showLoadingTaskWithListener(this, R.string.alert_wait,
					tagTask, new CancelRefreshListener(this));
		}
		if (refreshingTags)
			pageIndex = 1;
		StoryRequest request = new StoryRequest();
		request.action = "GetTagList";
		request.addArg("Index");
		request.addArg(0);
		request.addArg(pageIndex);
		request.addArg(pageSize);
		tagTask.execute(new StoryRequest[] { request });
	}

	/**
	 * Cancels a running ad load and requests the ads for the "INDEX" position.
	 */
	private void loadAds() {
		if (adTask != null
				&& adTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			adTask.cancel(true);
		}
		adTask = new AdLoadTask();
		StoryRequest request = new StoryRequest();
		request.action = "GetAdByPosition";
		request.addArg("INDEX");
		adTask.execute(new StoryRequest[] { request });
	}

	/**
	 * doInBackground runs the network request off the UI thread; onPostExecute hands the filled
	 * ResultHolder to handleTagResponse on the UI thread.
	 */
	class TagLoadTask extends AsyncTask {
		final TabMain tab = TabMain.this;
		@Override
		protected Object doInBackground(Object... params) {
			return fetchTags((StoryRequest[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleTagResponse((ResultHolder) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Returns the same ResultHolder given to TagLoadResponseListener; handleTagResponse reads
		 * whatever the listener stored in it.
		 */
		protected ResultHolder fetchTags(StoryRequest... params) {
			StoryRequest storyRequest = params[0];
			ResultHolder result = new ResultHolder();
			String url = StoryApplication.getInstance().getHttpServerHost();
			HttpApi api = new HttpApi(url);
			api
					.postRequest(storyRequest, new TagLoadResponseListener(this,
							result));
			return result;
		}

		/**
		 * A non-null item carries an error message, which is shown as a toast. Otherwise
		 * ReturnList entries become TagEntity objects. Only org.json.simple.parser.ParseException is caught, so a missing key
		 * or a non-numeric value throws from toString or parseInt.
		 */
		protected void handleTagResponse(ResultHolder holder) {
			if (holder.item != null) {
				AppHelper.showToast(TabMain.this, holder.item.message, Toast.LENGTH_LONG);
			} else {
				org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

				try {
					org.json.simple.JSONObject json = (org.json.simple.JSONObject) parser.parse(holder.message);
					org.json.simple.JSONArray results = (org.json.simple.JSONArray) json.get("ReturnList");

					List items = new ArrayList();

					for (int i = 0; i < results.size(); i++) {
						org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) results.get(i);
						TagEntity ent = new TagEntity();
						ent.middlePic = (String) jsonObj.get("MiddlePic");
						ent.smallPic = (String) jsonObj.get("SmallPic");

						ent.ownerId = Integer.parseInt(jsonObj.get("OwnerId")
								.toString());
						ent.ownerType = Integer.parseInt(jsonObj.get(
								"OwnerType").toString());
						ent.parentId = Integer.parseInt(jsonObj.get("ParentId")
								.toString());
						ent.resourceName = (String) jsonObj.get("ResourceName");
						ent.tagId = (String) jsonObj.get("TagId");
						ent.tagName = (String) jsonObj.get("TagName");
						ent.uses = Integer.parseInt(jsonObj.get("Uses")
								.toString());
						ent.info = (String) jsonObj.get("Info");
						items.add(ent);
					}

					// Only page 1 is written to the tag cache, so the cache holds the first page
					// as raw JSON. The page counter advances only when the page had items.
					if (items.size() > 0) {
						bindTagList(items);

						if (pageIndex == 1) {
							app.saveTags(results.toJSONString());
						}
						pageIndex++;
					}
					
					// A short page is taken as the last one. With pageSize 10, 7 items disable
					// load-more, while exactly 10 leave it on.
					if (items.size() - pageSize < 0) {
						mainList.setLoadMoreEnabled(false);

					}
					

				} catch (org.json.simple.parser.ParseException e) {
					AppHelper.logException(e);
				}

			}

			// When no tags have arrived after the first load, the loading panel replaces the list;
			// tapping it (LodingType in onClick) retries. Later empty loads leave the views as
			// they are.
			if (tagList.size() > 0) {
				mainList.setVisibility(View.VISIBLE);
				loadingLayout.setVisibility(View.GONE);
			} else if (initialTagLoad) {
				mainList.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
			}
			// The first load ends by closing the wait dialog; later loads end by stopping the
			// list's refresh and load-more indicators.
			if (initialTagLoad) {
				AppHelper.dismissLoading();
				initialTagLoad = false;
			} else {
				mainList.stopRefresh();
				mainList.stopLoadMore();
			}

		}

	}

	/**
	 * media 加载对象
	 * 
	 * 
	 */
	class MediaLoadTask extends AsyncTask {
		final TabMain tab = TabMain.this;

		/**
		 * Kept from the constructor; the request itself is built by loadMedias.
		 */
		String tagId, tagName;

		public MediaLoadTask(String tagId, String tagName) {
			this.tagId = tagId;
			this.tagName = tagName;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return this.fetchMedias((StoryRequest[]) params);

		}

		@Override
		protected void onPostExecute(Object result) {
			handleMediaResponse((ResultHolder) result);
		}

		/**
		 * Returns the same ResultHolder given to MediaLoadResponseListener, which stores the
		 * message and any parsed story list in it.
		 */
		protected ResultHolder fetchMedias(StoryRequest... params) {
			StoryRequest storyRequest = params[0];
			ResultHolder result = new ResultHolder();
			String url = StoryApplication.getInstance().getHttpServerHost();
			HttpApi api = new HttpApi(url);
			api
					.postRequest(storyRequest, new MediaLoadResponseListener(this,
							result));
			return result;
		}

		/**
		 * An error item is shown as a toast. A blank message is logged as the local copy already
		 * being current, and nothing is bound. Otherwise the payload list is bound, and a null or
		 * short page turns load-more off.
		 */
		protected void handleMediaResponse(ResultHolder result) {

			if (result.item != null) {
				AppHelper.showToast(TabMain.this, result.item.message, Toast.LENGTH_LONG);
			} else {
				// result.message must be non-null here, since it is trimmed without a check.
				if (result.message.trim().length() > 0) {
					List items = (List) result.payload;
					bindMedias(items);

					if (items != null) {
						if (items.size() - pageSize < 0) {
							mediasList.setLoadMoreEnabled(false);

						}
					} else {
						mediasList.setLoadMoreEnabled(false);
					}

				} else {
					AppHelper.logDebug("local medias is the last version");
				}

			}
			if (initialMediaLoad) {
				AppHelper.dismissLoading();
				initialMediaLoad = false;
			} else {
				mediasList.stopRefresh();
				mediasList.stopLoadMore();
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}

	}

	class AdLoadTask extends AsyncTask {
		final TabMain tab = TabMain.this;
		@Override
		protected Object doInBackground(Object... params) {
			return fetchAds((StoryRequest[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAdResponse((ResultHolder) result);
		}

		protected ResultHolder fetchAds(StoryRequest... params) {
			StoryRequest storyRequest = params[0];
			ResultHolder result = new ResultHolder();
			String url = StoryApplication.getInstance().getHttpServerHost();
			HttpApi api = new HttpApi(url);
			api.postRequest(storyRequest,
					new AdLoadResponseListener(this, result));
			return result;
		}

		/**
		 * Rebuilds adList from ReturnList. The LinkType value is stored in count: type 2 builds a
		 * full MediaEntity from the nested "Media" object, and any other type keeps LinkUrl in
		 * cover. Content goes into description, which showAdDialog uses as the picture file name.
		 */
		protected void handleAdResponse(ResultHolder holder) {
			if (holder.item != null) {
				AppHelper.showToast(TabMain.this, holder.item.message, Toast.LENGTH_LONG);
			} else {
				org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
				org.json.simple.JSONArray results;
				try {
					org.json.simple.JSONObject json = (org.json.simple.JSONObject) parser.parse(holder.message);
					results = (org.json.simple.JSONArray) json.get("ReturnList");

					adList.clear();

					for (int i = 0; i < results.size(); i++) {
						org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) results.get(i);
						MediaWrapper adByPosition = new MediaWrapper();
						adByPosition.name = (String) jsonObj
								.get("AdPositionId");
						adByPosition.count = Integer.parseInt(jsonObj.get(
								"LinkType").toString());
						// Every numeric field here goes through toString and parseInt, so a
						// missing key or non-numeric value throws rather than being caught as a
						// ParseException.
						if (adByPosition.count == 2) {
							org.json.simple.JSONObject mediaJson = (org.json.simple.JSONObject) jsonObj
									.get("Media");
							adByPosition.media = new MediaEntity();
							adByPosition.media.mediaId = (String) mediaJson
									.get("MediaID");
							adByPosition.media.categoryId = Integer
									.parseInt(mediaJson.get("CategoryId")
											.toString());
							adByPosition.media.title = (String) mediaJson
									.get("Title");
							adByPosition.media.tag = (String) mediaJson
									.get("Tag");
							adByPosition.media.author = (String) mediaJson
									.get("Author");
							adByPosition.media.album = (String) mediaJson
									.get("Album");
							adByPosition.media.format = (String) mediaJson
									.get("Format");
							adByPosition.media.size = Integer.parseInt(mediaJson
									.get("Size").toString());
							adByPosition.media.duration = Integer
									.parseInt(mediaJson.get("Duration")
											.toString());
							adByPosition.media.hits = Integer
									.parseInt(mediaJson.get("Hits").toString());
							adByPosition.media.errors = Integer
									.parseInt(mediaJson.get("Errors")
											.toString());
							adByPosition.media.hasSubTitle = (String) mediaJson
									.get("HasSubTitle");
							adByPosition.media.subTitle = (String) mediaJson
									.get("SubTitle");
							adByPosition.media.isPay = (String) mediaJson
									.get("IsPay");
							adByPosition.media.growCount = Integer
									.parseInt(mediaJson.get("GrowCount")
											.toString());
							adByPosition.media.playCount = Integer
									.parseInt(mediaJson.get("PlayCount")
											.toString());
							adByPosition.media.goodCount = Integer
									.parseInt(mediaJson.get("GoodCount")
											.toString());
							adByPosition.media.disCount = Integer
									.parseInt(mediaJson.get("DisCount")
											.toString());
							adByPosition.media.info = (String) mediaJson
									.get("Info");
							adByPosition.media.downCount = Integer
									.parseInt(mediaJson.get("DownCount")
											.toString());
							adByPosition.media.favoriteCount = Integer
									.parseInt(mediaJson.get("FavoriteCount")
											.toString());
							adByPosition.media.url = (String) mediaJson
									.get("Url");
							adByPosition.media.bigPic = (String) mediaJson
									.get("BigPic");
							adByPosition.media.middlePic = (String) mediaJson
									.get("MiddlePic");
							adByPosition.media.smallPic = (String) mediaJson
									.get("SmallPic");
						} else {
							adByPosition.cover = (String) jsonObj.get("LinkUrl");
						}

						adByPosition.description = (String) jsonObj
								.get("Content");

						adList.add(adByPosition);
					}
					// A new AdFlowAdapter and view count are set only when at least one ad
					// arrived.
					if (adList.size() > 0) {
						AppHelper.logDebug("adByPositionList.size() ="
								+ adList.size());
						adFlow.setAdapter(new AdFlowAdapter(TabMain.this,
								adList));
						adFlow.setViewCount(adList.size());
					}

				} catch (org.json.simple.parser.ParseException e) {
					AppHelper.logException(e);
				}
			}
		}
	}

	/**
	 * Back on the story list returns to the tag list. On the tag list, the first press shows a
	 * toast and records the time, and a second press within 2000 ms opens the home screen without
	 * finishing this activity: presses at 10000 and 11500 ms differ by 1500, which goes home.
	 * Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			if (mediasList.getVisibility() == View.VISIBLE) {
				mediasList.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				shakeButton.setVisibility(View.VISIBLE);
				mainList.setVisibility(View.VISIBLE);
				titleLabel.setText(R.string.app_name);

				return true;
			} else {
				// / 再按一次回到桌面
				if (System.currentTimeMillis() - lastBackPressTime > 2000) {
					AppHelper.showToast(TabMain.this, "再按一次回到桌面",
							Toast.LENGTH_SHORT);
					lastBackPressTime = System.currentTimeMillis();
				} else {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);

				}

			}

			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnAllAdd:
			// Rapid repeated taps are dropped before any work starts.
			if (AppHelper.isRapidClick())
				return;
			// An empty list has nothing to add.
			if (mediaList.size() > 0 && AppHelper.checkMembershipAccess(this, loginRequired, 1)) {
				playingButton.setVisibility(View.VISIBLE);
				runMediaAction("allAdd");
			}
			break;

		// Checks run in order: network, rapid click, SD card, blocked hours, then the daily free
		// quota. Both quota branches show the same alert. For example, with a limit of 10, 7
		// already downloaded today and 5 stories listed, 12 exceeds 10 and is refused.
		case R.id.btnAllDownload:

			if (!AppHelper.isNetworkConnected(this)) {
				Toast.makeText(this,
						R.string.error_NetWorkErr, Toast.LENGTH_LONG).show();
			} else if (!AppHelper.isRapidClick()) {
				if (!FileUtil.isSdCardMounted()) {

					AppHelper.showToastResId(this, R.string.error_SDCardInvalid,
							Toast.LENGTH_SHORT);
				} else if (app.isInActiveHours()) {
					// The {0} and {1} placeholders in the alert are replaced with the start and
					// end hours of the blocked range.
					AppHelper.showAlert(
							this,
							getString(R.string.alert_fastigium_nodownload)
									.replace(
											"{0}",
											String
													.valueOf(StoryApplication.rangeStartHour))
									.replace(
											"{1}",
											String
													.valueOf(StoryApplication.rangeEndHour)));
				} else {
					int downloadCount = app.getDownloadCountToday();
					if (downloadCount >= StoryApplication.freeDownloadPerDay) {
						AppHelper
								.showAlert(
										this,
										getString(
												R.string.alert_download_restricted,
												StoryApplication.freeDownloadPerDay));
					} else if (downloadCount + mediaList.size() > StoryApplication.freeDownloadPerDay) {
						AppHelper
								.showAlert(
										this,
										getString(
												R.string.alert_download_restricted,
												StoryApplication.freeDownloadPerDay));
					} else {
						if (AppHelper.checkMembershipAccess(this,
								loginRequired, 1)) {
                            if(getPlayer().getPlayList()!=null){
                            	playingButton.setVisibility(View.VISIBLE);
                            }
							runMediaAction("allDownload");
							Toast.makeText(this, "全部下载", Toast.LENGTH_LONG).show();
						}
					}

				}
			}
			break;
		// Retry from the loading panel: reloads ads and restarts tags from page 1 with the
		// blocking dialog, replacing whatever is in tagList.
		case R.id.LodingType:

			if (AppHelper.isRapidClick())
				return;
			loadAds();
			initialTagLoad = true;
			this.refreshingTags = true;
			loadTagList();
			break;
		// Same return to the tag list as the Back key, except it also clears the tag list's
		// refresh time text.
		case R.id.btnBack:
			if (mediasList.getVisibility() == View.VISIBLE) {

				mediasList.setVisibility(View.GONE);
				backButton.setVisibility(View.GONE);
				shakeButton.setVisibility(View.VISIBLE);
				mainList.setVisibility(View.VISIBLE);
				mainList.setRefreshTime("");
				titleLabel.setText(R.string.app_name);
			}
			break;
		case R.id.btnYao:
			Intent intentIsPlay = new Intent(this, ShakeView.class);
			startActivity(intentIsPlay);
			break;
		case R.id.btnIsPlaying:
			
			Intent intent = new Intent(this, TabPlaying.class);
			intent.putExtra("button", true);
			startActivity(intent);

			break;

		}

	}

	/**
	 * These plain Location callbacks are left empty; results arrive through the AMapLocation
	 * overload below.
	 */
	@Override
	public void onLocationChanged(Location arg0) {

	};

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

	};

	@Override
	public void onProviderEnabled(String arg0) {

	};

	@Override
	public void onProviderDisabled(String arg0) {

	};

	/**
	 * Stores latitude, longitude and city through AppHelper. It then builds a multi-line summary
	 * of position, accuracy, provider, codes and address parts, and sends it to locationHandler.
	 * City code and description stay empty when the location has no extras bundle.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			Double geoLat = amapLocation.getLatitude();
			Double geoLng = amapLocation.getLongitude();
			String cityCode = "";
			String desc = "";
			Bundle bundle = amapLocation.getExtras();
			if (bundle != null) {
				cityCode = bundle.getString("citycode");
				desc = bundle.getString("desc");
			}
			AppHelper.setLatitude(geoLat.toString());
			AppHelper.setLongitude(geoLng.toString());
			Log.d("市", amapLocation.getCity());
			AppHelper.setCurrentCity(amapLocation.getCity());
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")"
					+ "\n精    度    :" + amapLocation.getAccuracy() + "米"
					+ "\n定位方式:" + amapLocation.getProvider() + "\n城市编码:"
					+ cityCode + "\n位置描述:" + desc + "\n省:"
					+ amapLocation.getProvince() + "\n市：" + amapLocation.getCity()
					+ "\n区(县)：" + amapLocation.getDistrict() + "\n城市编码："
					+ amapLocation.getCityCode() + "\n区域编码："
					+ amapLocation.getAdCode());
			Message msg = new Message();
			msg.obj = str;
			if (locationHandler != null) {
				locationHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 隐藏列表
	 * 
	 * 
	 */
	public void hideMediaList() {

		// Returns to the tag list the same way as the Back key, and does nothing if the story list
		// is already hidden.
		if (mediasList.getVisibility() == View.VISIBLE) {
			mediasList.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			shakeButton.setVisibility(View.VISIBLE);
			mainList.setVisibility(View.VISIBLE);
			titleLabel.setText(R.string.app_name);
		}

	}

	MediaActionTask actionTask = null;

	/**
	 * Cancels a running action, shows the wait dialog bound to the new task, and passes the action
	 * name as its only parameter.
	 */
	private void runMediaAction(String action) {
		if (actionTask != null
				&& actionTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			actionTask.cancel(true);
		}
		actionTask = new MediaActionTask();
		AppHelper.showLoadingTask(this, R.string.alert_wait, actionTask);
		actionTask.execute(new String[] { action });
	}

	class MediaActionTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			return performAction((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			finishAction((ResultHolder) result);
		}

		/**
		 * Runs on a worker thread. "allAdd" creates an empty Playlist if none exists or it is
		 * empty, appends every listed story, selects the first, queues it and starts playback.
		 * "allDownload" queues all stories, adds their count to today's total and starts
		 * DownloadService1.
		 */
		protected ResultHolder performAction(String... params) {
            
			if (params[0].equals("allAdd")) {
				if(TabMain.this.getPlayer().getPlayList() ==null||TabMain.this.getPlayer().getPlayList().size()<1){
					Playlist playlist = new Playlist();
					TabMain.this.app.getPlayerProxy().setPlayList(playlist);
				}
				TabMain.this.app.getPlayerProxy().setPlayList(TabMain.this.getPlayer().getPlayList());
				TabMain.this.getPlayer().addAll(mediaList);
				// mediaList.get(0) relies on onClick allowing "allAdd" only when mediaList is
				// non-empty.
				TabMain.this.getPlayer().getPlayList().selectEntity((MediaEntity)mediaList.get(0));
				TabMain.this.getPlayer().addTrack((MediaEntity)mediaList.get(0));
				TabMain.this.app.getPlayerProxy().play();
				
			} else if (params[0].equals("allDownload")) {
				app.addAllDownloading(mediaList);

				// The batch size is added to today's count. For example, 3 earlier today plus 5
				// now gives 8.
				app.addDownloadCount(mediaList.size());
				Log.d("当前已经下载的数目", app.getDownloadCountToday()+"");
				Intent intent1 = new Intent(TabMain.this,DownloadService1.class);
				intent1.setAction(String.valueOf(110));
				startService(intent1);
			}
			// No result is produced; finishAction does not read its argument.
			return null;
		}

		/**
		 * Runs on the UI thread after the action: shows the now-playing button once a playlist
		 * exists, then closes the wait dialog opened by runMediaAction.
		 */
		protected void finishAction(ResultHolder result) {
			if (TabMain.this.getPlayer().getPlayList() != null) {
				playingButton.setVisibility(View.VISIBLE);
			}
			AppHelper.dismissLoading();
			super.onPreExecute();
		}

	}

	/**
	 * Registered with PlayerEngineImpl in onCreate and removed in onDestroy, so player state
	 * changes reach this activity only while it exists.
	 */
	public Handler stateHandler = new RefreshAdapterHandler(
			this);

}
