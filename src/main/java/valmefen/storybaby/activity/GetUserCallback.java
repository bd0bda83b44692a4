/*
 * Converts the GetUsers request's result into ResultHolder fields. A thrown exception becomes an
 * ErrorResponse whose code is a string resource id and whose message is that string from the
 * task's regActivity.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

/**
 * Records the GetUsers request's outcome in the shared ResultHolder. item holds an
 * error; otherwise message holds the raw server response.
 */
class GetUserCallback extends ResponseListener {
	/**
	 * Kept only to reach regActivity for the error strings.
	 */
	final TabBabyReg.GetUserTask loader;
	private final ResultHolder result;

	GetUserCallback(TabBabyReg.GetUserTask getUserTask, ResultHolder result) {
		loader = getUserTask;
		this.result = result;
	}

	@Override
	public void onError(Object sender, StoryRequest request, Exception e) {
		result.item = new ErrorResponse();
		// Because the test matches the exact class, a subclass of ServerException is reported as a
		// network error.
		if (e.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
			result.item.message = loader.regActivity.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = loader.regActivity.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		// If parse returns null, the body is not an error, so the raw text is kept in message.
		result.item = ErrorResponse.parse(response);
		// An error body leaves message as it was, so item alone signals failure.
		if (result.item == null) {
			result.message = response;
		}
	}
}
