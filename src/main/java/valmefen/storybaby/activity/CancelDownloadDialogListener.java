/*
 * Handles the confirm button of the cancel-download dialog. It removes the story from the app's
 * downloading queue, then calls requestDownload on the adapter with the download key. Both ids are
 * captured when the dialog is built.
 */
package valmefen.storybaby.activity;

import android.content.DialogInterface;

/**
 * 取消下载，弹出对话框
 *
 */
class CancelDownloadDialogListener 
	implements android.content.DialogInterface.OnClickListener {

	/**
	 * mediaId names the queue entry, and downloadKey (story.url) names the download task.
	 */
	private final String mediaId;
	private final String downloadKey;
	
	final MyStoryActionClickListener owner;
	
	CancelDownloadDialogListener(
			MyStoryActionClickListener ownerListener,
			String mediaId,
			String downloadKey) {
		this.owner = ownerListener;
		this.mediaId = mediaId;
		this.downloadKey = downloadKey;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.owner.outer.app.removeDownloading(mediaId);
		owner.owner.requestDownload(downloadKey);
	}
}
