package valmefen.storybaby.activity;

class CategoryAdapterRefresher extends ActionListener {
    final TabCategory.MediaAdapter adapter;

    CategoryAdapterRefresher(TabCategory.MediaAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onResult(String key, String result, boolean cache) {
        // Cached results skip the redraw; only fresh results refresh the media list.
        if (!cache)
            adapter.notifyDataSetChanged();
    }
}
