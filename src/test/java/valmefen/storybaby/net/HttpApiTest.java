package valmefen.storybaby.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
	private HttpServer server;
	private String raw;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<p>note</p>\n{\"ReturnList\":[]}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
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
}
