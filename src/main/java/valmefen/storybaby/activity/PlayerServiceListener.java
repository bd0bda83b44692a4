/*
 * Relays player engine events to the service's optional mediaListener, skipping each relay when no
 * listener is attached. It also does service-side work: it shows a notification and takes the wake
 * lock on track start, and lets them go on stop. Before playback it checks the listener and the
 * network preferences.
 */
package valmefen.storybaby.activity;

import android.preference.PreferenceManager;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.player.PlayerCallback;

class PlayerServiceListener implements PlayerCallback {
	final PlayerService service;
	PlayerServiceListener(PlayerService service) {
		this.service = service;
	}

	@Override
	public void onBufferProgress(int progress) {
		if (service.mediaListener!=null) 
			service.mediaListener.onBufferProgress(progress);
	}

	@Override
	public void onTrackStart(MediaEntity entity) {
		service.showNotification(entity);
			
		if (service.mediaListener!=null) 
			service.mediaListener.onTrackStart(entity);

		// The wake lock exists only while a sleep timer runs; it is not reference counted, so
		// taking it on every track start and letting it go in onStopped keeps it balanced.
		if (service.wakeLock != null) service.wakeLock.acquire();
		
		com.e.a.a_2.b(service);
	}	
	
	@Override
	public void onProgress(int position, int duration) {		
		if (service.mediaListener!=null) 
			service.mediaListener.onProgress(position, duration);
	}

	@Override
	public void onStopped() {
		if (service.wakeLock != null) service.wakeLock.release();
		service.notificationManager.cancel(667667);
		
		if (service.mediaListener!=null) 
			service.mediaListener.onStopped();
		
	}

	@Override
	public boolean canPlay() {
		// Playback is allowed only if all three checks pass; for example, with wifi_only set and
		// Wi-Fi off, the result is false whatever the listener says.
		boolean result = (service.mediaListener == null) || (service.mediaListener.canPlay());
		result &= (!PreferenceManager.getDefaultSharedPreferences(service).getBoolean("wifi_only", false) || service.wifiManager.isWifiEnabled());
		// Roaming protection defaults to on: while roaming with Wi-Fi disabled, playback is
		// refused unless that preference is turned off.
		result &= (service.wifiManager.isWifiEnabled() || !(PreferenceManager.getDefaultSharedPreferences(service).getBoolean("roaming_protection", true) && service.telephonyManager.isNetworkRoaming()));
		
		return result;
	}
	
	@Override
	public void onPaused() {
		if (service.mediaListener!=null) 
			service.mediaListener.onPaused();
	}
	@Override
	public void onErrorMessage(int error) {
		if (service.mediaListener!=null)
			service.mediaListener.onErrorMessage(error);
	}
}
