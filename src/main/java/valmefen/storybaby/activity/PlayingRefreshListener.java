package valmefen.storybaby.activity;

class PlayingRefreshListener extends ActionListener {

	final TabPlaying.PlayingAdapter tab;

	/**
	 * Construct this listener.
	 * 
	 * @param parent
	 *            the parent instance.
	 */
	PlayingRefreshListener(TabPlaying.PlayingAdapter parent) {
		tab = parent;
	}

	/**
	 * Redraws the list only once the sender reports it is no longer busy. Busy notifications are
	 * ignored.
	 */
	@Override
	public void onResult(String senderName, String senderId, boolean isBusy) {
		if (!isBusy) {
			tab.notifyDataSetChanged();
		}

	}

}
