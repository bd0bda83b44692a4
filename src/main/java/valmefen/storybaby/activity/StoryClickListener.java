/*
 * Dispatches clicks in TabSearch result rows by view id, reaching the application and player
 * service through owner.host. The toolbar toggles keep the row view in their tag, and the other
 * buttons keep the row's MediaEntity there. A download must pass several checks before the entity
 * is queued with addDownloading and DownloadService1 is started.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

/**
 * Handles the row toolbar toggle and the download, add, favorite and detail buttons. The adapter
 * tracks at most one open toolbar in openedToolbar and openedButton.
 */
class StoryClickListener implements OnClickListener {

	StoryClickListener(TabSearch.SearchAdapter adapter) {
		owner = adapter;
	}

	final TabSearch.SearchAdapter owner;

	/**
	 * Handles clicks on the item toolbar and its buttons.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_lin:
		case R.id.btnDown: {

			// Any visible tracked toolbar is closed first, even when it belongs to this row. The
			// branch below then sees that toolbar as GONE.
			if (owner.openedToolbar != null
					&& owner.openedToolbar.getVisibility() == View.VISIBLE) {
				owner.openedToolbar.setVisibility(View.GONE);
				owner.openedButton
						.setBackgroundResource(R.drawable.ico_point_more);

			}

			// The row view comes from the clicked view's tag, and the toolbar and btnDown are
			// looked up inside it.
			View tmple = (View) v.getTag();
			View toolbar = tmple
					.findViewById(R.id.toolbar);
			Button btn = (Button) tmple
					.findViewById(R.id.btnDown);
			if (toolbar.getVisibility() == View.GONE) {
				// Example: the user clicks the same row twice. The block above has just closed
				// this row's toolbar, so tracking is cleared and the toolbar stays closed instead
				// of reopening. A click on another row opens that row's toolbar and tracks it
				// instead.
				if (owner.openedToolbar != null
						&& owner.openedToolbar == toolbar) {
					owner.openedToolbar = null;
					owner.openedButton = null;
					break;
				}
				toolbar.setVisibility(View.VISIBLE);
				btn
						.setBackgroundResource(R.drawable.ico_point_more_1);
				owner.openedToolbar = toolbar;
				owner.openedButton = btn;

			} else {
				// A visible toolbar that is not the tracked one is only hidden, and the tracking
				// fields stay as they are.
				toolbar.setVisibility(View.GONE);
				btn.setBackgroundResource(R.drawable.ico_point_more);
			}
			break;
		}

		case R.id.btn_Down: {
			MediaEntity entity = (MediaEntity) v.getTag();
			// Already downloaded or queued: only tell the user.
			if (owner.host.application.isDownloaded(entity.mediaId)
					|| owner.host.application.isDownloading(entity.mediaId)) {
				Button dlBtn = (Button) v;
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_download_1);
				dlBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null,
						null);
				String msg = new StringBuilder(String.valueOf(entity.title))
						.append(owner.host
								.getString(R.string.alert_downloaded))
						.toString();
				AppHelper.showToast(owner.host, msg,
						Toast.LENGTH_SHORT);
				break;
			}

			// fileName holds the URL only for the debug log. It is replaced by
			// FileUtil.buildFileName before the file check.
			String fileName = entity.url;

			// No download is allowed during active hours. {0} and {1} in the alert are replaced by
			// StoryApplication.rangeStartHour and rangeEndHour.
			if (owner.host.application
					.isInActiveHours()) {
				String msg = owner.host
						.getString(R.string.alert_fastigium_nodownload);
				msg = msg.replace("{0}", String
						.valueOf(StoryApplication.rangeStartHour));
				msg = msg.replace("{1}", String
						.valueOf(StoryApplication.rangeEndHour));
				AppHelper.showAlert(owner.host, msg);
				break;
			}
			// Example: with freeDownloadPerDay at 5 and 5 downloads counted today, the alert shows
			// and nothing is queued. The limit is passed into the alert string as its format
			// argument.
			if (owner.host.application
					.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {

				String msg = owner.host
						.getString(R.string.alert_download_restricted,
								StoryApplication.freeDownloadPerDay);

				AppHelper.showAlert(owner.host, msg);
				break;
			}
			// isPay "1" marks member-only items. isPay must not be null here, or equals
			// throws.
			if (!AppHelper.checkMembershipAccess(owner.host,
					entity.isPay.equals("1")
							/* need-vip? */, 0)) {
				break;
			}
			AppHelper.logDebug("GO Download:" + entity.title
					+ "," + fileName);
			// The pressed icon is set once the checks above let the download go.
			Button dlBtn = (Button) v;
			Drawable top = owner.host.getResources().getDrawable(
					R.drawable.ico_download_1);
			dlBtn.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
			fileName = FileUtil.buildFileName(entity);
			// The path is AppHelper.storagePath and the file name joined directly, with no
			// separator added here.
			File downEntry = new File(AppHelper.storagePath
					+ fileName);
			// A file already on storage stops the download, but the icon has already been switched
			// to ico_download_1.
			if (downEntry.exists()) {
				String alertMsg = new StringBuilder(String.valueOf(entity.title))
				.append(" 已下载").toString();
				AppHelper.showToast(owner.host, alertMsg, Toast.LENGTH_SHORT);
				break;
			}
			// The entity is added to the download list before DownloadService1 is started with the
			// action string "110".
			owner.host.application
					.addDownloading(entity);

			Intent notifyDown = new Intent(owner.host, DownloadService1.class);
			notifyDown.setAction(String.valueOf(110));
			owner.host.startService(notifyDown);

			StringBuilder alertMsg = new StringBuilder("成功将 ").append(entity.title);
			alertMsg.append(" 加入下载列表");
			AppHelper.showToast(owner.host, alertMsg.toString(), Toast.LENGTH_SHORT);
			break;
		}
		case R.id.btn_add: {
			// add the entity to custom list.
			MediaEntity entity = (MediaEntity) v.getTag();

			if (!AppHelper.checkMembershipAccess(owner.host,
					entity.isPay.equals("1")
					/* need-vip? */, 0)) {
				break;
			}
			// IF already exists?
			if (owner.host.application
					.isInPlayList(entity.mediaId)) {
				Button btn_Add = (Button) v;
				Drawable top2 = owner.host.getResources().getDrawable(
						R.drawable.ico_add_1);
				btn_Add.setCompoundDrawablesWithIntrinsicBounds(null, top2,
						null, null);
				String alertMsg = new StringBuilder(String.valueOf(entity.title))
						.append(" 已经加入播放列表").toString();
				AppHelper.showToast(owner.host, alertMsg, Toast.LENGTH_SHORT);
				break;
				// already added.
			}

			// add the entity.
			Button btn_Add = (Button) v;
			Drawable top2 = owner.host.getResources().getDrawable(
					R.drawable.ico_add_1);
			btn_Add.setCompoundDrawablesWithIntrinsicBounds(null, top2, null,
					null);
			// Start a new playlist when there is none or it is empty.
			if (owner.host.getPlayerService().getPlayList() == null
					|| owner.host.getPlayerService().getPlayList().size() < 1) {
				// The check and addTrack go through owner.host.getPlayerService(), while the new
				// list is set through application.getPlayerProxy().
				Playlist list = new Playlist();
				owner.host.application.getPlayerProxy().setPlayList(
						list);
			}
			owner.host.getPlayerService().addTrack(entity);
			StringBuilder alertMsg = new StringBuilder();
			alertMsg.append("成功将 ").append(entity.title).append(
					" 加入播放列表");
			AppHelper.showToast(owner.host, alertMsg.toString(), Toast.LENGTH_SHORT);
			break;
		}
		case R.id.btnFavorite: {
			MediaEntity entity = (MediaEntity) v.getTag();
			// Toggles the favorite. A non-favorite is added and shows ico_fav_1; a favorite is
			// removed by mediaId and shows ico_fav_0.
			if (!owner.host.application
					.isFavorite(entity.mediaId)) {

				owner.host.application.addFavorite(entity);
				Button btn = (Button) v;
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_fav_1);
				btn.setCompoundDrawablesWithIntrinsicBounds(null, top, null,
						null);
			} else {

				owner.host.application
						.removeFavorite(entity.mediaId);
				Button btn = (Button) v;
				Drawable top = owner.host.getResources().getDrawable(
						R.drawable.ico_fav_0);
				btn.setCompoundDrawablesWithIntrinsicBounds(null, top, null,
						null);
			}
			break;
		}
		case R.id.btnStoryMedias: {
			MediaEntity entity = (MediaEntity) v.getTag();
			// The detail screen gets only the mediaId, under the key "MediaId".
			Intent intent = new Intent(owner.host,
					StoryMedias.class);
			intent.putExtra("MediaId", entity.mediaId);
			owner.host.startActivity(intent);
			break;
		}
		}
	}

}
