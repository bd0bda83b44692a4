package valmefen.storybaby.activity;

class MyStoryDataObserver extends ActionListener {

        /**
         * Redraws the favorites list only when an action reports failure.
         */
        MyStoryDataObserver(TabMyStory.FavoriteAdapter host) {
            this.holder = host;
        }
        final TabMyStory.FavoriteAdapter holder;
        @Override
        public void onResult(String action, String data, boolean result) {
            if (!result) {
                holder.notifyDataSetChanged();
            }
        }

    }
