package valmefen.storybaby.activity;

class AdapterNotifyListener extends ActionListener {
	final TabCityHot.StoryListAdapter owner;

    AdapterNotifyListener(
			TabCityHot.StoryListAdapter storyListAdapter) {
		this.owner = storyListAdapter;
	}

	@Override
    public void onResult(String url, String filePath, boolean isSameUrl) {
        // An image its view no longer shows (the row was reused) redraws the list.
        if (!isSameUrl) {
            owner.notifyDataSetChanged();
        }
    }

}
