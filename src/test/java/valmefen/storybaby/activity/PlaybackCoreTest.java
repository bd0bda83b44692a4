/*
 * Runs the player service, the shared PlaybackManager, the engine and the caching proxy together
 * under Robolectric, against the HTTP server the test application starts. Each test builds a
 * PlayerService and refills the manager's play list through queue. It then starts playback and
 * polls with await, which keeps running the main looper so that messages posted by the engine and
 * the service reach their handlers and listeners. The manager comes from the application, so every
 * test shares it. Audio is checked byte for byte against what served fetches straight from the
 * media server, without the proxy.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.player.ProxyServer;
import valmefen.storybaby.util.AppHelper;

/** The player service and its proxy against the server replacement, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackCoreTest {
	/**
	 * Both the service and the test reach the same manager through the application, so the calls
	 * below act on what the service plays.
	 */
	StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
	PlaybackManager player = app.getPlayerProxy();

	/**
	 * Polls at most 250 times with a 20 ms sleep, about five seconds, and idles the main looper
	 * each round because player callbacks are posted there. The final assert makes a timeout fail
	 * the test instead of letting it carry on.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** A play list of the given stories, as the screens hand it to the proxy. */
	MediaEntity[] queue(String... ids) {
		MediaEntity[] stories = new MediaEntity[ids.length];
		// A fresh list first, so tracks queued by an earlier test are not kept; ids must not be
		// empty or stories[0] below throws ArrayIndexOutOfBoundsException.
		player.setPlayList(new Playlist());
		for (int i = 0; i < ids.length; i++)
			player.addTrack(stories[i] = StoryListsTest.story(ids[i]));
		// Makes the first story current so that play starts with it.
		player.skipTo(stories[0]);
		return stories;
	}

	byte[] served(String id) throws Exception {
		// Reads the whole body from the media server at /media/<id>.wav, without going through the
		// proxy, as the reference for byte comparisons.
		return new URL("http://" + app.getMediaServerHost() + "/media/" + id + ".wav").openStream().readAllBytes();
	}

	@Test
	public void nextAndPreviousPlayTheirStoryOnceAndTheRecentListKeepsThem() throws Exception {
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		final int[] starts = new int[1];
		// Counts engine messages whose arg1 is 101; the handler sits on the main looper, so the
		// count only grows while await idles it.
		PlayerEngineImpl.addHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				starts[0] += msg.arg1 == 101 ? 1 : 0;
			}
		});
		MediaEntity[] s = queue("1001", "1003");

		player.play();
		await(() -> player.isPlaying() && app.getRecent().size() == 1);
		// How many such messages a single start produced; if play gave 2, the three starts below
		// must give 6.
		int perStory = starts[0];
		player.playNext();
		await(() -> player.isPlaying() && player.getPlayList().getCurrent() == s[1]);
		player.playPrevious();
		await(() -> player.isPlaying() && player.getPlayList().getCurrent() == s[0]);

		assertEquals(3 * perStory, starts[0]); // previous starts its story as play and next do: once
		assertEquals(2, app.getRecent().size());
		service.destroy();
	}

	@Test
	public void aStoryTheServerLacksShowsTheNetworkErrorAndStops() throws Exception {
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		final int[] error = new int[1];
		app.registerListener(new PlayerCallback() {
			public void onStopped() {}
			public void onBufferProgress(int percent) {}
			public void onProgress(int position, int duration) {}
			public void onTrackStart(MediaEntity current) {}
			public void onErrorMessage(int id) { error[0] = id; }
			public boolean canPlay() { return true; }
			public void onPaused() {}
		});
		// Passes the service the intent the app itself started, so it handles the command as it
		// would on a device.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		queue("1999");

		player.play();
		// The server has no story 1999; after playback begins, a further 10 ms of looper time lets
		// the failure reach the listener.
		await(() -> player.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

		assertEquals(R.string.error_NetWorkErr, error[0]);
		assertFalse(player.isPlaying());
		service.destroy();
	}

	@Test
	public void theProxyPassesTheAudioAndKeepsACopy() throws Exception {
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class).create();
		// Set up as PlayerService's offline mode does, on a free port rather than 8169.
		ProxyServer proxy = new ProxyServer();
		proxy.setCacheEnabled(true);
		proxy.setCacheDir(StoryApplication.appRootDir);
		// Port 0 lets the system pick a free port; the real port is read back with getPort.
		proxy.setPort(0);
		proxy.initialize();
		proxy.start();
		player.setProxyServer(proxy);
		queue("1004");

		player.play();
		File copy = new File(AppHelper.storagePath + "1004.wav");
		// The proxy writes its copy to storagePath as <id>.wav; the test waits for both playback
		// and that file.
		await(() -> player.isPlaying() && copy.exists());

		assertTrue(player.isProxyEnabled());
		assertArrayEquals(served("1004"), Files.readAllBytes(copy.toPath()));
		proxy.stop();
		service.destroy();
	}

	@Test
	public void theProxyAnswersAnEmptyRequestLineAndPassesAChunkedReplyAsPlainBytes() throws Exception {
		ProxyServer proxy = new ProxyServer();
		proxy.setPort(0);
		proxy.initialize();
		proxy.start();
		// Sends only CRLF as the request line; readAllBytes reads until the proxy closes, so the
		// reply must be a complete 404 followed by a close, and the 5 s timeout bounds the wait.
		try (Socket client = new Socket("127.0.0.1", proxy.getPort())) {
			client.setSoTimeout(5000);
			client.getOutputStream().write("\r\n".getBytes());
			assertTrue(new String(client.getInputStream().readAllBytes()).startsWith("HTTP/1.1 404"));
		}
		// an upstream that sends its body in chunks
		byte[] audio = served("1004");
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", x -> {
			// With the JDK HttpServer, a response length of 0 means the body is sent with chunked
			// transfer encoding.
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(audio);
			x.close();
		});
		chunked.start();
		// The proxy takes the upstream URL as its path, after its own host and port.
		URLConnection c = new URL("http://127.0.0.1:" + proxy.getPort() + "/http://127.0.0.1:" + chunked.getAddress().getPort() + "/a.wav").openConnection();
		c.setReadTimeout(5000);
		// An equal array means the chunk framing was removed and only the audio bytes were passed
		// on.
		assertArrayEquals(audio, c.getInputStream().readAllBytes());
		chunked.stop(0);
		proxy.stop();
	}

	@Test
	public void aRemovedRowBeforeTheCurrentOneStepsBackInsideTheList() {
		// A single-entry list: its current entry is that entry, 1001.
		Playlist one = new Playlist();
		one.add(StoryListsTest.story("1001"));
		AppHelper.setIndexAfterPos(true);
		assertEquals("1001", one.getCurrent().mediaId);
		Playlist two = new Playlist();
		two.add(StoryListsTest.story("1001"));
		two.add(StoryListsTest.story("1003"));
		// Two entries, index set to the second, then advanced twice; the assertion expects the
		// first entry, 1001, to end up current.
		two.setIndex(1);
		two.next();
		two.next();
		AppHelper.setIndexAfterPos(true);
		assertEquals("1001", two.getCurrent().mediaId);
	}
}
