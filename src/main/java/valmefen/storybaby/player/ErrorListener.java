package valmefen.storybaby.player;

import android.media.MediaPlayer;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.Logger;

class ErrorListener implements MediaPlayer.OnErrorListener {
	final PlayerEngineImpl engine;
	ErrorListener(PlayerEngineImpl engine) {
		this.engine = engine;
	}
	/**
	 * Always returns true, so MediaPlayer sends no completion afterwards, and every error path
	 * stops playback.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.warn("APP", "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
		if (what == -1) {
			// count failures within FAIL_TIME_FRAME to detect systematic errors
			long now = System.currentTimeMillis();
			// The window is measured from its first error. Errors at 0, 400 and 900 ms give a
			// count of 3, which exceeds ERROR_LIMIT of 2.
			if ((now - engine.lastErrorTime) > PlayerEngineImpl.FAIL_TIME_FRAME) {
				// last failure was outside the timeframe
				engine.errorCount = 1;
				engine.lastErrorTime = now;
				Logger.warn("APP", "PlayerEngineImpl " + engine.errorCount + " fail within FAIL_TIME_FRAME");

			} else {
				// non-expired previous failure
				engine.errorCount++;
				if (engine.errorCount > PlayerEngineImpl.ERROR_LIMIT) {
					// more than ERROR_LIMIT failures within the time frame
					Logger.warn("APP", "PlayerEngineImpl too many fails, aborting playback");
					if (engine.callback != null)
						engine.callback.onErrorMessage(R.string.error_play_fail);

					engine.stop();
					return true;
				}
			}
		}

		// A reset proxy connection clears the proxy server, so later players stream without the proxy.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && engine.proxyServer != null && engine.proxyServer.getConnectionReset()) {
			if (engine.callback != null)
				engine.callback.onErrorMessage(R.string.error_HttpProxyErr);

			engine.stop();
			engine.setProxyServer(null);
		}
		// -38 or 1: report a network error
		else if(what == -38 || what == MediaPlayer.MEDIA_ERROR_UNKNOWN){
			if (engine.callback != null)
				engine.callback.onErrorMessage(R.string.error_NetWorkErr);

			engine.stop();
		}
		else {
			if (engine.callback != null)
				engine.callback.onErrorMessage(R.string.error_play_fail);

			engine.stop();
		}
		return true;
	}
}
