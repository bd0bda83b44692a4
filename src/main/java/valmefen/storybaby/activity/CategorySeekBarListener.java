package valmefen.storybaby.activity;

import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

class CategorySeekBarListener implements OnSeekBarChangeListener {
	final TabCategory category;

	CategorySeekBarListener(TabCategory tabCategory) {
		category = tabCategory;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// seeking stays true for the whole drag and is cleared only after the seek.
		category.seeking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// a stream that is still buffering cannot be sought past the buffered part
		if (!category.getPlayer().isPlayingLocal()
				&& seekBar.getSecondaryProgress() < seekBar.getMax()
				&& progress >= seekBar
						.getSecondaryProgress())
			progress = seekBar.getSecondaryProgress() - 1;
		// The seek target is clamped to the buffered part. For example, buffered to 300 and
		// released at 450 seeks to 299.
		category.getPlayer().seekTo(progress);
		category.seeking = false;
	}
}
