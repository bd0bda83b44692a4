package valmefen.storybaby.activity;

import java.util.ArrayList;

class SearchResultCallback implements com.iflytek.f.b_2 {
	final SearchView searchView;

	SearchResultCallback(SearchView searchView) {
		this.searchView = searchView;
	}

	@Override
	public void a(com.iflytek.speech.SpeechError error) {

	}

	@Override
	public void a(ArrayList results, boolean isLast) {
		StringBuilder sb = new StringBuilder();
		// The text of each result is concatenated in order and appended to the current input.
		for (com.iflytek.speech.RecognitionResult result : (ArrayList<com.iflytek.speech.RecognitionResult>) results) {
			sb.append(result.text);
		}
		searchView.keywordInput.append(sb);
		// Put the cursor at the end so later batches keep following the text.
		searchView.keywordInput.setSelection(searchView.keywordInput.length());

	}
}
