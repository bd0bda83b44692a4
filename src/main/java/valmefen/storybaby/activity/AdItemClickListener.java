/*
 * Opens the tapped ad from TabMain's adList based on its count field. 0 loads cover in the in-app
 * WebBrower activity. 1 hands cover to any app through ACTION_VIEW. 2 queues the item's media on
 * the player, selects it, starts playback through the player proxy and opens TabPlaying.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.entity.Playlist;

class AdItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final TabMain owner;
	
	AdItemClickListener(TabMain tabMain) {
		this.owner = tabMain;
	}

	@SuppressWarnings({ "rawtypes", "incomplete-switch" })
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// position indexes owner.adList directly, so that list must match the adapter's rows in
		// order, and every element must be a MediaWrapper.
		MediaWrapper itemAd = (MediaWrapper) this.owner.adList.get(position);
		// String.valueOf of an int is never empty, so every item reaches the switch. Counts other
		// than 0, 1 and 2 open nothing.
		if (TextUtils.isEmpty(String.valueOf(itemAd.count)) == false) {
			Intent intent = null;
			switch (itemAd.count) {
			case 0: { // 应用内链接
				intent = new Intent(this.owner, WebBrower.class);
				// For link items, cover holds the URL opened in the in-app browser.
				intent.putExtra("Url", itemAd.cover);
				this.owner.startActivity(intent);
				break;
			} case 1: {
				// Type 1 passes the same URL to whichever app can view it.
				intent = new Intent();
				intent.setData(Uri.parse(itemAd.cover));
				intent.setAction(Intent.ACTION_VIEW);
				this.owner.startActivity(intent);
				break;
			} case 2: { // 单点音频
				final  MediaEntity entity  = itemAd.media;
				
				// A missing or empty playlist is first replaced on the proxy by a new Playlist, so
				// there is a list to add the entity to.
				if (this.owner.getPlayer().getPlayList() == null
						|| this.owner.getPlayer().getPlayList()
								.size() < 1) {
					Playlist list = new Playlist();
					this.owner.app.getPlayerProxy().setPlayList(list);
				}

				// Passes the player's current playlist to the proxy before the entity is added,
				// selected and played.
				this.owner.app
						.getPlayerProxy()
						.setPlayList(
								this.owner.getPlayer().getPlayList());
				this.owner.getPlayer().addTrack(entity);
				this.owner
						.getPlayer()
						.getPlayList()
						.selectEntity(entity);

				this.owner.getPlayer().skipTo(entity);
				this.owner.app.getPlayerProxy().play();

				intent = new Intent(this.owner, TabPlaying.class);
				this.owner.startActivity(intent);
				break;
			}
			}
		}

	}
}
