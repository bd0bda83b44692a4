package valmefen.storybaby.activity;

class ShakeDataObserver extends ActionListener {
	final ShakeView.StoryAdapter owner;
	ShakeDataObserver(ShakeView.StoryAdapter shakeItemHolder) {
		owner = shakeItemHolder;
	}

	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		// An image its view no longer shows (the row was reused) redraws the list.
		if (isSameUrl == false) {

			owner.notifyDataSetChanged();
		}

	}

}
