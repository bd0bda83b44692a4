/*
 * Turns accelerometer readings into shake events. start registers this object with the sensor
 * service, and each reading is compared with the previous one. Every registered OnShakeListener is
 * called, in the order added, when the change is fast enough, and stop unregisters the detector.
 */
package valmefen.storybaby.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener {

	public interface OnShakeListener {
		void onShake();
	}

	/**
	 * Compared with the scaled speed from onSensorChanged; a higher value needs a harder shake.
	 */
	public int threshold = 2500;
	float lastX, lastY, lastZ;
	long lastUpdateTime;
	
	SensorManager sensorManager;

	ArrayList listeners;
	
	Context context;
	
	public ShakeDetector(Context context) {
		this.context = context;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		listeners = new ArrayList();
	}

	public void addListener(OnShakeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Throws UnsupportedOperationException when there is no sensor service or no accelerometer, or
	 * when registration fails.
	 */
	public void start() {
		if (sensorManager == null) {
			throw new UnsupportedOperationException();
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor == null) {
			throw new UnsupportedOperationException();
		}
		boolean result = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		if (!result) {
			throw new UnsupportedOperationException();
		}
	}
	
	public void stop() {
		if(sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		long diffTime = (currentTime - lastUpdateTime);
		// Readings less than 100 ms apart are dropped, which also keeps diffTime from being zero
		// in the division below.
		if (diffTime < 100) {
			return ;
		}
		lastUpdateTime = currentTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float diffX = x - lastX;
		float diffY = y - lastY;
		float diffZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Length of the change vector per millisecond, times 10000: a change of 30 over 100 ms
		// gives 3000, above the default 2500. The first reading is compared with zeros over the
		// time since the epoch, so its speed is near zero.
		float speed = (float) Math.sqrt(diffX * diffX + diffY * diffY + diffZ * diffZ) / diffTime * 10000;
		if (speed > threshold) {
			notifyListeners();
		}
	}

	private void notifyListeners() {
		for (Object object : listeners) {
			OnShakeListener listener = (OnShakeListener) object;
			listener.onShake();
		}
	}

}
