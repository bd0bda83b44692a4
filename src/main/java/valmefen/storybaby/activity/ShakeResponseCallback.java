/*
 * Fills a shared ResultHolder for a ShakeView.StoryListTask request. A failed call becomes an
 * ErrorResponse whose message is a localized string chosen by failure type. A raw reply is first
 * tried as an ErrorResponse, and its text is kept in holder.message only when that parse yields
 * null, so a reader of the holder tells failure from success by checking item.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class ShakeResponseCallback extends ResponseListener {
	final ShakeView.StoryListTask owner;
	private final ResultHolder holder;
	ShakeResponseCallback(ShakeView.StoryListTask shakeLoader,
			ResultHolder resultHolder) {
		owner = shakeLoader;
		holder = resultHolder;
	}

	@Override
	public void onError(Object tag, StoryRequest request, Exception exception) {
		
		holder.item = new ErrorResponse();
		// The match is on the exact class, so a subclass of ServerException is reported as a
		// network error.
		if(exception.getClass().equals(ServerException.class)){
			// The string resource id is used as the error code, so code and message always name
			// the same text.
			holder.item.code = R.string.error_ServerErr;
			holder.item.message = owner.shakeView.getString(R.string.error_ServerErr);
		} else {
			holder.item.code = R.string.error_NetWorkErr;
			holder.item.message = owner.shakeView.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object tag, StoryRequest request, String result) {
		holder.item = ErrorResponse.parse(result);
		
		if(holder.item != null){
			return;	// 与服务器通讯的错误，不做处理
		}
		
		holder.message = result;
	}
}
