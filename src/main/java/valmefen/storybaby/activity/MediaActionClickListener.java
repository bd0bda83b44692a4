/*
 * Handles clicks on the story list's row buttons: toggling a row's drop-down toolbar, queuing a
 * download, adding to the play list, toggling a favorite and opening the story's media page. The
 * toolbar toggles carry their row view in the tag, and the other buttons carry their MediaEntity.
 * The adapter's anchorView and actionButton record the open toolbar and its toggle button, and
 * every toggle click first collapses the recorded one, so at most one stays open.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

class MediaActionClickListener implements View.OnClickListener{
	final PageBabyLately.StoryListAdapter owner;

	MediaActionClickListener(PageBabyLately.StoryListAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
		case R.id.btnDown:
		case R.id.btn_lin:
			if (owner.anchorView != null) {//如果存在弹开工具条
				if (owner.anchorView.getVisibility()==View.VISIBLE) {//缩回去
					owner.anchorView.setVisibility(View.GONE);
					owner.actionButton.setBackgroundResource(R.drawable.ico_point_more);
				}
			}

			// The tag is the row view, so toolbar and btnDown are looked up inside the clicked
			// row. If the user clicks the open row again, the block above has just hidden it, so
			// here it is GONE and matches anchorView; the record is cleared instead of reopening
			// it. If the user clicks another row, the old toolbar is hidden and this one is opened
			// and recorded.
			View linBtn = (View)arg0.getTag();
			View toolbar = (View)linBtn.findViewById(R.id.toolbar);
			Button downButton = (Button)linBtn.findViewById(R.id.btnDown);
			if (toolbar.getVisibility() == View.GONE) { 
				//再次点击同一个按钮时，清除记录的工具条
				if (owner.anchorView != null && owner.anchorView == toolbar) {
					owner.anchorView = null; 
					owner.actionButton=null;
				} else {
					toolbar.setVisibility(View.VISIBLE);
					downButton.setBackgroundResource(R.drawable.ico_point_more_1);
					owner.anchorView = toolbar; //将toolbar和downButton记在StoryListAdapter的成员变量中
					owner.actionButton = downButton;
				} 
			}  
			else {
				// Reached for a visible toolbar that is not the recorded one; it is hidden without
				// touching the record.
				toolbar.setVisibility(View.GONE);
				downButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			break;
		case R.id.btn_Down:
			MediaEntity entity = (MediaEntity) arg0.getTag();  
			// Downloaded or downloading items show the pressed icon and only get a toast; others get
			// it once the checks pass.
			if(owner.lately.app.isDownloaded(entity.mediaId) || owner.lately.app.isDownloading(entity.mediaId) ) { 
				((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_download_1), null, null); 
				AppHelper.showToast(owner.lately, entity.title + owner.lately.getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);

			} else {
				String href = entity.url;
				// Checks run in order: active hours, then daily free limit, then VIP access for a
				// isPay of "1".
				if(owner.lately.app.isInActiveHours()) {
					AppHelper.showAlert(owner.lately, owner.lately.getString(R.string.alert_fastigium_nodownload).replace("{0}", String.valueOf(StoryApplication.rangeStartHour)).replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
				} else if(owner.lately.app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) { 
					AppHelper.showAlert(owner.lately, owner.lately.getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
				} else if(AppHelper.checkMembershipAccess(owner.lately, entity.isPay.equals("1"), 0)){  
					AppHelper.logDebug("GO Download:" + entity.title + "," + href);
					((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_download_1), null, null); 

					String fileName = FileUtil.buildFileName(entity);
					File newfile = new File(AppHelper.storagePath + fileName);
					// The entity is added to the application's downloading list before
					// DownloadService1 starts with action "110", and isDownloading reports it on
					// later clicks. A file already at storagePath plus the built name only gets a
					// toast.
					if(!newfile.exists()){
						owner.lately.app.addDownloading(entity); 
						Intent service = new Intent(owner.lately, DownloadService1.class); 
						service.setAction(String.valueOf(110));
						owner.lately.startService(service); 
						AppHelper.showToast(owner.lately, "成功将 " + entity.title + " 加入下载列表", Toast.LENGTH_SHORT);

					}else {
						AppHelper.showToast(owner.lately, entity.title + " 已下载", Toast.LENGTH_SHORT);
					}
				}
			}
			break;

		case R.id.btn_add: 
			entity = (MediaEntity) arg0.getTag();  

			// Paid items (isPay "1") must pass the membership check. If the check fails, nothing
			// else happens here and the icon stays as it was. The add icon shows _1 both when the
			// item is already listed and when it is newly added.
			if(AppHelper.checkMembershipAccess(owner.lately, entity.isPay.equals("1"), 0)) {

				// Add song to play-list
				if(owner.lately.app.isInPlayList(entity.mediaId)) {
					((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_add_1), null, null); 
					AppHelper.showToast(owner.lately, entity.title + " 已经加入播放列表", Toast.LENGTH_SHORT);
				} else {
					((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_add_1), null, null); 
					// A null or empty play list is replaced with a new Playlist through the player
					// proxy before addTrack, so the track goes into that fresh list.
					if(owner.lately.getPlayer().getPlayList()==null || owner.lately.getPlayer().getPlayList().size()<1){  
						//假设播放单为空,则设置
						Playlist list = new Playlist();
						owner.lately.app.getPlayerProxy().setPlayList(list); 
					}
					owner.lately.getPlayer().addTrack(entity);   
					AppHelper.showToast(owner.lately, "成功将 " + entity.title + " 加入播放列表", Toast.LENGTH_SHORT);
				}
			}
			break;

		case R.id.btnFavorite:
			entity = (MediaEntity) arg0.getTag(); 
			// Toggles the favorite in the application and sets the icon to the new state: _0 after
			// removal, _1 after adding.
			if(owner.lately.app.isFavorite(entity.mediaId) ) {
				owner.lately.app.removeFavorite(entity.mediaId); 
				((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_fav_0), null, null); 					    			 								
			} else {
				owner.lately.app.addFavorite(entity);
				((Button)arg0).setCompoundDrawablesWithIntrinsicBounds(null,owner.lately.getResources().getDrawable(R.drawable.ico_fav_1), null, null); 	
			}

			break;

		case R.id.btnStoryMedias:
			entity = (MediaEntity) arg0.getTag(); 

			Intent intent = new Intent(owner.lately, StoryMedias.class);
			// StoryMedias receives the media id under the "MediaId" extra.
			intent.putExtra("MediaId", entity.mediaId);
			owner.lately.startActivity(intent);
			break;

		default:
			break;
		}
	}
}
