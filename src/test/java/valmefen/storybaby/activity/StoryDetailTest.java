/*
 * Covers the story details screen StoryMedias and the error report and share screens it opens,
 * using helpers and the static player service from NowPlayingTest. details opens a story by
 * MediaId and waits until its title has text, which means the details have loaded. Each action on
 * the screen is checked by what it leaves behind: favourites, the current play list entry, started
 * activities with their extras, the download state and the like count stored on the server.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.NowPlayingTest.app;
import static valmefen.storybaby.activity.NowPlayingTest.click;
import static valmefen.storybaby.activity.NowPlayingTest.text;
import static valmefen.storybaby.activity.NowPlayingTest.until;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.valmefen.android.storybaby.R;

@RunWith(RobolectricTestRunner.class)
public class StoryDetailTest {

	static StoryMedias details(String mediaId) throws InterruptedException {
		Intent intent = new Intent(app(), StoryMedias.class).putExtra("MediaId", mediaId);
		StoryMedias screen = Robolectric.buildActivity(StoryMedias.class, intent).setup().get();
		until(() -> text(screen, R.id.textTitle).length() > 0);
		return screen;
	}

	@Before
	public void noPlayerYet() {
		// Clears the static player service that NowPlayingTest keeps, so each test here starts
		// with none.
		NowPlayingTest.service = null;
	}

	@Test
	public void detailsShowTheStoryAndItsTagsAndActOnIt() throws Exception {
		StoryMedias screen = details("1004");
		assertEquals("丑小鸭", text(screen, R.id.labTitle));
		// The duration is shown as minutes and two-digit seconds.
		assertEquals("0:07", text(screen, R.id.textDuration));
		assertEquals("丑小鸭变成了白天鹅。", text(screen, R.id.textInfo));
		GridView tags = (GridView) screen.findViewById(R.id.mGridView);
		// Lays out the grid's items so getChildCount counts the tags.
		shadowOf(tags).populateItems();
		assertEquals(3, tags.getChildCount());

		click(screen, R.id.btn_like);
		assertTrue(app().isFavorite("1004"));
		click(screen, R.id.btn_play);
		until(() -> app().getPlayerProxy().isPlaying());
		assertEquals("1004", app().getPlayerProxy().getPlayList().getCurrent().mediaId);
		click(screen, R.id.btn_shareto);
		assertEquals("我在宝宝故事听到一个很好的故事，推荐给你听听丑小鸭", shadowOf(screen).getNextStartedActivity().getStringExtra("content"));
		click(screen, R.id.btn_reportError);
		assertEquals("1004", shadowOf(screen).getNextStartedActivity().getStringExtra("MediaId"));
		shadowOf(tags).performItemClick(0);
		Intent search = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabSearch.class.getName(), search.getComponent().getClassName());
		assertEquals("童话", search.getStringExtra("Keyword"));
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		click(screen, R.id.btn_down);
		// Set back to 22 after the click.
		StoryApplication.rangeEndHour = 22;
		assertTrue(app().isDownloading("1004"));

		assertEquals("共40个", text(screen, R.id.textGoodCount));
		click(screen, R.id.ico_like);
		// The like is sent by a task; once it has finished, a freshly opened details screen shows
		// the count from the server, 40 + 1.
		until(() -> app().lastTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("共41个", text(details("1004"), R.id.textGoodCount));
	}

	@Test
	public void aMembersOnlyStoryIsNotPlayedForANonMember() throws Exception {
		StoryMedias screen = details("1002");
		// 0 is View.VISIBLE: the pay icon marks a members-only story.
		assertEquals(0, screen.findViewById(R.id.iocPay).getVisibility());
		click(screen, R.id.btn_play);
		assertEquals(TabBabyReg.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// A non-member is sent to TabBabyReg, and no play list is set.
		assertEquals(null, app().getPlayerProxy().getPlayList());
	}

	@Test
	public void anErrorReportNeedsATypeAndForOtherAText() throws Exception {
		Intent intent = new Intent(app(), ReportError.class).putExtra("MediaId", "1004");
		ReportError screen = Robolectric.buildActivity(ReportError.class, intent).setup().get();
		click(screen, R.id.btn_submit);
		assertEquals("请选择错误类型", ShadowToast.getTextOfLatestToast());
		((RadioGroup) screen.findViewById(R.id.radioGroup)).getChildAt(4).performClick();
		assertEquals(0, screen.findViewById(R.id.errorContent_lin).getVisibility());
		click(screen, R.id.btn_submit);
		assertEquals("请填写错误描述", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.errorContent)).setText("声音太小");
		click(screen, R.id.btn_submit);
		// With a type and a description set, the report is sent and the screen finishes.
		until(() -> screen.isFinishing());
		assertEquals("报错成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShareShowsTheAnswerAndTheScreenStaysForAnotherTarget() throws Exception {
		ShareView screen = Robolectric.buildActivity(ShareView.class).setup().get();
		click(screen, R.id.weixin_circle);
		assertEquals("分享失败[-101] 没有授权", ShadowToast.getTextOfLatestToast());
		// A failed share shows the reason in a toast and leaves the screen open; only Cancel
		// closes it.
		assertFalse(screen.isFinishing());
		click(screen, R.id.btnCancel);
		assertTrue(screen.isFinishing());
	}
}
