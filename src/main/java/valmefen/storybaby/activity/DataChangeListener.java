package valmefen.storybaby.activity;

class DataChangeListener extends ActionListener{
	final PageBabyLately.StoryListAdapter owner;

	DataChangeListener(PageBabyLately.StoryListAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onResult(String action, String result, boolean progress) {
		// Refreshes the list only for the final result, not progress reports.
		if(!progress)
		owner.notifyDataSetChanged();
	} 
}
