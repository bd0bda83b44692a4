/*
 * Task that reposts itself and, while a callback is set, reports playback progress in seconds each
 * second and stores the position in the engine.
 */
package valmefen.storybaby.player;

class ProgressTicker implements Runnable {
	final PlayerEngineImpl engine;
	ProgressTicker(PlayerEngineImpl engine) {
		this.engine = engine;
	}
	public void run() {
		if (engine.callback!=null) {
			if (engine.mediaPlayer!=null) {
				if (engine.mediaPlayer.localSource)
					engine.callback.onBufferProgress(100);
				
				if (engine.mediaPlayer!=null && engine.mediaPlayer.isPlaying()) {
					engine.callback.onProgress(
						engine.mediaPlayer.getCurrentPosition() / 1000,
						engine.mediaPlayer.getDuration() / 1000
					);
				}
				
				engine.position = engine.mediaPlayer.getCurrentPosition() / 1000;
			}
			// With no callback the task does not repost, which ends the loop.
			engine.uiHandler.postDelayed(this, 1000);
		}
	}
}
