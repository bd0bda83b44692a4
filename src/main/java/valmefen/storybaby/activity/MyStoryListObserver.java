package valmefen.storybaby.activity;

/**
 * Redraws the downloading list when a downloaded image is no longer shown by its view (the row
 * was reused).
 */
class MyStoryListObserver extends ActionListener {
	final TabMyStory.DownloadingAdapter adapter;

	MyStoryListObserver(TabMyStory.DownloadingAdapter downloadingAdapter) {
		this.adapter = downloadingAdapter;
	}

	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		// 业务对象数据变化时引发更新事件
		if (!isSameUrl)
			this.adapter.notifyDataSetChanged();
	}
}
