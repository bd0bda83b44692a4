/*
 * Takes speech recognition results for TabSearch. Each batch's RecognitionResult texts are joined,
 * appended to keywordEdit, and the cursor is moved to the end. The error callback does nothing.
 */
package valmefen.storybaby.activity;

import java.util.ArrayList;

import com.iflytek.f.b_2;

class SearchResultListener implements b_2 {
	SearchResultListener(TabSearch tab) {
		host = tab;
	}

	final TabSearch host;

	@Override
	public void a(ArrayList results, boolean islast) {

		StringBuilder builder = new StringBuilder();
		for (com.iflytek.speech.RecognitionResult result : (ArrayList<com.iflytek.speech.RecognitionResult>) results) {
			builder.append(result.text);
		}
		host.keywordEdit.append(builder);

		host.keywordEdit.setSelection(host.keywordEdit.length());
	}

	@Override
	public void a(com.iflytek.speech.SpeechError status) {

	}

}
