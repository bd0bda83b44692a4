/*
 * Starts a search for a tapped keyword: the text of the row's itemText view is passed to TabSearch
 * as the "Keyword" extra.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.util.AppHelper;

class StoryMediaItemClickListener implements OnItemClickListener {
	final StoryMedias storyMedias;

	StoryMediaItemClickListener(StoryMedias storyMedias) {
		this.storyMedias = storyMedias;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		TextView itemText = (TextView) view.findViewById(R.id.itemText);
		String keyword = itemText.getText().toString();
		AppHelper.logDebug(keyword);
		Intent intent = new Intent(storyMedias, TabSearch.class);
		intent.putExtra("Keyword", keyword);
		// With CLEAR_TOP, an existing TabSearch in the task is brought forward and the activities
		// above it are finished, instead of a new one being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		storyMedias.startActivity(intent);
	}
}
