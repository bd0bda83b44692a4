/*
 * Request listener for the order-list load task that records each outcome in a ResultHolder the
 * task passed in, and reads localized text through the task's view.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class PayRecordCallback extends ResponseListener {
	private final ResultHolder result;
	
	final PayRecordView.LoadOrderListTask outer;
	
	PayRecordCallback(PayRecordView.LoadOrderListTask outer, ResultHolder result) {
		this.outer = outer;
		this.result = result;
	}
	
	@Override
	public void onError(Object caller, StoryRequest request, Exception error) {
		result.item = new ErrorResponse();
		// This is an exact class match, so a subclass of ServerException is reported as a network
		// error, not a server error.
		if (error.getClass().equals(ServerException.class)) {
			result.item.code = R.string.error_ServerErr;
            result.item.message = outer.view.getString(R.string.error_ServerErr);
		} else {
			result.item.code = R.string.error_NetWorkErr;
            result.item.message = outer.view.getString(R.string.error_NetWorkErr);
		}
	}
	@Override
	public void onRawResponse(Object caller, StoryRequest request, String rawdata) {
		result.item = ErrorResponse.parse(rawdata);
		// When parse gives null, the raw text is kept as the holder's message instead.
		if (result.item==null)
			result.message = rawdata;
	}
}
