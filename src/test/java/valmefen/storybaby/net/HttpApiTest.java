/*
 * Runs a fresh loopback HTTP server around every test and drives the app's networking against it:
 * HttpApi posting a request and downloading a stream, VersionCheckTask reading a version reply,
 * and Logger writing its debug file. The "/" context answers every path outside "/cut" with an
 * HTML line followed by a JSON body. Listeners store what they get in a field or array that is
 * read right after the call, so the tests expect HttpApi to report before it returns.
 */
package valmefen.storybaby.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import com.valmefen.android.storybaby.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import valmefen.storybaby.activity.VersionCheckTask;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
	private HttpServer server;
	private String raw;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port and backlog 0 takes the system default; the
		// tests read the chosen port back with getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<p>note</p>\n{\"ReturnList\":[]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/cut", exchange -> {
			// A fixed length of 100 makes the client wait for exactly 100 bytes, so closing after
			// 10 leaves the download short.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close(); // the server goes away after 10 of the 100 bytes
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void post(String action) {
		StoryRequest request = new StoryRequest();
		request.action = action;
		request.addArg(1);
		// No scheme is given here, unlike the full URL passed to downloadStream below.
		new HttpApi("127.0.0.1:" + server.getAddress().getPort()).postRequest(request, new ResponseListener() {
			@Override
			public void onRawResponse(Object sender, StoryRequest req, String body) {
				raw = body;
			}

			@Override
			public void onError(Object sender, StoryRequest req, Exception ex) {
			}
		});
	}

	@Test
	public void a200BodyReachesTheListenerWithItsMarkupStripped() {
		post("GetTagList");

		assertEquals("{\"ReturnList\":[]}", raw);
	}

	@Test
	public void aDownloadCutShortIsAnError() {
		Exception[] error = new Exception[1];
		new HttpApi().downloadStream("http://127.0.0.1:" + server.getAddress().getPort() + "/cut", new ResponseListener() {
			@Override
			public void onError(Object sender, StoryRequest req, Exception ex) {
				error[0] = ex;
			}
		});
		assertNotNull(error[0]);
	}

	@Test
	public void aVersionReplyWithoutAVersionTellsTheUser() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// commit() writes the host at once, so the task, which is expected to read this
		// preference, reaches the local server.
		PreferenceManager.getDefaultSharedPreferences(screen).edit()
				.putString("HttpServerHost", "127.0.0.1:" + server.getAddress().getPort()).commit();
		StoryRequest request = new StoryRequest();
		request.action = "CheckVersion";
		new VersionCheckTask().execute(request, screen, false).get();
		// Runs the work the task left waiting on the main looper, such as showing the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getString(R.string.error_ActionErr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExceptionIsAddedToTheDebugLog() throws Exception {
		// Turned on so that the log lines below go to the debug file.
		AppHelper.debugEnabled = true;
		Logger.info("test", "earlier line");
		Logger.logException("test", "failed", new IOException("gone"));
		String log = new String(Files.readAllBytes(Paths.get(AppHelper.storagePath + "debug.log")), "UTF-8");
		// Both lines must be there: the exception entry is added after earlier lines, not written
		// over them.
		assertTrue(log.contains("earlier line") && log.contains("failed"));
	}
}
