/*
 * Declares the player's control surface: the playlist it holds; calls that select, start, pause,
 * stop, step and seek; state queries; and hooks for a PlayerCallback and a ProxyServer. skipTo and
 * playTrack differ only in whether playback starts.
 */
package valmefen.storybaby.player;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;

/**
 * Player controls shared by the engine (PlayerEngineImpl) and the application's proxy to it.
 * Positions are in seconds.
 */
public interface PlaybackManager {
    public Playlist getPlayList();

    public void setPlayList(Playlist playlist);

    public void addTrack(MediaEntity media);

    public void addAll(List mediaList);

    /**
     * Selects the entity in the play list without starting it.
     */
    public void skipTo(MediaEntity media);

    /**
     * Selects the entity and plays it.
     */
    public void playTrack(MediaEntity media);

    public void play();

    public void playNext();

    public void playPrevious();

    public void pause();

    public void stop();

    public void seekTo(int seconds);

    public boolean isPlaying();

    public boolean isLooping();

    public boolean isShuffling();

    public boolean isProxyEnabled();

    public boolean isPlayingLocal();

    public int getPosition();

    public void setPlayerCallback(PlayerCallback callback);

    public void setProxyServer(ProxyServer proxyServer);

    public void clear();
}
