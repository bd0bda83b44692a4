/*
 * Responds to a tap on a media row by starting playback and opening TabPlaying. In add-play mode,
 * only the tapped story is added to the player's playlist, after a membership check on its paid
 * flag. Otherwise, after a check on the owner's loginRequired flag, the whole adapter list is
 * loaded when the tag differs from the one last recorded in the app parameters. When the tag
 * matches, playback only skips to the item.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

class MediaItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final TabMain owner;
	
	MediaItemClickListener(TabMain tabMain) {
		this.owner = tabMain;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The list wraps its adapter in a header adapter, so the MediaAdapter is unwrapped from
		// HeaderViewListAdapter. The item is taken from the parent, whose position counting
		// includes the header rows.
		final TabMain.MediaAdapter adapter = (TabMain.MediaAdapter) ((HeaderViewListAdapter) parent
				.getAdapter()).getWrappedAdapter();
		final MediaEntity item = (MediaEntity) parent
				.getItemAtPosition(position);
		if (this.owner.getPlayer().getPlayList() == null
				|| this.owner.getPlayer().getPlayList().size() < 1) {

			Playlist list = new Playlist();
			this.owner.app.getPlayerProxy().setPlayList(list);
		}

		this.owner.app.getPlayerProxy().setPlayList(
				this.owner.getPlayer().getPlayList());
		if (AppHelper.isAddPlayMode(this.owner)) {
			if (!AppHelper.checkMembershipAccess(this.owner,
					item.isPay.equals("1"), 0)) {
				return;
			}
			this.owner.getPlayer().addTrack(item);
			this.owner.getPlayer().getPlayList().selectEntity(item);
			AppHelper.logDebug("SKIPTO :" + item.title);
			this.owner.getPlayer().skipTo(item);

			this.owner.app.getPlayerProxy().play();
			this.owner.playingButton.setVisibility(View.VISIBLE);
			this.owner.selectMediaPosition(position);
			Intent intent = new Intent(this.owner, TabPlaying.class);
			this.owner.startActivity(intent);
			return;
		}
		if (!AppHelper.checkMembershipAccess(this.owner,
				this.owner.loginRequired, 1)) {
			return;
		}
		startPlayback(position, adapter, item);
	}

	private void startPlayback(int position, TabMain.MediaAdapter adapter,
			MediaEntity item) {
		// The "tag" app parameter records which tag's list was last loaded into the player.
		// Storing the current tag id at the end means a later tap in the same tag only skips to
		// the item.
		if (!((String) this.owner.app.getAppParams().get("tag"))
				.equals(this.owner.currentTag.tagId)) {
			List<MediaEntity> list = adapter.getItems();
			this.owner.getPlayer().addAll(list);
			this.owner.getPlayer().getPlayList().selectEntity(item);
			this.owner.getPlayer().skipTo(item);
			this.owner.app.getPlayerProxy().play();
			this.owner.playingButton.setVisibility(View.VISIBLE);
			this.owner.selectMediaPosition(position);
			this.owner.app.getAppParams().put("tag", this.owner.currentTag.tagId);
		} else {
			this.owner.getPlayer().getPlayList().selectEntity(item);
			this.owner.getPlayer().skipTo(item);
			this.owner.app.getPlayerProxy().play();
		}
		this.owner.selectMediaPosition(position);
		Intent intent = new Intent(this.owner, TabPlaying.class);
		this.owner.startActivity(intent);
	}
}
