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
		// Shaking is disabled in two ways before loading, so repeated shakes can't start a
		// second load while one is running.
		shakeView.infoText.setText("正在获取数据，请稍候……");
		shakeView.listContainer.setVisibility(View.GONE);
		shakeView.loadingLayout.setVisibility(View.VISIBLE);
		shakeView.hasPayable = false;
		shakeView.shakeDetector.stop();
		shakeView.shakeImage.setEnabled(false);
		// Vibrates for 800 ms.
		shakeView.vibrator.vibrate(800);
		shakeView.loadStoryList();

	}
}
