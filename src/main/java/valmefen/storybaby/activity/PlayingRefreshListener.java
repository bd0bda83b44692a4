package valmefen.storybaby.activity;

class PlayingRefreshListener extends ActionListener {

	final TabPlaying.PlayingAdapter adapter;

	/**
	 * Construct this listener.
	 * 
	 * @param parent
	 *            the parent instance.
	 */
	PlayingRefreshListener(TabPlaying.PlayingAdapter parent) {
		adapter = parent;
	}

	/**
	 * Redraws the list only when the loaded image is not for the view's current URL, so the rows
	 * bind again and pick it up.
	 */
	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		if (!isSameUrl) {
			adapter.notifyDataSetChanged();
		}

	}

}
