package valmefen.storybaby.activity;

class MyStoryGridDataObserver extends ActionListener {

        /**
         * Redraws the recent list only when an action reports failure.
         */
        MyStoryGridDataObserver(TabMyStory.RecentAdapter host) {
            this.holder = host;
        }
        final TabMyStory.RecentAdapter holder;

        @Override
        public void onResult(String action, String data, boolean result) {
            if (!result) {
                holder.notifyDataSetChanged();
            }
        }

    }
