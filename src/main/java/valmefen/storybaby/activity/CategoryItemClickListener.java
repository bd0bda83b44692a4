/*
 * Handles a tap on a category. A category with children opens as a further category level, while a
 * leaf becomes the current category and its media detail is shown.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import valmefen.storybaby.entity.CategoryEntity;

class CategoryItemClickListener implements OnItemClickListener {
	final TabCategory category;

	CategoryItemClickListener(TabCategory tabCategory) {
		this.category = tabCategory;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Adapter categoryAdp = (Adapter) parent
				.getAdapter();
		CategoryEntity selectedCategory = (CategoryEntity) categoryAdp
				.getItem(position);
		if (selectedCategory.hasChild) {
			category.loadCategory(selectedCategory.categoryId,
					selectedCategory.name);
		} else {
			// Paging state is reset so the detail starts at page 1 as a fresh first load, and it
			// must be set before showCategoryDetail runs.
			category.currentCategory = selectedCategory;
			category.pageIndex = 1;
			category.firstMediaLoad = true;
			category.refreshing = true;
			category.allowAdd = false;
			category.mediaListView.setRefreshTime("");

			category
					.showCategoryDetail(selectedCategory);
		}
	}
}
