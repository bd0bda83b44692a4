/*
 * Plays a Playlist through one MediaPlayer subclass at a time; the player is built for each track
 * and released when the track changes or playback stops. play asks the callback's canPlay first,
 * then builds a player for the queue's current entity that prepares asynchronously, and waits for
 * PreparedListener to call play again before starting. ErrorListener, CompletionListener and
 * BufferingListener feed errors, track ends and buffering back into the engine. A ProgressTicker
 * on the UI handler reports the position each second, and static registered handlers get a message
 * on every play call that has a player.
 */
package valmefen.storybaby.player;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.valmefen.android.storybaby.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import valmefen.storybaby.activity.PlayerService;
import valmefen.storybaby.activity.StoryApplication;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;

public class PlayerEngineImpl implements PlaybackManager {
    /**
     * ErrorListener aborts playback on the third what == -1 error that comes within
     * FAIL_TIME_FRAME ms (1000) of the first error in its window, since the count must exceed
     * ERROR_LIMIT (2).
     */
    final static int ERROR_LIMIT = 2;

    final static long FAIL_TIME_FRAME = 1000;
    /**
     * Registered handlers, keyed by their hashCode; a handler with the same hash code replaces the
     * earlier one. The map is static, so all engines share it.
     */
    private static Map handlers = new HashMap();


    /**
     * MediaPlayer that carries its entity and state flags: localSource is set when a cached file
     * plays, preparing stays set until onPrepared runs, and resumeOnPrepare is set when play is
     * asked for during preparation.
     */
    class EnginePlayer extends MediaPlayer {
        public MediaEntity entity;
        public boolean localSource = false;
        public boolean preparing = false;
        public boolean resumeOnPrepare = false;

        private EnginePlayer() {
        }
    }

    /**
     * Optional local proxy; when it is running and the SD card is mounted, remote sources are
     * rewritten to go through it.
     */
    ProxyServer proxyServer;

    /**
     * The single active player; it is null before the first play and after stop or a failed setup.
     */
    EnginePlayer mediaPlayer;

    /**
     * play calls canPlay on this without a null check, so setPlayerCallback must come before play.
     */
    PlayerCallback callback;

    /**
     * Position in seconds as of the last ProgressTicker tick.
     */
    int position = 0;

    Playlist queue = null;

    private Runnable progressTask = new ProgressTicker(this);
    /**
     * Failure window state kept for ErrorListener: when the current window started and how many
     * failures it has counted.
     */
    long lastErrorTime = 0;
    long errorCount = 0;

    /**
     * Bound to the thread that builds the engine; the progress ticker runs on it.
     */
    Handler uiHandler = new Handler();

    /**
     * Moves the queue forward; if the resolved index passes the end, it sets the index to the last
     * item, reports error_play_tolast and stops instead of playing.
     */
    @Override
    public void playNext() {
        queue.next();
        if (queue.resolveIndex() >= queue.size()) {
            queue.setIndex(queue.size() - 1);
            if (callback != null)
                callback.onErrorMessage(R.string.error_play_tolast);

            stop();
        } else {
            play();
        }
    }

    /**
     * An empty playlist is ignored, and the previous queue stays in place.
     */
    @Override
    public void setPlayList(Playlist queue) {
        if (!queue.isEmpty()) this.queue = queue;
    }

    /**
     * While the player is preparing, pausing only cancels the start it is waiting for; otherwise
     * only a playing player is paused and onPaused fired.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.preparing) {
                mediaPlayer.resumeOnPrepare = false;
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();

                if (callback != null) callback.onPaused();
            }
        }
    }

    /**
     * Each call matches the player to the queue's current entity: a missing player is created, and
     * one for another entity is released and replaced. A prepared player is then started, while a
     * preparing one is marked to start once it is prepared.
     */
    @Override
    public void play() {
        if (callback.canPlay() && queue != null) {

            if (mediaPlayer == null) {
                mediaPlayer = createPlayer(queue.getCurrent());
            }

            if (mediaPlayer != null) {
                // Identity comparison: the player is rebuilt unless it holds the very same entity
                // object.
                if (mediaPlayer.entity != queue.getCurrent()) {
                    releasePlayer();
                    mediaPlayer = createPlayer(queue.getCurrent());
                }
            }


            if (mediaPlayer != null) {
                if (mediaPlayer.preparing) {
                    // defer play until is is buffered
                    mediaPlayer.resumeOnPrepare = true;
                    // sleep mode: count played items and stop the service at the limit
                    if (StoryApplication.getInstance().isSleepByCount()) {
                        int sleepNumber = AppHelper.getSleepNumber(StoryApplication.getInstance());
                        int playNumber = AppHelper.getSleepPlayerNumber(StoryApplication.getInstance());

                        // Counting happens only in the preparing branch, once for each new track.
                        // Example: with sleepNumber 3, playNumber 1 becomes 2; when playNumber
                        // reaches 3, or sleepNumber is 0 or less, the service is stopped and both
                        // the count and the sleep flag are reset.
                        if (sleepNumber > 0 && playNumber < sleepNumber) {
                            AppHelper.setSleepPlayerNumber(StoryApplication.getInstance(), playNumber + 1);
                        } else {
                            Intent intent = new Intent(StoryApplication.getInstance(), PlayerService.class);
                            StoryApplication.getInstance().stopService(intent);
                            PlayerService.setRunning(false);
                            AppHelper.setSleepPlayerNumber(StoryApplication.getInstance(), 0);
                            StoryApplication.getInstance().setSleepByCount(false);
                        }
                    }

                } else if (!mediaPlayer.isPlaying()) {
                    Logger.info("APP", "Player [playing] " + mediaPlayer.entity.title);
                    // Removing first keeps one pending ticker even if play runs again; the first
                    // tick comes one second after start.
                    uiHandler.removeCallbacks(progressTask);
                    uiHandler.postDelayed(progressTask, 1000);
                    mediaPlayer.start();
                }

                // Runs on each play call that has a player, including the second call that
                // PreparedListener makes after preparation.
                StoryApplication.getInstance().addRecent(mediaPlayer.entity);

                StoryApplication.getInstance().reportPlayCount(mediaPlayer.entity.mediaId);

                // Each handler gets its own Message from obtain, because one Message cannot be
                // queued to several handlers.
                Iterator mapIt = handlers.values().iterator();
                while (mapIt.hasNext()) {
                    Message message = Message.obtain();
                    message.arg1 = 101;
                    ((Handler) mapIt.next()).sendMessage(message);
                }
            }
        }
    }

    /**
     * Takes seconds and converts them to milliseconds; the call is ignored unless the player is
     * prepared and playing, so seeking while paused does nothing.
     */
    @Override
    public void seekTo(int seconds) {
        if (mediaPlayer != null && !mediaPlayer.preparing && mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(seconds * 1000);
        }
    }

    /**
     * Mirrors playNext: stepping before the first item sets the index to 0, reports
     * error_play_tofirst and stops.
     */
    @Override
    public void playPrevious() {
        queue.previous();
        if (queue.resolveIndex() < 0) {
            queue.setIndex(0);
            if (callback != null) callback.onErrorMessage(R.string.error_play_tofirst);
            stop();
        } else play();
    }

    /**
     * Only selects the entity in the queue; a null entity is ignored, and nothing starts playing
     * here.
     */
    @Override
    public void skipTo(MediaEntity entity) {
        if (entity != null) {
            AppHelper.logDebug("skipTo :" + entity.title);
            queue.selectEntity(entity);
        }
    }

    @Override
    public void playTrack(MediaEntity entity) {
        skipTo(entity);
        play();
    }

    /**
     * Releases the player first, then tells the callback; PlayerServiceListener, for one, drops
     * its wake lock and notification in onStopped.
     */
    @Override
    public void stop() {
        releasePlayer();

        if (callback != null) callback.onStopped();
    }

    /**
     * stop can throw on a player that never reached a prepared or started state; release still
     * runs and the field is cleared either way.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException x) {
                // ignore release on non-initialized player
            } finally {
                mediaPlayer.release();

                mediaPlayer = null;
            }
        }
    }

    private EnginePlayer createPlayer(MediaEntity entity) {
        if (entity == null)
            return null;

        EnginePlayer player = new EnginePlayer();
        String source = entity.url;
        if (source == null || source.length() == 0 || !source.toLowerCase().startsWith("http://")) {
            if (callback != null) {
                callback.onErrorMessage(R.string.error_play_fileinvalid);
                callback.onTrackStart(queue.getCurrent());
            }
            player.release();
            stop();

            return null;
        }
        // A downloaded copy under appRootDir, named after the URL's file name, is played in place
        // of streaming.
        String fileName = FileUtil.getFileName(entity.url);
        File file = new File(StoryApplication.appRootDir + fileName);
        if (file.exists()) {
            source = file.getAbsolutePath();
            Logger.debug("APP", "play with local file:" + source);
            player.localSource = true;
        } else {
            String mediaIp = StoryApplication.getInstance().getMediaServerHost();
            // Remote URLs on that host are sent to the media server host the application reports.
            if (entity.url.toLowerCase().indexOf("http://media.example") >= 0)
                source = entity.url.replace("media.example", mediaIp);

            Logger.debug("XXXXXXXXXXXXXXXXXXXXXXXXXXXX", entity.url);
            Logger.debug("APP", "play:" + source);
            if (isProxyEnabled() && FileUtil.isSdCardMounted()) {
                source = String.format("http://127.0.0.1:%d/%s", getProxyPort(), source);
            }
        }

        try {
            player.reset();
            player.setDataSource(source);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.entity = entity;
            Logger.info("APP", "Player [buffering] " + player.entity.title);
            // preparing is set before prepareAsync so that play and pause see the state at once.
            player.preparing = true;
            player.prepareAsync();

            if (callback != null) {
                // onTrackStart fires when buffering begins, not when audio starts.
                callback.onTrackStart(queue.getCurrent());
            }

            player.setOnCompletionListener(new CompletionListener(this));

            // PreparedListener is bound to this player and entity, so a late preparation can be
            // checked against the queue's current track.
            player.setOnPreparedListener(new PreparedListener(this, player, entity));

            player.setOnBufferingUpdateListener(new BufferingListener(this));
            player.setOnErrorListener(new ErrorListener(this));

            return player;

        } catch (IllegalArgumentException x) {
            AppHelper.logException(x);
        } catch (IllegalStateException x) {
            AppHelper.logException(x);
        } catch (IOException x) {
            AppHelper.logException(x);
        }


        // Any setup failure releases the player and gives null, and play then does nothing.
        player.release();
        return null;
    }

    @Override
    public Playlist getPlayList() {
        return queue;
    }

    @Override
    public boolean isPlaying() {
        // A preparing player reports false even if a start was asked for.
        return (mediaPlayer != null) && !mediaPlayer.preparing && mediaPlayer.isPlaying();
    }

    @Override
    public void setPlayerCallback(PlayerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setProxyServer(ProxyServer proxyServer) {
        this.proxyServer = proxyServer;
    }

    public int getProxyPort() {
        // 0 when no proxy server is set.
        return (proxyServer != null) ? proxyServer.getPort() : 0;
    }

    @Override
    public boolean isProxyEnabled() {
        return (proxyServer != null) && (proxyServer.getRunning());
    }

    @Override
    public boolean isPlayingLocal() {
        // True only while a cached local file is playing.
        return (mediaPlayer != null) && mediaPlayer.isPlaying() && mediaPlayer.localSource;
    }

    @Override
    public boolean isLooping() {
        return (queue != null) && queue.isLoop();
    }

    @Override
    public boolean isShuffling() {
        return (queue != null) && queue.isShuffle();
    }

    /**
     * Set by the last progress tick, so it can lag by up to a second, and it keeps its last value
     * after stop.
     */
    @Override
    public int getPosition() {
        return position;
    }

    /**
     * These queue methods need setPlayList to have supplied a queue first.
     */
    @Override
    public void addTrack(MediaEntity entity) {
        queue.add(entity);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public void addAll(List list) {
        queue.addAll(list);
    }

    /**
     * The key is the handler's hashCode, the same Integer value removeHandler uses to find it.
     */
    public static void addHandler(Handler eventHandler) {
        handlers.put(new Integer(eventHandler.hashCode()), eventHandler);

    }

    public static void removeHandler(Handler eventHandler) {
        handlers.remove(Integer.valueOf(eventHandler.hashCode()));
    }
}
