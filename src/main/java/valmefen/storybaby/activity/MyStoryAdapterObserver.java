package valmefen.storybaby.activity;

/**
 * Refreshes the download list once an action finishes. Loading callbacks are ignored.
 */
class MyStoryAdapterObserver extends ActionListener {
	final TabMyStory.DownloadAdapter adapter;

	MyStoryAdapterObserver(TabMyStory.DownloadAdapter downloadAdapter) {
		this.adapter = downloadAdapter;
	}

	@Override
	public void onResult(String action, String message, boolean isLoading) {
		// 业务对象数据变化时引发更新事件
		if (!isLoading)
			this.adapter.notifyDataSetChanged();
	}
}
