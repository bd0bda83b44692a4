package valmefen.storybaby.activity;

class ShakeDataObserver extends ActionListener {
	final ShakeView.StoryAdapter owner;
	ShakeDataObserver(ShakeView.StoryAdapter shakeItemHolder) {
		owner = shakeItemHolder;
	}

	@Override
	public void onResult(String action, String result, boolean error) {
		// Refreshes the row data only when the result is not an error.
		if (error == false) {

			owner.notifyDataSetChanged();
		}

	}

}
