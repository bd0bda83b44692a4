/*
 * Turns the outcome of a story-media request into a shared ResultHolder. A failed request gets an
 * ErrorResponse coded as a server or network error, and a reply is kept as a parsed ErrorResponse
 * or, if none parses, as plain text in result.message.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class StoryMediasRequestCallback extends ResponseListener {
	final StoryMedias.MediaLoader loader;
	private final ResultHolder result;

	StoryMediasRequestCallback(StoryMedias.MediaLoader mediaLoader, ResultHolder result) {
		loader = mediaLoader;
		this.result = result;
	}

	@Override
	public void onError(Object sender, StoryRequest request, Exception e) {
		result.item = new ErrorResponse();
		// The class is compared exactly, so a subclass of ServerException is reported as a network
		// error.
		if (e.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
			result.item.message = loader.storyMedias.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = loader.storyMedias.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		// A null from parse marks a normal reply; the body is left unparsed for the loader to
		// read.
		result.item = ErrorResponse.parse(response);
		if (result.item == null) {
			result.message = response;
		}
	}
}
