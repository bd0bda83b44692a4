package valmefen.storybaby.activity;

class PlayingDataObserver extends ActionListener {

        PlayingDataObserver(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;

        @Override
        public void onResult(String url, String filePath, boolean isSameUrl) {
            // Views refresh only when the loaded image is not for the view's current URL.
            if (!isSameUrl)
                owner.refreshCurrent();
        }

    }
