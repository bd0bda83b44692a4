/*
 * Forwards MediaPlayer buffering percentages to the engine's current callback, and does nothing
 * while none is set.
 */
package valmefen.storybaby.player;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	final PlayerEngineImpl engine;
	BufferingListener(PlayerEngineImpl engine) {
		this.engine = engine;
	}
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (engine.callback!=null)
			engine.callback.onBufferProgress(percent);
	}
}
