/*
 * Exercises the TabMain home screen and the screens it leads to (story pages, the web page, the ad
 * popup and the shake screen) under Robolectric against the local story server. A started screen
 * loads ten tags and three ads. Tapping a tag swaps the tag list for that tag's story list, whose
 * rows and header buttons play, queue, favorite and download stories behind the membership check.
 * Failure paths point the host preference at a refusing port, or at a one-off HttpServer that
 * returns a fixed body.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.entity.TagEntity;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.widget.ViewFlow;

@RunWith(RobolectricTestRunner.class)
public class TabMainTest {
	TabMain tab;

	/**
	 * Tests that change the download hour limit or tap buttons leave static values behind; they
	 * are put back here so the next test starts from the defaults.
	 */
	@After
	public void staticsBack() {
		StoryApplication.rangeEndHour = 22;
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L); // the next test's first tap counts
	}

	/**
	 * A ready screen has its ten tags and three ads loaded, which every tag and ad test relies on.
	 */
	static TabMain start() throws InterruptedException {
		TabMain tab = Robolectric.buildActivity(TabMain.class).setup().get();
		TabCategoryTest.until(() -> tab.tagList.size() == 10 && tab.adList.size() == 3);
		return tab;
	}

	/** Taps the tag at this index of the tag list (rows 0 and 1 are the list's and the ads' headers). */
	void openTag(int index, int stories) throws InterruptedException {
		// The wait also needs the story task to finish, since the list can already hold the
		// expected count from a cache before the network load completes.
		shadowOf(tab.mainList).performItemClick(2 + index);
		TabCategoryTest.until(() -> tab.mediaList.size() == stories
				&& tab.mediaTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	/** The story list's row view at this position (0 and 1 are headers). */
	View row(int position) {
		return tab.mediasList.getAdapter().getView(position, null, tab.mediasList);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Points the app at a server that answers every request with this body. */
	static void serverAnswering(String body) throws java.io.IOException {
		// Port 0 asks for a free loopback port, and every path gets the same body with status 200
		// and its exact UTF-8 length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Only the request host moves to this server; the media host preference still points at
		// the story server.
		TestStoryApplication.serverHost("127.0.0.1:" + server.getAddress().getPort());
	}

	@Test
	public void opensWithTheCachedTagsThenLoadsThemAndTheAdsTurnByThemselves() throws Exception {
		ActivityController<TabMain> screen = Robolectric.buildActivity(TabMain.class);
		// The cached tag is saved before create, so right after create the list shows it; once the
		// screen starts, the server's ten tags replace it.
		StoryApplication.getInstance().saveTags("[{\"TagId\":\"9\",\"TagName\":\"旧标签\",\"Info\":\"\",\"OwnerId\":0,"
				+ "\"OwnerType\":0,\"ParentId\":0,\"Uses\":0}]");
		tab = screen.create().get();
		assertEquals("旧标签", ((TagEntity) tab.tagList.get(0)).tagName);
		screen.start().resume().visible();
		TabCategoryTest.until(() -> tab.tagList.size() == 10 && tab.adList.size() == 3);
		assertEquals("睡前", ((TagEntity) tab.tagList.get(0)).tagName);

		ViewFlow ads = (ViewFlow) tab.findViewById(R.id.viewflow);
		String first = ((AutoImageView) ads.getSelectedView()).getImageUrl();
		// Advancing the main looper's clock by 6 seconds runs the ad flow's timed turn, after
		// which the selected ad's image must differ from the first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		TabCategoryTest.until(() -> !first.equals(((AutoImageView) ads.getSelectedView()).getImageUrl()));
	}

	@Test
	public void aFailedLoadShowsTheRetryAreaThatReloadsOnATap() throws Exception {
		TestStoryApplication.serverHost("127.0.0.1:1");
		tab = Robolectric.buildActivity(TabMain.class).setup().get();
		// The failed load hides the tag list and shows the retry area in its place.
		TabCategoryTest.until(() -> tab.loadingLayout.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.mainList.getVisibility());

		TestStoryApplication.serverHost(TestStoryApplication.host());
		tab.loadingLayout.performClick();
		TabCategoryTest.until(() -> tab.tagList.size() == 10 && tab.adList.size() == 3);
		assertEquals(View.VISIBLE, tab.mainList.getVisibility());
		assertEquals(View.GONE, tab.loadingLayout.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsPageOneAndTheEndLoadsPagesUntilAShortOne() throws Exception {
		tab = start();
		// The footer view is fetched once and tapped repeatedly: page 2 returns one tag (10 + 1 =
		// 11), and because that page is shorter than a full one, a further tap must load nothing.
		Adapter rows = tab.mainList.getAdapter();
		View footer = rows.getView(rows.getCount() - 1, null, tab.mainList);
		footer.performClick();
		TabCategoryTest.until(() -> tab.tagList.size() == 11);
		footer.performClick(); // page 2 was short: paging has ended
		TabCategoryTest.until(() -> tab.tagTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals(11, tab.tagList.size());

		// A drag from y 10 down to 600 in steps of 100, with a 16 ms frame run after each move, is
		// enough to trigger the pull refresh.
		long now = SystemClock.uptimeMillis();
		tab.mainList.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 100; y <= 600; y += 100) { // a pull, with a frame drawn after each move
			tab.mainList.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		tab.mainList.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
		// The refresh reloads only page one, dropping the list back to 10, and restarts paging so
		// the footer can load page 2 again.
		TabCategoryTest.until(() -> tab.tagList.size() == 10);
		footer.performClick();
		TabCategoryTest.until(() -> tab.tagList.size() == 11);
	}

	@Test
	public void aTagOpensItsStoriesWhichAreCachedAndBackReturnsToTheTags() throws Exception {
		tab = start();
		// Tag index 1 sits at row 3 and holds six stories; its header row shows the tag's name,
		// info and middle-size picture.
		openTag(1, 6);
		assertEquals("童话", text(tab.findViewById(R.id.labTitle)));
		View head = row(1);
		assertEquals("童话", text(head.findViewById(R.id.tagTitlt)));
		assertEquals("童话故事", text(head.findViewById(R.id.tagInfo)));
		assertTrue(((AutoImageView) head.findViewById(R.id.tagImage)).getImageUrl().endsWith("/pic/tag-2-mid.png"));
		assertEquals(View.GONE, tab.mainList.getVisibility());
		// The six stories are also cached under the tag's id, "2".
		assertEquals(6, tab.app.loadMediasInTag("2").size());

		tab.findViewById(R.id.btnBack).performClick();
		assertEquals(View.VISIBLE, tab.mainList.getVisibility());
		assertEquals(View.GONE, tab.mediasList.getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btnYao).getVisibility());
	}

	@Test
	public void aStoryPlaysBehindTheMembershipCheckAndOpensNowPlaying() throws Exception {
		tab = start();
		openTag(1, 6);
		shadowOf(tab.mediasList).performItemClick(3); // 1002, members only
		assertEquals("TabBabyReg", TabCategoryTest.next(tab));

		// A free story in add mode starts TabPlaying with the "play" service action and becomes
		// the only play-list item, 1001.
		shadowOf(tab.mediasList).performItemClick(2);
		assertEquals("TabPlaying", TabCategoryTest.next(tab));
		assertEquals("play", shadowOf(tab).getNextStartedService().getAction());
		assertEquals("1001", TabCategoryTest.current());
		assertEquals(1, tab.getPlayer().getPlayList().size());

		AppHelper.setAddPlayMode(tab, false); // the whole list plays, behind the list's check
		shadowOf(tab.mediasList).performItemClick(4);
		assertEquals("TabBabyReg", TabCategoryTest.next(tab));
		tab.findViewById(R.id.btnBack).performClick();
		// In whole-list mode the tapped story's whole list is checked, so tag 1's members-only
		// story blocks row 4; tag 5's three free stories play from row 3, 1008, and the list size
		// of 4 is the one story already queued plus those three.
		openTag(5, 3);
		shadowOf(tab.mediasList).performItemClick(3);
		assertEquals("TabPlaying", TabCategoryTest.next(tab));
		assertEquals("1008", TabCategoryTest.current());
		assertEquals(4, tab.getPlayer().getPlayList().size());
	}

	@Test
	public void theRowToolbarAddAllAndDownloadAll() throws Exception {
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		tab = start();
		openTag(5, 3);
		View story = row(2);
		story.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, story.findViewById(R.id.toolbar).getVisibility());
		// The toolbar's single-story buttons queue a download with service action "110", add to
		// the play list, favorite, and open a screen carrying the id as the "MediaId" extra.
		story.findViewById(R.id.btn_Down).performClick();
		assertTrue(tab.app.isDownloading("1007"));
		assertEquals("110", shadowOf(tab).getNextStartedService().getAction());
		assertEquals(10, tab.pageSize);
		story.findViewById(R.id.btn_add).performClick();
		assertTrue(tab.app.isInPlayList("1007"));
		story.findViewById(R.id.btnFavorite).performClick();
		assertTrue(tab.app.isFavorite("1007"));
		story.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1007", shadowOf(tab).getNextStartedActivity().getStringExtra("MediaId"));

		// The click time is zeroed so the header buttons are not swallowed as repeats of the
		// toolbar taps just made.
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		row(1).findViewById(R.id.btnAllAdd).performClick();
		TabCategoryTest.until(() -> AppHelper.loadingDialog == null || !AppHelper.loadingDialog.isShowing());
		// Add-all gives 3 items although 1007 was already added, so the tag's three stories
		// replace the list, starting at 1007.
		assertEquals(3, tab.getPlayer().getPlayList().size());
		assertEquals("1007", TabCategoryTest.current());
		assertEquals("play", shadowOf(tab).getNextStartedService().getAction());

		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		// The count of 4 is the single story queued from the toolbar plus the tag's three.
		row(1).findViewById(R.id.btnAllDownload).performClick(); // 1 queued before, 3 now
		TabCategoryTest.until(() -> tab.app.isDownloading("1009"));
		TabCategoryTest.until(() -> AppHelper.loadingDialog == null || !AppHelper.loadingDialog.isShowing());
		assertEquals(4, tab.app.getDownloadCountToday());
	}

	@Test
	public void addAllOnATagWithoutStoriesPlaysNothing() throws Exception {
		tab = start();
		// Tag index 6 has no stories, so add-all must leave the player with no play list.
		openTag(6, 0);
		row(1).findViewById(R.id.btnAllAdd).performClick();
		TabCategoryTest.until(() -> AppHelper.loadingDialog == null || !AppHelper.loadingDialog.isShowing());
		assertNull(tab.getPlayer().getPlayList());
	}

	@Test
	public void aStoryDetailMissingACountClosesTheWaitDialog() throws Exception {
		// The reply lacks every field but the id and title; the test only passes if the story page
		// still clears its wait dialog.
		serverAnswering("{\"ReturnObj\":{\"MediaID\":\"1001\",\"Title\":\"小红帽\"}}");
		Robolectric.buildActivity(StoryMedias.class, new Intent().putExtra("MediaId", "1001")).setup();
		TabCategoryTest.until(() -> AppHelper.loadingDialog == null);
	}

	@Test
	public void adsActOnTheirLinkType() throws Exception {
		tab = start();
		ViewFlow ads = (ViewFlow) tab.findViewById(R.id.viewflow);
		// Ads act by their type: the one at position 1 opens WebBrower with a "Url" extra, the one
		// at 2 sends ACTION_VIEW to the system, and the one at 0 plays its story 1001.
		ads.performItemClick(null, 1, 1);
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(WebBrower.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("Url").endsWith("/page/ad-2.html"));
		ads.performItemClick(null, 2, 2);
		Intent view = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/page/ad-3.html"));
		ads.performItemClick(null, 0, 0);
		assertEquals("TabPlaying", TabCategoryTest.next(tab));
		assertEquals("1001", TabCategoryTest.current());
	}

	@Test
	public void theAdPopupShowsOnceForANewCachedAdAndItsTapActsLikeAnAd() throws Exception {
		// TabCategory's setup preloads the popup ad and downloads its picture; TabMain shows the
		// popup only once that picture exists in the picture path.
		Robolectric.buildActivity(TabCategory.class).setup();
		TabCategoryTest.until(() -> FileUtil.exists(AppHelper.picturePath + "ad-4.png"));
		tab = Robolectric.buildActivity(TabMain.class).setup().get();
		Intent popup = shadowOf(tab).getNextStartedActivity();
		assertEquals(DialogView.class.getName(), popup.getComponent().getClassName());
		// A second TabMain starts nothing, so the same cached ad pops up once.
		assertNull(shadowOf(Robolectric.buildActivity(TabMain.class).setup().get()).getNextStartedActivity());

		DialogView dialog = Robolectric.buildActivity(DialogView.class, popup).setup().get();
		// The popup's image tap plays the ad's story, 1011, just as an ad tap would.
		dialog.imageView.performClick();
		assertEquals("TabPlaying", TabCategoryTest.next(dialog));
		assertEquals("1011", TabCategoryTest.current());
	}

	@Test
	public void anEmptyPopupReplyOpensNoPopup() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new MediaWrapper()); // what TabCategory saves for no ad
		StoryApplication.getInstance().getSharedPreferences("base64", 0).edit()
				.putString("adByPosition", new String(Base64.encodeBase64(bytes.toByteArray()))).commit();
		// With the empty wrapper in the cache TabMain starts no screen at all.
		tab = Robolectric.buildActivity(TabMain.class).setup().get();
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void theWebPageLoadsTheUrlOrSaysThereIsNone() throws Exception {
		WebBrower page = Robolectric.buildActivity(WebBrower.class,
				new Intent().putExtra("Url", "http://" + TestStoryApplication.host() + "/page/ad-2.html")).setup().get();
		assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith("/page/ad-2.html"));

		// Without a "Url" extra the page shows the parameter-error alert, and its neutral button
		// finishes the screen once the looper runs.
		WebBrower none = Robolectric.buildActivity(WebBrower.class).setup().get();
		android.app.AlertDialog alert = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(none.getString(R.string.alert_ParameterErr), shadowOf(alert).getMessage().toString());
		alert.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(none.isFinishing());
	}

	@Test
	public void theShakeButtonOpensShakeWhereAShakeOrATapListsStoriesToPlay() throws Exception {
		tab = Robolectric.buildActivity(TabMain.class).setup().get();
		tab.findViewById(R.id.btnYao).performClick();
		Intent opened = shadowOf(tab).getNextStartedActivity();
		SensorManager sensors = (SensorManager) tab.getSystemService(Context.SENSOR_SERVICE);
		// Robolectric gives no sensors by default, so the shake screen only listens once an
		// accelerometer is added.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER); // the device has one
		shadowOf(sensors).addSensor(accelerometer);
		ShakeView shake = Robolectric.buildActivity(ShakeView.class, opened).setup().get();
		// Two readings 150 ms apart, the second a jump to 60 on all three axes, count as a shake
		// and load ten stories.
		for (float g : new float[] { 0, 60 }) {
			Thread.sleep(150);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { g, g, g }).build());
		}
		TabCategoryTest.until(() -> shake.adapter != null && shake.adapter.getCount() == 10);

		// The first paid and first free rows are found by isPay, so the test does not depend on
		// where they sit in the shuffled list.
		int paid = 0;
		while (!((MediaEntity) shake.adapter.getItem(paid)).isPay.equals("1"))
			paid++;
		shadowOf((android.widget.ListView) shake.findViewById(R.id.shakeList)).performItemClick(paid);
		assertEquals("TabBabyReg", TabCategoryTest.next(shake));
		int free = 0;
		while (!((MediaEntity) shake.adapter.getItem(free)).isPay.equals("0"))
			free++;
		shadowOf((android.widget.ListView) shake.findViewById(R.id.shakeList)).performItemClick(free);
		assertEquals("TabPlaying", TabCategoryTest.next(shake));
		assertEquals(((MediaEntity) shake.adapter.getItem(free)).mediaId, TabCategoryTest.current());

		// The list's add-all button queues all ten stories and starts at the first row.
		shake.findViewById(R.id.btn_all_add).performClick();
		TabCategoryTest.until(() -> AppHelper.loadingDialog == null);
		assertEquals(10, shake.getPlayer().getPlayList().size());
		assertEquals(((MediaEntity) shake.adapter.getItem(0)).mediaId, TabCategoryTest.current());

		// A new shake screen opened from the same intent also loads on a tap of its image, with no
		// shake.
		ShakeView tapped = Robolectric.buildActivity(ShakeView.class, opened).setup().get();
		tapped.findViewById(R.id.img).performClick();
		TabCategoryTest.until(() -> tapped.adapter != null && tapped.adapter.getCount() == 10);
	}

	@Test
	public void afterAFailedOrUnreadableLoadTheShakeAndTheImageLoadAgain() throws Exception {
		SensorManager sensors = (SensorManager) StoryApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		TestStoryApplication.serverHost("127.0.0.1:1");
		// checkedPerformClick also asserts that the image is shown and enabled, so each tap checks
		// that the image was enabled again after the previous load.
		ActivityController<ShakeView> screen = Robolectric.buildActivity(ShakeView.class).setup();
		ShakeView shake = screen.get();
		shadowOf(shake.shakeImage).checkedPerformClick();
		TabCategoryTest.until(() -> text(shake.infoText).equals("网络连接失败"));

		serverAnswering("{\"ReturnList\":["); // a cut-off reply
		for (float g : new float[] { 0, 60 }) { // a shake
			Thread.sleep(150);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] { g, g, g }).build());
		}
		// A cut-off JSON reply is reported separately from a network failure.
		TabCategoryTest.until(() -> text(shake.infoText).equals("数据解析失败"));

		TestStoryApplication.serverHost(TestStoryApplication.host());
		shadowOf(shake.shakeImage).checkedPerformClick();
		TabCategoryTest.until(() -> shake.adapter != null && shake.adapter.getCount() == 10);
		// After a stop and restart the image must still accept taps.
		screen.pause().stop().restart().start().resume();
		assertTrue(shake.shakeImage.isEnabled());
	}
}
