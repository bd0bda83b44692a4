package valmefen.storybaby.activity;

class CategoryRefreshCallback extends ActionListener {
    final TabCategory.CategoryAdapter adapter;

    CategoryRefreshCallback(TabCategory.CategoryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onResult(String url, String filePath, boolean isSameUrl) {
        // An image its view no longer shows (the row was reused) redraws the category list.
        if (!isSameUrl)
            adapter.notifyDataSetChanged();
    }
}
