/*
 * Covers the keyword screen, the results screen TabSearch and voice input. Before each test, a
 * fake microphone is fed into Robolectric's AudioRecord shadow. SpeechEngine.setText sets the
 * words the recogniser returns, and they are cleared after each test. search opens TabSearch the
 * way the keyword screen does and waits until the search task has finished and the wait dialog is
 * gone. Only then are the rows read. Result indexes are shifted by one for the list header, and
 * clicks on members-only stories are expected to lead to the registration screen TabBabyReg.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.TabCategoryTest.current;
import static valmefen.storybaby.activity.TabCategoryTest.next;
import static valmefen.storybaby.activity.TabCategoryTest.until;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.iflytek.msc.recognize.SpeechEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	TabSearch tab;
	ListView results;

	@Before
	public void microphone() {
		// the host's part for the recogniser: Robolectric's AudioRecord returns each read at once, a
		// microphone as the sound comes, here a buffer every 20 ms
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sleeps 20 ms and then reports the full size as read, so the recogniser gets buffers
			// at a microphone's pace; if interrupted it reports 0 bytes.
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	@After
	public void noSpeech() {
		// Clears the recognised text so a later test does not receive this one's speech.
		SpeechEngine.setText(null);
	}

	/** Opens the results for a keyword, as the search screen does, and waits for the search to end. */
	void search(String keyword) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TabSearch.class).putExtra("Keyword", keyword);
		tab = Robolectric.buildActivity(TabSearch.class, intent).setup().get();
		results = (ListView) tab.findViewById(R.id.listView1);
		// Both conditions are needed: the task must be FINISHED and the wait dialog dismissed
		// before the list contents are checked.
		until(() -> tab.searchTask.getStatus() == android.os.AsyncTask.Status.FINISHED && AppHelper.loadingDialog == null);
	}

	MediaEntity result(int i) {
		// Position 0 is the list header, so result(i) is at position i + 1; for example, result(2)
		// is position 3.
		return (MediaEntity) results.getItemAtPosition(i + 1);
	}

	@Test
	public void keywordsShowNineAtATimeAndAKeywordOrTypedTextOpensTheSearch() throws Exception {
		SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.mGridView);
		// The first page holds nine keywords; each press of button1 turns to the next page, and
		// here the second page holds three.
		until(() -> grid.getAdapter().getCount() == 9);
		screen.findViewById(R.id.button1).performClick();
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("王子", grid.getAdapter().getItem(0));
		screen.findViewById(R.id.button1).performClick();
		assertEquals("小红帽", grid.getAdapter().getItem(0));

		screen.findViewById(R.id.btnSearch).performClick();
		// An empty field sets an error on the input and starts no activity.
		assertEquals("请输入关键字", screen.keywordInput.getError().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Clicking grid position 1 opens results with that keyword as the Keyword extra.
		grid.getOnItemClickListener().onItemClick(grid, grid.getAdapter().getView(1, null, grid), 1, 1);
		assertEquals("睡前", shadowOf(screen).getNextStartedActivity().getStringExtra("Keyword"));
		screen.keywordInput.setText("月亮");
		screen.findViewById(R.id.btnSearch).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals("月亮", intent.getStringExtra("Keyword"));
		// The flags must be exactly FLAG_ACTIVITY_CLEAR_TOP and nothing else.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags());
	}

	@Test
	public void voiceInputPutsTheRecognisedTextInTheField() throws Exception {
		SearchView screen = Robolectric.buildActivity(SearchView.class).setup().get();
		until(() -> AppHelper.loadingDialog == null); // the wait dialog is modal: the keywords come first
		SpeechEngine.setText("小熊");
		screen.findViewById(R.id.btnspeak).performClick();
		until(() -> screen.keywordInput.getText().toString().equals("小熊"));
	}

	@Test
	public void resultsPlayBehindTheMembershipCheckAndTheFieldSearchesAgainByVoice() throws Exception {
		search("睡前");
		assertEquals(3 + 2, results.getCount()); // list header and footer
		assertEquals("1012", result(2).mediaId);
		// Position 3 is result(2), the members-only 1012, so a non-member is sent to TabBabyReg
		// instead of playing.
		shadowOf(results).performItemClick(3); // 1012, members only
		assertEquals("TabBabyReg", next(tab));
		// Position 2 is result(1), 1011: it becomes current, TabPlaying opens, and the service is
		// started with the play action.
		shadowOf(results).performItemClick(2);
		assertEquals("TabPlaying", next(tab));
		assertEquals("1011", current());
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		SpeechEngine.setText("王子");
		// The recognised text goes into txtKeyword, and btnSearchtext runs the search again in the
		// same screen, so the same wait as in search is repeated.
		tab.findViewById(R.id.btnspeak).performClick();
		EditText field = (EditText) tab.findViewById(R.id.txtKeyword);
		until(() -> field.getText().toString().equals("王子"));
		tab.findViewById(R.id.btnSearchtext).performClick();
		until(() -> tab.searchTask.getStatus() == android.os.AsyncTask.Status.FINISHED && AppHelper.loadingDialog == null);
		assertEquals("青蛙王子", result(0).title);
	}

	@Test
	public void inWholeListModeTheResultsBecomeThePlayList() throws Exception {
		// false switches to whole-list mode, where a click makes all the results the play list
		// instead of adding one story.
		AppHelper.setAddPlayMode(RuntimeEnvironment.getApplication(), false);
		search("睡前");
		shadowOf(results).performItemClick(1); // a members-only story is among the results
		assertEquals("TabBabyReg", next(tab));
		search("王子");
		// A one-story list set before the click; afterwards the list size is still 1 and 1003 is
		// current, so the results replaced it rather than being added to it.
		StoryApplication.getInstance().getPlayerProxy().setPlayList(new Playlist(new java.util.ArrayList(java.util.List.of(StoryListsTest.story("1001")))));
		shadowOf(results).performItemClick(1);
		assertEquals("TabPlaying", next(tab));
		assertEquals(1, tab.getPlayerService().getPlayList().size());
		assertEquals("1003", current());
	}

	@Test
	public void whenTheServerHasNothingTheOutsideMusicSearchFillsInAndItsSongPlays() throws Exception {
		search("儿歌");
		// The server has no stories for this keyword, so the two rows come from the outside music
		// search, which uses the keyword as each song's author.
		assertEquals(2 + 2, results.getCount());
		assertEquals("两只老虎", result(0).title);
		assertEquals("儿歌", result(0).author);
		shadowOf(results).performItemClick(1);
		// Playing such a song also waits for playTask; once it has finished, the current entry
		// holds the song's URL.
		until(() -> AppHelper.loadingDialog == null && tab.playTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals("TabPlaying", next(tab));
		assertEquals("http://mp3.sogou.com/song/s01.wav",
				StoryApplication.getInstance().getPlayerProxy().getPlayList().getCurrent().url);
	}

	@Test
	public void anEmptyResultShowsTheEmptyState() throws Exception {
		search("恐龙");
		// No results leave only the header and footer, and a toast reports the empty search.
		assertEquals(0 + 2, results.getCount());
		assertEquals("没有找到相关的故事", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowButtons() throws Exception {
		search("睡前");
		// getView(1) builds the row for result(0), 1007; btnDown shows and hides its toolbar, and
		// each toolbar button acts on 1007.
		View row = results.getAdapter().getView(1, null, results);
		row.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		row.findViewById(R.id.btnDown).performClick();
		assertEquals(View.GONE, row.findViewById(R.id.toolbar).getVisibility());
		row.findViewById(R.id.btn_add).performClick();
		assertTrue(tab.application.isInPlayList("1007"));
		row.findViewById(R.id.btnFavorite).performClick();
		assertTrue(tab.application.isFavorite("1007"));
		row.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1007", shadowOf(tab).getNextStartedActivity().getStringExtra("MediaId"));
		// Row 3 is 1012, members only: adding it to the play list sends a non-member to
		// registration.
		results.getAdapter().getView(3, null, results).findViewById(R.id.btn_add).performClick(); // 1012
		assertEquals("TabBabyReg", next(tab));
	}
}
