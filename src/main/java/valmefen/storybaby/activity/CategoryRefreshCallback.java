package valmefen.storybaby.activity;

class CategoryRefreshCallback extends ActionListener {
    final TabCategory.CategoryAdapter adapter;

    CategoryRefreshCallback(TabCategory.CategoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onResult(String key, String result, boolean cache) {
        // Results served from cache skip the redraw; only fresh results refresh the category list.
        if (!cache)
            adapter.notifyDataSetChanged();
    }
}
