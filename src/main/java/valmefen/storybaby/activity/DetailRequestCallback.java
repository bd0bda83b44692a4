/*
 * Turns the outcome of a detail request into the shared ResultHolder. A failure becomes an
 * ErrorResponse whose code and message come from one string resource. A raw body is parsed, and
 * its text is kept when parsing yields null.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class DetailRequestCallback extends ResponseListener {

        DetailRequestCallback(TabPlaying.DetailRequestTask owner, ResultHolder result) {
            this.owner = owner;
            this.result = result;
        }

        final TabPlaying.DetailRequestTask owner;
        private final ResultHolder result;

        @Override
        public void onError(Object obj, StoryRequest request, Exception ex) {
            this.result.item = new ErrorResponse();
            // The exception class must equal ServerException exactly, so a subclass of it takes
            // the network-error branch. Code holds the string resource id, not a code sent by the
            // server.
            if (ex.getClass().equals(ServerException.class)) {
                this.result.item.code = R.string.error_ServerErr;
                this.result.item.message = this.owner.outer
                        .getString(R.string.error_ServerErr);
            } else {
                this.result.item.code = R.string.error_NetWorkErr;
                this.result.item.message = this.owner.outer
                        .getString(R.string.error_NetWorkErr);
            }
        }

        @Override
        public void onRawResponse(Object obj, StoryRequest request, String data) {
            this.result.item = ErrorResponse.parse(data);
            // When parsing gives null, item stays null and the unparsed body is kept in message
            // instead.
            if (this.result.item == null)
                this.result.message = data;
        }
    }
