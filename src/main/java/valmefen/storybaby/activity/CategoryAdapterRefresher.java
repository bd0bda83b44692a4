package valmefen.storybaby.activity;

class CategoryAdapterRefresher extends ActionListener {
    final TabCategory.MediaAdapter adapter;

    CategoryAdapterRefresher(TabCategory.MediaAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onResult(String url, String filePath, boolean isSameUrl) {
        // An image its view no longer shows (the row was reused) redraws the media list.
        if (!isSameUrl)
            adapter.notifyDataSetChanged();
    }
}
