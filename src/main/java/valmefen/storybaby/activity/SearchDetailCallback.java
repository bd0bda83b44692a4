/*
 * Records the outcome of a TabSearch.SearchDetailTask request in a ResultHolder. An error sets
 * holder.item to an ErrorResponse whose code is a string resource id and whose message is that
 * string's text. A response that ErrorResponse.parse does not read as an error is kept unparsed in
 * holder.message.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class SearchDetailCallback extends ResponseListener {


	SearchDetailCallback(TabSearch.SearchDetailTask parent, ResultHolder holder) {
		owner = parent;
		this.holder = holder;
	}
	
	final TabSearch.SearchDetailTask owner;
	private final ResultHolder holder;

	@Override
	public void onError(Object sender, StoryRequest request, Exception error) {
		holder.item = new ErrorResponse();

		// instanceof also matches subclasses of ServerException, so those get the server-error
		// message.
		if (error instanceof ServerException) {
			holder.item.code = R.string.error_ServerErr;
			holder.item.message = owner.host.getString(R.string.error_ServerErr);
		} else {
			holder.item.code = R.string.error_NetWorkErr;
			holder.item.message = owner.host
					.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object sender, StoryRequest request,
			String response) {
		holder.item = ErrorResponse.parse(response);
		if (holder.item == null) {
			// the request was successfully.
			holder.message = response;
		}
	}

}
