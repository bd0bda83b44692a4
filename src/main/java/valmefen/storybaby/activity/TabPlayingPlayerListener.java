package valmefen.storybaby.activity;

import android.view.View;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.util.StringUtil;

/**
 * Mirrors player events onto the playing tab: time labels, seek bar, loading view and play button.
 * In onProgress, a non-null play button tag switches the icon to pause and is cleared.
 */
class TabPlayingPlayerListener implements PlayerCallback {

        TabPlayingPlayerListener(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;
        @Override
        public void onPrepare(MediaEntity story) {
            owner.currentTimeText.setText(StringUtil.formatDuration(0));
            owner.totalTimeText.setText(StringUtil.formatDuration(story.duration));
            owner.seekBar.setMax(story.duration);
            owner.seekBar.setProgress(0);
            owner.seekBar.setSecondaryProgress(0);
            owner.loadingView.setVisibility(View.VISIBLE);
            owner.playButton.setVisibility(View.GONE);
            owner.currentTimeText.setText("00:00");
            owner.playButton.setEnabled(false);
            if (owner.getPlaybackService() != null) {
                if (owner.getPlaybackService().isPlaying()) {
                    owner.playButton.setBackgroundResource(R.drawable.btn_pause);

                    owner.playButton.setTag(null);
                }
                else {
                    owner.playButton.setBackgroundResource(R.drawable.btn_ico_play);
                    owner.playButton.setTag(Boolean.valueOf(true));
                }
            }
            int position = owner.getPlaybackService().getPlaylist().getCurrentIndex();
            owner.showHighlight(position);
            com.e.a.a_2.b(owner, "Play", "Play");
        }

        @Override
        public void onProgress(int pos, int duration) {
            if (owner.playButton.getTag() != null) {
                owner.playButton.setBackgroundResource(R.drawable.btn_pause);
                owner.playButton.setTag(null);
            }
            // The first updates, pos 0 to 2, reset the total time and bar maximum from the
            // player's duration, which can differ from story.duration set in onPrepare.
            if (pos <= 2) {
                owner.totalTimeText.setText(StringUtil.formatDuration(duration));
                owner.seekBar.setMax(duration);
            }
            owner.currentTimeText.setText(StringUtil.formatDuration(pos));
            if (pos > 0) {
                owner.playButton.setTag(Boolean.valueOf(true));
                owner.playButton.setBackgroundResource(R.drawable.btn_pause);

            }

            // While the user drags the thumb, the bar follows the service's current position
            // instead of the reported pos.
            if (!owner.seeking) {
                owner.seekBar.setProgress(pos);
            } else {
                owner.seekBar.setProgress(owner.getPlaybackService().getCurrentPosition());
            }
        }

        @Override
        public void onBufferingUpdate(int secondary) {
            // secondary is a buffered percentage scaled to the bar range. For example, 40 with a
            // max of 300000 gives 120000.
            int progress=(int)((secondary/100.0F)*owner.seekBar.getMax());
            owner.seekBar.setSecondaryProgress(progress);
        }

        @Override
        public void onStop() {
            owner.currentTimeText.setText(StringUtil.formatDuration(0));
            owner.totalTimeText.setText(StringUtil.formatDuration(0));
            owner.seekBar.setMax(0);
            owner.seekBar.setProgress(0);
            owner.seekBar.setSecondaryProgress(0);
            // 8 is View.GONE and 0 is View.VISIBLE.
            owner.loadingView.setVisibility(8);
            owner.playButton.setVisibility(0);
            owner.playButton.setEnabled(true);
        }

        @Override
        public boolean onStart() {
            owner.loadingView.setVisibility(8);
            owner.playButton.setVisibility(View.VISIBLE);
            owner.playButton.setBackgroundResource(R.drawable.btn_pause);
            owner.playButton.setTag(null);
            owner.loadingView.setVisibility(8);
            owner.playButton.setVisibility(0);
            owner.playButton.setEnabled(true);
            // The current index is stored as the last played one, and the play is recorded as a
            // success. Both are skipped when there is no playlist.
            if (owner.getPlaybackService().getPlaylist() != null) {
                int position = owner.getPlaybackService().getPlaylist().getCurrentIndex();
                owner.app.setLastPlayedIndex(position);
                owner.recordPlayResult(owner.getPlaybackService().getPlaylist().getCurrentMedia(), true);
            }
            return true;
        }

        @Override
        public void onPause() {
            owner.playButton.setBackgroundResource(R.drawable.btn_ico_play);
            owner.playButton.setTag(Boolean.valueOf(true));
        }

        @Override
        public void onError(int messageId) {
            owner.loadingView.setVisibility(8);
            owner.playButton.setVisibility(0);
            owner.playButton.setEnabled(true);
            owner.playButton.setBackgroundResource(R.drawable.btn_ico_play);
            owner.playButton.setTag(Boolean.valueOf(true));
            Toast.makeText(owner, owner.getString(messageId), Toast.LENGTH_LONG).show();
            com.e.a.a_2.b(owner, "Play", "Error");
            // The failure is recorded against the current media only when a playlist exists.
            if (owner.getPlaybackService().getPlaylist() != null)
                owner.recordPlayResult(owner.getPlaybackService().getPlaylist().getCurrentMedia(), false);
        }
    }
