/*
 * Captures the result of a user info request for TabLocalBaby's UserInfoTask in a ResultHolder. On
 * failure, item gets an ErrorResponse whose code is a string resource id and whose message is that
 * string, read through the task's tab. On a response, item holds a parsed server error, or stays
 * null with the body kept in message.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class UserInfoResponseListener extends ResponseListener {
    private final ResultHolder holder;
    final TabLocalBaby.UserInfoTask owner;

    UserInfoResponseListener(TabLocalBaby.UserInfoTask userInfoTask, ResultHolder resultHolder) {
        this.owner = userInfoTask;
        this.holder = resultHolder;
    }

    @Override
    public void onError(Object source, StoryRequest req, Exception ex) {
        this.holder.item = new ErrorResponse();
        // Any exception other than exactly ServerException, including its subclasses, is treated
        // as a network failure.
        if (ex.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = this.owner.tab.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = this.owner.tab.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object source, StoryRequest req, String response) {
        this.holder.item = ErrorResponse.parse(response);
        if (this.holder.item == null) {
            this.holder.message = response;
        }
    }
}
