package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.analytics.agent.Analytics;
import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.util.AppHelper;

/**
 * Applies download events to TabMyStory. msg.arg1 selects the event, and msg.obj is a Download in
 * every case except 6. downloadsByUrl is keyed by d.b.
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
			AppHelper.logDebug("ON_START:" + d.a);
			// Started: the download is tracked so later events can find it by d.b.
			tab.downloadsByUrl.put(d.b, d);
			
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			Analytics.trackEvent(tab, "Download", "Download");
			
			break;
		case 5:
			AppHelper.logDebug("ON_DONWLOAD_SUCCESSED:Success");
			d = (Download) msg.obj;
			// Success: report, record as downloaded, drop from the queue, count, then stop
			// tracking. The total labels are refreshed after the lists change.
			tab.app.reportDownCount(d.f.a);
			tab.app.addDownload(d.f);
			tab.app.removeDownloading(d.f.a);
			tab.app.incrementDownloadCount();
			tab.downloadsByUrl.remove(d.b);
			
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			tab.downloadTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
							tab.downloads.size()));
			
			tab.downloadingTotalLabel.setText(String.format(
					tab.getResources().getString(R.string.category_total),
					tab.downloadingItems.size()));
			
			Analytics.trackEvent(tab, "Download", "Success");
			
			break;
		// This case reads no msg.obj and only refreshes the list.
		case 6:
			if (tab.downloadingAdapter != null) {
				tab.downloadingAdapter.notifyDataSetChanged();
			}
			
			Analytics.trackEvent(tab, "Download", "Faild");
			
			break;
		case 8:
			// The download stops being tracked without being added to the downloads list.
			d = (Download) msg.obj;
			
			tab.downloadsByUrl.remove(d.b);
			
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
			
			tab.downloadsByUrl.put(d.b, d);
			
			// Progress bars are tagged with d.b in downloadingList. They are updated only while
			// visible, with max d.d and progress d.e.
			ProgressBar pb = (ProgressBar) tab.downloadingList
					.findViewWithTag(d.b);
			
			if (pb != null 
					&& pb.getVisibility() == View.VISIBLE) {
				pb.setMax(d.d);
				pb.setProgress(d.e);
			}
			break;
		case 9:
			d = (Download) msg.obj;
			tab.downloadsByUrl.put(d.b, d);
			
			// The buttons are looked up in downloadList by the tags f.a + "_" + d.b (pause) and
			// f.a + "," + d.b (continue). The adapter must set the same tags.
			Button btPause = (Button) tab.downloadList
					.findViewWithTag(String.valueOf(d.f.a) + "_" + d.b);
			Button btContinue = (Button) tab.downloadList
					.findViewWithTag(String.valueOf(d.f.a) + "," + d.b);
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.b);
			
			if (pb != null) {
				pb.setMax(d.d);
				pb.setProgress(d.e);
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
			tab.downloadsByUrl.put(d.b, d);
			
			btPause = (Button) tab.downloadList.findViewWithTag(String
					.valueOf(d.f.a) + "_" + d.b);
			btContinue = (Button) tab.downloadList.findViewWithTag(String
					.valueOf(d.f.a) + "," + d.b);
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.b);
			
			if (pb != null) {
				pb.setMax(d.d);
				pb.setProgress(d.e);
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
			tab.downloadsByUrl.put(d.b, d);
			
			// Progress only, with no visibility check, unlike case 4.
			pb = (ProgressBar) tab.downloadingList.findViewWithTag(d.b);
			
			if (pb != null) {
				pb.setMax(d.d);
				pb.setProgress(d.e);
			}
			break;
		}
	}
}
