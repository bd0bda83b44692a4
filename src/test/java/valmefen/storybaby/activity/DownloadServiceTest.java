/*
 * Starts DownloadService1 with intents whose action is a numeric code, and DownloadService with
 * named actions. It then follows the messages they post to a main-looper handler, where arg1 1
 * marks a started download and 6 a failed one. Stories are queued in StoryApplication first, and
 * the tests check its downloading and downloaded sets. A local ServerSocket that accepts a
 * connection but never answers holds a download open, so a cancel, resume or second start can be
 * sent while it still runs. Closing that connection or socket then ends the download.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valmefen.storybaby.activity.BabyAccountTest.idleUntil;
import static valmefen.storybaby.activity.StoryListsTest.story;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import valmefen.storybaby.entity.Download;
import valmefen.storybaby.entity.MediaEntity;

/** The download service started with the screens' codes: failures end, finished downloads free their slots. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance per test, so each test gets a freshly created service, destroyed
	 * after it.
	 */
	ServiceController<DownloadService1> service = Robolectric.buildService(DownloadService1.class).create();

	@After
	public void stop() {
		service.destroy();
	}

	void send(int code, String url) {
		// The action is the decimal code as a string; the optional Url extra names one download.
		service.withIntent(new Intent(String.valueOf(code)).putExtra("Url", url)).startCommand(0, 1);
	}

	@Test
	public void twoFailedDownloadsEndAsTwoFailures() throws Exception {
		// With this path on the media host every download fails with an HTTP error.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("MediaServerHost", TestStoryApplication.host() + "/none").commit();
		// A one-element array, so the anonymous handler can count into it.
		final int[] started = new int[1];
		final List<Download> failed = new ArrayList<>();
		DownloadService1.registerHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				started[0] += msg.arg1 == 1 ? 1 : 0;
				if (msg.arg1 == 6)
					failed.add((Download) msg.obj);
			}
		});
		app.addDownloading(story("1001"));
		app.addDownloading(story("1003"));
		send(110, null);
		idleUntil(() -> failed.size() >= 2);
		assertEquals(2, started[0]); // a restart would start with the second failure
		assertEquals(2, failed.size());
		// Both failures carry status 3, yet the stories stay in the downloading set.
		assertEquals(3, failed.get(0).status);
		assertEquals(3, failed.get(1).status);
		assertTrue(app.isDownloading("1001") && app.isDownloading("1003"));
	}

	@Test
	public void aFourthDownloadStartsAfterThreeStartedByHandFinished() throws Exception {
		// Three downloads are started one by one by URL; the queued fourth starts only once all
		// three finish, so finished ones give up their slots.
		for (String id : new String[] { "1001", "1003", "1004" }) {
			app.addDownloading(story(id));
			send(109, story(id).url);
		}
		idleUntil(() -> app.isDownloaded("1001") && app.isDownloaded("1003") && app.isDownloaded("1004"));
		app.addDownloading(story("1005"));
		send(110, null);
		idleUntil(() -> app.isDownloaded("1005"));
	}

	/** The story with its audio on the given host, e.g. a silent one: a server socket that takes connections and never answers. */
	static MediaEntity at(String host, String id) {
		MediaEntity media = story(id);
		media.url = media.url.replace("media.example", host);
		return media;
	}

	@Test
	public void aStoryCancelledWithAllStartsAgainOnResume() throws Exception {
		final List<Integer> events = new ArrayList<>();
		DownloadService1.registerHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				events.add(msg.arg1);
			}
		});
		// Port 0 lets the system choose a free port.
		try (ServerSocket silent = new ServerSocket(0)) {
			MediaEntity media = at("127.0.0.1:" + silent.getLocalPort(), "1001");
			app.addDownloading(media);
			send(109, media.url);
			// Blocks until the service connects, so the cancel below reaches a download that is
			// really running.
			Socket held = silent.accept();
			send(108, null);
			// The story is queued again and then resumed by its URL.
			app.addDownloading(media);
			send(1111, media.url);
			held.close();
		}
		idleUntil(() -> events.contains(6)); // the new start fails on the closed port
		assertEquals(2, Collections.frequency(events, 1));
	}

	/** The one-at-a-time service, started with its action names; started collects the downloads it starts. */
	static ServiceController<DownloadService> queueService(List<Download> started) {
		// Registered before the service is created, so no start message is missed.
		DownloadService.clientHandlers.put(0, new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.arg1 == 1)
					started.add((Download) msg.obj);
			}
		});
		return Robolectric.buildService(DownloadService.class).create();
	}

	@Test
	public void theQueueServiceDownloadsAQueuedStoryStartedByHandOnce() throws Exception {
		List<Download> started = new ArrayList<>();
		ServiceController<DownloadService> queue = queueService(started);
		// This story points at the working media host, while the first one points at the silent
		// socket and blocks.
		MediaEntity queued = at(app.getMediaServerHost(), "1003");
		try (ServerSocket silent = new ServerSocket(0)) {
			app.addDownloading(at("127.0.0.1:" + silent.getLocalPort(), "1001"));
			app.addDownloading(queued);
			queue.withIntent(new Intent("add")).startCommand(0, 1);
			Socket held = silent.accept();
			// 1003 is started by hand while the queue is busy; after the blocked download fails,
			// the queue must not start it a second time, which the count of two checks.
			queue.withIntent(new Intent("start").putExtra("Url", queued.url)).startCommand(0, 1);
			held.close();
		}
		idleUntil(() -> app.isDownloaded("1003"));
		// One more idle delivers start messages still queued after the download is marked done.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, started.size());
		queue.destroy();
	}

	@Test
	public void cancelAllOnTheQueueServiceStartsNoQueuedStory() throws Exception {
		List<Download> started = new ArrayList<>();
		ServiceController<DownloadService> queue = queueService(started);
		try (ServerSocket silent = new ServerSocket(0)) {
			app.addDownloading(at("127.0.0.1:" + silent.getLocalPort(), "1001"));
			app.addDownloading(at("127.0.0.1:" + silent.getLocalPort(), "1003"));
			queue.withIntent(new Intent("add")).startCommand(0, 1);
			Socket held = silent.accept();
			queue.withIntent(new Intent("cancelall")).startCommand(0, 1);
			// Cancelling all while the first download is held leaves the second queued story
			// unstarted.
			assertEquals(1, started.size());
			held.close();
		}
		// The service is destroyed only after its task has ended.
		idleUntil(() -> queue.get().downloadTask.getStatus() == AsyncTask.Status.FINISHED);
		queue.destroy();
	}
}
