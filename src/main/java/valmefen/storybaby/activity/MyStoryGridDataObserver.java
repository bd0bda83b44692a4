package valmefen.storybaby.activity;

class MyStoryGridDataObserver extends ActionListener {

        /**
         * Redraws the recent list when a downloaded image is no longer shown by its view.
         */
        MyStoryGridDataObserver(TabMyStory.RecentAdapter host) {
            this.holder = host;
        }
        final TabMyStory.RecentAdapter holder;

        @Override
        public void onResult(String url, String filePath, boolean isSameUrl) {
            if (!isSameUrl) {
                holder.notifyDataSetChanged();
            }
        }

    }
