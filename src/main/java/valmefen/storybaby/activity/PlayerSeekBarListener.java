/*
 * Seeks the player when the user releases the seek bar and sets the owner's seeking flag for the
 * length of the drag.
 */
package valmefen.storybaby.activity;

import android.widget.SeekBar;

class PlayerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar bar, int value, boolean isUserTouch) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
        this.owner.seeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // Streaming with the thumb past the buffered part seeks one unit before the buffer end.
        // Example: secondary 120000 and thumb 200000 give seekTo(119999).
        int position = bar.getProgress();
        // while streaming, do not seek beyond the buffered part
        if ((this.owner.getPlayer().isPlayingLocal())
                ||
                (bar.getSecondaryProgress() >= bar.getMax())
                ||
                (position < bar.getSecondaryProgress()))
            this.owner.getPlayer().seekTo(position);
        else {
            this.owner.getPlayer().seekTo(bar.getSecondaryProgress() - 1);
        }
        this.owner.seeking = false;
    }

    PlayerSeekBarListener(TabPlaying owner) {
        this.owner = owner;
    }

    final TabPlaying owner;
}
