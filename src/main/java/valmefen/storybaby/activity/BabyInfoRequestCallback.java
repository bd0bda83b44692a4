/*
 * Fills a shared ResultHolder from a baby-info request. onError stores an ErrorResponse coded as a
 * server or network error, with the localized message fetched from the tab. onRawResponse stores
 * either a parsed ErrorResponse or, when parsing gives null, the raw body in result.message, so
 * result.item is non-null only for failures.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class BabyInfoRequestCallback extends ResponseListener {
	final TabBabyInfo.BabyInfoLoader loader;
	private final ResultHolder result;

	BabyInfoRequestCallback(TabBabyInfo.BabyInfoLoader babyInfoLoader, ResultHolder result) {
		loader = babyInfoLoader;
		this.result = result;
	}

	@Override
	public void onError(Object sender, StoryRequest request, Exception e) {
		result.item = new ErrorResponse();
		// The class is compared exactly, so only a plain ServerException maps to the server error;
		// a subclass or any other exception is reported as a network error.
		if (e.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
			result.item.message = loader.tabBabyInfo.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = loader.tabBabyInfo.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		result.item = ErrorResponse.parse(response);
		if (result.item == null) {
			result.message = response;
		}

		// The loading indicator and the firstRun flag are reset only here. onError leaves both
		// unchanged.
		AppHelper.dismissLoading();
		loader.tabBabyInfo.firstRun = false;
	}
}
