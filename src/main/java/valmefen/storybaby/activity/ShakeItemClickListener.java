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
		if (shakeView.getPlaylistHolder().getPlaylist() == null
				|| shakeView.getPlaylistHolder().getPlaylist().size() < 1) {
			// If the holder has no playlist or an empty one, an empty Playlist is installed on the
			// player first.
			Playlist list = new Playlist();
			shakeView.app.getPlayerProxy().setPlaylist(list);
		}
		shakeView.app.getPlayerProxy().setPlaylist(
				shakeView.getPlaylistHolder().getPlaylist());
		if (AppHelper.isAddPlayMode(shakeView)) {
			// In add-play mode, a denied access check returns before anything is selected, added
			// or played.
			if (AppHelper.checkMembershipAccess(shakeView.getParent(),
					entity.isPay.equals("1"), 0)) {
				shakeView.getPlaylistHolder().setCurrentMedia(entity);
			} else {
				return;
			}
			shakeView.getPlaylistHolder().getPlaylist().selectEntity(entity);
			shakeView.getPlaylistHolder().addToPlaylist(entity);
			shakeView.app.getPlayerProxy().play();
			Intent intent = new Intent(shakeView, TabPlaying.class);
			shakeView.startActivity(intent);			
		} else {
			// In main-list mode, access is checked against canShake instead of the tapped entity.
			if (!AppHelper.checkMembershipAccess(shakeView.getParent(),
					shakeView.canShake, 1)) {
				return;
			}

			List medias = shakeView.mediaAdapter.getMedias();
			shakeView.getPlaylistHolder().setMedias(medias);
			// 用户点击主列表，从主列表位置开始播放
			shakeView.getPlaylistHolder().getPlaylist().setIndex(position);
			shakeView.getPlaylistHolder().addToPlaylist(entity);
			shakeView.app.getPlayerProxy().play();
			Intent intent = new Intent(shakeView, TabPlaying.class);
			shakeView.startActivity(intent);
		}

	}
}
