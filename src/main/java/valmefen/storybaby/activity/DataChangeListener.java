package valmefen.storybaby.activity;

class DataChangeListener extends ActionListener{
	final PageBabyLately.StoryListAdapter owner;

	DataChangeListener(PageBabyLately.StoryListAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(String url, String filePath, boolean isSameUrl) {
		// An image its view no longer shows (the row was reused) redraws the list.
		if(!isSameUrl)
		owner.notifyDataSetChanged();
	} 
}
