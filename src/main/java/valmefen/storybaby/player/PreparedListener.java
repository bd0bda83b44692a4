/*
 * Ends asynchronous preparation for one engine player: it clears the preparing flag. If the track
 * is still current and a start is waiting, it stores the duration in seconds and calls engine.play
 * again.
 */
package valmefen.storybaby.player;

import android.media.MediaPlayer;

import valmefen.storybaby.entity.MediaEntity;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final PlayerEngineImpl engine;
	private final PlayerEngineImpl.EnginePlayer player;
	private final MediaEntity entity;
	
	PreparedListener(PlayerEngineImpl engine, PlayerEngineImpl.EnginePlayer player, MediaEntity entity) {
		this.engine = engine;
		this.player = player;
		this.entity = entity;
	}
	
	public void onPrepared(MediaPlayer mp) {
		player.preparing = false;
		if (engine.queue.getCurrent() == player.entity) {
			if (player.resumeOnPrepare) {
				player.resumeOnPrepare = false;
				this.entity.duration = player.getDuration() / 1000;
				engine.play();
			} 
		}
		// Local files are reported as fully buffered at once.
		if (player.localSource && engine.callback!=null)
			engine.callback.onBufferProgress(100);
	};
}
