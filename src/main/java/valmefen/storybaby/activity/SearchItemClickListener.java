/*
 * Opens TabSearch for a tapped keyword row, passing the row's itemText under the "Keyword" extra.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

class SearchItemClickListener implements AdapterView.OnItemClickListener {
	final SearchView searchView;

	SearchItemClickListener(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		String keywords = ((TextView) view.findViewById(R.id.itemText))
				.getText().toString();
		Intent intent = new Intent(searchView, TabSearch.class);
		intent.putExtra("Keyword", keywords);
		// CLEAR_TOP finishes any activities above an existing TabSearch in the task instead of
		// stacking another one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		searchView.startActivity(intent);
	}
}
