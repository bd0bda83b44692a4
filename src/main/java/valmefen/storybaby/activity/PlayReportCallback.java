/*
 * Listener for TabPlaying's PlayReportTask. The task kept in owner is never read by either
 * callback.
 */
package valmefen.storybaby.activity;

import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.StoryRequest;

/**
 * Both callbacks ignore their input, so a request using this listener has no effect here.
 */
class PlayReportCallback extends ResponseListener {

        PlayReportCallback(TabPlaying.PlayReportTask host) {
            this.owner = host;
        }

        final TabPlaying.PlayReportTask owner;
        @Override
        public void onError(Object obj, StoryRequest request, Exception ex) {
        }

        @Override
        public void onRawResponse(Object obj, StoryRequest request, String result) {
        }
    }
