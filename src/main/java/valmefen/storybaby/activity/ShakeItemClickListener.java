/*
 * Starts playback for a tapped ShakeView story row and then opens TabPlaying. In add-play mode the
 * tapped entity is appended to the current playlist after a membership check on its own isPay
 * flag. Otherwise the whole adapter list becomes a new playlist, positioned at the tapped row,
 * after a check on the view's hasPayable flag. Either path returns without playing when its check
 * fails.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

class ShakeItemClickListener implements AdapterView.OnItemClickListener {
	final ShakeView shakeView;

	ShakeItemClickListener(ShakeView shakeView) {
		this.shakeView = shakeView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// first of all, add play list
		MediaEntity entity = (MediaEntity) parent.getItemAtPosition(position);
		// A missing or empty player playlist is first replaced on the proxy by a new Playlist.
		if (shakeView.getPlayer().getPlayList() == null
				|| shakeView.getPlayer().getPlayList().size() < 1) {
			Playlist list = new Playlist();
			shakeView.app.getPlayerProxy().setPlayList(list);
		}
		shakeView.app.getPlayerProxy().setPlayList(
				shakeView.getPlayer().getPlayList());
		if (AppHelper.isAddPlayMode(shakeView)) {
			if (AppHelper.checkMembershipAccess(shakeView,
					entity.isPay.equals("1"), 0)) {
				shakeView.getPlayer().addTrack(entity);
			} else {
				return;
			}
			shakeView.getPlayer().getPlayList().selectEntity(entity);
			shakeView.getPlayer().skipTo(entity);
			shakeView.app.getPlayerProxy().play();
			Intent intent = new Intent(shakeView, TabPlaying.class);
			shakeView.startActivity(intent);			
		} else {
			// In main-list mode, access is checked against hasPayable instead of the tapped entity.
			if (!AppHelper.checkMembershipAccess(shakeView,
					shakeView.hasPayable, 1)) {
				return;
			}

			List medias = shakeView.adapter.getItems();
			// The new playlist wraps the adapter's items in list order, so setIndex(position)
			// lines up with the tapped row.
			shakeView.getPlayer().setPlayList(new Playlist(medias));
			// 用户点击主列表，从主列表位置开始播放
			shakeView.getPlayer().getPlayList().setIndex(position);
			shakeView.getPlayer().skipTo(entity);
			shakeView.app.getPlayerProxy().play();
			Intent intent = new Intent(shakeView, TabPlaying.class);
			shakeView.startActivity(intent);
		}

	}
}
