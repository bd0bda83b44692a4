/*
 * Redraws the baby list adapter whenever ActionListener reports a result, but skips the redraw
 * while isBusy is true.
 */
package valmefen.storybaby.activity;

class BabyRefreshListener extends ActionListener {

	/**
	 * Construct this listener.

	 * @param parent the parent instance.
	 */
	BabyRefreshListener(TabStoryBabys.BabyUserAdapter parent) {
		owner = parent;
	}

	final TabStoryBabys.BabyUserAdapter owner;

	@Override
	public void onResult(String senderName, String senderId, boolean isBusy) {
		if (!isBusy) {
			owner.notifyDataSetChanged();
		}

	}

}
