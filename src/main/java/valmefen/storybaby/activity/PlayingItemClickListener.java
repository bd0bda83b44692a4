/*
 * Starts playback of the story tapped in TabPlaying's list and updates that screen to show it as
 * current.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.AdapterView;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

class PlayingItemClickListener implements AdapterView.OnItemClickListener {

        PlayingItemClickListener(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
            // The adapter position serves both as the item lookup and as the playlist index. The
            // list must therefore show the playlist in the same order, with no header rows.
            MediaEntity story = (MediaEntity) parent.getItemAtPosition(position);
            AppHelper.logDebug("onItemClick,Position:" + position);
            // The current index is set before play so the playlist's position matches the tapped
            // story. The proxy refresh, highlight and view refresh follow.
            owner.getPlayer().getPlayList().setIndex(position);
            owner.getPlayer().playTrack(story);
            owner.app.getPlayerProxy().play();
            owner.updatePlaylistPosition(position);
            owner.refreshCurrent();
        }
    }
