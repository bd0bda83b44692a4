package valmefen.storybaby.activity;

/**
 * Refreshes the downloading list once an action finishes. Loading callbacks are ignored.
 */
class MyStoryListObserver extends ActionListener {
	final TabMyStory.DownloadingAdapter adapter;

	MyStoryListObserver(TabMyStory.DownloadingAdapter downloadingAdapter) {
		this.adapter = downloadingAdapter;
	}

	@Override
	public void onResult(String action, String message, boolean isLoading) {
		// 业务对象数据变化时引发更新事件
		if (!isLoading)
			this.adapter.notifyDataSetChanged();
	}
}
