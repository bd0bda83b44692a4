package valmefen.storybaby.activity;

import valmefen.storybaby.player.ProgressListener;

class PlayerTimerListener extends ProgressListener {
	final PlayerService service;

	PlayerTimerListener(PlayerService service) {
		this.service = service;
	}

	@Override
	public void onProgress(int progress) {
		System.out.println("onTimerAlarm:" + progress);
		synchronized(this.service.sleepValue) {
			// Stops the service once sleepValue is positive and the time since sleepStartTime reaches
			// sleepValue × 60000 ms. For example, 30 minutes is 1,800,000 ms. A value of zero or
			// below never stops it.
			if(this.service.sleepValue.intValue() > 0 && (System.currentTimeMillis() - service.sleepStartTime) >= (this.service.sleepValue.intValue() * 60 * 1000)) {
				this.service.stopSelf();
				PlayerService.setRunning(false);
			}
		}
	}
}
