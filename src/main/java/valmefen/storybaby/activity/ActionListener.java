package valmefen.storybaby.activity;

import java.util.EventListener;

/**
 * Told by AutoImageView of each downloaded image: its url, the file it was saved to, and whether
 * the view still shows that url.
 */
public abstract class ActionListener implements EventListener {
    public abstract void onResult(String url, String filePath, boolean isSameUrl);
}
