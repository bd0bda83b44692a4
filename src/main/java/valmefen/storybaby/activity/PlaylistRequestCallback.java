package valmefen.storybaby.activity;

import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.StoryRequest;

/**
 * Both callbacks ignore their input, so a request using this listener has no effect here.
 */
class PlaylistRequestCallback extends ResponseListener {

        PlaylistRequestCallback(TabPlaying.PlaylistRequestHost host) {
            this.owner = host;
        }

        final TabPlaying.PlaylistRequestHost owner;
        @Override
        public void onError(Object obj, StoryRequest request, Exception ex) {
        }

        @Override
        public void onRawResponse(Object obj, StoryRequest request, String result) {
        }
    }
