/*
 * Deletes a downloaded story when its btnDown button is tapped. The path is AppHelper.storagePath
 * plus FileUtil.buildFileName(story). Only if that file exists is the story removed from the app's
 * downloads and the file deleted. The download list is redrawn and onResume called either way.
 */
package valmefen.storybaby.activity;

import android.view.View;

import com.valmefen.android.storybaby.R;

import java.io.File;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

class MyStoryDeleteClickListener implements View.OnClickListener {
	final TabMyStory.DownloadAdapter adapter;

	MyStoryDeleteClickListener(TabMyStory.DownloadAdapter downloadAdapter) {
		this.adapter = downloadAdapter;
	}
	@Override
	public void onClick(final View v) {
		final MediaEntity story = (MediaEntity) v.getTag();
		switch (v.getId()) {
		case R.id.btnDown:
			String fileName = FileUtil.buildFileName(story);
			File existFile =  new File(AppHelper.storagePath + fileName);
			if (existFile.exists()) {
				adapter.outer.app.removeDownload(story.mediaId);
				existFile.delete();
			} else {
				AppHelper.logDebug("本地文件夹没有找到该故事！");
			}
			adapter.outer.downloadAdapter.notifyDataSetChanged();
			break;

         	}
		adapter.outer.onResume();
	}
}
