/*
 * Response listener for TabBabyPayMonth's product-list task. Each callback writes into the
 * ResultHolder given at construction, and the task's payMonth activity supplies the error strings.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

/**
 * Writes the outcome into the shared ResultHolder. item is set on error or when the body is an
 * error; otherwise message carries the raw response.
 */
class ProductListCallback extends ResponseListener {
	final TabBabyPayMonth.ProductListTask loader;
	private final ResultHolder result;

	ProductListCallback(TabBabyPayMonth.ProductListTask productListTask,
			ResultHolder result) {
		loader = productListTask;
		this.result = result;
	}

	@Override
	public void onError(Object sender, StoryRequest request, Exception e) {
		// code stores the string resource id itself, so a reader can compare it with
		// R.string.error_ServerErr or R.string.error_NetWorkErr to tell the cases apart.
		result.item = new ErrorResponse();
		// Only the exact ServerException class is a server error. Subclasses and all other
		// exceptions show the network error text.
		if (e.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
			result.item.message = loader.payMonth.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
			result.item.message = loader.payMonth.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		// A non-null parse result marks the body as an error reply and leaves message as it was.
		result.item = ErrorResponse.parse(response);
		if (result.item == null) {
			result.message = response;
		}
	}
}
