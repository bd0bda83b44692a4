package valmefen.storybaby.activity;

import android.view.View;

import valmefen.storybaby.util.ShakeDetector;

class ShakeLoadListener implements ShakeDetector.OnShakeListener {
	final ShakeView shakeView;
	ShakeLoadListener(ShakeView shakeView){
		this.shakeView = shakeView;
	}
	@Override
	public void onShake() {
		// Shaking is disabled in three ways before loading, so repeated shakes can't start a
		// second load while one is running.
		shakeView.statusText.setText("正在获取数据，请稍候……");
		shakeView.loadingView.setVisibility(View.GONE);
		shakeView.progressView.setVisibility(View.VISIBLE);
		shakeView.canShake = false;
		shakeView.shakeDetector.stop();
		shakeView.shakeButton.setEnabled(false);
		// Vibrates for 800 ms.
		shakeView.vibrator.vibrate(800);
		shakeView.loadShakeData();

	}
}
