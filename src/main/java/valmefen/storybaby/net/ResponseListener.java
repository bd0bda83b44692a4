/*
 * Callback base for HttpApi: subclasses must handle errors and may override the other methods. By
 * default, a raw response is parsed as JSON with json-simple and passed to onResult. Downloads
 * poll the public cancelled flag, which cancel() sets and onStart clears.
 */
package valmefen.storybaby.net;

import java.io.IOException;
import java.util.EventListener;

public abstract class ResponseListener implements EventListener {

	public boolean cancelled = false;

	public abstract void onError(Object sender, StoryRequest request,
			Exception ex);

	public void onResult(Object sender, StoryRequest request, Object result) {
	}

	public void onRawResponse(Object sender, StoryRequest request,
			String responseString) {
		org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
		Object result = null;
		try {
			result = parser.parse(responseString);
		} catch (org.json.simple.parser.ParseException ex) {
			System.err.println("position: " + ex.getPosition());
			System.err.println(ex);
		}
		onResult(sender, request, result);
	}

	public void onProgress(Object sender, int totalSize, int packageCount,
			int receivedSize, byte[] packageData, int packageLength)
			throws IOException {
	}

	public void cancel() {
		cancelled = true;
	}

	public void onStart(Object sender, StoryRequest request) {
		cancelled = false;
	}
}
