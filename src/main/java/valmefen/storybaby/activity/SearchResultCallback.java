package valmefen.storybaby.activity;

import java.util.ArrayList;

class SearchResultCallback implements com.iflytek.f.b_2 {
	final SearchView searchView;

	SearchResultCallback(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public void a(com.iflytek.e.c error) {

	}

	@Override
	public void a(ArrayList results, boolean isLast) {
		StringBuilder sb = new StringBuilder();
		// Field a of each result is concatenated in order and appended to the current input.
		for (com.iflytek.e.a_2 result : (ArrayList<com.iflytek.e.a_2>) results) {
			sb.append(result.a);
		}
		searchView.searchInput.append(sb);
		// Put the cursor at the end so later batches keep following the text.
		searchView.searchInput.setSelection(searchView.searchInput.length());

	}
}
