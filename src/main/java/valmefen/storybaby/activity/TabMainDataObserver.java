package valmefen.storybaby.activity;

/**
 * Redraws the media list when a downloaded image is no longer shown by its view (the row was
 * reused), so the row now showing that story picks it up.
 */
class TabMainDataObserver extends ActionListener {
	final TabMain.MediaAdapter adapter;
	TabMainDataObserver(TabMain.MediaAdapter mediaAdapter) {
		this.adapter = mediaAdapter;
		}
	@Override
	public void onResult(String url,String filePath, boolean isSameUrl) {
					// 业务对象数据变化时引发更新事件
					if (!isSameUrl)
						this.adapter.notifyDataSetChanged();	
				}
		
	}
