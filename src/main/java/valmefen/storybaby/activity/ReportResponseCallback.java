/*
 * Fills a shared ResultHolder for a report submission. On failure it stores an ErrorResponse whose
 * code and message both come from one of two string resources. On a raw reply it parses an
 * ErrorResponse and, when that gives null, keeps the raw text as the message instead.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class ReportResponseCallback extends ResponseListener {
	final ReportError.ReportSubmitTask reportTask;
	private final ResultHolder result;

	ReportResponseCallback(ReportError.ReportSubmitTask reportTask, ResultHolder result) {
		this.reportTask = reportTask;
		this.result = result;
	}

	@Override
	public void onError(Object payload, StoryRequest request, Exception ex) {
		this.result.item = new ErrorResponse();
		// Exact class comparison, so a subclass of ServerException counts as a network error.
		if (ex.getClass().equals(ServerException.class)) {
			this.result.item.code = R.string.error_ServerErr;
			this.result.item.message = this.reportTask.owner
					.getString(R.string.error_ServerErr);
		} else {
			this.result.item.code = R.string.error_NetWorkErr;
			this.result.item.message = this.reportTask.owner
					.getString(R.string.error_NetWorkErr);
		}
	}

	@Override
	public void onRawResponse(Object payload, StoryRequest request, String raw) {
		this.result.item = ErrorResponse.parse(raw);
		if(this.result.item == null)
			this.result.message = raw;
	}
}
