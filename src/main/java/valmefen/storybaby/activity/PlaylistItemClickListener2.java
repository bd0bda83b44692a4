package valmefen.storybaby.activity;

import android.view.View;
import android.widget.AdapterView;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

class PlaylistItemClickListener2 implements AdapterView.OnItemClickListener {

        PlaylistItemClickListener2(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
            MediaEntity story = (MediaEntity) parent.getItemAtPosition(position);
            AppHelper.logDebug("onItemClick,Position:" + position);
            // The current index is set before play so the playlist's position matches the tapped
            // story. The proxy refresh, highlight and view refresh follow.
            owner.getPlaybackService().getPlaylist().setCurrentIndex(position);
            owner.getPlaybackService().play(story);
            owner.app.getPlayerProxy().refresh();
            owner.showHighlight(position);
            owner.refreshViews();
        }
    }
