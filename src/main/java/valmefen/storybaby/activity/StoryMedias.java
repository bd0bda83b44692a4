/*
 * Shows the details of one story media item, identified by the "MediaId" intent extra, and lets
 * the user favorite, share, report, download or play it. onCreate binds the views, then starts a
 * MediaLoader task that posts a request off the main thread. Its onPostExecute parses the JSON
 * reply into a MediaEntity, stores it in mediaEntity, fills the views through bindMediaInfo and
 * refreshes the tag grid. Each click handler that reads mediaEntity guards that read, because the
 * field stays null until loading succeeds. The loader fills tagList and TagAdapter reads it.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.StringUtil;

public class StoryMedias extends Activity implements OnClickListener {
	

	/**
	 * Taken from the intent extra in onCreate. It is used for the request, the favorite and
	 * download lookups and the report screen, so these work before mediaEntity is loaded.
	 */
	private String mediaId;

	private TextView titleLabel;
	private Button btnBack;
	private Button btnReportError,btnShareTo,btnLike, btnDown, btnPlay;
	private ImageView icoLike;
    private ImageView payIcon;
	private AutoImageView mediaIcon;
	private TextView titleText, ageText,categoryText, durationText,playCountText;
	private RatingBar ratingBar;
	private TextView goodCountText;
	private GridView tagGrid;
	private TextView infoText;
	private TagAdapter tagAdapter;

	/**
	 * Null until MediaLoader has parsed a full reply; a failed or unreadable reply leaves it null.
	 */
	private MediaEntity mediaEntity;
	private StoryApplication app;
	/**
	 * The adapter holds this same list object, so items added by the loader show up after
	 * notifyDataSetChanged.
	 */
	private ArrayList tagList=new ArrayList();
	/**
	 * Kept so that a new load can cancel one that is still running.
	 */
	MediaLoader loadTask=null;
	
	/**
	 * Looks the player up through the application singleton on every call instead of caching it.
	 */
	private PlaybackManager getPlayer() {
		return StoryApplication.getInstance().getPlayerProxy();
	}
	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storymedias);
		this.app = StoryApplication.getInstance();

		Bundle extras=getIntent().getExtras();
		// Without extras there is no media id to load, so the activity closes without binding
		// views or starting a load.
		if(extras==null){
			finish();
		}
		else{

			mediaId=extras.getString("MediaId");
			bindViews();
			loadMediaInfo();
		}
	}
	@Override
	protected void onResume() {
		// Refreshes the like icon on every resume, so a favorite changed on another screen shows
		// here. It uses mediaId, so it works before loading finishes, with the same two icons as
		// the btn_like toggle.
		if(app.isFavorite(mediaId))
			btnLike.setCompoundDrawablesWithIntrinsicBounds ( null, getResources().getDrawable(R.drawable.ico_fav_1), null, null);
		else
			btnLike.setCompoundDrawablesWithIntrinsicBounds ( null, getResources().getDrawable(R.drawable.ico_fav_0), null, null);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}

	/**
	 * One of these is picked at random for each tag cell in TagAdapter.getView.
	 */
	private static final int[] tagBackgrounds = { 
		R.drawable.storymedias_tag_bg_1,
		R.drawable.storymedias_tag_bg_2, 
		R.drawable.storymedias_tag_bg_3
		};
	/**
	 * 控件初始化
	 */
	private void bindViews() {
		titleLabel = (TextView) findViewById(R.id.labTitle);
		
		this.btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		
		
		this.btnReportError = (Button) findViewById(R.id.btn_reportError);
		btnReportError.setOnClickListener(this);
		
		btnShareTo = (Button) findViewById(R.id.btn_shareto);
		btnShareTo.setOnClickListener(this);
		
		btnLike = (Button) findViewById(R.id.btn_like);
		btnLike.setOnClickListener(this);
		
		btnDown = (Button) findViewById(R.id.btn_down);
		btnDown.setOnClickListener(this);
		btnPlay = (Button) findViewById(R.id.btn_play);
		btnPlay.setOnClickListener(this);
		payIcon=(ImageView)findViewById(R.id.iocPay);
		payIcon.setOnClickListener(this);
		icoLike = (ImageView) findViewById(R.id.ico_like);
		icoLike.setOnClickListener(this);

		mediaIcon = (AutoImageView) findViewById(R.id.imgIcon);
		titleText = (TextView) findViewById(R.id.textTitle);
		ageText=(TextView)findViewById(R.id.media_age);
		
		categoryText = (TextView) findViewById(R.id.textCategory);
		durationText = (TextView) findViewById(R.id.textDuration);
		playCountText = (TextView) findViewById(R.id.textPlayCount);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		goodCountText = (TextView) findViewById(R.id.textGoodCount);

		this.tagGrid = (GridView) findViewById(R.id.mGridView);
	    tagGrid.setSelector(new ColorDrawable(0)); //去掉点击时的黄色背景
	    tagAdapter=new TagAdapter(tagList);
	    tagGrid.setAdapter(tagAdapter);
		
        tagGrid.setOnItemClickListener(new StoryMediaItemClickListener(this)); 
		infoText = (TextView) findViewById(R.id.textInfo);
        
	}

	/**
	 * 绑定数据
	 */
	private void bindMediaInfo() {
		titleLabel.setText(mediaEntity.title);// 标签
		
		titleText.setText(mediaEntity.title);
        if(mediaEntity.middlePic!=null && mediaEntity.middlePic.startsWith("http://")){
            mediaIcon.setImageUrl(mediaEntity.middlePic);
            mediaIcon.loadImage();
        }
        else
        	mediaIcon.setImageResource(R.drawable.ico_categoryinfo);
        // Shows the numeric category id as it is, not a category name.
        categoryText.setText(String.valueOf(mediaEntity.categoryId));
		durationText.setText(StringUtil.formatDuration(mediaEntity.duration));
		playCountText.setText(String.valueOf(mediaEntity.playCount));
		// The rating bar is driven by growCount, not by goodCount.
		ratingBar.setRating(mediaEntity.growCount);
		goodCountText.setText(String.format(getResources().getString(R.string.category_total), mediaEntity.goodCount));
		infoText.setText(mediaEntity.info);
		// Only the exact string "1" marks a paid item; any other value hides the pay icon.
		if (mediaEntity.isPay.equals("1"))
		{    //给付费进行提示
			payIcon.setVisibility(View.VISIBLE);;
		} else {
			payIcon.setVisibility(View.GONE);
		}
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only reports a good count; it does not change the favorite state or the like icon.
		case R.id.ico_like:
		{
			if(AppHelper.checkMediaNotNull(this, mediaEntity))
				app.reportGoodCount(mediaEntity.mediaId);
			
		}
		break;
		case R.id.btnBack:
			this.finish();
			break;		
		case R.id.btn_reportError: // 错误报告
			Intent intent = new Intent(this, ReportError.class);
			intent.putExtra("MediaId", mediaId);
			startActivity(intent);
			break;
		case R.id.btn_shareto: // 分享
			if (AppHelper.isRapidClick()) return ;
			Intent share = new Intent(StoryMedias.this,
					ShareView.class);
			// The share screen opens even before loading finishes, just without the content and
			// image extras.
			if (mediaEntity != null) {
				share.putExtra("content", "我在宝宝故事听到一个很好的故事，推荐给你听听"
						+ mediaEntity.title);
				share.putExtra("ShareMedia", mediaEntity.bigPic);
			}
			startActivity(share);
			break;
		case R.id.btn_like: // 喜欢
			if (AppHelper.checkMediaNotNull(this, mediaEntity)) {
				// Toggles the favorite: a favorite is removed and shows ico_fav_0, anything else
				// is added and shows ico_fav_1.
				if (app.isFavorite(mediaEntity.mediaId)) {
					app.removeFavorite(mediaEntity.mediaId);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds ( null, getResources().getDrawable(R.drawable.ico_fav_0), null, null);
				} else {
					app.addFavorite(mediaEntity);
					((Button)v).setCompoundDrawablesWithIntrinsicBounds ( null, getResources().getDrawable(R.drawable.ico_fav_1), null, null);
				}
			}
			break;
		case R.id.btn_down: // 下载
			if (AppHelper.checkMediaNotNull(this, mediaEntity)) {
				//----存储卡失效
				if (!AppHelper.isSdCardAvailable()) {
					AppHelper.showToastResId(this,
							 R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
					return;
				}
				// The checks run in a fixed order, each returning early: SD card, already
				// downloaded or queued, active hours, daily limit, membership, then an existing
				// local file.
				if (app.isDownloaded(mediaId) || app.isDownloading(mediaId)) {
					AppHelper.showToast(this, mediaEntity.title
							+ getString(R.string.alert_downloaded),
							Toast.LENGTH_SHORT);
					return;
				}
				String url = mediaEntity.url;
				// The {0} and {1} placeholders are replaced with the hour bounds; for example,
				// with bounds 18 and 22 the text reads "18" and "22" in those places.
				if (app.isInActiveHours()) {
					AppHelper.showAlert(
							StoryMedias.this,
							getString(R.string.alert_fastigium_nodownload).replace("{0}", String.valueOf(StoryApplication.rangeStartHour)).replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
					return;
				}
				// The count is compared with >=, so with a limit of 5 the sixth download of the
				// day is refused once 5 are counted.
				if (app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {
					AppHelper.showAlert(this, getString(
							R.string.alert_download_restricted, (StoryApplication.freeDownloadPerDay)));
					return;
				}
				// -------------判断用户权限
				if (AppHelper.checkMembershipAccess(this, mediaEntity.isPay
						.equals("1"), 0)) {
					AppHelper.logDebug("GO Download:"
							+ mediaEntity.title + "," + url);
					// 取出下载文件名
					String fileName = FileUtil
							.buildFileName(mediaEntity);
					// 判断本地文件是否存在
					File file = new File(
							AppHelper.storagePath
									+ fileName);
					// Catches a file already on storage under the built name even when the app's
					// download lists do not know it.
					if (file.exists()) { 
						AppHelper.showToast(this, mediaEntity.title+" 已下载", Toast.LENGTH_SHORT);
					} else {
						// 加入下载中列表
						app.addDownloading(mediaEntity);
						// 开启服务
						Intent downloadIntent = new Intent(this, DownloadService1.class);
						downloadIntent.setAction(String.valueOf(110));
						startService(downloadIntent);
						//同时提示
						AppHelper.showToast(this, "成功将 "+ mediaEntity.title + " 加入下载列表", Toast.LENGTH_SHORT);
					}
				}
			}
			break;
		case R.id.btn_play: // 播放
			if (AppHelper.checkMediaNotNull(this, mediaEntity)) {
				if (AppHelper.checkMembershipAccess(this, mediaEntity.isPay
						.equals("1"), 0)) {
					    // Installs an empty Playlist when the player has none or an empty one, so
					    // the calls below have a list to work on.
					    if (getPlayer().getPlayList()==null||getPlayer().getPlayList().size()<1)
					    {
					    	 Playlist mlist=new Playlist();
						     app.getPlayerProxy().setPlayList(mlist); 	
					    }
				       	app.getPlayerProxy().setPlayList(getPlayer().getPlayList());
					    getPlayer().addTrack(mediaEntity);
						getPlayer().getPlayList().add(mediaEntity);
					    // Jumps to this entity before play() so that playback starts on it rather
					    // than on the current track.
					    getPlayer().skipTo(mediaEntity);
				    	app.getPlayerProxy().play();
				    	AppHelper.showToast(this, "成功将 "+ mediaEntity.title + " 加入播放列表", Toast.LENGTH_SHORT);
				}
		 	}
			break;
		case R.id.btnIsPlaying:
			startActivity(new Intent(this, TabPlaying.class));
			break;
		}

	}
 
	/**
	 * 读取故事单集信息
	 */
	private void loadMediaInfo() {
		// Cancels a load still running so that two replies cannot both bind the views.
		if (loadTask != null && loadTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			loadTask.cancel(true);
		}
		loadTask = new MediaLoader();
		// The loading dialog is given the task before it executes; showResult dismisses it.
		AppHelper.showLoadingTask(this, R.string.alert_wait, loadTask);

		StoryRequest request = new StoryRequest();
		// The request carries the media id, then a field list, as its two arguments in that order.
		request.action = "GetStoryMediasExtInfo";// command
		request.addArg(mediaId);
		request.addArg("*,@MiddlePic");
		loadTask.execute(request);
	}

	// ================================================================================================

	class MediaLoader extends AsyncTask<StoryRequest, Integer, ResultHolder> {
		final StoryMedias storyMedias = StoryMedias.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... arg0) {
			// Get the latest update from network
			return request(arg0);
		}
		@Override
		protected void onPostExecute(ResultHolder result) {
			showResult(result);
		}
      
		/**
		 * Runs on the background thread. The callback is handed the empty result to fill, and the
		 * result is returned as soon as postRequest returns.
		 */
		protected ResultHolder request(StoryRequest... params) {
			StoryRequest request = params[0];
			ResultHolder result = new ResultHolder();
			String httpUrl = StoryApplication.getInstance().getHttpServerHost();
			HttpApi client = new HttpApi(httpUrl);
			client.postRequest(request, new StoryMediasRequestCallback(this, result));
			return result;
		}

		protected void showResult(ResultHolder result) {
			// A non-null item carries a message to toast instead of data, and parsing is skipped.
			if (result.item != null) {
				AppHelper.showToast(StoryMedias.this, result.item.message,Toast.LENGTH_LONG);
			} else {
				String json = result.message;
				try {
					JSONParser jp = new JSONParser();
					JSONObject jo = (JSONObject) jp.parse(json);
					// The media fields sit under the "ReturnObj" key of the reply.
					jo = (JSONObject) jo.get("ReturnObj");
					
					MediaEntity media = new MediaEntity();
					media.mediaId = (String) jo.get("MediaID");
					// Numbers go through toString and parseInt, so a JSON number such as 120 (a
					// Long in json-simple) or the string "120" both yield 120. A missing key or a
					// non-numeric value throws and lands in the catch below.
					media.categoryId = Integer
							.parseInt(jo.get("CategoryId").toString());
					media.title = (String) jo.get("Title");
					media.tag = (String) jo.get("Tag");
					media.author = (String) jo.get("Author");
					media.album = (String) jo.get("Album");
					media.format = (String) jo.get("Format");
					media.size = Integer.parseInt(jo.get("Size")
							.toString());
					media.duration = Integer.parseInt(jo.get("Duration")
							.toString());
					media.hits = Integer.parseInt(jo.get("Hits")
							.toString());
					media.errors = Integer
							.parseInt(jo.get("Errors").toString());
					media.hasSubTitle = (String) jo.get("HasSubTitle");
					media.subTitle = (String) jo.get("SubTitle");
					media.isPay = (String) jo.get("IsPay");
					media.growCount = Integer.parseInt(jo.get(
							"GrowCount").toString());
					media.playCount = Integer.parseInt(jo.get(
							"PlayCount").toString());
					media.goodCount = Integer.parseInt(jo.get(
							"GoodCount").toString());
					media.disCount = Integer.parseInt(jo.get(
							"DisCount").toString());
					media.info = (String) jo.get("Info");
					media.downCount = Integer.parseInt(jo.get(
							"DownCount").toString());
					media.favoriteCount = Integer.parseInt(jo.get(
							"FavoriteCount").toString());
					media.url = (String) jo.get("Url");
					media.bigPic = (String) jo.get("BigPic");
					media.middlePic = (String) jo.get("MiddlePic");
					media.smallPic = (String) jo.get("SmallPic");
					
					// Tags are comma separated and empty pieces are dropped: "a,,b" adds "a" and
					// "b".
					String[] strs=jo.get("Tag").toString().split(",");
					for(int i=0;i<strs.length;i++){
						if(!TextUtils.isEmpty(strs[i]))
						 tagList.add(strs[i]);
					}
					// Assigned only after every field has parsed, so click handlers never see a
					// half-filled entity.
					mediaEntity=media;
					bindMediaInfo();
					tagAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					// On any parse failure the views keep their layout defaults and mediaEntity
					// keeps its previous value.
					AppHelper.logException(e);
				}

			}
			// The loading dialog is dismissed on every path, whether the request failed, parsed,
			// or could not be read.
			AppHelper.dismissLoading();
		}

	}

	/**
	 * 退出
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource id doubles as the item id, which onOptionsItemSelected matches.
		menu.add(0, R.string.optionmenu_exit, 10,
				R.string.optionmenu_exit).setIcon(
				R.drawable.btn_cancel_dl_0);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 选项菜单点击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
			break;
		}
		// Returns true for every item, including unmatched ones, so no item is passed on.
		return true;
	}
	
	/**
	 * 标签适配器
	 */
	protected class TagAdapter extends BaseAdapter {
		/**
		 * The same list object as tagList, not a copy.
		 */
		private List items ;
		public TagAdapter(List l){
			items=l;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an out-of-range position instead of throwing.
			return position < items.size() ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item=(String) items.get(position);
			View view = convertView;
			ViewHolder viewHolder = null;
			// A new cell is inflated only when none is recycled; the holder stored in its tag
			// saves repeated findViewById calls.
			if (view == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.simple_grid_item, null);
				viewHolder.titleView = (TextView) view.findViewById(R.id.itemText);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// A fresh Random on every bind means a tag's background color can change each time its
			// cell is rebound, for example while scrolling.
			Random random = new Random();
			int curRandom = random.nextInt(tagBackgrounds.length);
			viewHolder.titleView
					.setBackgroundResource(tagBackgrounds[curRandom]);
			viewHolder.titleView.setText(item);
			return view;
		}

		/**
		 * Caches the text view of a grid cell; it is stored as the cell's tag.
		 */
		private class ViewHolder {
			public TextView titleView;
		}
		
	}

}
