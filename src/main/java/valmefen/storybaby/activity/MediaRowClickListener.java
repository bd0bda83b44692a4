/*
 * Click handler for every button in a TabMain media row, chosen by view id. The more and line
 * buttons toggle the row's toolbar, and the adapter tracks the single open one. Download and
 * add-to-playlist first pass a membership check in AppHelper, favorite toggles the app's favorite
 * set, and the details button opens StoryMedias. A download passes the already-downloaded,
 * active-hours, existing-file and daily-limit checks before the story is registered with the app
 * and DownloadService1 is started.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.util.Log;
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
 * Handles the row buttons of TabMain.MediaAdapter. Every case reads its data from the clicked
 * view's tag, so each button's tag must be set to the type cast here.
 */
class MediaRowClickListener implements View.OnClickListener {

	/**
	 * The holder remembers the one open toolbar and its toggle button (openedToolbar and
	 * openedButton), so at most one row's toolbar is open at a time.
	 */
	final TabMain.MediaAdapter holder;

	MediaRowClickListener(TabMain.MediaAdapter holder) {
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	// 改变图标
	case R.id.btn_lin:
	case R.id.btnDown:
		// Close the previously open toolbar first, so opening another row leaves only one visible.
		if (this.holder.openedToolbar != null
				&& this.holder.openedToolbar.getVisibility() == View.VISIBLE) {
			this.holder.openedToolbar.setVisibility(View.GONE);
			// openedButton is set and cleared together with openedToolbar, so it is non-null
			// whenever this branch runs.
			this.holder.openedButton
					.setBackgroundResource(R.drawable.ico_point_more);
		}
		// For btn_lin and btnDown the tag is the row view that contains the toolbar and btnDown.
		View view = (View) v.getTag();
		View toolbar = view.findViewById(R.id.toolbar);
		Button moreButton = (Button) view.findViewById(R.id.btnDown);
		// Example: row A is open and row B is tapped. A is closed above, and B is GONE and
		// untracked, so B opens and becomes tracked. Tapping A's button while A is open closes A
		// above, and since A is the tracked toolbar, tracking clears and A stays closed.
		if (toolbar.getVisibility() == View.GONE) {
			// The row was GONE only because it was just closed above, so this tap closes it and
			// clears the tracking instead of reopening it.
			if (this.holder.openedToolbar != null
					&& this.holder.openedToolbar == toolbar) {
				this.holder.openedToolbar = null;
				this.holder.openedButton = null;
			} else {
				toolbar.setVisibility(View.VISIBLE);
				moreButton
						.setBackgroundResource(R.drawable.ico_point_more_1);
				this.holder.openedToolbar = toolbar;
				this.holder.openedButton = moreButton;
			}
		} else {
			// The toolbar is visible but not tracked by the holder, so it is only hidden.
			toolbar.setVisibility(View.GONE);
			moreButton.setBackgroundResource(R.drawable.ico_point_more);
		}
		break;
	case R.id.btn_Down:
		// story.isPay must be non-null, since equals is called on it.
		final MediaEntity story = (MediaEntity) v.getTag();
		// Network is checked before the SD card. Either failure shows a message and returns
		// without changing the button.
		if (!AppHelper.isNetworkConnected(this.holder.outer)) {
			// A network failure shows a long toast of error_NetWorkErr. An SD-card failure shows a
			// short one.
			Toast.makeText(this.holder.outer, R.string.error_NetWorkErr,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!FileUtil.isSdCardMounted()) {
			AppHelper.showToastResId(
					this.holder.outer, R.string.error_SDCardInvalid,
					Toast.LENGTH_SHORT);
			return;
		}

		// The download starts only when checkMembershipAccess returns true. Its second argument is
		// whether story.isPay equals "1".
		if (AppHelper.checkMembershipAccess(
				this.holder.outer, story.isPay.equals("1"),
				0)) {
			download(v, story);
		}
		break;
	case R.id.btn_add:
		final MediaEntity playlistStory = (MediaEntity) v.getTag();
		// This is the same membership check as the download case, with the same arguments, before
		// the story is added to the playlist.
		if (AppHelper.checkMembershipAccess(
				this.holder.outer,
				playlistStory.isPay.equals("1"), 0)) {
			addToPlaylist(v, playlistStory);
		}
		break;
	case R.id.btnFavorite:
		MediaEntity fav = (MediaEntity) v.getTag();
		// The favorite toggle is keyed by fav.mediaId. The icon shows the new state: ico_fav_0 after
		// removal, ico_fav_1 after adding.
		if (this.holder.outer.app.isFavorite(fav.mediaId)) {
			this.holder.outer.app.removeFavorite(fav.mediaId);
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(
					null, this.holder.outer.getResources()	
					.getDrawable(R.drawable.ico_fav_0), null, null);
		} else {
			// Adding stores the whole entity, while removal needs only its mediaId.
			this.holder.outer.app.addFavorite(fav);
			((Button) v).setCompoundDrawablesWithIntrinsicBounds(
					null, this.holder.outer.getResources()
					.getDrawable(R.drawable.ico_fav_1), null, null);
		}
		break;
	case R.id.btnStoryMedias:
		MediaEntity entity = (MediaEntity) v.getTag();
		Intent intent = new Intent(this.holder.outer,
				StoryMedias.class);
		// StoryMedias reads the id from the extra "MediaId".
		intent.putExtra("MediaId", entity.mediaId);
		this.holder.outer.startActivity(intent);
		break;
	}

	}
	
	//end of onClick

	private void download(final View v, final MediaEntity story) {
		// Stories already downloaded or already queued only get the icon and a toast.
		if (!this.holder.outer.app.isDownloaded(story.mediaId)
				&& !this.holder.outer.app.isDownloading(story.mediaId)) {
			Button btnDownload = ((Button) v);
			btnDownload
					.setCompoundDrawablesWithIntrinsicBounds(null,
							this.holder.outer
									.getResources()
									.getDrawable(
											R.drawable.ico_download_1),
							null, null);

			// downloadKey is the story url and is used here only in the debug log.
			String downloadKey = story.url;

			// During active hours the download is refused. {0} and {1} in the alert are replaced
			// by rangeStartHour and rangeEndHour. The icon has already switched to ico_download_1
			// even when refused.
			if (this.holder.outer.app
					.isInActiveHours()) {
				AppHelper
						.showAlert(
								this.holder.outer,
								this.holder.outer
										.getString(
												R.string.alert_fastigium_nodownload)
										.replace(
												"{0}",
												String
														.valueOf(StoryApplication.rangeStartHour))
										.replace(
												"{1}",
												String
														.valueOf(StoryApplication.rangeEndHour)));
			} else {
				AppHelper.logDebug("GO Download:"
						+ story.title + "," + downloadKey);

				// 判断是否已经下载
				String fileName = FileUtil
						.buildFileName(story);
				// storagePath is joined to the file name by plain concatenation, so it must end
				// with a path separator.
				File existFile =
						new File(AppHelper.storagePath + fileName);

				// A file at storagePath plus buildFileName(story) counts as downloaded, whatever
				// the app records say.
				if (!existFile.exists()) {
					// todayCount holds today's download count. With freeDownloadPerDay 5
					// and 5 downloads today, 5 >= 5 and the download is refused.
					int todayCount
							= this.holder.outer.app
									.getDownloadCountToday();
					if (todayCount 
							>= StoryApplication.freeDownloadPerDay) {
						// getString formats freeDownloadPerDay into the restricted-download text
						// as its format argument.
						AppHelper
								.showAlert(
										this.holder.outer,
										this.holder.outer
												.getString(
														R.string.alert_download_restricted,
														StoryApplication.freeDownloadPerDay));
					} else {
						// The service intent carries no extras, so the story reaches the service
						// only through addDownloading, which must come first.
						this.holder.outer.app
								.addDownloading(story);

						Intent bservice = new Intent(
								this.holder.outer,
								DownloadService1.class);
						bservice.setAction(String
								.valueOf(110));
						this.holder.outer
								.startService(bservice);
						AppHelper
								.showToast(
										this.holder.outer,
										"成功将 " + story.title 
										+ " 加入下载列表",
										Toast.LENGTH_SHORT);
						// The count is raised when the story is queued. DownloadMessageHandler
						// also raises it on success.
						this.holder.outer.app
								.incrementDownloadCount();

						// Logs the count after the increment, so with 2 earlier downloads it
						// prints 3.
						Log.e("已经存入本地的下载个数",
								String.valueOf(this.holder.outer.app
										.getDownloadCountToday()));
					}
				} else {
					// The file exists on storage even though the app's records did not list the
					// story. Only a toast is shown, and the count is not raised.
					AppHelper.showToast(this.holder.outer,
							story.title + " 已下载",
							Toast.LENGTH_SHORT);
				}
			}
		} else {
			// The story is already downloaded or queued. The button shows the downloading icon,
			// and a toast shows the title followed by alert_downloaded.
			Button btnDownload = ((Button) v);
			btnDownload
					.setCompoundDrawablesWithIntrinsicBounds(null,
							this.holder.outer
									.getResources()
									.getDrawable(
											R.drawable.ico_download_1),
							null, null);
			AppHelper.showToast(this.holder.outer,
					story.title
							+ this.holder.outer
							.getString(R.string.alert_downloaded),
					Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Both branches set the add icon to ico_add_1. Only a story the app does not report as in the
	 * playlist is added to the player, followed by a toast and showing TabMain's playing button.
	 */
	private void addToPlaylist(final View v, final MediaEntity story) {
		// Membership is looked up by mediaId in the app, not in the player's list.
		if (this.holder.outer.app
				.isInPlayList(story.mediaId)) {
			Button btnAddPlaylist = ((Button) v);
			// 已经在播放列表中
			btnAddPlaylist
					.setCompoundDrawablesWithIntrinsicBounds(
							null,
							this.holder.outer
									.getResources()
									.getDrawable(
											R.drawable.ico_add_1),
							null, null);
			// The toast is the title plus a fixed phrase, and the story is not added a second
			// time.
			AppHelper.showToast(this.holder.outer,
					story.title 
					+ " 已经加入播放列表",
					Toast.LENGTH_SHORT);
		} else {
			Button btnAddPlaylist = ((Button) v);
			// 不在播放列表中时
			btnAddPlaylist
					.setCompoundDrawablesWithIntrinsicBounds(null,
							this.holder.outer
									.getResources()
									.getDrawable(
											R.drawable.ico_add_1),
							null, null);
			// 没有播放列表或列表为空时先建立新列表
			if (this.holder.outer.getPlayer().getPlayList() == null
					|| this.holder.outer.getPlayer()
							.getPlayList().size() < 1) {
				// The emptiness check reads getPlayer(), but the new list is set on the player
				// proxy.
				Playlist playlist = new Playlist();
				this.holder.outer.app.getPlayerProxy().setPlayList(
						playlist);
			}
			// The track is appended through the player, not through the proxy.
			this.holder.outer.getPlayer().addTrack(
					story);
			AppHelper.showToast(this.holder.outer, "成功将 "
					+ story.title + " 加入播放列表",
					Toast.LENGTH_SHORT);
			// The playing button is shown once something has been queued to play.
			this.holder.outer.playingButton
					.setVisibility(View.VISIBLE);
		}
	}

	
} //end of MediaRowClickListener
