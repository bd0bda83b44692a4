/*
 * Covers TabLocalBaby, which hosts the nearby-babies tab TabStoryBabys and the city-hot tab
 * TabCityHot, and PageBabyLately, the page a tapped baby opens. Logins are saved straight into
 * AppHelper, and the server path gets /none when a request should fail. Activities started from
 * the embedded tabs and the pages all land on the application's started-activity queue, so next()
 * and started() consume that one queue in click order. Playback is checked through the player's
 * playlist and the play action of the started service, and downloads through the app's downloading
 * set and the service action 110.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.BabyAccountTest.idleUntil;
import static valmefen.storybaby.activity.BabyAccountTest.text;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;

/** The local babies tab: its host, nearby babies, a baby's recent stories and the city's hot stories. */
@RunWith(RobolectricTestRunner.class)
public class LocalBabyTest {
	private final Application app = RuntimeEnvironment.getApplication();
	ActivityController<TabLocalBaby> controller;
	TabLocalBaby host;

	/**
	 * The download hours are static on StoryApplication and outlive a test, so the values some
	 * tests change are set back to 19 and 22.
	 */
	@After
	public void peakHoursBack() {
		StoryApplication.rangeStartHour = 19;
		StoryApplication.rangeEndHour = 22;
	}

	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String next() {
		return name(started());
	}

	static String name(Intent intent) {
		// The package and its trailing dot are cut off, so names come without a leading dot,
		// unlike BabyAccountTest.next.
		return intent == null ? null : intent.getComponent().getClassName().replace("valmefen.storybaby.activity.", "");
	}

	static String current() {
		return StoryApplication.getInstance().getPlayerProxy().getPlayList().getCurrent().mediaId;
	}

	/** A QQ or Weibo login as the sign-in leaves it: the user's open id and an unexpired token. */
	void logIn(String openId) {
		BabyEntity user = new BabyEntity();
		user.openId = openId;
		// The expiry is in milliseconds, one hour from now.
		user.expireTime = String.valueOf(System.currentTimeMillis() + 3600000);
		AppHelper.setLoginUser(app, user);
	}

	void server(String path) {
		// An empty path sets the host back to the working server.
		TestStoryApplication.serverHost(TestStoryApplication.host() + path);
	}

	Activity open(String tab) {
		controller = Robolectric.buildActivity(TabLocalBaby.class).setup();
		host = controller.get();
		// The city-hot tab is switched to by its button first, so its activity has been created
		// before it is looked up by tag.
		if (tab.equals("tabCityHot"))
			host.findViewById(R.id.btnCityhot).performClick();
		return host.getLocalActivityManager().getActivity(tab);
	}

	/** Opens the nearby babies and taps the first baby. */
	Intent tapFirstBaby() throws InterruptedException {
		ListView list = (ListView) open("tabStoryBabys").findViewById(R.id.ListView01);
		// The list is made visible once the babies have loaded.
		idleUntil(() -> list.getVisibility() == View.VISIBLE);
		// Position 0 is the list header, so position 1 is the first baby.
		shadowOf(list).performItemClick(1);
		return started();
	}

	@Test
	public void theHostShowsTheSignedInBabyItsAvatarOpensRegistrationOrInfoAndItHostsTwoTabs() throws Exception {
		open("tabStoryBabys");
		// With no login the host shows the default baby name and the avatar leads to registration.
		assertEquals(host.getString(R.string.babyName), text(host, R.id.babyName));
		host.findViewById(R.id.imgIcon).performClick();
		assertEquals("TabBabyReg", next());

		logIn("qq_10001");
		// Pausing and resuming makes the host read the new login and load that user.
		controller.pause().resume();
		idleUntil(() -> text(host, R.id.babyName).equals("豆豆"));
		assertEquals("所在城市：广州市", text(host, R.id.loginInfo));
		host.findViewById(R.id.imgIcon).performClick();
		assertEquals("TabBabyInfo", next());

		assertTrue(host.getLocalActivityManager().getActivity("tabStoryBabys") instanceof TabStoryBabys);
		host.findViewById(R.id.btnCityhot).performClick();
		assertEquals("tabCityHot", host.getTabHost().getCurrentTabTag());
		assertTrue(host.getLocalActivityManager().getActivity("tabCityHot") instanceof TabCityHot);
	}

	@Test
	public void anHttpErrorOnTheUserLookupShowsTheServerErrorText() throws Exception {
		open("tabStoryBabys");
		// The first load's wait dialog is gone first, so the toast checked below comes from the
		// lookup after the login.
		idleUntil(() -> AppHelper.loadingDialog == null);
		server("/none");
		logIn("qq_10001");
		controller.pause().resume();
		// userTask is the host's lookup of the logged-in user.
		idleUntil(() -> host.userTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(app.getString(R.string.error_ServerErr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearbyBabiesOfTheCityOpenABabysPageWhenLoggedIn() throws Exception {
		server("/none");
		TabStoryBabys babys = (TabStoryBabys) open("tabStoryBabys");
		View retry = babys.findViewById(R.id.LodingType);
		// With the failing path the first load ends on the retry view.
		idleUntil(() -> retry.getVisibility() == View.VISIBLE);
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // holds the load, so the cancel comes first
			TestStoryApplication.serverHost("127.0.0.1:" + silent.getLocalPort());
			retry.performClick();
			AppHelper.loadingDialog.cancel(); // cancelling the wait dialog stops the load it waits for
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(babys.loadTask.isCancelled());
		}
		server("");

		// Without a login, a tapped baby leads to registration.
		assertEquals("TabBabyReg", name(tapFirstBaby()));
		ListView list = (ListView) host.getLocalActivityManager().getActivity("tabStoryBabys").findViewById(R.id.ListView01);
		assertEquals(2 + 2, list.getAdapter().getCount()); // list header and footer
		// Position 2 is the second baby, after the header at 0.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("乐乐爸爸", ((TextView) row.findViewById(R.id.labTitle)).getText().toString());
		assertEquals("广州市", ((TextView) row.findViewById(R.id.labArea)).getText().toString());

		logIn("wb_20002");
		Intent baby = tapFirstBaby();
		// With a login, the tap opens the baby's page with its id in the objectId extra.
		assertEquals("1", baby.getStringExtra("objectId"));
		PageBabyLately page = Robolectric.buildActivity(PageBabyLately.class, baby).setup().get();
		assertEquals("豆豆", text(page, R.id.babyName));
		assertEquals("所在城市：广州市", text(page, R.id.loginInfo));
	}

	@Test
	public void aBabysRecentStoriesPlayBehindTheMembershipCheck() throws Exception {
		logIn("wb_20002");
		PageBabyLately page = Robolectric.buildActivity(PageBabyLately.class, tapFirstBaby()).setup().get();
		ListView list = page.listView;
		idleUntil(() -> list.getAdapter() != null);
		// Five recent stories, with no header or footer.
		assertEquals(5, list.getAdapter().getCount());
		shadowOf(list).performItemClick(4); // 1012, members only
		assertEquals("PayHint", next());
		shadowOf(list).performItemClick(1);
		// A free story plays at once: the playing screen opens, the playlist moves to it and the
		// player service is started with play.
		assertEquals("TabPlaying", next());
		assertEquals("1011", current());
		assertEquals("play", shadowOf(app).getNextStartedService().getAction());

		View row = list.getAdapter().getView(0, null, list);
		// btnDown opens the row's toolbar; the add button then puts this story after the playing
		// one, two in the playlist.
		row.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		row.findViewById(R.id.btn_add).performClick();
		row.findViewById(R.id.btnFavorite).performClick();
		assertTrue(page.app.isFavorite("1004"));
		assertEquals(2, page.getPlayer().getPlayList().size());
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		row.findViewById(R.id.btn_Down).performClick();
		assertTrue(page.app.isDownloading("1004"));
		// The download is queued in the app and the download service is started with action 110.
		assertEquals("110", shadowOf(app).getNextStartedService().getAction());
		row.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1004", started().getStringExtra("MediaId"));

		// With add mode off, a tap replaces the playlist with the page's whole list, which the
		// five-item check below shows once the user is a member.
		AppHelper.setAddPlayMode(page, false);
		shadowOf(list).performItemClick(2);
		// Not yet a member, the tap starts a screen given list true instead of playing.
		assertTrue(started().getBooleanExtra("list", false));
		BabyAccountTest.newMember("qq_70007");
		shadowOf(list).performItemClick(2);
		assertEquals("TabPlaying", next());
		assertEquals("1001", current());
		assertEquals(5, page.getPlayer().getPlayList().size());
	}

	@Test
	public void aRecentStoryOnTheDefaultMediaHostIsBoundToTheConfiguredOne() throws Exception {
		PageBabyLately page = Robolectric.buildActivity(PageBabyLately.class, new Intent().putExtra("objectId", "1")).setup().get();
		idleUntil(() -> page.listView.getAdapter() != null);
		MediaEntity story = (MediaEntity) page.listView.getAdapter().getItem(0);
		// A URL on the default media host is rewritten to the configured host when getView builds
		// its row.
		story.url = "http://story.media.example/media/1004.wav";
		page.listView.getAdapter().getView(0, null, page.listView);
		assertEquals("http://" + TestStoryApplication.host() + "/media/1004.wav", story.url);
	}

	@Test
	public void cityHotStoriesRetryAfterAnErrorThenPlayAndKeepNoHandlerOnceClosed() throws Exception {
		server("/none");
		TabCityHot hot = (TabCityHot) open("tabCityHot");
		View retry = hot.findViewById(R.id.LodingType);
		idleUntil(() -> retry.getVisibility() == View.VISIBLE);
		server("");
		retry.performClick();
		idleUntil(() -> hot.listView.getVisibility() == View.VISIBLE);
		ListView list = hot.listView;
		// Five stories plus the list header and footer.
		assertEquals(5 + 2, list.getAdapter().getCount());

		shadowOf(list).performItemClick(5); // 1012, members only
		// Without a login, the members-only story leads to registration; once the user is a
		// member, the same tap plays it.
		assertEquals("TabBabyReg", next());
		BabyAccountTest.newMember("qq_80008");
		shadowOf(list).performItemClick(5);
		assertEquals("TabPlaying", next());
		assertEquals("1012", current());
		assertEquals("play", shadowOf(app).getNextStartedService().getAction());
		// Position 1 is the first story, after the header.
		shadowOf(list).performItemClick(1);
		assertEquals("TabPlaying", next());
		assertEquals("1004", current());
		assertEquals("play", shadowOf(app).getNextStartedService().getAction());
		controller.pause().resume();
		// On resume, the host shows its now-playing button while something plays.
		assertEquals(View.VISIBLE, host.findViewById(R.id.btnIsPlaying).getVisibility());

		// Position 2 is the second story, 1011.
		View row = list.getAdapter().getView(2, null, list);
		row.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		row.findViewById(R.id.btn_Down).performClick();
		assertTrue(hot.app.isDownloading("1011"));
		assertEquals("110", shadowOf(app).getNextStartedService().getAction());
		row.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1011", started().getStringExtra("MediaId"));

		// PlayerEngineImpl keeps registered handlers in a private static map, read by reflection;
		// the tab's handler is in it while open and is removed when the host is destroyed.
		Map handlers = ReflectionHelpers.getStaticField(PlayerEngineImpl.class, "handlers");
		assertTrue(handlers.containsValue(hot.handler));
		controller.pause().stop().destroy();
		assertFalse(handlers.containsValue(hot.handler));
	}
}
