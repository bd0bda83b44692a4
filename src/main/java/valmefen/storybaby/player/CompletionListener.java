/*
 * Advances the engine to the next playlist item whenever a MediaPlayer track finishes.
 */
package valmefen.storybaby.player;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final PlayerEngineImpl engine;
	CompletionListener(PlayerEngineImpl engine) {
		this.engine = engine;
	}
	public void onCompletion(MediaPlayer mp) {
		engine.playNext();
	}
}
