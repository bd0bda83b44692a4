/*
 * Pauses the service's player when a call rings or is answered, and resumes it once the line goes
 * idle again. It resumes only if the player was playing when the call began; the resumeAfterCall
 * flag carries that fact from one callback to the next.
 */
package valmefen.storybaby.activity;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import valmefen.storybaby.util.Logger;

class PhoneCallListener extends PhoneStateListener {
	final PlayerService service;
	boolean resumeAfterCall = false;

	PhoneCallListener(PlayerService service) {
		this.service = service;
	}

	public void onCallStateChanged(int state, String incomingNumber) {
		Logger.error("APP", "onCallStateChanged:");
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			if (service.player != null && resumeAfterCall) {
				service.player.play();
				resumeAfterCall = false;
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// phone is off hook
			if (service.player != null && service.player.isPlaying()) {
				service.player.pause();
				resumeAfterCall = true;
			}
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// phone is ringing
			if (service.player != null && service.player.isPlaying()) {
				service.player.pause();
				resumeAfterCall = true;
			}
			break;
		default:
			resumeAfterCall = false;
			break;
		}

		// Any non-idle state pauses the player again, even when it is already paused, and leaves
		// the resume flag as the switch set it.
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			if (service.player != null)
				service.player.pause();
		}
	}
}
