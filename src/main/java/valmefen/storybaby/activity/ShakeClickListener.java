/*
 * Handles taps on the buttons in a ShakeView story row, dispatching on the view id. The expand
 * buttons keep at most one row toolbar open, tracked in owner.openedToolbar and openedButton. The
 * download, add, favorite and episode buttons read the row's MediaEntity from the button tag and
 * act through ShakeView's app, player and activity calls. Download runs a fixed chain of checks
 * (already downloaded or queued, active hours, daily limit, file on disk) before queuing the
 * entity and starting DownloadService1.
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

class ShakeClickListener implements View.OnClickListener {
	final ShakeView.StoryAdapter owner;
	
	ShakeClickListener(ShakeView.StoryAdapter itemHolder) {
		owner = itemHolder;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// btn_lin has no statements or break, so it falls through and shares btnDown's toggle.
		case R.id.btn_lin:
			// 点击简介，展开或收缩
		case R.id.btnDown:
			// 点击简介，展开或收缩
			if(owner.openedToolbar != null && owner.openedToolbar.getVisibility() == View.VISIBLE){
				// Any open toolbar is collapsed first, including this row's own, which the GONE
				// branch below then recognises.
				owner.openedToolbar.setVisibility(View.GONE);
				owner.openedButton.setBackgroundResource(R.drawable.ico_point_more);
			}
			// For these buttons the tag is the row view, not a MediaEntity; the toolbar and
			// btnDown are looked up inside it.
			View view = (View)v.getTag();
			View toolbar = view.findViewById(R.id.toolbar);
			Button button = (Button)view.findViewById(R.id.btnDown);
			if (toolbar.getVisibility() == View.GONE){
				// A toolbar that is GONE but still tracked was just collapsed above. Tapping the
				// open row therefore closes it and clears tracking instead of reopening it.
				if(owner.openedToolbar != null && owner.openedToolbar == toolbar){
					owner.openedToolbar = null;
					owner.openedButton = null;
					break;
				}
				toolbar.setVisibility(View.VISIBLE);
				button.setBackgroundResource(R.drawable.ico_point_more_1);
				owner.openedToolbar = toolbar;
				owner.openedButton = button;
			} else {
				// Reached when the toolbar is visible but untracked; it is hidden and tracking is
				// left unchanged.
				toolbar.setVisibility(View.GONE);
				button.setBackgroundResource(R.drawable.ico_point_more);
			}
			break;
		case R.id.btn_Down:
			// 点击下载按钮，下载音频
			MediaEntity downloadEntity = (MediaEntity) v.getTag();
			// An entity already downloaded or queued only gets its icon and a toast, so a repeated
			// tap queues nothing.
			if(owner.shakeView.app.isDownloaded(downloadEntity.mediaId)
					|| owner.shakeView.app.isDownloading(downloadEntity.mediaId)){
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_download_1), null, null);
				AppHelper.showToast(owner.shakeView, new StringBuilder(String.valueOf(downloadEntity.title))
				.append(owner.shakeView.getString(R.string.alert_downloaded))
				.toString(),
						Toast.LENGTH_SHORT);
				break;
			}

			((Button)v).setCompoundDrawablesWithIntrinsicBounds(
					null, owner.shakeView.getResources().getDrawable(R.drawable.ico_download_1), null, null);
			String url = downloadEntity.url;
			// The alert fills {0} and {1} in the message with the start and end hours of the
			// blocked range.
			if(owner.shakeView.app.isInActiveHours()){
				AppHelper.showAlert(owner.shakeView, 
						owner.shakeView.getString(R.string.alert_fastigium_nodownload)
						.replace("{0}", String.valueOf(StoryApplication.rangeStartHour))
						.replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
				break;
			}
			// Example: with freeDownloadPerDay 3 and three downloads counted today, 3 >= 3 shows
			// the limit alert and blocks a fourth.
			if(owner.shakeView.app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay){
				AppHelper.showAlert(owner.shakeView, owner.shakeView.getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
				break;
			}
			String fileName = FileUtil.buildFileName(downloadEntity);
			// Checks the file built from the entity's name under storagePath, catching a file
			// already on disk even after the app-level checks passed.
			File storyFile = new File(AppHelper.storagePath + fileName);
			if(storyFile !=null && storyFile.exists()){
				AppHelper.showToast(owner.shakeView, downloadEntity.title + " 已下载", Toast.LENGTH_SHORT);
				break;
			}
			
			// The entity is queued with the app before the service start request, so it is already
			// listed when the service handles the intent.
			owner.shakeView.app.addDownloading(downloadEntity);
			Intent event = new Intent(owner.shakeView, DownloadService1.class);
			event.setAction(String.valueOf(110));
			owner.shakeView.startService(event);
			AppHelper.showToast(owner.shakeView, "成功将 " + downloadEntity.title + " 加入下载列表", Toast.LENGTH_SHORT);
			
			break;
		case R.id.btn_add:
			// 点击加入列表
			MediaEntity entity = (MediaEntity) v.getTag();

			if (owner.shakeView.app.isInPlayList(entity.mediaId)) {
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_add_1), null, null);
				AppHelper.showToast(owner.shakeView, entity.title + " 已经加入播放列表",
						Toast.LENGTH_SHORT);
				break;
			}

			((Button)v).setCompoundDrawablesWithIntrinsicBounds(
					null, owner.shakeView.getResources().getDrawable(R.drawable.ico_add_1), null, null);

			// A missing or empty player playlist is replaced by a new Playlist on the player proxy
			// before the track is added.
			if(owner.shakeView.getPlayer().getPlayList() == null || owner.shakeView.getPlayer().getPlayList().size() < 1){
				Playlist list = new Playlist();
				owner.shakeView.app.getPlayerProxy().setPlayList(list);
			}
			owner.shakeView.getPlayer().addTrack(entity);
			AppHelper.showToast(owner.shakeView,
					"成功将 " + entity.title + " 加入播放列表",
					Toast.LENGTH_SHORT);
			break;
		case R.id.btnFavorite:
			// Toggles the favorite: removal is by field mediaId, addition takes the whole entity.
			MediaEntity favorited = (MediaEntity)v.getTag();
			if(owner.shakeView.app.isFavorite(favorited.mediaId)){
				owner.shakeView.app.removeFavorite(favorited.mediaId);
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
			} else {
				owner.shakeView.app.addFavorite(favorited);
				((Button)v).setCompoundDrawablesWithIntrinsicBounds(
						null, owner.shakeView.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
			}
		
			break;
		case R.id.btnStoryMedias:
			// 点击显示故事分集列表
			MediaEntity storyEntity = (MediaEntity) v.getTag();

			// Only the entity's mediaId is passed, under the "MediaId" extra.
			Intent stintent = new Intent(owner.shakeView, StoryMedias.class);
			stintent.putExtra("MediaId", storyEntity.mediaId);
			owner.shakeView.startActivity(stintent);
			break;
		}
	}
}
