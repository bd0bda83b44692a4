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
        int position = bar.getProgress();
        // while streaming, do not seek beyond the buffered part
        if ((!this.owner.getPlaybackService().isStreaming())
                ||
                (this.owner.getPlaybackService().isBufferComplete())
                ||
                (position < bar.getSecondaryProgress()))
            this.owner.getPlaybackService().seekTo(position);
        else {
            this.owner.getPlaybackService().seekTo(bar.getSecondaryProgress() - 1);
        }
        this.owner.seeking = false;
    }

    PlayerSeekBarListener(TabPlaying owner) {
        this.owner = owner;
    }

    final TabPlaying owner;
}
