/*
 * Robolectric tests of the TabPlaying screen, checked against the PlayerService it drives through
 * the player proxy from StoryApplication. play() builds a play list on the proxy and starts it.
 * The service only runs when step() hands it the intents the app started. step() also forwards any
 * stop to the service and advances the main looper by 100 ms, and until() repeats step() until a
 * condition holds. The service controller and the list of other intents are static, so play()
 * clears both. The statics for peak hours are restored after each test.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.ProgressListener;
import valmefen.storybaby.player.TimeMachineTask;
import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/**
	 * Shared by the static helpers; null after play(), so the next step() builds a fresh service.
	 */
	static ServiceController<PlayerService> service;
	/** Intents the app started for services other than PlayerService. */
	static List<Intent> started = new ArrayList<>();

	@After
	public void peakHoursBack() {
		StoryApplication.rangeStartHour = 19;
		StoryApplication.rangeEndHour = 22;
	}

	static StoryApplication app() {
		return (StoryApplication) RuntimeEnvironment.getApplication();
	}

	/** Android runs PlayerService on the app's start and stop intents; Robolectric records them, so this hands them on and lets 100 ms pass. */
	static void step() throws InterruptedException {
		// Drains every started intent: PlayerService intents go to the controller, all others are
		// kept in started.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null;) {
			if (!intent.getComponent().getClassName().endsWith("PlayerService")) {
				started.add(intent);
			} else {
				// A new service is built when none exists yet or when the last one's player is
				// null, which is how this class recognises a service that has already stopped.
				if (service == null || service.get().player == null)
					service = Robolectric.buildService(PlayerService.class).create();
				service.withIntent(intent).startCommand(0, 1);
			}
		}
		// The service counts as stopped if it called stopSelf or if the app stopped PlayerService.
		// The player != null check keeps destroy from running twice on one service.
		boolean stopped = service != null && shadowOf(service.get()).isStoppedBySelf();
		for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null;)
			stopped |= intent.getComponent().getClassName().endsWith("PlayerService");
		if (stopped && service.get().player != null)
			service.destroy();
		// Runs the main-thread tasks due within the next 100 ms; the short real sleep gives
		// background threads time to move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Always steps at least once, even when done is already true. It stops after at most 150
		// steps, about 15 s of looper time, and then asserts done.
		for (int i = 0; i < 150 && !done.getAsBoolean() || i == 0; i++)
			step();
		assertTrue(done.getAsBoolean());
	}

	static void click(Activity screen, int id) {
		// Resets AppHelper's last click time before each click, so clicks made in quick succession
		// are not measured against one another.
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		screen.findViewById(id).performClick();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Adds a title, since several asserts compare labTitle with it.
	 */
	static MediaEntity story(String id, String title) {
		MediaEntity media = StoryListsTest.story(id);
		media.title = title;
		return media;
	}

	/** A list screen's way: the stories become the play list through the player proxy, whose play starts PlayerService. */
	static PlaybackManager play(MediaEntity... stories) {
		// Clears the statics left by an earlier test.
		service = null;
		started.clear();
		PlaybackManager player = app().getPlayerProxy();
		// A fresh Playlist replaces any earlier one; skipTo picks the first story before play()
		// starts the service.
		player.setPlayList(new Playlist());
		for (MediaEntity media : stories)
			player.addTrack(media);
		player.skipTo(stories[0]);
		player.play();
		return player;
	}

	static TabPlaying open() {
		return Robolectric.buildActivity(TabPlaying.class, new Intent(app(), TabPlaying.class)).setup().get();
	}

	static MediaEntity playing() {
		// Reads the story the service's player is actually on through its private mediaPlayer and
		// entity fields.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service.get().player, "mediaPlayer"), "entity");
	}

	@Test
	public void opensOnTheCurrentStoryWithItsLyricsAndClosesOnAnEmptyQueue() throws Exception {
		// With no play list the page finishes at once.
		assertTrue(open().isFinishing());

		PlaybackManager player = play(story("1007", "静夜思"), story("1003", "青蛙王子"));
		TabPlaying screen = open();
		// Waits until the lyrics, playback and a duration of "0:04" are all showing; the seek
		// bar's maximum is that duration in seconds.
		until(() -> text(screen, R.id.textLrc).startsWith("床前明月光") && player.isPlaying()
				&& text(screen, R.id.labDurable).equals("0:04"));
		assertEquals("静夜思", text(screen, R.id.labTitle));
		assertEquals(4, screen.seekBar.getMax());
		assertEquals(0, screen.findViewById(R.id.page_lin).getVisibility());
		until(() -> ((AutoImageView) screen.findViewById(R.id.bigPicUrl)).getDrawable() != null);

		// a swipe to the left shows the lyrics and its page mark; a short one changes nothing
		ViewFlipper pages = (ViewFlipper) screen.findViewById(R.id.viewFlipper);
		// A 200 px swipe to the left moves to page 1; a 40 px one leaves it there.
		swipe(pages, 300, 100);
		assertEquals(1, pages.getDisplayedChild());
		swipe(pages, 300, 260);
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.page_now, shadowOf(((ImageView) screen.findViewById(R.id.page)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTrackStartWithoutAPlayListAndADetailReplyLackingANumberLeaveThePageUp() throws Exception {
		TabPlaying screen = open(); // no play list: the page finishes, its views stay
		// Both calls run on a page that has already finished: a track start and a detail reply
		// with no number must not disturb the played-time label, which keeps "00:00".
		new TabPlayingPlayerListener(screen).onTrackStart(story("1001", "小红帽"));
		ResultHolder reply = new ResultHolder();
		reply.message = "{\"ReturnObj\":{\"MediaID\":\"1001\",\"Title\":\"小红帽\"}}";
		screen.new DetailRequestTask().onResult(reply);
		assertEquals("00:00", text(screen, R.id.labPlayedTime));
	}

	static void swipe(View view, float fromX, float toX) {
		// Down, a move to the midpoint 20 ms later and an up 40 ms later, all at y 100.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void playPauseNextPreviousAndSeekWithinWhatIsBuffered() throws Exception {
		PlaybackManager player = play(story("1004", "丑小鸭"), story("1003", "青蛙王子"));
		TabPlaying screen = open();
		until(() -> player.isPlaying() && screen.seekBar.getMax() == 7);
		click(screen, R.id.btnPlayAndPause);
		step();
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.btn_ico_play, shadowOf(screen.playPauseButton.getBackground()).getCreatedFromResId());
		click(screen, R.id.btnPlayAndPause);
		until(() -> player.isPlaying());
		assertEquals(R.drawable.btn_pause, shadowOf(screen.playPauseButton.getBackground()).getCreatedFromResId());

		// the stream reports half of it buffered: the bar shows it, and a drag past it seeks to its end
		MediaPlayer media = ReflectionHelpers.getField(service.get().player, "mediaPlayer");
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(media, "mOnBufferingUpdateListener")).onBufferingUpdate(media, 50);
		// 50 percent of the 7 s track is 3.5 s, which the integer bar shows as 3.
		assertEquals(3, screen.seekBar.getSecondaryProgress());
		SeekBar.OnSeekBarChangeListener drag = shadowOf(screen.seekBar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(screen.seekBar);
		// The drag ends at 6, beyond the buffered 3; after a step the stream is at 2 s, since the
		// position in milliseconds is divided down to whole seconds.
		screen.seekBar.setProgress(6);
		drag.onStopTrackingTouch(screen.seekBar);
		step();
		assertEquals(2, media.getCurrentPosition() / 1000);
		// Building "0:0" plus the progress works because the maximum is 7, so the progress never
		// has two digits.
		until(() -> screen.seekBar.getProgress() >= 2 && text(screen, R.id.labPlayedTime).equals("0:0" + screen.seekBar.getProgress()));
		assertNull(screen.playPauseButton.getTag()); // the tag that marks the play icon stays off while it plays

		click(screen, R.id.btnNext);
		until(() -> player.isPlaying() && text(screen, R.id.labTitle).equals("青蛙王子"));
		click(screen, R.id.btnPrev);
		until(() -> player.isPlaying() && text(screen, R.id.labTitle).equals("丑小鸭"));
	}

	@Test
	public void thePlayListPlaysATappedRowDeletesRowsAndIsCleared() throws Exception {
		PlaybackManager player = play(story("1007", "静夜思"), story("1003", "青蛙王子"), story("1004", "丑小鸭"));
		TabPlaying screen = open();
		until(() -> player.isPlaying() && text(screen, R.id.labTitle).equals("静夜思"));
		click(screen, R.id.btnIsPlaying);
		assertEquals(getString(R.string.btn_playlis), text(screen, R.id.labTitle));
		ListView rows = (ListView) screen.findViewById(R.id.listView1);
		// This list has no header, so position 1 is the second story, 1003.
		shadowOf(rows).performItemClick(1);
		assertEquals("1003", playing().mediaId);

		// deleting the row now playing, before its details are back, plays the next one
		shadowOf(rows).populateItems();
		rows.getChildAt(1).findViewById(R.id.btnDown).performClick();
		assertEquals(0, rows.getChildAt(1).findViewById(R.id.toolbar).getVisibility());
		rows.getChildAt(1).findViewById(R.id.btnFavorite).performClick();
		assertTrue(app().isFavorite("1003"));
		// On this screen btn_add deletes the row; because the deleted row was playing, 1004
		// starts, and the stored play list keeps 2.
		rows.getChildAt(1).findViewById(R.id.btn_add).performClick();
		assertEquals("1004", playing().mediaId);
		assertEquals(2, app().loadStoredPlayList().size());

		shadowOf(rows).populateItems();
		rows.getChildAt(0).findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1007", shadowOf(screen).getNextStartedActivity().getStringExtra("MediaId"));
		// Clearing the list empties both the proxy and the stored list, stops playback and shows
		// the LodingType panel.
		click(screen, R.id.btn_download_allDelete);
		step();
		assertEquals(0, player.getPlayList().size());
		assertEquals(0, app().loadStoredPlayList().size());
		assertFalse(player.isPlaying());
		assertEquals(0, screen.findViewById(R.id.LodingType).getVisibility());
	}

	@Test
	public void likeAndDownloadTheStoryAndARowDownloadKeepsPeakHoursAndTheDailyQuota() throws Exception {
		PlaybackManager player = play(story("1004", "丑小鸭"), story("1003", "青蛙王子"));
		TabPlaying screen = open();
		until(() -> player.isPlaying() && text(screen, R.id.labTitle).equals("丑小鸭"));
		click(screen, R.id.btnLike);
		assertTrue(app().isFavorite("1004"));
		click(screen, R.id.btnLike);
		assertFalse(app().isFavorite("1004"));
		click(screen, R.id.btnDownload);
		step();
		assertEquals("成功将 丑小鸭 加入下载列表", ShadowToast.getTextOfLatestToast());
		// The download went to a service other than PlayerService, so step() put its intent in
		// started.
		assertEquals("110", started.get(0).getAction());
		assertTrue(app().isDownloading("1004"));

		click(screen, R.id.btnIsPlaying);
		ListView rows = (ListView) screen.findViewById(R.id.listView1);
		shadowOf(rows).populateItems();
		// Hours 0 to 24 cover the whole day, so the row's download is refused as peak time.
		StoryApplication.rangeStartHour = 0;
		StoryApplication.rangeEndHour = 24;
		rows.getChildAt(1).findViewById(R.id.btn_Down).performClick();
		assertEquals("0点至24点是下载高峰，暂不能下载", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		StoryApplication.rangeEndHour = 0;
		// Today's count is kept under "DownloadCount_" plus the date; 10 gets the restriction
		// alert with 10, and 9 lets one more download start.
		String today = "DownloadCount_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(today, 10).commit();
		rows.getChildAt(1).findViewById(R.id.btn_Down).performClick();
		assertEquals(getString(R.string.alert_download_restricted, 10), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(app().isDownloading("1003"));
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(today, 9).commit();
		rows.getChildAt(1).findViewById(R.id.btn_Down).performClick();
		assertTrue(app().isDownloading("1003"));
	}

	/** Opens the sleep dialog from the player page and picks an option of its "定时" or "定量" tab. */
	static void sleep(TabPlaying screen, boolean byCount, int option) throws InterruptedException {
		click(screen, R.id.btnSleep);
		if (byCount)
			TabPlaying.sleepDialog.findViewById(R.id.btnSleepNumber).performClick();
		// The dialog keeps its two tabs as activities in a LocalActivityManager, named
		// "sleep_number" and "sleep_time".
		LocalActivityManager tabs = ReflectionHelpers.getField(TabPlaying.sleepDialog, "actManager");
		tabs.getActivity(byCount ? "sleep_number" : "sleep_time").findViewById(option).performClick();
		// Picking an option closes the dialog.
		assertFalse(TabPlaying.sleepDialog.isShowing());
		step();
	}

	@Test
	public void sleepByCountStopsPlaybackAndOffEndsIt() throws Exception {
		PlaybackManager player = play(story("1007", "静夜思"), story("1003", "青蛙王子"), story("1004", "丑小鸭"));
		TabPlaying screen = open();
		until(() -> player.isPlaying());
		// On the count tab rdo15 means one story, as the toast shows; rdo0 then turns the count
		// off, so moving to the next story does not stop playback.
		sleep(screen, true, R.id.rdo15);
		assertEquals("播放1个故事后停止", ShadowToast.getTextOfLatestToast());
		sleep(screen, true, R.id.rdo0);
		click(screen, R.id.btnNext);
		until(() -> player.isPlaying() && text(screen, R.id.labTitle).equals("青蛙王子"));

		sleep(screen, true, R.id.rdo15);
		// With the count on again, playback stops and the service's player is released, while the
		// stored sleep number stays 1.
		until(() -> service.get().player == null);
		assertFalse(player.isPlaying());
		assertEquals(1, AppHelper.getSleepNumber(app()));
	}

	@Test
	public void sleepByMinutesStopsPlaybackAndThePageStillLoadsMeanwhile() throws Exception {
		PlaybackManager player = play(story("1007", "静夜思"), story("1003", "青蛙王子"));
		TabPlaying screen = open();
		until(() -> player.isPlaying());
		sleep(screen, false, R.id.rdo15);
		assertEquals("15分钟后停止播放", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.btnNext);
		// Waits for the next story's title with an empty lyrics view, showing the page still loads
		// while the timer runs.
		until(() -> text(screen, R.id.textLrc).isEmpty() && text(screen, R.id.labTitle).equals("青蛙王子"));

		// by count turns the timer off, and by minutes again starts a new one
		sleep(screen, true, R.id.rdo30);
		// Choosing by count drops the service's sleep timer.
		assertNull(ReflectionHelpers.<Object>getField(service.get(), "sleepTimer"));
		sleep(screen, false, R.id.rdo30);
		TimeMachineTask timer = ReflectionHelpers.getField(service.get(), "sleepTimer");
		assertFalse(timer.getFinished());
		assertFalse(app().isSleepByCount());
		// 30 minutes later, the timer's next tick stops the service
		service.get().sleepStartTime -= 30 * 60 * 1000;
		// Calls the timer's progress listener directly as a tick; with the start time moved back
		// 30 minutes, that tick stops the service.
		ReflectionHelpers.<ProgressListener>getField(timer, "listener").onProgress(30);
		until(() -> service.get().player == null && !player.isPlaying());
	}

	static String getString(int id, Object... args) {
		return app().getString(id, args);
	}
}
