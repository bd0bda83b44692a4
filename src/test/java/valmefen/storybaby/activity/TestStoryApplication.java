package valmefen.storybaby.activity;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import storyserver.StoryServer;

/**
 * The host's part, shared by the tests and the launcher: Robolectric starts this in place of
 * StoryApplication. Before the app starts, the story server's replacement runs on a free loopback
 * port and the app's two host preferences point at it.
 */
public class TestStoryApplication extends StoryApplication {
	static HttpServer server;

	static String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void onCreate() {
		try {
			if (server == null) {
				server = StoryServer.start(0, new File(StoryServer.DEFAULT_DATA));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("HttpServerHost", host())
				.putString("MediaServerHost", host()).commit();
		super.onCreate();
	}
}
