/*
 * Abstract event listener that a caller implements to receive integer progress values.
 */
package valmefen.storybaby.player;

import java.util.EventListener;

public abstract class ProgressListener implements EventListener {

	public abstract void onProgress(int progress);
}
