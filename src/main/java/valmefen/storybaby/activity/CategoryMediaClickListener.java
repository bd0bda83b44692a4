/*
 * Plays a tapped item from the category's media list. The item is looked up in the wrapped
 * MediaAdapter, and playback goes through both the activity's player and the app's player proxy.
 * In add-play mode the item is appended to the current playlist. Otherwise, the whole shown list
 * becomes the playlist when the category differs from the one stored under "cid" in the app
 * params. When access is granted, either path opens TabPlaying.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

class CategoryMediaClickListener implements OnItemClickListener {
	final TabCategory category;

	CategoryMediaClickListener(TabCategory tabCategory) {
		category = tabCategory;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TabCategory.MediaAdapter wa = (TabCategory.MediaAdapter) ((HeaderViewListAdapter) category.mediaListView
				.getAdapter()).getWrappedAdapter();
		// ListView positions count header rows, so with one header a tap at position 3 reads
		// adapter item 2.
		MediaEntity selectMedia = (MediaEntity) wa.getItem(position
				- category.mediaListView.getHeaderViewsCount());
		if (selectMedia != null) {
			// When the player has no playlist or an empty one, the proxy first gets a new empty
			// Playlist; the next statement then sets the proxy to the player's playlist.
			if (category.getPlayer().getPlayList() == null || category.getPlayer().getPlayList().size() < 1) {
				Playlist firstPlay = new Playlist();
				category.app.getPlayerProxy().setPlayList(firstPlay);
			}
			category.app
					.getPlayerProxy().setPlayList(category.getPlayer().getPlayList());
			// In add mode, the tapped media is appended to the current playlist and played. Access
			// is checked against its isPay flag, where "1" means members only.
			if (AppHelper.isAddPlayMode(category)) {
				if (AppHelper.checkMembershipAccess(category,
						selectMedia.isPay.equals("1"), 0)) {
					category.getPlayer()
							.getPlayList().add(selectMedia);
					category.getPlayer().skipTo(selectMedia);
					category.getPlayer().playTrack(selectMedia);
					category.app
							.getPlayerProxy().play();
					category.playingButton.setVisibility(View.VISIBLE);
					category.selectMedia(position);

					Intent intent = new Intent(category, TabPlaying.class);
					category.startActivity(intent);
				}
			} else {
				// Outside add mode, allowAdd is passed as the access flag, with mode 1 instead of
				// 0.
				if (AppHelper.checkMembershipAccess(category,
						category.allowAdd, 1)) {
					// "cid" records the category that last built the playlist. A different
					// category rebuilds the playlist from all adapter items and updates "cid",
					// while the same category only moves the selection within the existing list.
					if (!((String) category.app
							.getAppParams().get("cid")).equals(String
							.valueOf(category.currentCategory.categoryId))) {
						List<MediaEntity> pList = wa.getItems();
						category.getPlayer().setPlayList(new Playlist(pList));
						category.getPlayer().getPlayList()
								.selectEntity(selectMedia);
						category.getPlayer().playTrack(selectMedia);
						category.app
								.getPlayerProxy().play();
						category.playingButton.setVisibility(View.VISIBLE);
						category.selectMedia(position);
						category.app
								.getAppParams()
								.put("cid",
										String.valueOf(category.currentCategory.categoryId));
					} else {
						category.getPlayer()
								.getPlayList().selectEntity(selectMedia);
						category.getPlayer().playTrack(selectMedia);
						category.app
								.getPlayerProxy().play();
					}
					Intent intent = new Intent(category, TabPlaying.class);
					category.startActivity(intent);
				}
			}
		}
	}
}
