package valmefen.storybaby.activity;

/**
 * Refreshes the media list once an action finishes. Callbacks still loading are ignored.
 */
class TabMainDataObserver extends ActionListener {
	final TabMain.MediaAdapter adapter;
	TabMainDataObserver(TabMain.MediaAdapter mediaAdapter) {
		this.adapter = mediaAdapter;
		}
	@Override
	public void onResult(String action,String message, boolean isLoading) {
					// 业务对象数据变化时引发更新事件
					if (!isLoading)
						this.adapter.notifyDataSetChanged();	
				}
		
	}
