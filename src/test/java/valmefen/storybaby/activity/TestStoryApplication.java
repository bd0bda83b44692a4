/*
 * Replaces the application object for Robolectric runs: the bundled story server is started, both
 * host preferences are routed to it, storage is emptied and MediaPlayer preparation is hooked, all
 * before StoryApplication's own startup runs. Tests then steer requests with serverHost and host,
 * and ShadowMediaPlayer asks mediaInfo for each data source a player is given.
 */
package valmefen.storybaby.activity;

import android.media.MediaPlayer;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import storyserver.StoryServer;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

/**
 * The host's part, shared by the tests and the launcher: Robolectric starts this in place of
 * StoryApplication. Before the app starts, the story server's replacement runs on a free loopback
 * port and the app's two host preferences point at it; the app's storage is an empty folder, and
 * MediaPlayer prepares a data source by reading its bytes (from the server, through ProxyServer
 * when the player goes through it, or from a file).
 */
public class TestStoryApplication extends StoryApplication {
	/**
	 * Created only while null, so later application starts in the same class loader reuse the
	 * running server and its port.
	 */
	static HttpServer server;

	static String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app's requests at the given host, e.g. one that refuses or never answers. */
	static void serverHost(String host) {
		// Changes only the request host; the media host preference keeps pointing at the story
		// server.
		PreferenceManager.getDefaultSharedPreferences(getInstance()).edit().putString("HttpServerHost", host).commit();
	}

	@Override
	public void onCreate() {
		try {
			if (server == null) {
				// Port 0 lets the system pick a free port, which host() reads back.
				server = StoryServer.start(0, new File(StoryServer.DEFAULT_DATA));
			}
		} catch (Exception e) {
			// A server that fails to start makes the application's creation fail, so no test runs
			// against an unset host.
			throw new IllegalStateException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("HttpServerHost", host())
				.putString("MediaServerHost", host()).commit();
		new File(AppHelper.storagePath).mkdirs();
		// The folder is created before clearing so that the clearing has a directory to work on
		// even on the first run.
		FileUtil.clearDirectory(AppHelper.storagePath);
		ShadowMediaPlayer.setMediaInfoProvider(TestStoryApplication::mediaInfo);
		// Each test is a new process: screens of earlier tests leave no handlers registered and no
		// play-list row removal pending.
		ReflectionHelpers.<Map<?, ?>>getStaticField(PlayerEngineImpl.class, "handlers").clear();
		ReflectionHelpers.<Map<?, ?>>getStaticField(DownloadService1.class, "handlers").clear();
		AppHelper.setIndexAfterPos(false);
		// StoryApplication's startup runs last, so it already sees the hosts, the empty storage
		// and the cleared handler maps.
		super.onCreate();
	}

	/**
	 * Duration from the WAV bytes (bytes per second at offset 28). A source that cannot be read
	 * prepares and then fails as it starts, with the error a device gives for an unreachable stream.
	 */
	static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		String path = ReflectionHelpers.getField(source, "dataSource");
		try (InputStream in = path.startsWith("http://") ? new URL(path).openStream() : new FileInputStream(path)) {
			byte[] wav = in.readAllBytes();
			// Reads the little-endian 32-bit byte rate of the WAV header; the duration in ms is
			// the data after the 44-byte header times 1000 divided by that rate, so 88,244 bytes
			// at 88,200 bytes per second give 1000 ms, while a short file or a zero rate lands in
			// the catch.
			int rate = (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
			return new ShadowMediaPlayer.MediaInfo((int) ((wav.length - 44) * 1000L / rate), 0);
		} catch (Exception e) {
			ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
			broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
			return broken;
		}
	}

	/** External storage is mounted (named in robolectric.properties, so it holds when AppHelper takes its storage path). */
	@Implements(Environment.class)
	public static class MountedStorage extends ShadowEnvironment {
		@Implementation
		protected static String getExternalStorageState() {
			return Environment.MEDIA_MOUNTED;
		}
	}
}
