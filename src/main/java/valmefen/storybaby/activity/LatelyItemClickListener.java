/*
 * Starts playback when a row of the recent-items list is tapped. The tapped position is mapped to
 * an adapter item, a membership check is run, and the player's playlist is set up before switching
 * to the playing screen. In add mode the item is appended to the current playlist. Otherwise the
 * whole list replaces the playlist.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

class LatelyItemClickListener implements
        AdapterView.OnItemClickListener {
    final PageBabyLately lately;

    LatelyItemClickListener(PageBabyLately lately) {
        this.lately = lately;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // Header rows count in the click position but not in the adapter, so with one header a tap
        // at position 3 reads adapter item 2.
        MediaEntity info = (MediaEntity) this.lately.listView.getAdapter().getItem(
                arg2 - this.lately.listView.getHeaderViewsCount());
        if (info != null) {
            // The proxy gets a new empty Playlist only when the player has none or an empty one,
            // and it is then handed whatever list the player holds.
            if (this.lately.getPlayer().getPlayList() == null
                    || this.lately.getPlayer().getPlayList().size() < 1) {
                Playlist list = new Playlist();
                this.lately.app.getPlayerProxy().setPlayList(list);
            }

            this.lately.app.getPlayerProxy()
                    .setPlayList(this.lately.getPlayer().getPlayList());

            if (AppHelper.isAddPlayMode(this.lately)) {
                // In add mode only this item's own IsPay flag decides whether membership must be
                // checked.
                boolean needCheck = info.isPay.equals("1");
                if (AppHelper.checkMembershipAccess(this.lately,
                        needCheck, 0)) {
                    // The item is added both as a track and to the playlist, then selected, before
                    // play is called, so playback starts on it.
                    this.lately.getPlayer().addTrack(info);
                    this.lately.getPlayer().getPlayList().add(info);
                    this.lately.getPlayer().skipTo(info);
                    this.lately.app.getPlayerProxy().play();
                    this.lately.scrollToItem(arg2);

                    Intent i = new Intent(this.lately, TabPlaying.class);
                    this.lately.startActivity(i);
                }
            } else {
                // In replace mode the page-wide loading flag decides the check; the list callback
                // sets it when any loaded item is paid.
                boolean needCheck = this.lately.loading;
                if (AppHelper
                        .checkMembershipAccess(this.lately,
                                needCheck, 1)) {
                    // The playlist is rebuilt from the adapter's current entries, so it matches
                    // the rows on screen.
                    List<MediaEntity> list = this.lately.adapter.getEntries();
                    this.lately.getPlayer().setPlayList(new Playlist(list));
                    // The playlist index is the header-adjusted position, as in the lookup above.
                    this.lately.getPlayer().getPlayList()
                            .setIndex(arg2 - this.lately.listView.getHeaderViewsCount());
                    this.lately.getPlayer().skipTo(info);
                    this.lately.app.getPlayerProxy().play();
                    this.lately.scrollToItem(arg2);

                    Intent i = new Intent(this.lately, TabPlaying.class);
                    this.lately.startActivity(i);
                }
            }
        }
    }
}
