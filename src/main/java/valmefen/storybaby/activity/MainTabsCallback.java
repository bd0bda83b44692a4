/*
 * Handles the version-check response for the main tabs and records the outcome in the shared
 * ResultHolder. A transport failure or an error body becomes an ErrorResponse. Any other non-blank
 * body is unwrapped by dropping its first and last characters, the global response flag is set,
 * and the remainder is parsed as JSON. A syntax error in that remainder replaces the item with a
 * parse-failure error.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class MainTabsCallback extends ResponseListener {
    final MainTabs.CheckVersionTask owner;
    private final ResultHolder holder;

    MainTabsCallback(MainTabs.CheckVersionTask owner, ResultHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onError(Object userData, StoryRequest req, Exception e) {
        this.holder.item = new ErrorResponse();
        // Only the exact ServerException class counts as a server error; other exceptions,
        // subclasses included, are reported as network errors.
        if (e.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = owner.activity.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = owner.activity.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object userData, StoryRequest req, String resp) {
        this.holder.item = ErrorResponse.parse(resp);
        if (this.holder.item == null) {
            this.holder.message = resp;
            // The blank test uses trim, but the stored message is not trimmed, so the characters
            // removed below are the first and last of the raw body.
            if (this.holder.message.trim().length() > 0) {
                // strip the wrapping first and last characters before parsing
                this.holder.message = this.holder.message.substring(1);
                // For a 10-character body this keeps indices 1 through 8, leaving 8 characters.
                this.holder.message = this.holder.message.substring(0, this.holder.message.length() - 1);

                try {
                    // The flag is set before parsing, so it stays true even when the parse that
                    // follows fails.
                    MainTabs.responseReceived = true;
                    JSONParser parser = new JSONParser();
                    JSONObject re = (JSONObject) parser.parse(this.holder.message);
                } catch (ParseException jpe) {
                    AppHelper.logException(jpe);
                    this.holder.item = new ErrorResponse();
                    this.holder.item.code = R.string.error_parsejson_fail;
                    this.holder.item.message = this.owner.activity.getString(R.string.error_parsejson_fail);
                }
            }
        }
    }
}
