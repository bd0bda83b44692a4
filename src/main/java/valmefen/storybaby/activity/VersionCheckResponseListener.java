/*
 * Captures the result of a version check request in a ResultHolder for the owning
 * VersionCheckTask, reading localized messages through its activity. A transport failure becomes
 * an ErrorResponse with a server or network code and text. A body that parses as a server error is
 * stored as item; anything else is left as raw text in message.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class VersionCheckResponseListener extends ResponseListener {
    private final ResultHolder holder;
    final VersionCheckTask owner;

    VersionCheckResponseListener(VersionCheckTask versionCheckTask, ResultHolder resultHolder) {
        this.owner = versionCheckTask;
        this.holder = resultHolder;
    }

    @Override
    public void onError(Object source, StoryRequest req, Exception ex) {
        this.holder.item = new ErrorResponse();
        if (ex.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = this.owner.activity.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = this.owner.activity.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object source, StoryRequest req, String response) {
        // When item is null after this parse, the raw body in message is the only result the task
        // receives.
        this.holder.item = ErrorResponse.parse(response);
        if (this.holder.item == null) {
            this.holder.message = response;
        }
    }
}
