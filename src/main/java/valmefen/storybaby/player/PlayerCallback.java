/*
 * Events the player engine reports to its listener; canPlay lets the listener refuse each play
 * call.
 */
package valmefen.storybaby.player;

import valmefen.storybaby.entity.MediaEntity;

public interface PlayerCallback {
    public void onStopped();

    public void onBufferProgress(int percent);

    public void onProgress(int position, int duration);

    public void onTrackStart(MediaEntity current);

    public void onErrorMessage(int error);

    public boolean canPlay();

    public void onPaused();
}
