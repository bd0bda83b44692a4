/*
 * Runs a story search for a keyword and lists the matches, either from the launching Intent or
 * from the text box. onCreate reads the keyword, wires the views and calls startSearch, which
 * cancels a running SearchDetailTask and starts a new "SearchStorys" request. On a background
 * thread the task posts to the app server. If that reply is missing or two characters or fewer
 * after trimming, it fetches a SogouSearchProvider page instead. onPostExecute turns the
 * ResultHolder into MediaEntity rows for SearchAdapter through showResults, and playEntity later
 * feeds a chosen row to the shared player and opens TabPlaying.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.SearchProvider;
import valmefen.storybaby.util.SogouSearchProvider;
import valmefen.storybaby.util.StringUtil;
import valmefen.storybaby.entity.Playlist;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.MediaEntity;

public class TabSearch  extends Activity implements View.OnClickListener {
	StoryApplication application;
	EditText keywordEdit;
	private Button searchButton;
	private Button searchTextButton;//搜索（文本框）
	private Button speakButton;//语音
	private Button backButton;
	private TextView titleLabel;
	
	/**
	 * Set in onCreate to "appid=" plus the mac_app_id string resource, then passed to the voice
	 * input dialog built in onClick.
	 */
	private String appParams = "";
	private String placeholder = "";
	com.iflytek.f.b_2 speechListener = new SearchResultListener(this);
	
	private LinearLayout listLayout;
	private LinearLayout searchLayout;
	private XListView listView;
	private SearchAdapter adapter;
	/**
	 * Null when the launching Intent has no "Keyword" extra; a search from the text box overwrites
	 * it before startSearch reads it again.
	 */
	private String keyword = null;
	/**
	 * Becomes true while parsing server JSON if any entry has IsPay "1", and is reset to false
	 * before each text-box search; playEntity passes it to the membership check when the whole
	 * list is played.
	 */
	private boolean payRequired = false;
	
	SearchUrlTask playTask=null;
	/**
	 * Kept so startSearch can cancel a search that is still running before it starts the next one.
	 */
	SearchDetailTask searchTask = null;

	 /**
     * Get the playback service
     */
    final PlaybackManager getPlayerService() {
    	return StoryApplication.getInstance().getPlayerProxy();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached before initViews and startSearch because playEntity and the adapter's getView
		// read it.
		application = StoryApplication.getInstance();
		setContentView(R.layout.tabcategory);
		appParams="appid=" + getString(R.string.mac_app_id);
		
    	// The order matters: the keyword must be read before startSearch puts it in the title and
    	// the request, and initViews must run first because startSearch writes to titleLabel.
    	readIntentKeyword();
		initViews();
		startSearch();
	}
	
	/**
	 * 读取Intent里面的参数
	 */
	private void readIntentKeyword() {
		Intent intent = getIntent();
		keyword=intent.getStringExtra("Keyword");
	}
	
	private void initViews() {		
		listLayout =(LinearLayout)findViewById(R.id.linearLayout3);
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);  
		// The negative top margin of 10 pixels pulls the list up under the header, with 8 pixels
		// of padding left and right.
		params.setMargins(8, -10, 8, 0);
		listLayout.setLayoutParams(params); //使用layoutParams设置控件的Height和width
		
		searchLayout =(LinearLayout)findViewById(R.id.linearLayoutSearch);
		searchLayout.setVisibility(View.VISIBLE);
		titleLabel = (TextView)findViewById(R.id.labTitle);
		keywordEdit=(EditText)findViewById(R.id.txtKeyword);
		backButton = (Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		
		searchTextButton = (Button)findViewById(R.id.btnSearchtext);
		searchTextButton.setOnClickListener(this);
		searchButton=(Button)findViewById(R.id.btnSearch);
		// The separate search button stays hidden, so text searches go through btnSearchtext only.
		searchButton.setVisibility(View.GONE);
		speakButton=(Button)findViewById(R.id.btnspeak);
		speakButton.setOnClickListener(this);

		listView = (XListView) findViewById(R.id.listView1); 
		
		listView.setRefreshEnabled(false); // 不允许下拉刷新
		listView.setLoadMoreEnabled(false); // 不允许滚动加载
		// Row taps go to SearchResultClickListener, which is given this activity.
		listView.setOnItemClickListener(new SearchResultClickListener(this));
		listView.setVisibility(View.VISIBLE);
	
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// getView reads favorite, download and playlist state from the application on every bind,
		// so redrawing here shows changes made on other screens.
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
		com.e.a.a_2.b(this);
		
	}
	@Override
	protected void onPause(){
		super.onPause();
		com.e.a.a_2.a(this);
	}
	
    void playEntity(MediaEntity media) {
		// Installs an empty Playlist when the player has none or an empty one, so the calls below
		// always have a list to work on.
		if ((getPlayerService().getPlayList() == null || getPlayerService().getPlayList().size() < 1)) {
			Playlist list = new Playlist();
			application.getPlayerProxy().setPlayList(list);
		}
		
    	application.getPlayerProxy().setPlayList(getPlayerService().getPlayList());
    	// In add-play mode only this media is appended, checked against its own IsPay flag with
    	// mode 0. Otherwise every listed result replaces the playlist, checked against payRequired
    	// with mode 1.
    	if(AppHelper.isAddPlayMode(this)){
    		if(AppHelper.checkMembershipAccess(this, media.isPay.equals("1"), 0)){
    			getPlayerService().addTrack(media);
    			// The media is marked as the selected entry and playback is moved to it before
    			// play() starts.
    			getPlayerService().getPlayList().selectEntity(media);
    			getPlayerService().skipTo(media);
    			application.getPlayerProxy().play();
            	 Intent intent = new Intent(this, TabPlaying.class);
            	 startActivity(intent);
    		}
    	} else{
    		if(AppHelper.checkMembershipAccess(this, payRequired, 1)){
    			// Uses the adapter's whole list, so playback can go on through the other search
    			// results.
    			List<MediaEntity> medias = adapter.getMedias();
    			getPlayerService().setPlayList(new Playlist(medias));
    			getPlayerService().getPlayList().selectEntity(media);
    			getPlayerService().skipTo(media);
    			application.getPlayerProxy().play();
            	 Intent intent = new Intent(this, TabPlaying.class);
            	 startActivity(intent);
    		}
    	}

	}
	
	private void startSearch() {
		titleLabel.setText("搜索\"" + keyword + "\"");
		// Cancelling the old task stops its onPostExecute from running, so a late reply for an
		// earlier keyword cannot replace the new results.
		if (searchTask != null
				&& searchTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			searchTask.cancel(true);
		}
		searchTask = new SearchDetailTask();
		// The loading indicator is shown with the task attached; each path of
		// SearchDetailTask.showResult ends with AppHelper.dismissLoading().
		AppHelper.showLoadingTask(this, R.string.alert_wait, searchTask);
		StoryRequest request = new StoryRequest();
		request.action = "SearchStorys";
		// Argument 0 is the number 0 and argument 1 is the keyword; executeRequest reads getArg(1)
		// as the keyword for the fallback search.
		request.addArg(0);
		request.addArg(keyword);
		searchTask.execute(request);	
	}
	
	private void showResults(List<MediaEntity> medias) {
		// Before any adapter is set this is null and a new SearchAdapter is created. Later the
		// wrapped SearchAdapter is taken out and reused, with only its list swapped.
		HeaderViewListAdapter headapter = (HeaderViewListAdapter) listView.getAdapter();
		if (headapter != null)
			adapter = (SearchAdapter) headapter.getWrappedAdapter();
		if (adapter == null) {
			adapter = new SearchAdapter(medias);
			listView.setAdapter(adapter);
		} else {
			adapter.setMedias(medias);
			adapter.notifyDataSetChanged();
		}
		// Scrolls back to the first row so each new result set is shown from the top.
		if (adapter.getCount() > 0)
			listView.setSelection(0);
		// An empty result still replaces the old rows, leaving the list blank, and then shows the
		// empty-list toast.
		if(medias.size()<=0) {
			AppHelper.showToastResId(this, R.string.list_is_empty, Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onClick(View v) {
		// 事件源
		int id = v.getId();
		switch (id) {
		   case R.id.btnspeak:
				// Clears any missing-keyword error left from an earlier text search.
				keywordEdit.setError(null);	
				com.iflytek.f.a_2 recognizer = new com.iflytek.f.a_2(TabSearch.this, appParams);
				recognizer.a("sms", "ptt=0", null);
				recognizer.a(speechListener);
				recognizer.show();
		      break;
		   case R.id.btnBack:
			   finish(); // 关闭Activity
			break;
		   case R.id.btnSearchtext:
			   //检查是否填写了关键词
			   if(keywordEdit.getText().length() <= 0){
				    keywordEdit.setError(getString(R.string.alert_miss_input));
				}else{
					keyword=keywordEdit.getText().toString();
					// Cleared so the paid flag from the previous results does not carry over to
					// the new keyword.
					payRequired = false;
					startSearch();
				}
			     break;
		   default:
			break;
		}
	}
	/**
	 * 捕捉回退按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// The back key goes through the same path as the back button, which finishes the
				// activity; the key event is then still passed to super.
				onClick(backButton);
				break;
			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	//初始化选项菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item id is the string resource id itself, which is what onOptionsItemSelected
		// matches on.
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit)
				.setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}
	
	// 响应选项菜单
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
			break;
		default:

			break;
		}
		// Reports every menu item as handled, including unknown ones.
		return true;
	}

	class SearchDetailTask extends AsyncTask<StoryRequest, Object, ResultHolder> {
		final TabSearch host = TabSearch.this;
		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return executeRequest(params);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			showResult(result);
		}

		/**
		 * Runs on the background thread. result is read right after postRequest returns, so
		 * whatever the callback wrote into it decides whether the fallback runs.
		 */
		protected ResultHolder executeRequest(StoryRequest... params) {
			StoryRequest request = params[0];
			ResultHolder result = new ResultHolder();
			HttpApi serverApi = new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			serverApi.postRequest(request, new SearchDetailCallback(this, result));
			// Falls back when the reply is null or at most two characters after trimming. For
			// example "[]" or "{}" (length 2) triggers the search-engine query, while a full JSON
			// object does not.
			if(result.message == null || result.message.trim().length() <= 2){
				SearchProvider provider = new SogouSearchProvider();
				// Argument 1 is the keyword that startSearch added.
				String url = provider.buildSearchUrl((String) request.getArg(1));
				serverApi.getRequest(url, new SearchListCallback(this, result, provider));
			}
			return result;
		}

		protected void showResult(ResultHolder result) {
			// Checked in order: an error item shows its message, then a ready list in payload is
			// shown as is, and only then is the raw message parsed as JSON.
			if (result.item != null) {
				AppHelper.showToast(TabSearch.this, result.item.message,
						Toast.LENGTH_LONG);
			} else if (result.payload != null) {
				List<MediaEntity> medias = (List<MediaEntity>) result.payload;
				showResults(medias);
			} else {
				if(result.message!=null){
					List<MediaEntity> medias = new ArrayList<MediaEntity>();
					try{
						org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
						// The reply must be an object with a "ReturnList" array. Numeric fields
						// are read through toString and parseInt, so they are accepted as JSON
						// numbers or as strings.
						org.json.simple.JSONObject jsonObj = (org.json.simple.JSONObject) parser.parse(result.message);
						org.json.simple.JSONArray returnList = (org.json.simple.JSONArray) jsonObj.get("ReturnList");
						for (int i = 0; i < returnList.size(); i++) {
							org.json.simple.JSONObject m = (org.json.simple.JSONObject) returnList.get(i);
							MediaEntity entity = new MediaEntity();
							entity.mediaId = (String) m.get("MediaID");
							entity.categoryId = Integer.parseInt(m.get("CategoryId")
									.toString());
							entity.title = (String) m.get("Title");
							entity.tag = (String) m.get("Tag");
							entity.author = (String) m.get("Author");
							entity.album = (String) m.get("Album");
							entity.format = (String) m.get("Format");
							entity.size = Integer.parseInt(m.get("Size").toString());
							entity.duration = Integer.parseInt(m.get("Duration")
									.toString());
							entity.hits = Integer.parseInt(m.get("Hits").toString());
							entity.errors = Integer.parseInt(m.get("Errors")
									.toString());
							entity.hasSubTitle = (String) m.get("HasSubTitle");
							entity.subTitle = (String) m.get("SubTitle");
							entity.isPay = (String) m.get("IsPay");
							// A single paid entry marks the whole result list as needing
							// membership for list playback.
							if(entity.isPay.equals("1")){
								payRequired = true;
							}
							entity.growCount = Integer.parseInt(m.get("GrowCount")
									.toString());
							entity.playCount = Integer.parseInt(m.get("PlayCount")
									.toString());
							entity.goodCount = Integer.parseInt(m.get("GoodCount")
									.toString());
							entity.disCount = Integer.parseInt(m.get("DisCount")
									.toString());
							entity.info = (String) m.get("Info");
							entity.downCount = Integer.parseInt(m.get("DownCount")
									.toString());
							entity.favoriteCount = Integer.parseInt(m.get("FavoriteCount")
									.toString());
							entity.url = (String) m.get("Url");
							entity.bigPic = (String) m.get("BigPic");
							entity.middlePic = (String) m.get("MiddlePic");
							entity.smallPic = (String) m.get("SmallPic");
							medias.add(entity);
						}
						// Rows are shown only after every entry has been built; on a
						// ParseException the old list stays and an error toast appears instead.
						showResults(medias);
					}catch(org.json.simple.parser.ParseException e){
						AppHelper.logException(e);
						AppHelper.showToastResId(TabSearch.this,
								R.string.error_parsejson_fail,
								Toast.LENGTH_LONG);
					}
				}
			}	
			// Reached on every branch, so the loading indicator opened in startSearch is closed
			// whichever result came back.
			AppHelper.dismissLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}	

	/**
	 * Fetches the url of the MediaEntity passed as argument 0 and, if SearchUrlCallback supplies
	 * an entity in payload, plays it through playEntity.
	 */
	class SearchUrlTask extends AsyncTask<StoryRequest, Object, ResultHolder> {
		final TabSearch host = TabSearch.this;
		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return executeRequest(params);
		}

		@Override
		protected void onPostExecute(ResultHolder result) {
			showResult(result);
		}

		protected ResultHolder executeRequest(StoryRequest... params) {
			StoryRequest request = params[0];
			ResultHolder result = new ResultHolder();
			// No server host is given here; the request goes straight to entity.url.
			HttpApi serverApi = new HttpApi();
			MediaEntity entity = (MediaEntity) request.getArg(0);
			serverApi.getRequest(entity.url, new SearchUrlCallback(this, result, entity));
			return result;
		}

		protected void showResult(ResultHolder result){
			if (result.item != null) {
				AppHelper.showToast(TabSearch.this, result.item.message,
						Toast.LENGTH_LONG);
			} else if (result.payload != null) {
				MediaEntity entity = (MediaEntity) result.payload;
				playEntity(entity);
			} else {
				// Neither an error nor an entity came back, so a toast says that this
				// search-engine media may be out of date and no longer work.
				AppHelper.showToast(TabSearch.this, "播放失败，该媒体来源于搜索引擎，可能已经过时失效", Toast.LENGTH_LONG);
			}	
			AppHelper.dismissLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}		
	/**
	 * Builds rows from the item_playing layout for a list of MediaEntity, reusing recycled views
	 * through ViewHolder.
	 */
	protected class SearchAdapter extends BaseAdapter {
		final TabSearch host = TabSearch.this;
		private List<MediaEntity> medias;
		private int position = 0;
		private LayoutInflater mInflater; 

		public SearchAdapter(List<MediaEntity> items) {
			medias = items;
			mInflater =getLayoutInflater();
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return medias == null ? 0 : medias.size();
		}

		@Override
		public Object getItem(int position) {
			Object result = null;
			// A position past the end returns null instead of throwing.
			if (position < medias.size())
				result = medias.get(position);
			return result;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}
		
		public void setMedias(List<MediaEntity> medias) {
			this.medias = medias;
		}
		
		public List<MediaEntity> getMedias() {
			return medias;
		}
		
		private View.OnTouchListener touchListener = new StoryTouchListener(this);
		View openedToolbar = null;
		Button openedButton = null;
		private View.OnClickListener clickListener = new StoryClickListener(this);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			MediaEntity item = medias.get(position);
			// Views are looked up and listeners attached only when a row is first inflated. The
			// shared listeners find their row through the tags that are set again on every bind
			// below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_playing, null);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.durationText = (TextView) convertView.findViewById(R.id.labdurable);
				holder.iconImage = (AutoImageView) convertView
						.findViewById(R.id.imgIcon);  
				holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);    
				holder.infoText = (TextView) convertView
						.findViewById(R.id.textInfo);   
				holder.totalText = (TextView) convertView
						.findViewById(R.id.textTotal); 
				holder.downButton =  (Button) convertView.findViewById(R.id.btnDown); 
				holder.downButton.setOnClickListener(clickListener);
				holder.downLayout =  (LinearLayout) convertView.findViewById(R.id.btn_lin); 
				holder.downLayout.setOnClickListener(clickListener);
				holder.downIconButton = (Button) convertView.findViewById(R.id.btn_Down);
				holder.downIconButton.setOnClickListener(clickListener);
				holder.downIconButton.setOnTouchListener(touchListener);
				holder.addButton = (Button) convertView.findViewById(R.id.btn_add);
				holder.addButton.setOnClickListener(clickListener);
				holder.addButton.setOnTouchListener(touchListener);
				holder.favoriteButton = (Button) convertView.findViewById(R.id.btnFavorite);
				holder.favoriteButton.setOnClickListener(clickListener);
				holder.favoriteButton.setOnTouchListener(touchListener);
				holder.storyMediasButton = (Button) convertView.findViewById(R.id.btnStoryMedias);
				holder.storyMediasButton.setOnClickListener(clickListener);
				holder.storyMediasButton.setOnTouchListener(touchListener);
				if(holder.iconImage.getListener() == null){
					holder.iconImage.setListener(new StoryRefreshListener(this));
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			View toolbar = convertView.findViewById(R.id.toolbar);
			// Hidden on every bind so a recycled view does not keep an expanded toolbar from the
			// row it showed before.
			toolbar.setVisibility(View.GONE);
			
			// downButton and downLayout carry the row view as their tag, while the other buttons
			// carry the MediaEntity.
			holder.downButton.setTag(convertView);
			holder.downLayout.setTag(convertView);
			holder.storyMediasButton.setTag(item);
			holder.favoriteButton.setTag(item);
			holder.downIconButton.setTag(item);
			holder.addButton.setTag(item);

			holder.titleText.setText(item.title);
			holder.durationText.setText(StringUtil.formatDuration(item.duration));
			holder.infoText.setText(item.author);
			// The goodCount value is formatted into the category_total string resource.
			holder.totalText.setText(String.format(getResources().getString(R.string.category_total),  item.goodCount));
			// growCount is shown as the star rating.
			holder.ratingBar.setRating((float)item.growCount);
			if(item.smallPic!=null&&item.smallPic.startsWith("http://")){
				holder.iconImage.setImageUrl(item.smallPic);
	  			holder.iconImage.loadImage();
			} else {
				holder.iconImage.setImageResource(R.drawable.ico_default_story);
			}

			if (application.isFavorite(item.mediaId)) {
				holder.favoriteButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_fav_1),
								null, null);
			} else {
				holder.favoriteButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_fav_0),
								null, null);
			}
			
			// Downloaded and still-downloading media both show the filled download icon.
			if (application.isDownloaded(item.mediaId) || application.isDownloading(item.mediaId)) {
				holder.downIconButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_download_1),
								null, null);
			} else {
				holder.downIconButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_download_0),
								null, null);
			}
			
			if (application.isInPlayList(item.mediaId)) {
				holder.addButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_add_1),
								null, null);
			} else {
				holder.addButton
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								getResources().getDrawable(
										R.drawable.ico_add_0),
								null, null);
			}
			
			if(toolbar.getVisibility()==View.VISIBLE) {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more_1);
			}
			else {
				holder.downButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			
			
			return convertView;
		}

		private class ViewHolder {
			TextView titleText;
			TextView durationText;
			AutoImageView iconImage;
			RatingBar   ratingBar;
			TextView infoText;
			TextView totalText;
			Button downButton;
			LinearLayout downLayout;
			Button downIconButton;
			Button addButton;
			Button storyMediasButton;
			Button favoriteButton;
		}
	}

}
