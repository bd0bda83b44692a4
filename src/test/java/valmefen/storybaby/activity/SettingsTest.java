/*
 * Drives the settings screen TabSetting and the screens it opens against the story server's
 * replacement, StoryServer. It covers the stored play and add modes, offline mode, clearing the
 * cache, feedback, the about screen, the version check and update download, logout and sharing by
 * SMS. offer sets the version reply the server will send. check presses the version panel and
 * waits for a new alert dialog, and the @After method clears the offer so it cannot reach the next
 * test. Some checks rely on a started service or a started activity and re-run them by hand,
 * because Robolectric records such starts without performing them.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.TabCategoryTest.until;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storyserver.StoryServer;
import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

/** The settings jobs against the story server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The application that preferences are read from, and that records started services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void catalogVersion() {
		// Clears the offered version so an offer made by one test is not seen by the next.
		StoryServer.appVersion = null;
	}

	/**
	 * Builds a new screen on each call, so a reopened screen reads the stored state again, as the
	 * logout test needs.
	 */
	TabSetting open() {
		return Robolectric.buildActivity(TabSetting.class).setup().get();
	}

	@Test
	public void playAndAddModesAreStoredAndThePlayListFollows() {
		// An empty play list gives the shuffle flag an object to be set on, so the test can see it
		// follow the mode.
		StoryApplication.getInstance().getPlayerProxy().setPlayList(new Playlist());
		TabSetting tab = open();
		tab.findViewById(R.id.rdoRandom).performClick();
		assertTrue(AppHelper.isRandomPlayMode(app));
		assertTrue(StoryApplication.getInstance().getPlayerProxy().getPlayList().isShuffle());
		tab.findViewById(R.id.rdoSequence).performClick();
		assertFalse(AppHelper.isRandomPlayMode(app) || StoryApplication.getInstance().getPlayerProxy().getPlayList().isShuffle());
		tab.findViewById(R.id.rdoList).performClick();
		assertFalse(AppHelper.isAddPlayMode(app));
		tab.findViewById(R.id.rdoCurrent).performClick();
		assertTrue(AppHelper.isAddPlayMode(app));
	}

	@Test
	public void offlineModeStartsAndStopsTheProxy() throws Exception {
		TabSetting tab = open();
		// The checkbox stores the preference and starts the service; the service is then given
		// that recorded intent by hand.
		tab.findViewById(R.id.chkOffLine).performClick();
		assertTrue(AppHelper.isOfflineEnabled(app));
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		assertEquals(app.getString(R.string.alert_proxy_server_started), ShadowToast.getTextOfLatestToast());
		new Socket("127.0.0.1", 8169).close();
		tab.findViewById(R.id.chkOffLine).performClick();
		assertFalse(AppHelper.isOfflineEnabled(app));
		// The second click recorded another start; running it with startId 2 stops the proxy.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertEquals(app.getString(R.string.alert_proxy_server_stoped), ShadowToast.getTextOfLatestToast());
		service.destroy();
	}

	@Test
	public void clearCacheAfterItsConfirm() throws Exception {
		File cached = new File(AppHelper.storagePath, "1.wav");
		Files.write(cached.toPath(), new byte[] {1});
		TabSetting tab = open();
		tab.findViewById(R.id.pnlClearCache).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The file is still there while the confirm dialog shows; only its OK button deletes the
		// cache.
		assertTrue(cached.exists());
		confirm.getWindow().findViewById(R.id.btn_ok).performClick();
		assertFalse(cached.exists() || confirm.isShowing());
		assertEquals(app.getString(R.string.alert_clear_files_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackChecksTheContactAndIsSent() throws Exception {
		TabSetting tab = open();
		tab.findViewById(R.id.feedback).performClick();
		FeedBackView view = Robolectric.buildActivity(FeedBackView.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		((EditText) view.findViewById(R.id.feedbackContent)).setText("故事很好听");
		((EditText) view.findViewById(R.id.feedbackLinkMan)).setText("01234");
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L); // past the rapid-click guard
		view.findViewById(R.id.btnSubmit).performClick();
		// The contact 01234 is rejected, and nothing is sent.
		assertEquals("联系方式有错误", ShadowToast.getTextOfLatestToast());
		((EditText) view.findViewById(R.id.feedbackLinkMan)).setText("mama@example.com");
		// Reset again, because the previous submit recorded its own click time.
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		view.findViewById(R.id.btnSubmit).performClick();
		// The screen finishes once the feedback is sent, and by then the success toast is shown
		// and the wait dialog is gone.
		until(view::isFinishing);
		assertEquals("反馈成功，谢谢您的意见！", ShadowToast.getTextOfLatestToast());
		assertNull(AppHelper.loadingDialog);
	}

	@Test
	public void aboutShowsItsTitleAndBackCloses() {
		AboutView about = Robolectric.buildActivity(AboutView.class).setup().get();
		assertEquals(app.getString(R.string.about_title), ((TextView) about.findViewById(R.id.labTitle)).getText().toString());
		about.findViewById(R.id.btnBack).performClick();
		assertTrue(about.isFinishing());
	}

	/** The server offers this version. */
	static void offer(Object version, String necessary) {
		// The JSON the replacement server returns for a version check; version may be any type,
		// and updateErrorPaths passes a string to give the app a reply it cannot read.
		JSONObject offered = new JSONObject();
		offered.put("Version", version);
		offered.put("Name", "2.0");
		offered.put("UpdateLog", "新故事");
		offered.put("Necessary", necessary);
		StoryServer.appVersion = offered;
	}

	static AlertDialog check(TabSetting tab) throws InterruptedException {
		// Keeps the dialog shown before the click so the wait only ends on a new AlertDialog, with
		// the wait dialog already dismissed.
		Dialog before = ShadowDialog.getLatestDialog();
		tab.findViewById(R.id.pnlVersion).performClick();
		until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& AppHelper.loadingDialog == null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void versionCheckSaysSameOrOffersTheUpdate() throws Exception {
		TabSetting tab = open();
		// With no offer set, the server has nothing newer, and a toast says the app is up to date.
		tab.findViewById(R.id.pnlVersion).performClick();
		until(() -> AppHelper.loadingDialog == null);
		assertEquals(app.getString(R.string.Setting_version_updated), ShadowToast.getTextOfLatestToast());

		offer(2, "false");
		AlertDialog optional = check(tab);
		// The neutral button ignores the offer: version 2 is stored under IgnoreUpdate after the
		// looper runs the click's work.
		optional.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("IgnoreUpdate", 0));

		offer(2, "true");
		// The same version 2, though ignored above, still brings a dialog when it is necessary,
		// and that dialog hides its neutral button.
		AlertDialog necessary = check(tab);
		assertEquals(View.GONE, necessary.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		necessary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download runs off the main thread, so the test waits until an activity start has
		// been recorded.
		until(() -> shadowOf(tab).peekNextStartedActivity() != null);
		Intent install = shadowOf(tab).getNextStartedActivity();
		File apk = new File(AppHelper.storagePath, "BabyStory2.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals('P', Files.readAllBytes(apk.toPath())[0]); // a zip
	}

	/** A reply the app cannot read and a download that fails leave no wait dialog and install nothing. */
	@Test
	public void updateErrorPaths() throws Exception {
		// A string version the app cannot read leads to no dialog; the wait only needs the wait
		// dialog to be gone.
		offer("2.0", "false");
		TabSetting tab = open();
		tab.findViewById(R.id.pnlVersion).performClick();
		until(() -> AppHelper.loadingDialog == null);
		// Downloads a file the server does not have: the result is a network error toast and no
		// install activity.
		AppHelper.startApkUpdate(tab, "http://" + TestStoryApplication.host() + "/download/none.apk", false);
		until(() -> AppHelper.loadingDialog == null);
		assertEquals(app.getString(R.string.error_NetWorkErr), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void logoutOnlyForALoggedInUser() {
		TabSetting tab = open();
		assertEquals(View.GONE, tab.findViewById(R.id.btnExit).getVisibility());
		BabyEntity user = new BabyEntity();
		// An expiry one hour ahead, in milliseconds as a string, makes the membership valid.
		user.expireTime = String.valueOf(System.currentTimeMillis() + 3600000);
		AppHelper.setLoginUser(app, user);
		// Reopened so the screen sees the logged-in user and shows btnExit.
		tab = open();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.btnExit).getVisibility());
		tab.findViewById(R.id.btnExit).performClick();
		// Logging out clears the membership and hides the button on the same screen.
		assertFalse(AppHelper.hasValidMembership(app));
		assertEquals(View.GONE, tab.findViewById(R.id.btnExit).getVisibility());
	}

	@Test
	public void smsShareSendsTheText() {
		TabSetting tab = open();
		tab.findViewById(R.id.pnlShare).performClick();
		Intent sms = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// smsto: with no number, so the user chooses the recipient.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(app.getString(R.string.setting_shareto_msg), sms.getStringExtra("sms_body"));
	}
}
