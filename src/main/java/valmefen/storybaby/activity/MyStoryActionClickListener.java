/*
 * Handles taps on the action buttons of downloading rows. The download, pause and continue buttons
 * carry a string tag. The tag is split on "_", "," or "@", and the part after the separator is
 * sent as the Url extra to DownloadService1 with action 109, 105 or 1111. Cancel uses a
 * MediaEntity tag: a tracked task with Download status 1 or 4 asks for confirmation through
 * CancelDownloadDialogListener, and other tasks are removed from the queue at once. Every click
 * ends with the tab's onResume.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;

import com.valmefen.android.storybaby.R;

import java.util.List;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

class MyStoryActionClickListener implements View.OnClickListener {
	final TabMyStory.DownloadingAdapter owner;

	MyStoryActionClickListener(TabMyStory.DownloadingAdapter downloadingAdapter) {
		this.owner = downloadingAdapter;
	}

	@Override
	public void onClick(final View v) {
		final Intent intent;
		switch (v.getId()) {
		// downloading
		case R.id.lin_btnDownload:
		case R.id.btnDownload:
			AppHelper.logDebug("v.getTag():" + v.getTag().toString());
			// A tag with no "_" splits into one part, so nothing is sent and only the final
			// onResume runs.
			String[] strList = v.getTag().toString().split("_");
			if (strList.length>1) {
			String url = strList[1]; // 通过setTag传数据进来
			intent = new Intent(this.owner.outer, DownloadService1.class);
			// The service action is the decimal string, for example "109".
			intent.setAction(String.valueOf(109));
			intent.putExtra("Url", url);
			this.owner.outer.startService(intent);
			}
			break;
		case R.id.lin_btnPause:
		case R.id.btnPause:
			String[] strList2 = v.getTag().toString().split(",");
			if (strList2.length>1) {
			String url2 = strList2[1]; // 通过setTag传数据进来
			intent = new Intent(this.owner.outer, DownloadService1.class);
			intent.setAction(String.valueOf(105));
			intent.putExtra("Url", url2);
			this.owner.outer.startService(intent);
			}
			break;
		case R.id.lin_btnContinue:
		case R.id.btnContinue:
			String[] strList3 = v.getTag().toString().split("@");
			if (strList3.length>1) {
			String url3 = strList3[1]; // 通过setTag传数据进来
			intent = new Intent(this.owner.outer, DownloadService1.class);
			intent.setAction(String.valueOf(1111));
			intent.putExtra("Url", url3);
			this.owner.outer.startService(intent);
			}
			break;
			
		case R.id.lin_btnCancel:
		case R.id.btnCancel:
			// For cancel the tag is a MediaEntity, not a string. downloadsByUrl is keyed by
			// story.url.
			MediaEntity story = (MediaEntity) v.getTag();
			String downloadKey = story.url;
			String mediaId = story.mediaId;
			List downloading = this.owner.outer.downloadingItems;
			// A task tracked in downloadsByUrl is handled here, and the break skips the queue
			// check below.
			if (this.owner.outer.downloadsByUrl
					.containsKey(downloadKey)) {
				final Download d = (Download) this.owner.outer.downloadsByUrl
						.get(downloadKey);
				// 正在下载中的任务需要确认后才能取消
				if (d.status == 1
						|| d.status == 4) {
					AppHelper.showConfirmDialog(this.owner.outer,
							this.owner.outer
							.getString(R.string.alert_cancel_download),
							new CancelDownloadDialogListener(
									this, 
									mediaId, 
									downloadKey), 
									null);
				} else {
					// Tasks in any other status are dropped without asking.
					this.owner.outer.app.removeDownloading(mediaId);
					if (this.owner.outer.downloadingAdapter != null) {
						this.owner.outer.downloadingAdapter
						.notifyDataSetChanged();
					}
				}
				break;
			}
			// Stories not in downloadsByUrl are removed only if containsMedia finds them in
			// downloadingItems.
			if (AppHelper.containsMedia(this.owner.outer.downloadingItems, story)) {
				this.owner.outer.app.removeDownloading(mediaId);
				if (this.owner.outer.downloadingAdapter != null) {
					this.owner.outer.downloadingAdapter
					.notifyDataSetChanged();
				}
			}
			break;
		}
		// This runs even for view ids that no case matches.
		this.owner.outer.onResume();
	}

}
