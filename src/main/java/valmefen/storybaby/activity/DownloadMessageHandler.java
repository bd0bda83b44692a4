package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.util.AppHelper;

/**
 * Applies download events to TabMyStory. msg.arg1 selects the event, and msg.obj is a Download in
 * every case. downloadsByUrl is keyed by d.url.
 */
class DownloadMessageHandler extends Handler {

	final TabMyStory tab;

	DownloadMessageHandler(TabMyStory self) {
		this.tab = self;
	}

	@Override
	public void handleMessage(final Message msg) {
		switch (msg.arg1) {
		case 1:
			Download d = (Download) msg.obj;
			AppHelper.logDebug("ON_START:" + d.title);
			// Started: the download is tracked so later events can find it by d.url.
			tab.downloadsByUrl.put(d.url, d);
			
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			com.e.a.a_2.b(tab, "Download", "Download");
			
			break;
		case 5:
			AppHelper.logDebug("ON_DONWLOAD_SUCCESSED:Success");
			d = (Download) msg.obj;
			// Success: report, record as downloaded, drop from the queue, count, then stop
			// tracking. The total labels are refreshed after the lists change.
			tab.app.reportDownCount(d.media.mediaId);
			tab.app.addDownload(d.media);
			tab.app.removeDownloading(d.media.mediaId);
			tab.app.incrementDownloadCount();
			tab.downloadsByUrl.remove(d.url);
			
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			tab.downloadTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
							tab.downloads.size()));
			
			tab.downloadingTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
					tab.downloadingItems.size()));
			
			com.e.a.a_2.b(tab, "Download", "Success");
			
			break;
		// Failed: the failed Download (status 3) replaces any earlier entry, so the row offers a
		// new download.
		case 6:
			tab.downloadsByUrl.put(((Download) msg.obj).url, msg.obj);
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			com.e.a.a_2.b(tab, "Download", "Faild");
			
			break;
		case 8:
			// The download stops being tracked without being added to the downloads list.
			d = (Download) msg.obj;
			
			tab.downloadsByUrl.remove(d.url);
			
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			tab.downloadTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
							tab.downloads.size()));
			tab.downloadingTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
					tab.downloadingItems.size()));
			break;
		case 4:
			d = (Download) msg.obj;
			
			tab.downloadsByUrl.put(d.url, d);
			
			// Progress bars are tagged with d.url in downloadingList. They are updated only while
			// visible, with max d.totalSize and progress d.downloadedSize.
			ProgressBar pb = (ProgressBar) tab.downloadingList
					.findViewWithTag(d.url);
			
			if (pb != null 
					&& pb.getVisibility() == View.VISIBLE) {
				pb.setMax(d.totalSize);
				pb.setProgress(d.downloadedSize);
			}
			break;
		case 9:
			d = (Download) msg.obj;
			tab.downloadsByUrl.put(d.url, d);
			
			// The buttons are looked up in downloadList by the tags media.mediaId + "_" + d.url (pause) and
			// media.mediaId + "," + d.url (continue). The adapter must set the same tags.
			Button btPause = (Button) tab.downloadList
					.findViewWithTag(String.valueOf(d.media.mediaId) + "_" + d.url);
			Button btContinue = (Button) tab.downloadList
					.findViewWithTag(String.valueOf(d.media.mediaId) + "," + d.url);
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.url);
			
			if (pb != null) {
				pb.setMax(d.totalSize);
				pb.setProgress(d.downloadedSize);
			}
			
			// Running again: pause is shown and continue hidden. Case 11 does the reverse.
			if (btPause != null) {
				btPause.setVisibility(View.VISIBLE);
			}
			 
			if (null != btContinue) {
				btContinue.setVisibility(View.GONE);
			}
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			break;
		case 11:
			d = (Download) msg.obj;
			tab.downloadsByUrl.put(d.url, d);
			
			btPause = (Button) tab.downloadList.findViewWithTag(String
					.valueOf(d.media.mediaId) + "_" + d.url);
			btContinue = (Button) tab.downloadList.findViewWithTag(String
					.valueOf(d.media.mediaId) + "," + d.url);
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.url);
			
			if (pb != null) {
				pb.setMax(d.totalSize);
				pb.setProgress(d.downloadedSize);
			}

			if (btPause != null) {
				btPause.setVisibility(View.GONE);
			}
			 
			if (btContinue != null) {
				btContinue.setVisibility(View.VISIBLE);
			}

			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			break;
		case 10:
			d = (Download) msg.obj;
			tab.downloadsByUrl.put(d.url, d);
			
			// Progress only, with no visibility check, unlike case 4.
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.url);
			
			if (pb != null) {
				pb.setMax(d.totalSize);
				pb.setProgress(d.downloadedSize);
			}
			break;
		}
	}
}
