/*
 * Switches TabMain to the tapped tag by resetting its media paging state and then calling showTag.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import valmefen.storybaby.entity.TagEntity;

class TagItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final TabMain owner;
	
	TagItemClickListener(TabMain tabMain) {
		this.owner = tabMain;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// A tap at position 1 does nothing and is never read as a tag.
		if (position == 1) {
			return;
		}

		// 获取切换后的主题对象，加载主题下属的媒体列表
		TagEntity tag = (TagEntity) ((Adapter) parent.getAdapter())
				.getItem(position);
		// These resets come before showTag so the new tag starts at page 1 with an empty list and
		// loginRequired cleared.
		this.owner.mediaPageIndex = 1;
		this.owner.initialMediaLoad = true;
		this.owner.refreshingMedia = true;
		this.owner.mediaList.clear();
		this.owner.loginRequired = false;
		this.owner.currentTag = tag;
		this.owner.mediasList.setLoadMoreEnabled(true);
		this.owner.mediasList.setRefreshTime("");

		this.owner.showTag(tag);
	}
}
