/*
 * Redraws the tag list when a downloaded image is no longer shown by its view, that is when
 * isSameUrl is false.
 */
package valmefen.storybaby.activity;

class TabMainListObserver extends ActionListener {
	final TabMain.TagAdapter adapter;

	TabMainListObserver(TabMain.TagAdapter tagAdapter) {
		this.adapter = tagAdapter;
	}
	
	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		// 业务对象数据变化时引发更新事件
		if (!isSameUrl)
			this.adapter.notifyDataSetChanged();
	}
}
