/*
 * Turns the registration request's outcome into the ResultHolder shared with the register task. A
 * transport failure becomes a localized error response. A body that ErrorResponse.parse recognizes
 * is stored as the item, and any other body is kept verbatim in the message.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class SettingRegCallback extends ResponseListener {
    final tabBabySetting.RegisterTask owner;
    private final ResultHolder holder;

    SettingRegCallback(tabBabySetting.RegisterTask owner, ResultHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onError(Object userData, StoryRequest req, Exception e) {
        this.holder.item = new ErrorResponse();
        // Only the exact ServerException class maps to the server error; every other exception,
        // subclasses included, is reported as a network error.
        if (e.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = this.owner.setting.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = this.owner.setting.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object userData, StoryRequest req, String resp) {
        this.holder.item = ErrorResponse.parse(resp);
        // A null from ErrorResponse.parse marks a non-error body, which is then kept in the
        // message.
        if (this.holder.item == null)
            this.holder.message = resp;
    }
}
