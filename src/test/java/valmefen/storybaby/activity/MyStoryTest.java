/*
 * Robolectric tests drive the TabMyStory screen through its favourite, recent, downloaded and
 * downloading sections, seeding the StoryApplication lists before the activity is built so its
 * totals and adapters start from known data. Download actions reach DownloadService1 only when
 * serve() hands over the intent the screen started. Any AsyncTask the service or a delete-all
 * starts is caught in the held list instead of running, so a test decides when a download or
 * deletion proceeds. The peak-hour statics that some tests change are put back after every test.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.StoryListsTest.story;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.db.PlayListDao;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class MyStoryTest {
	/**
	 * The same application object the screen reads, so lists added here before open() show up in
	 * the screen's totals and adapters.
	 */
	StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
	TabMyStory tab;
	/**
	 * Built by the first serve() and kept, so start, pause, continue and cancel intents all reach
	 * one service instance that remembers earlier commands.
	 */
	ServiceController<DownloadService1> service;
	/** Downloads the service starts wait here until the test lets them run. */
	List<Runnable> held = new ArrayList<>();

	/**
	 * rangeStartHour and rangeEndHour are static and outlive a single test, so they are reset to
	 * 19 and 22 to keep one test's hours from reaching the next.
	 */
	@After
	public void peakHoursBack() {
		StoryApplication.rangeStartHour = 19;
		StoryApplication.rangeEndHour = 22;
	}

	/**
	 * setup() takes the activity through create, start and resume; section 0 leaves the menu
	 * showing, and any other id is clicked to enter that section.
	 */
	TabMyStory open(int section) {
		tab = Robolectric.buildActivity(TabMyStory.class).setup().get();
		if (section != 0)
			tab.findViewById(section).performClick();
		return tab;
	}

	String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/**
	 * Adapter index 0 belongs to the pull header, so list row 0 is adapter position 1.
	 */
	View row(ListView list, int position) {
		return list.getAdapter().getView(position + 1, null, list); // after the pull header
	}

	/** Hands the service the next intent the screen sent, as Android would. */
	void serve() {
		// Runs what the last click posted first, since the screen may send its intent from a
		// posted task rather than during the click itself.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedService();
		if (service == null)
			service = Robolectric.buildService(DownloadService1.class).create();
		// While startCommand runs, every AsyncTask it executes is appended to held instead of
		// running. The executor override is cleared right after, so tasks started later in the
		// test run as usual.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		service.withIntent(intent).startCommand(0, 1);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Delivers what the service posted back to the main thread, so the rows show the new state
		// before the test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A story marked paid with isPay "1"; a tap on such a row is sent to TabBabyReg instead of
	 * playing.
	 */
	static MediaEntity paid(String id) {
		MediaEntity media = story(id);
		media.isPay = "1";
		return media;
	}

	@Test
	public void sectionsListTheirStoriesAnEmptyOneSaysSoAndBackReturnsToTheMenu() {
		app.addFavorite(story("1001"));
		app.addFavorite(story("1003"));
		app.addDownload(story("1004"));
		open(0);
		// The totals are counted from the seeded lists: two favourites, no recents, one downloaded
		// and nothing downloading.
		assertEquals("共2个", text(R.id.FavoriteTotal));
		assertEquals("共0个", text(R.id.recentlyTotal));
		assertEquals("共1个", text(R.id.downloadTotal));
		assertEquals("共0个", text(R.id.downloadingTotal));

		tab.findViewById(R.id.mylove).performClick();
		assertEquals("我的收藏", text(R.id.labTitle));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.Favorite_List).getVisibility());
		assertEquals(2, tab.favoriteAdapter.getCount());
		tab.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.myStory).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.Favorite_List).getVisibility());

		// The downloading section is empty, so the LodingType panel and its message replace the
		// list.
		tab.findViewById(R.id.downloading).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.LodingType).getVisibility());
		assertEquals(tab.getString(R.string.alert_downloading_lodingType), text(R.id.lodingType_info));
		// The hardware back key returns to the menu just as btnBack does.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.myStory).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.LodingType).getVisibility());
	}

	@Test
	public void aRowPlaysBehindTheMembershipCheckAndItsToolbarActs() throws Exception {
		app.addFavorite(story("1001"));
		app.addFavorite(paid("1002"));
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		open(R.id.mylove);
		ListView list = (ListView) tab.findViewById(R.id.Favorite_List);
		View row = row(list, 0);
		// btnDown on a favourite row opens that row's toolbar, which holds the add, download,
		// details and favourite buttons used below.
		row.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		row.findViewById(R.id.btn_add).performClick();
		assertTrue(app.isInPlayList("1001"));
		row.findViewById(R.id.btn_Down).performClick();
		assertTrue(app.isDownloading("1001"));
		// The download button both marks the story as downloading and starts a service with action
		// "110".
		assertEquals("110", shadowOf(app).getNextStartedService().getAction());
		row.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1001", shadowOf(tab).getNextStartedActivity().getStringExtra("MediaId"));

		// List position 2 is the paid story 1002, because position 0 is the header, so the
		// membership check opens TabBabyReg.
		shadowOf(list).performItemClick(2);
		assertEquals("TabBabyReg", TabCategoryTest.next(tab));
		// Position 1 is the free story 1001, which opens TabPlaying and becomes the current track.
		shadowOf(list).performItemClick(1);
		assertEquals("TabPlaying", TabCategoryTest.next(tab));
		assertEquals("1001", TabCategoryTest.current());

		// btnFavorite on a favourite removes it, so the adapter drops from 2 rows to 1.
		row.findViewById(R.id.btnFavorite).performClick();
		assertFalse(app.isFavorite("1001"));
		assertEquals(1, tab.favoriteAdapter.getCount());
	}

	@Test
	public void downloadedStoriesAreDeletedOneOrAllWithTheirFiles() throws Exception {
		ReflectionHelpers.setStaticField(AppHelper.class, "toast", null); // as in a new process: no toast yet
		File[] files = new File[2];
		// Each downloaded story gets a matching file at storagePath plus its id plus ".wav", which
		// the deletion must remove along with the entry.
		for (int i = 0; i < 2; i++) {
			app.addDownload(story("100" + (4 + i)));
			(files[i] = new File(AppHelper.storagePath + "100" + (4 + i) + ".wav")).createNewFile();
		}
		open(R.id.download);
		// In the downloaded list, btnDown deletes that story and its file at once, and the total
		// falls from 2 to 1.
		row((ListView) tab.findViewById(R.id.Download_List), 0).findViewById(R.id.btnDown).performClick();
		assertFalse(files[0].exists() || app.isDownloaded("1004"));
		assertEquals("共1个", text(R.id.downloadTotal));

		ShadowPausedAsyncTask.overrideExecutor(held::add); // back on the wait cancels the deletion
		tab.findViewById(R.id.btn_download_allDelete).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Pressing back on the loading dialog cancels the deletion before it runs; running the
		// held task after that must leave file 1005 in place.
		AppHelper.loadingDialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		held.get(0).run();
		assertTrue(files[1].exists());

		// This time the deletion runs on the normal executor, so the test polls until the list is
		// empty before checking the file, the placeholder and the success toast.
		tab.findViewById(R.id.btn_download_allDelete).performClick();
		TabCategoryTest.until(() -> tab.downloads.isEmpty());
		assertFalse(files[1].exists() || app.isDownloaded("1005"));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.LodingType).getVisibility());
		assertEquals(tab.getString(R.string.alert_clear_files_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDownloadStartsPausesContinuesAndOnceDoneMovesToDownloadedAndCounts() throws Exception {
		app.addDownloading(story("1001"));
		app.addDownloading(story("1003"));
		open(R.id.downloading);
		ListView list = (ListView) tab.findViewById(R.id.Downloading_List);
		// Every button below sends an intent, and serve() must deliver it before the row changes
		// to its next button.
		row(list, 0).findViewById(R.id.btnDownload).performClick();
		serve();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnPause).getVisibility());
		row(list, 0).findViewById(R.id.btnPause).performClick();
		serve();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnContinue).getVisibility());
		row(list, 0).findViewById(R.id.btnContinue).performClick();
		serve();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnPause).getVisibility());

		// Runs the earliest held download. runOneTask then delivers only the first posted progress
		// event, which already shows a full bar.
		held.remove(0).run();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the first progress event
		ProgressBar bar = (ProgressBar) row(list, 0).findViewById(R.id.prsDownload);
		assertTrue(bar.getMax() > 0 && bar.getProgress() == bar.getMax());
		// Once 1001 is downloaded it counts toward today's quota, moves to the downloaded total
		// and leaves 1003 alone in the downloading list.
		TabCategoryTest.until(() -> app.isDownloaded("1001"));
		assertEquals(1, app.getDownloadCountToday());
		assertEquals("共1个", text(R.id.downloadTotal));
		assertEquals("共1个", text(R.id.downloadingTotal));

		// 1003 has moved up to row 0 now that 1001 has left the list.
		row(list, 0).findViewById(R.id.btnDownload).performClick(); // 1003: start, pause, cancel
		serve();
		row(list, 0).findViewById(R.id.btnPause).performClick();
		serve();
		row(list, 0).findViewById(R.id.btnCancel).performClick();
		// Cancel first asks for confirmation; only the positive button sends the cancel intent,
		// which serve() delivers before the row disappears.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(tab.getString(R.string.alert_cancel_download), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		serve();
		assertEquals(0, tab.downloadingAdapter.getCount());
		assertEquals("共0个", text(R.id.downloadingTotal));
	}

	@Test
	public void allStartOnlyUnderTheDailyQuotaStopAndDeleteAndAFailedOneStays() throws Exception {
		app.addDownloading(story("1005"));
		app.addDownloading(story("1999"));
		// Filling today's count up to freeDownloadPerDay makes "all start" show the restriction
		// alert, and no actionTask is created.
		app.addDownloadCount(StoryApplication.freeDownloadPerDay);
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		open(R.id.downloading);
		ListView list = (ListView) tab.findViewById(R.id.Downloading_List);
		tab.findViewById(R.id.btn_all_start).performClick();
		assertEquals(tab.getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertNull(tab.actionTask);

		// Subtracting the same amount brings today's count back to zero, so "all start" goes
		// ahead.
		app.addDownloadCount(-StoryApplication.freeDownloadPerDay);
		tab.findViewById(R.id.btn_all_start).performClick();
		// All-start and all-stop send their intents from actionTask, so the test waits until
		// peekNextStartedService sees one (peek does not remove it) before serve() takes it.
		TabCategoryTest.until(() -> shadowOf(app).peekNextStartedService() != null);
		serve();
		tab.findViewById(R.id.btn_all_stop).performClick();
		TabCategoryTest.until(() -> shadowOf(app).peekNextStartedService() != null);
		serve();
		// Row 1 is 1999; it shows Continue after all-stop and Pause after a second all-start.
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.btnContinue).getVisibility());
		tab.findViewById(R.id.btn_all_start).performClick();
		TabCategoryTest.until(() -> shadowOf(app).peekNextStartedService() != null);
		serve();
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.btnPause).getVisibility());

		for (Runnable download : held) { // 1005 is done before 1999 fails
			download.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(app.isDownloaded("1005"));
		assertEquals(1, tab.downloadingAdapter.getCount());
		// With 1005 gone, 1999 is now row 0 and shows its start button again instead of Pause.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.btnDownload).getVisibility()); // 1999 failed

		// Delete-all empties the screen's list on a task, then sends a service intent that serve()
		// delivers; afterwards the database returns nothing for list 5 and the placeholder shows.
		tab.findViewById(R.id.btn_downloading_allDelete).performClick();
		TabCategoryTest.until(() -> tab.downloadingItems.isEmpty());
		serve();
		assertEquals(0, new PlayListDao(app).listMedia(5).size());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.LodingType).getVisibility());
	}

	@Test
	public void theRecentListOnScreenKeepsItsRowsWhileItsStoriesPlay() throws Exception {
		for (String id : new String[] { "1001", "1003", "1004" })
			app.addRecent(story(id));
		open(R.id.recently);
		// PlayerService must exist before the tap, or the play started from the recent list would
		// not run.
		Robolectric.buildService(PlayerService.class).create();
		shadowOf((ListView) tab.findViewById(R.id.Recently_List)).performItemClick(1);
		TabCategoryTest.until(() -> app.getPlayerProxy().isPlaying());
		// Playing a story from the recent list leaves the rows on screen as they were: still
		// three.
		assertEquals(3, tab.recentAdapter.getCount());
	}

	@Test
	public void aListTappedWithRandomPlayOnKeepsTheRandomMode() throws Exception {
		// rdoRandom and then rdoList are picked on the settings screen before the favourites are
		// tapped; the play list the tap builds must still be shuffled.
		TabSetting setting = Robolectric.buildActivity(TabSetting.class).setup().get();
		setting.findViewById(R.id.rdoRandom).performClick();
		setting.findViewById(R.id.rdoList).performClick();
		app.addFavorite(story("1001"));
		app.addFavorite(story("1003"));
		open(R.id.mylove);
		Robolectric.buildService(PlayerService.class).create();
		shadowOf((ListView) tab.findViewById(R.id.Favorite_List)).performItemClick(1);
		assertTrue(app.getPlayerProxy().getPlayList().isShuffle());
	}

	@Test
	public void theProxyTakesStoriesBeforeThereIsAPlayList() {
		// After clear() there is no play list, yet both addTrack and addAll must still land their
		// stories, giving 2.
		app.getPlayerProxy().clear();
		app.getPlayerProxy().addTrack(story("1001"));
		app.getPlayerProxy().addAll(new ArrayList<>(List.of(story("1003"))));
		assertEquals(2, app.getPlayerProxy().getPlayList().size());
	}

	@Test
	public void theChosenRecentListSizeIsKeptAndTheListTrimmedToIt() throws Exception {
		app.addFavorite(story("1001"));
		// Picking rdo20 in the save-number dialog both stores 20 and closes the dialog.
		Robolectric.buildActivity(TabSetting.class).setup().get().findViewById(R.id.save_number).performClick();
		SaveNumberDialog dialog = (SaveNumberDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.rdo20).performClick();
		assertEquals(20, AppHelper.getSaveNumber(app));
		assertFalse(dialog.isShowing());

		// With the size set to 20, adding 21 recents pushes out the oldest, 2000, so the list
		// starts at 2001.
		for (int i = 0; i < 21; i++)
			app.addRecent(story(String.valueOf(2000 + i)));
		List recent = app.getRecent();
		assertEquals(20, recent.size());
		assertEquals("2001", ((MediaEntity) recent.get(0)).mediaId);
		// Trimming the recent list must not touch list 2, which holds the favourite.
		assertEquals(1, new PlayListDao(app).listMedia(2).size()); // the favourite stays
	}
}
