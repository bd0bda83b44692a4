/*
 * Mirrors player events into the playing screen's widgets: the time texts, the seek bar and its
 * buffer mark, the buffering spinner and the play/pause button. The button's tag records its icon:
 * Boolean true while it shows play, null while it shows pause. A track start disables the button
 * and shows the spinner until canPlay, onStopped or onErrorMessage re-enables it. canPlay and
 * onErrorMessage also report the current item with a success flag.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.util.StringUtil;

class TabPlayingPlayerListener implements PlayerCallback {

        TabPlayingPlayerListener(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;
        @Override
        public void onTrackStart(MediaEntity story) {
            owner.playedTimeText.setText(StringUtil.formatDuration(0));
            owner.durationText.setText(StringUtil.formatDuration(story.duration));
            // The bar starts with the item's stored duration as its range, and onProgress may
            // replace it with the player's value.
            owner.seekBar.setMax(story.duration);
            owner.seekBar.setProgress(0);
            owner.seekBar.setSecondaryProgress(0);
            owner.bufferProgress.setVisibility(View.VISIBLE);
            owner.playPauseButton.setVisibility(View.GONE);
            owner.playedTimeText.setText("00:00");
            owner.playPauseButton.setEnabled(false);
            // The icon and tag follow whether the player is already playing, even though the
            // button stays hidden and disabled for now.
            if (owner.getPlayer() != null) {
                if (owner.getPlayer().isPlaying()) {
                    owner.playPauseButton.setBackgroundResource(R.drawable.btn_pause);

                    owner.playPauseButton.setTag(null);
                }
                else {
                    owner.playPauseButton.setBackgroundResource(R.drawable.btn_ico_play);
                    owner.playPauseButton.setTag(Boolean.valueOf(true));
                }
            }
            // Either the player or its playlist may be null here, so both are checked before the
            // index is resolved.
            if (owner.getPlayer() != null && owner.getPlayer().getPlayList() != null) {
                int position = owner.getPlayer().getPlayList().resolveIndex();
                owner.updatePlaylistPosition(position);
            }
            com.e.a.a_2.b(owner, "Play", "Play");
        }

        @Override
        public void onProgress(int pos, int duration) {
            // A non-null tag means the play icon is showing, so the first progress tick switches
            // it to pause.
            if (owner.playPauseButton.getTag() != null) {
                owner.playPauseButton.setBackgroundResource(R.drawable.btn_pause);
                owner.playPauseButton.setTag(null);
            }
            // Positions 0 to 2 count as the start of the track, when the player's duration
            // replaces the one set in onTrackStart.
            if (pos <= 2) {
                owner.durationText.setText(StringUtil.formatDuration(duration));
                owner.seekBar.setMax(duration);
            }
            owner.playedTimeText.setText(StringUtil.formatDuration(pos));
            if (pos > 0) {
                owner.playPauseButton.setTag(null);
                owner.playPauseButton.setBackgroundResource(R.drawable.btn_pause);

            }

            // While the user drags, the bar follows the player's real position instead of pos
            // until PlayerSeekBarListener clears the flag.
            if (!owner.seeking) {
                owner.seekBar.setProgress(pos);
            } else {
                owner.seekBar.setProgress(owner.getPlayer().getPosition());
            }
        }

        @Override
        public void onBufferProgress(int percent) {
            // percent is a buffered percentage scaled to the bar range. For example, 40 with a
            // max of 300000 gives 120000.
            int progress=(int)((percent/100.0F)*owner.seekBar.getMax());
            owner.seekBar.setSecondaryProgress(progress);
        }

        @Override
        public void onStopped() {
            owner.playedTimeText.setText(StringUtil.formatDuration(0));
            owner.durationText.setText(StringUtil.formatDuration(0));
            // A max of 0 empties the bar until the next onTrackStart sets a range.
            owner.seekBar.setMax(0);
            owner.seekBar.setProgress(0);
            owner.seekBar.setSecondaryProgress(0);
            owner.bufferProgress.setVisibility(View.GONE);
            owner.playPauseButton.setVisibility(View.VISIBLE);
            owner.playPauseButton.setEnabled(true);
        }

        @Override
        public boolean canPlay() {
            // Playback is ready, so the spinner goes away and the button is enabled with the pause
            // icon.
            owner.bufferProgress.setVisibility(View.GONE);
            owner.playPauseButton.setVisibility(View.VISIBLE);
            owner.playPauseButton.setBackgroundResource(R.drawable.btn_pause);
            owner.playPauseButton.setTag(null);
            owner.bufferProgress.setVisibility(View.GONE);
            owner.playPauseButton.setVisibility(View.VISIBLE);
            owner.playPauseButton.setEnabled(true);
            // With a playlist, its resolved index is saved in the app and the current item is
            // reported as a successful play; true is returned either way.
            if (owner.getPlayer().getPlayList() != null) {
                int position = owner.getPlayer().getPlayList().resolveIndex();
                owner.app.savePlayingPosition(position);
                owner.reportPlay(owner.getPlayer().getPlayList().getCurrent(), true);
            }
            return true;
        }

        @Override
        public void onPaused() {
            owner.playPauseButton.setBackgroundResource(R.drawable.btn_ico_play);
            owner.playPauseButton.setTag(Boolean.valueOf(true));
        }

        @Override
        public void onErrorMessage(int messageId) {
            // On failure the button is re-enabled with the play icon and the message resource
            // shows as a long toast. With a playlist, the current item is reported as a failed
            // play.
            owner.bufferProgress.setVisibility(View.GONE);
            owner.playPauseButton.setVisibility(View.VISIBLE);
            owner.playPauseButton.setEnabled(true);
            owner.playPauseButton.setBackgroundResource(R.drawable.btn_ico_play);
            owner.playPauseButton.setTag(Boolean.valueOf(true));
            Toast.makeText(owner, owner.getString(messageId), Toast.LENGTH_LONG).show();
            com.e.a.a_2.b(owner, "Play", "Error");
            if (owner.getPlayer().getPlayList() != null)
                owner.reportPlay(owner.getPlayer().getPlayList().getCurrent(), false);
        }
    }
