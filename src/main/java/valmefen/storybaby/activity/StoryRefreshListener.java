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
	 * Redraws the search list only once the sender reports it is not busy.
	 */
	@Override
	public void onResult(String senderName, String senderId, boolean isBusy) {
		if (!isBusy) {
			owner.notifyDataSetChanged();
		}
	}

}
