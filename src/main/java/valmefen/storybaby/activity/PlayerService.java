/*
 * Background service that owns the playback engine and handles commands sent as intent actions.
 * onCreate creates a PlayerEngineImpl, gives it the callback listener and, when offline mode is
 * on, a local caching proxy. It then publishes the player through StoryApplication and registers
 * for call-state changes. Each start command syncs the player to the application's current
 * playlist before acting. The service also manages two mutually exclusive sleep modes: a timer
 * task held with a partial wake lock, or a play count. onDestroy undoes this setup.
 */
package valmefen.storybaby.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.player.PlayerEngineImpl;
import valmefen.storybaby.player.ProxyServer;
import valmefen.storybaby.player.TimeMachineTask;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;
import valmefen.storybaby.util.Logger;

public class PlayerService extends Service {

    /**
     * Static flag read through isRunning; it is set true in onCreate and false when a stop action
     * arrives.
     */
    private static boolean running = false;

    PlaybackManager player;

    private TimeMachineTask sleepTimer;

    NotificationManager notificationManager = null;
    private ProxyServer proxyServer = null;
    WifiManager wifiManager;
    TelephonyManager telephonyManager;
    WakeLock wakeLock = null;
    private PhoneStateListener phoneListener;
    WifiLock wifiLock;

    public static boolean isRunning() {
        return running;
    }

    public static void setRunning(boolean run) {
        running = run;
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * mediaListener is read from StoryApplication in onCreate and again on the bind_listener
     * action, so a listener set later is picked up.
     */
    PlayerCallback mediaListener;
    long sleepStartTime = 0;
    Integer sleepValue = 0;
    
    private PlayerCallback playerListener = new PlayerServiceListener(this);

    @Override
    public void onCreate() {
        Logger.info("APP", "Player Service onCreate");

        setRunning(true);

        // The proxy starts only when offline mode is enabled; otherwise the player gets null and
        // can be given a proxy later through the start_proxy action.
        if (proxyServer == null && StoryApplication.getInstance().isOfflineEnabled()) {
            startProxy();
        }

        player = new PlayerEngineImpl();
        player.setPlayerCallback(playerListener);
        player.setProxyServer(proxyServer);

        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        phoneListener = new PhoneCallListener(this);
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("BabyStoryV2");
        // Not reference counted, so one release undoes any number of acquires.
        wifiLock.setReferenceCounted(false);

        StoryApplication.getInstance().setPlayer(player);
        mediaListener = StoryApplication.getInstance().getPlayerListener();
    }
    
    private void startProxy() {
        // Does nothing if a proxy already exists; without a mounted SD card it shows an error
        // toast and leaves proxyServer null.
        if (proxyServer == null) {
            boolean sdCardMounted = FileUtil.isSdCardMounted();
            if (!sdCardMounted) {
                AppHelper.showToastResId(PlayerService.this, R.string.error_SDCardInvalidWhenStartProxy, Toast.LENGTH_SHORT);
            } else {
                proxyServer = new ProxyServer();
                proxyServer.setCacheEnabled(true);
                // Cache files go under the application root directory, and the proxy listens on
                // the fixed port 8169.
                proxyServer.setCacheDir(StoryApplication.appRootDir);

                proxyServer.setPort(8169);
                proxyServer.initialize();

                // A failed start clears proxyServer, and callers check for null to tell success
                // from failure.
                try {
                    proxyServer.start();
                } catch (Exception e) {
                    proxyServer = null;
                }
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Restarts can deliver a null intent; such intents, and intents without an action, are
        // ignored.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Logger.info("APP", "Player Service onStart, action:" + action);

        if (action == null) {
            return;
        }
        // Stop is handled before the playlist sync, so it never changes the player's playlist.
        if (action.equals("stop")) {
            stopSelfResult(startId);
            setRunning(false);
            return;
        }

        // Every other action first makes the engine use the application's current playlist, so
        // play, next and prev act on the latest list.
        syncPlayerSource();

        if(action.equals("bind_listener")){
            mediaListener = StoryApplication.getInstance().getPlayerListener();
        } else if (action.equals("play")) {
            player.play();
            AppHelper.logDebug("ACTION_PLAY");
        } else if (action.equals("next")) {
            player.playNext();
            AppHelper.logDebug("ACTION_NEXT");
        } else if (action.equals("prev")) {
            player.playPrevious();
            AppHelper.logDebug("ACTION_PREV");
        }

        else if (action.equals("start_proxy")) {
            startProxy();
            
            if(proxyServer != null){
                AppHelper.showToastResId(this, R.string.alert_proxy_server_started, Toast.LENGTH_LONG);
            } else {
                AppHelper.showToastResId(this, R.string.error_HttpProxy_StartErr, Toast.LENGTH_LONG);
            }
            
            // The engine is given the proxy after each start attempt, which is null if the start
            // failed.
            player.setProxyServer(proxyServer);
        }

        else if (action.equals("stop_proxy")) {
            
            if(proxyServer != null){
                proxyServer.stop();
                proxyServer = null;
                
                AppHelper.showToastResId(this, R.string.alert_proxy_server_stoped, Toast.LENGTH_SHORT);
            }

            // After the proxy stops, the engine is given null so it no longer routes through it.
            player.setProxyServer(proxyServer);
        }

        else if (action.equals("start_sleeping_time")) {
        	Logger.debug("定量", StoryApplication.getInstance().isSleepByCount()+"");
        	// Time-based sleep turns count-based sleep off first, which keeps the two modes
        	// exclusive.
        	if (StoryApplication.getInstance().isSleepByCount()) {
        		StoryApplication.getInstance().setSleepByCount(false);
        		Logger.debug("---------------", "定量关闭");
			}
            startSleepTimer();
        }
        
        else if (action.equals("start_sleeping_number")) {
        	// Count-based sleep first stops a running, unfinished timer, which also releases the
        	// wake lock.
        	if (sleepTimer != null && !sleepTimer.getFinished()) {
        		stopSleep();
        		Logger.debug("---------------", "计时器关闭");
			}
            startSleepByCount();
        }

        else if (action.equals("stop_sleeping")) {
            stopSleep();
        }
    }

    private void syncPlayerSource() {
        // Compares references: the same list object means the player is already in sync, and a
        // null application list leaves the player's list unchanged.
        if (player.getPlayList() == StoryApplication.getInstance().getPlayList()) {
            return;
        }

        if (StoryApplication.getInstance().getPlayList() != null) {
            // The shuffle preference is applied to the new list before the player takes it.
            boolean shuffle = AppHelper.isRandomPlayMode(this);
            StoryApplication.getInstance().getPlayList().setShuffle(shuffle);

            player.setPlayList(StoryApplication.getInstance().getPlayList());
        }
    }

    private void startSleepTimer() {
        // When a timer already exists, only the start time and minutes are reset, which restarts
        // the countdown without a second task or wake lock.
        if (sleepTimer != null) {
            synchronized (sleepValue) {
                sleepValue = AppHelper.getSleepMinute(this);
                sleepStartTime = System.currentTimeMillis();
            }
            
            AppHelper.showToast(this, getString(R.string.alert_start_sleepmode, sleepValue), Toast.LENGTH_LONG);
        }

        else {
            sleepTimer = new TimeMachineTask(60000, new PlayerTimerListener(this));
            // Runs on the thread-pool executor, so it is not queued behind other AsyncTasks on the
            // default serial executor.
            sleepTimer.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);

            sleepStartTime = System.currentTimeMillis();
            sleepValue = AppHelper.getSleepMinute(this);

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; because it is not
            // reference counted, the single release in stopSleep frees it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PLAY_SERVICE");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();

            AppHelper.showToast(this, getString(R.string.alert_start_sleepmode, sleepValue), Toast.LENGTH_LONG);
            AppHelper.logDebug("start Sleep mode, sleep after " + sleepValue + " minutes");
        }
    }
    
    private void startSleepByCount() {
    	StoryApplication.getInstance().setSleepByCount(true);
        // Resets the played count to 0 before count mode starts; the target count comes from
        // getSleepNumber.
        AppHelper.setSleepPlayerNumber(this, 0);
        
        int count = AppHelper.getSleepNumber(this);
        AppHelper.showToast(this, getString(R.string.alert_start_number_sleepmode, count), Toast.LENGTH_LONG);
        AppHelper.logDebug("start Sleep mode, sleep after " + count + " number");
    }

    private void stopSleep() {
        StoryApplication.getInstance().setSleepByCount(false);
        // Marks the timer finished and clears its fields; the count-mode flag above is cleared in
        // either branch.
        if (sleepTimer != null) {
            sleepTimer.setFinished(true);
            sleepTimer = null;
            sleepStartTime = 0;
            sleepValue = 0;
            
            AppHelper.showToastResId(this, R.string.alert_stop_sleepmode, Toast.LENGTH_SHORT);
            AppHelper.logDebug("stop Sleep mode success");
        } else {
            AppHelper.logDebug("Sleep mode is already stoped");
        }

        // Released whichever branch ran, so both stop_sleeping and onDestroy free the lock.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    @Override
    public void onDestroy() {
        Logger.info("APP", "Player Service onDestroy");

        // The application's reference is cleared before the engine is stopped and dropped.
        StoryApplication.getInstance().setPlayer((PlaybackManager) null);
        player.stop();
        player = null;

        // LISTEN_NONE unregisters the call-state listener added in onCreate.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        if (proxyServer != null) {
            proxyServer.stop();
        }

        stopSleep();
        // The id matches the one showNotification posts under, so the playing notification is
        // removed.
        AppHelper.cancelNotification(this, 667667);

        super.onDestroy();
        AppHelper.logDebug("System.exit(0)");
    }

    void showNotification(MediaEntity media) {
        String title = media.title;

        // Tapping the notification opens TabPlaying.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, TabPlaying.class), 0);
        
        CharSequence tickerText = title;

        Notification notification = new Notification();
        notification.icon = R.drawable.ico_top_kaka;
        notification.tickerText = tickerText;
        // FLAG_ONGOING_EVENT keeps the notification in place during playback; onDestroy removes
        // it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom1);
        contentView.setImageViewResource(R.id.image, R.drawable.ico_top_kaka);
        contentView.setTextViewText(R.id.appname, this.getString(R.string.app_name));
        contentView.setTextViewText(R.id.text, title);

        notification.contentView = contentView;
        notification.contentIntent = contentIntent;

        // Posting under the same id replaces the previous notification instead of adding another.
        notificationManager.notify(667667, notification);
    }

}
