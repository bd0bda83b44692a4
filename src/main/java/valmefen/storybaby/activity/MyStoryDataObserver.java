package valmefen.storybaby.activity;

class MyStoryDataObserver extends ActionListener {

        /**
         * Redraws the favorites list when a downloaded image is no longer shown by its view.
         */
        MyStoryDataObserver(TabMyStory.FavoriteAdapter host) {
            this.holder = host;
        }
        final TabMyStory.FavoriteAdapter holder;
        @Override
        public void onResult(String url, String filePath, boolean isSameUrl) {
            if (!isSameUrl) {
                holder.notifyDataSetChanged();
            }
        }

    }
