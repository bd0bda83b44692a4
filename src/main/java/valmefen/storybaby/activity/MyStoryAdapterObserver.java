package valmefen.storybaby.activity;

/**
 * Redraws the download list when a downloaded image is no longer shown by its view (the row was
 * reused).
 */
class MyStoryAdapterObserver extends ActionListener {
	final TabMyStory.DownloadAdapter adapter;

	MyStoryAdapterObserver(TabMyStory.DownloadAdapter downloadAdapter) {
		this.adapter = downloadAdapter;
	}

	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		// 业务对象数据变化时引发更新事件
		if (!isSameUrl)
			this.adapter.notifyDataSetChanged();
	}
}
