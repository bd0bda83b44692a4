/*
 * Handles clicks on the buttons of a story list row, each case picked by view id and reading its
 * data from the view tag: the toolbar toggle expects the row view there, the other buttons a
 * MediaEntity. The adapter's lastView and lastButton track the one expanded toolbar, so opening
 * another collapses it first. Download runs a chain of checks before registering the entity and
 * starting DownloadService1; add puts the entity on the player's playlist; favorite toggles the
 * app's favorite state; details opens StoryMedias. Button icons are swapped to show the result.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

/**
 * 媒体列表按钮区域的点击处理：下载、工具栏显示和隐藏、加入播放列表、收藏、详情
 */
class MediaButtonClickListener implements View.OnClickListener {
	final TabCityHot.StoryListAdapter owner;

	MediaButtonClickListener(
			TabCityHot.StoryListAdapter storyListAdapter) {
		this.owner = storyListAdapter;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 切换工具栏的显示和隐藏
		case R.id.btn_lin:
		case R.id.btnDown: {
			// Collapse whichever toolbar was expanded last, so at most one row shows its toolbar.
			if (this.owner.lastView != null
					&& this.owner.lastView.getVisibility() == View.VISIBLE) {
				this.owner.lastView.setVisibility(View.GONE);
				this.owner.lastButton
						.setBackgroundResource(R.drawable.ico_point_more);
			}

			View parent = (View) v.getTag();
			View toolbar = parent.findViewById(R.id.toolbar);
			Button btnShowmore = (Button) parent.findViewById(R.id.btnDown);

			if (toolbar.getVisibility() == View.GONE) {
				// If this toolbar is hidden only because the step above just collapsed it, the
				// click came from the open row's own button: it stays closed and the tracking is
				// cleared, which makes the button a toggle. Any other hidden toolbar is opened and
				// recorded.
				if (this.owner.lastView != null
						&& this.owner.lastView == toolbar) {
					this.owner.lastView = null;
					this.owner.lastButton = null;
				} else {
					toolbar.setVisibility(View.VISIBLE);
					btnShowmore
							.setBackgroundResource(R.drawable.ico_point_more_1);
					this.owner.lastView = toolbar;
					this.owner.lastButton = btnShowmore;
				}
			} else {
				// Reached when the toolbar was visible without being the tracked one; it is simply
				// hidden.
				toolbar.setVisibility(View.GONE);
				btnShowmore.setBackgroundResource(R.drawable.ico_point_more);
			}
			break;
		}

		// 处理下载按钮触发逻辑
		case R.id.btn_Down: {
			// The checks run in order, and each one ends the click: storage card missing, entity
			// already downloaded or downloading, inside the application's active hours, daily free
			// quota used up, target file already on disk.
			if (!FileUtil.isSdCardMounted()) {
				AppHelper.showToastResId(this.owner.tab.getParent(),
						R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
				return;
			}

			final MediaEntity entity = (MediaEntity) v.getTag();
			if (owner.tab.app.isDownloaded(entity.mediaId)
					|| owner.tab.app.isDownloading(entity.mediaId)) {

				@SuppressWarnings("deprecation")
				Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_download_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				AppHelper.showToast(this.owner.tab.getParent(), entity.title
						+ this.owner.tab.getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);

				 return;
			}
			final String url = entity.url;

			if (owner.tab.app.isInActiveHours()) {
				// The {0} and {1} placeholders of the alert text are filled with the start and end
				// hours of the blocked range.
				AppHelper.showAlert(owner.tab.getParent(), owner.tab.getString(
						R.string.alert_fastigium_nodownload)
						.replace("{0}", String.valueOf(StoryApplication.rangeStartHour))
						.replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
				return;
			}

			int count = owner.tab.app.getDownloadCountToday();
			// The limit applies once today's count equals it: with a quota of 3, the fourth
			// download of the day is refused.
			if (count >= StoryApplication.freeDownloadPerDay) {
				AppHelper.showAlert(owner.tab.getParent(),
						owner.tab.getString(R.string.alert_download_restricted,
								StoryApplication.freeDownloadPerDay));
				return;
			}

			AppHelper.logDebug("GO Download:" + entity.title + "," + url);
			// The icon switches to its done state before the file check below, so it already shows
			// that state if the check stops the download.
			Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_download_1);
			Button but = (Button) v;
			but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			String fileName = FileUtil
					.buildFileName(entity);
			File file = new File(
					AppHelper.storagePath + fileName);
			if (file.exists()) {
				AppHelper.showToast(owner.tab
						.getParent(), entity.title + " 已下载", Toast.LENGTH_SHORT);
				return;
			}
			// The entity is handed to the application before the service is started with action
			// "110".
			owner.tab.app.addDownloading(entity);
			Intent intent = new Intent(owner.tab,
					DownloadService1.class);
			intent.setAction(String.valueOf(110));
			owner.tab.startService(intent);

			AppHelper.showToast(this.owner.tab.getParent(), "成功将 " + entity.title
					+ " 加入下载列表", Toast.LENGTH_SHORT);
			break;
		}

		// 将项目加入播放列表
		case R.id.btn_add: {
			final MediaEntity entity = (MediaEntity) v.getTag();

			// 是否原先已加入列表
			if (this.owner.tab.app.isInPlayList(entity.mediaId)) {
				
				Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_add_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				AppHelper.showToast(this.owner.tab.getParent(), entity.title
								+ " 已经加入播放列表", Toast.LENGTH_SHORT);
				return;
			}
			
			Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_add_1);
			Button but = (Button) v;
			but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			
			// A player with no playlist, or an empty one, gets a new Playlist through the
			// application's player proxy before the track is added.
			if (this.owner.tab.getPlayer().getPlayList() == null
					|| this.owner.tab.getPlayer().getPlayList().size() < 1) {

				Playlist list = new Playlist();
				this.owner.tab.app
						.getPlayerProxy()
						.setPlayList(list);
			}
			this.owner.tab.getPlayer().addTrack(
					entity);

			AppHelper.showToast(this.owner.tab.getParent(), "成功将 " + entity.title
					+ " 加入播放列表", Toast.LENGTH_SHORT);

			break;
		}

		case R.id.btnFavorite: {
			final MediaEntity entity = (MediaEntity) v.getTag();
			// The icon shows the state after the toggle: ico_fav_1 once the entity is added,
			// ico_fav_0 once it is removed.
			if (this.owner.tab.app.isFavorite(entity.mediaId)) {
				this.owner.tab.app.removeFavorite(entity.mediaId);
				
				Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_fav_0);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				
			} else {
				this.owner.tab.app.addFavorite(entity);
				
				Drawable drawable = owner.tab.getResources().getDrawable(R.drawable.ico_fav_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				
			}
			break;
		}

		case R.id.btnStoryMedias: {
			MediaEntity entity = (MediaEntity) v.getTag();
			Intent intent = new Intent(this.owner.tab,
					StoryMedias.class);
			// The details screen receives the media id under the "MediaId" extra.
			intent.putExtra("MediaId", entity.mediaId);
			this.owner.tab.startActivity(intent);
			break;
		}

		}
	}

}
