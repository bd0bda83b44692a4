package valmefen.storybaby.activity;

class PlayingDataObserver extends ActionListener {

        PlayingDataObserver(TabPlaying owner) {
            this.owner = owner;
        }

        final TabPlaying owner;

        @Override
        public void onResult(String action, String data, boolean result) {
            // Views refresh only on a failed result.
            if (!result)
                owner.refreshCurrent();
        }

    }
