package valmefen.storybaby.activity;

class StoryRefreshListener extends ActionListener {

	final TabSearch.SearchAdapter owner;

	/**
	 * Construct this listener.
	 * 
	 * @param parent
	 *            the parent instance.
	 */
	StoryRefreshListener(TabSearch.SearchAdapter parent) {
		owner = parent;
	}

	/**
	 * Redraws the search list when a downloaded image is no longer shown by its view.
	 */
	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		if (!isSameUrl) {
			owner.notifyDataSetChanged();
		}
	}

}
