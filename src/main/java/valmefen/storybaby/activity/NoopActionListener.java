/*
 * Receives downloaded-image results for the recent-items page and does nothing with them.
 */
package valmefen.storybaby.activity;

class NoopActionListener extends ActionListener {
    final PageBabyLately lately;

    NoopActionListener(PageBabyLately lately) {
        this.lately = lately;
    }

    @Override
    public void onResult(String url, String filePath, boolean isSameUrl) {
    }
}
