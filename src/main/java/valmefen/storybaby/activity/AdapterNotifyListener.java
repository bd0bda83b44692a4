package valmefen.storybaby.activity;

class AdapterNotifyListener extends ActionListener {
	final TabCityHot.StoryListAdapter owner;

    AdapterNotifyListener(
			TabCityHot.StoryListAdapter storyListAdapter) {
		this.owner = storyListAdapter;
	}

	@Override
    public void onResult(String sourceId, String message, boolean async) {
        // Only synchronous results refresh the list; async results leave it as is.
        if (!async) {
            owner.notifyDataSetChanged();
        }
    }

}
