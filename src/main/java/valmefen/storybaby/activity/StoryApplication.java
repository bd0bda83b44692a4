/*
 * Keeps app-wide state for a children's story player: startup settings, cached server lists, the
 * user's media lists, and a player front end that the app's screens share. onCreate reads the
 * debug flag, the daily free-download limit and the active hour range, then publishes the
 * singleton that getInstance returns. Tags, categories and media pages are stored as raw JSON in
 * SharedPreferences and parsed back into entities when loaded. Favorites, play list, recent,
 * downloads and downloading are rows in PlayListDao lists, each guarded by its own lock, with some
 * of them also cached in memory. PlayerProxy passes playback calls to the PlaybackManager given
 * through setPlayer, or sends action intents to PlayerService when there is none, and statistics
 * go out one at a time through an AsyncTask.
 */
package valmefen.storybaby.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import valmefen.storybaby.db.PlayListDao;
import valmefen.storybaby.entity.CategoryEntity;
import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.entity.TagEntity;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.player.PlaybackManager;
import valmefen.storybaby.player.PlayerCallback;
import valmefen.storybaby.player.ProxyServer;
import valmefen.storybaby.util.AppHelper;

/**
 * Android creates one instance per process, and onCreate runs before any activity or service, so
 * the static fields below hold their parsed values once startup has finished.
 */
public class StoryApplication extends Application {
    /**
     * Copied from AppHelper when the class loads; onCreate creates this directory if it does not
     * exist yet.
     */
    public static final String appRootDir = AppHelper.storagePath;

    /**
     * Assigned only at the end of onCreate, so getInstance returns null until startup has parsed
     * its settings.
     */
    private static StoryApplication instance;

    /**
     * Flags and counter kept only in memory; they reset to false and 0 each time the process
     * starts.
     */
    private boolean playing = false;
    private boolean sleepByCount = false;
    private int count = 0;

    /**
     * Default daily limit, replaced in onCreate when the FreeDownloadOnDay value is a non-empty
     * string.
     */
    public static int freeDownloadPerDay = 10;
    /**
     * Start and end hours of the active range used by isInActiveHours; both can be replaced from
     * FastigiumRange in onCreate.
     */
    public static int rangeStartHour = 19;
    public static int rangeEndHour = 22;

    /**
     * Untyped, shared map of request parameters; getAppParams fills in defaults before handing it
     * out.
     */
    public HashMap params = new HashMap();

    public boolean isSleepByCount() {
        return sleepByCount;
    }

    public void setSleepByCount(boolean sleepByCount) {
        this.sleepByCount = sleepByCount;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public int getCount() {
        return count;
    }

    /**
     * Fills the "tag" and "cid" keys with empty strings when they are missing, so callers can read
     * them without null checks; any other keys are returned as they are.
     */
    public HashMap getAppParams() {
        if (params.get("tag") == null) {
            params.put("tag", "");
        }
        if (params.get("cid") == null) {
            params.put("cid", "");
        }
        return params;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.out.println("=======================================\napp is created.");
        AppHelper.logDebug("=======================================\napp is created.");
        // mkdir creates only the last path segment and returns false when the directory already
        // exists, so the message is printed only on the first run or after the directory was
        // deleted.
        if (new File(appRootDir).mkdir()) {
            System.out.println("created app root dir:" + appRootDir);
        }
        // The preference is read once here; setDebug later writes only the preference and does not
        // reassign AppHelper.debugEnabled.
        AppHelper.debugEnabled = isDebug();
        com.e.a.a_2.a(20 * 1000 * 60L);
        com.e.a.a_2.e(this);

        // A non-empty value must be a decimal integer: "5" makes the limit 5, while null or ""
        // keeps 10.
        String str_freeDownloadOnDay = com.e.a.a_2.b(this, "FreeDownloadOnDay");
        AppHelper.logDebug("FreeDownloadOnDay:" + str_freeDownloadOnDay);
        if (str_freeDownloadOnDay != null && str_freeDownloadOnDay.length() > 0) {
            freeDownloadPerDay = Integer.valueOf(str_freeDownloadOnDay);
        }

        // Expected in the form "start-end": "18-21" gives start 18 and end 21. Index 0 is the text
        // before the first dash and index 1 the text after it.
        String str_fastigiumRange = com.e.a.a_2.b(this, "FastigiumRange");
        AppHelper.logDebug("FastigiumRange:" + str_fastigiumRange);
        if (str_fastigiumRange != null && str_fastigiumRange.length() > 0) {
            String[] ranges = str_fastigiumRange.split("-");
            rangeStartHour = Integer.parseInt(ranges[0]);
            rangeEndHour = Integer.parseInt(ranges[1]);
        }
        // Comes after all settings are parsed, so code that reads the static fields through this
        // instance sees the values from the server rather than the defaults.
        instance = this;
    }

    /**
     * Static access to the Application, for code that holds no Context, such as
     * ReportTask.doRequest.
     */
    public static StoryApplication getInstance() {
        return instance;
    }

    private PlaybackManager player;
    private PlaybackManager playerProxy;
    private PlayerCallback playerListener;
    private Playlist playList;

    public void setPlayer(PlaybackManager player) {
        this.player = player;
    }

    /**
     * Created lazily on the first call and then reused, so all screens share one proxy and the
     * playList and playerListener fields it sets.
     */
    public PlaybackManager getPlayerProxy() {
        if (playerProxy == null) {
            playerProxy = new PlayerProxy();
        }
        return playerProxy;
    }

    /**
     * Goes through the proxy, which stores the listener and may start PlayerService with the
     * bind_listener action.
     */
    public void registerListener(PlayerCallback listener) {
        getPlayerProxy().setPlayerCallback(listener);
    }

    public PlayerCallback getPlayerListener() {
        return playerListener;
    }

    /**
     * Built only when the stored play list has at least one item; with an empty store it returns
     * null, and it will try loading again on the next call.
     */
    public Playlist getPlayList() {
        if (playList == null) {
            List list = loadStoredPlayList();
            if (list.size() > 0) {
                playList = new Playlist(list);
            }
        }
        return playList;
    }

    /**
     * Falls back to "0.0.0" if the package lookup fails; the catch also keeps the checked
     * exception out of the signature.
     */
    public String getVersionName() {
        PackageManager pm = getPackageManager();
        String versionName = "0.0.0";
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppHelper.logException(e);
        }
        return versionName;
    }

    /**
     * Same lookup as getVersionName, with 1000 as the fallback when the package is not found.
     */
    public int getVersionCode() {
        PackageManager pm = getPackageManager();
        int versionCode = 1000;
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppHelper.logException(e);
        }
        return versionCode;
    }

    /**
     * Never returns null: when the telephony service reports no device id, the fixed string
     * "stone" is returned.
     */
    public String getPhoneDeviceId() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String id = tm.getDeviceId();
        if (id == null)
            id = "stone";
        return id;
    }

    /**
     * Read from the default preferences on each call, so a new HttpServerHost value takes effect
     * on the next request without a restart.
     */
    public String getHttpServerHost() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString("HttpServerHost", "203.0.113.10:83");
    }

    public String getMediaServerHost() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getString("MediaServerHost", "media.example");
    }

    /**
     * Default false when the Debug key has never been written.
     */
    public boolean isDebug() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("Debug", false);
    }

    /**
     * commit writes synchronously on the calling thread and returns only after the write to disk.
     */
    public void setDebug(boolean debug) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("Debug", debug);
        editor.commit();
    }

    public boolean isOfflineEnabled() {
        return AppHelper.isOfflineEnabled(this);
    }

    //保存标签
    public void saveTags(final String jsonTagStr) {
        SharedPreferences sp = this.getSharedPreferences("Tags", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("Tags", jsonTagStr);
        editor.commit();
    }

    /**
     * Returns null when nothing was saved under "Tags" or when the saved string is empty. If the
     * string is not valid JSON, the parse error is logged and an empty list is returned.
     */
    public List loadTags() {
        List tagList = null;

        SharedPreferences sp = this.getSharedPreferences("Tags", Context.MODE_PRIVATE);
        String jsonTagList = sp.getString("Tags", null);

        if (jsonTagList != null && jsonTagList.length() > 0) {
            tagList = new ArrayList<TagEntity>();
            try {
                // Expects a top-level JSON array of tag objects, which is the format saveTags
                // stores without checking.
                org.json.simple.JSONArray arry = (org.json.simple.JSONArray) new org.json.simple.parser.JSONParser().parse(jsonTagList);
                for (int i = 0; i < arry.size(); i++) {
                    org.json.simple.JSONObject o = (org.json.simple.JSONObject) arry.get(i);
                    TagEntity entity = new TagEntity();

                    entity.middlePic = (String) o.get("MiddlePic");
                    entity.smallPic = (String) o.get("SmallPic");
                    // Numbers may arrive as Long or String from json-simple; going through
                    // toString and parseInt accepts both, for example Long 7 and "7" both become
                    // 7.
                    entity.ownerId = Integer.parseInt(o.get("OwnerId").toString());
                    entity.ownerType = Integer.parseInt(o.get("OwnerType").toString());
                    entity.parentId = Integer.parseInt(o.get("ParentId").toString());
                    entity.resourceName = (String) o.get("ResourceName");
                    entity.tagId = (String) o.get("TagId");
                    entity.tagName = (String) o.get("TagName");
                    entity.uses = Integer.parseInt(o.get("Uses").toString());
                    entity.info = (String) o.get("Info");

                    tagList.add(entity);
                }
            } catch (org.json.simple.parser.ParseException je) {
                // Parsing happens before the loop, so a ParseException leaves the list empty
                // rather than partly filled.
                AppHelper.logException(je);
            }
        }
        return tagList;
    }

    //保存类别
    public void saveCategoriesInParent(int parentId, String jsonStr) {
        // One entry per parent in the "Category" file: parent 3 is stored under
        // "CategorysInParent:3", so saving for one parent leaves the other parents' lists
        // unchanged.
        SharedPreferences sp = this.getSharedPreferences("Category", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("CategorysInParent:" + parentId, jsonStr);
        editor.commit();
    }

    /**
     * Returns null when nothing is stored for this parent, and an empty list when the stored JSON
     * does not parse.
     */
    public List loadCategoriesInParent(int parentId) {
        List categoryList = null;

        SharedPreferences sp = this.getSharedPreferences("Category", Context.MODE_PRIVATE);
        String jsonList = sp.getString("CategorysInParent:" + parentId, null);
        if (jsonList != null && jsonList.length() > 0) {
            categoryList = new ArrayList<CategoryEntity>();
            try {
                // Like the tag list, the stored text must be a top-level array; each element
                // becomes one CategoryEntity.
                org.json.simple.JSONArray arry = (org.json.simple.JSONArray) new org.json.simple.parser.JSONParser().parse(jsonList);
                for (int i = 0; i < arry.size(); i++) {
                    org.json.simple.JSONObject o = (org.json.simple.JSONObject) arry.get(i);
                    CategoryEntity entity = new CategoryEntity();
                    entity.categoryId = Integer.parseInt(o.get("CategoryId").toString());
                    entity.name = (String) o.get("Name");
                    entity.total = Integer.parseInt(o.get("Total").toString());
                    entity.info = (String) o.get("Info");
                    // parseBoolean gives true only for the text "true", ignoring case; any other
                    // value makes hasChild false.
                    entity.hasChild = Boolean.parseBoolean(o.get("HasChild").toString());
                    entity.iconUrl = (String) o.get("IconUrl");
                    entity.iconUrl2 = (String) o.get("IconUrl2");
                    entity.version = Integer.parseInt(o.get("Version").toString());
                    categoryList.add(entity);
                }
            } catch (org.json.simple.parser.ParseException je) {
                AppHelper.logException(je);
            }
        }
        return categoryList;
    }

    //保存标签内的媒体记录
    public void saveMediasInTag(String tagId, String jsonStr) {
        SharedPreferences sp = this.getSharedPreferences("Media", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("MediasInTag:" + tagId, jsonStr);
        editor.commit();
    }

    /**
     * Unlike the tag and category lists, the stored JSON is an object whose "ReturnList" array
     * holds the media. Returns null when nothing is stored and an empty list when parsing fails.
     */
    public List loadMediasInTag(String tagId) {
        List tagList = null;

        SharedPreferences sp = this.getSharedPreferences("Media", Context.MODE_PRIVATE);

        String jsonList = sp.getString("MediasInTag:" + tagId, null);
        if (jsonList != null && jsonList.length() > 0) {
            tagList = new ArrayList<MediaEntity>();
            try {
                org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

                org.json.simple.JSONObject jo = (org.json.simple.JSONObject) parser.parse(jsonList);
                // Reads only ReturnList; any other fields of the saved response object are
                // ignored.
                org.json.simple.JSONArray arry = (org.json.simple.JSONArray) jo.get("ReturnList");
                for (int i = 0; i < arry.size(); i++) {
                    org.json.simple.JSONObject o = (org.json.simple.JSONObject) arry.get(i);
                    MediaEntity entity = new MediaEntity();

                    entity.mediaId = (String) o.get("MediaID");
                    entity.categoryId = Integer.parseInt(o.get("CategoryId").toString());
                    entity.title = (String) o.get("Title");
                    entity.tag = (String) o.get("Tag");
                    entity.author = (String) o.get("Author");
                    entity.album = (String) o.get("Album");
                    entity.format = (String) o.get("Format");
                    entity.size = Integer.parseInt(o.get("Size").toString());
                    entity.duration = Integer.parseInt(o.get("Duration").toString());
                    entity.hits = Integer.parseInt(o.get("Hits").toString());
                    entity.errors = Integer.parseInt(o.get("Errors").toString());
                    entity.hasSubTitle = (String) o.get("HasSubTitle");
                    entity.subTitle = (String) o.get("SubTitle");
                    entity.isPay = (String) o.get("IsPay");
                    entity.growCount = Integer.parseInt(o.get("GrowCount").toString());
                    entity.playCount = Integer.parseInt(o.get("PlayCount").toString());
                    entity.goodCount = Integer.parseInt(o.get("GoodCount").toString());
                    entity.disCount = Integer.parseInt(o.get("DisCount").toString());
                    entity.info = (String) o.get("Info");
                    entity.downCount = Integer.parseInt(o.get("DownCount").toString());

                    entity.favoriteCount = Integer.parseInt(o.get("FavoriteCount").toString());
                    entity.url = (String) o.get("Url");
                    entity.bigPic = (String) o.get("BigPic");
                    entity.middlePic = (String) o.get("MiddlePic");
                    entity.smallPic = (String) o.get("SmallPic");
                    tagList.add(entity);
                }
            } catch (org.json.simple.parser.ParseException je) {
                AppHelper.logException(je);
            }
        }
        return tagList;
    }

    //保存类别内的媒体记录
    public void saveMediasInCategory(int categoryId, String jsonStr) {
        SharedPreferences sp = this.getSharedPreferences("Media", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("MediasInCategory:" + categoryId, jsonStr);
        editor.commit();
    }

    /**
     * Same parsing as loadMediasInTag, but reads the page stored under the category id, for
     * example "MediasInCategory:12" for category 12.
     */
    public List loadMediasInCategory(int categoryId) {
        List tagList = null;

        SharedPreferences sp = this.getSharedPreferences("Media", Context.MODE_PRIVATE);

        String jsonList = sp.getString("MediasInCategory:" + categoryId, null);
        if (jsonList != null && jsonList.length() > 0) {
            tagList = new ArrayList<MediaEntity>();
            try {
                org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

                org.json.simple.JSONObject jo = (org.json.simple.JSONObject) parser.parse(jsonList);
                org.json.simple.JSONArray arry = (org.json.simple.JSONArray) jo.get("ReturnList");
                for (int i = 0; i < arry.size(); i++) {
                    org.json.simple.JSONObject o = (org.json.simple.JSONObject) arry.get(i);
                    MediaEntity entity = new MediaEntity();

                    entity.mediaId = (String) o.get("MediaID");
                    entity.categoryId = Integer.parseInt(o.get("CategoryId").toString());
                    entity.title = (String) o.get("Title");
                    entity.tag = (String) o.get("Tag");
                    entity.author = (String) o.get("Author");
                    entity.album = (String) o.get("Album");
                    entity.format = (String) o.get("Format");
                    entity.size = Integer.parseInt(o.get("Size").toString());
                    entity.duration = Integer.parseInt(o.get("Duration").toString());
                    entity.hits = Integer.parseInt(o.get("Hits").toString());
                    entity.errors = Integer.parseInt(o.get("Errors").toString());
                    entity.hasSubTitle = (String) o.get("HasSubTitle");
                    entity.subTitle = (String) o.get("SubTitle");
                    entity.isPay = (String) o.get("IsPay");
                    entity.growCount = Integer.parseInt(o.get("GrowCount").toString());
                    entity.playCount = Integer.parseInt(o.get("PlayCount").toString());
                    entity.goodCount = Integer.parseInt(o.get("GoodCount").toString());
                    entity.disCount = Integer.parseInt(o.get("DisCount").toString());
                    entity.info = (String) o.get("Info");
                    entity.downCount = Integer.parseInt(o.get("DownCount").toString());

                    entity.favoriteCount = Integer.parseInt(o.get("FavoriteCount").toString());
                    entity.url = (String) o.get("Url");
                    entity.bigPic = (String) o.get("BigPic");
                    entity.middlePic = (String) o.get("MiddlePic");
                    entity.smallPic = (String) o.get("SmallPic");
                    tagList.add(entity);
                }
            } catch (org.json.simple.parser.ParseException je) {
                AppHelper.logException(je);
            }
        }
        return tagList;
    }

    //保存播放到第几首
    public void savePlayingPosition(int position) {
        // Stored in the default preferences under the key "PlayinPosition", spelled as written, so
        // any code that reads it must use that same key.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("PlayinPosition", position);
        editor.commit();
    }

    /**
     * Null until the first getFavorites call, which loads it from PlayListDao list 2; after that
     * this cached list and the database are both updated on each add and remove.
     */
    private List favorites = null;
    /**
     * Also taken by isFavorite and getFavorites while addFavorite holds it; Java monitors are
     * reentrant, so the nested calls do not block.
     */
    private Object favoritesLock = new Object();

    /**
     * Does nothing, and skips the statistics report, when a media with the same mediaId is already
     * a favorite. The check and the insert run under one lock, so two concurrent calls cannot both
     * add the same media.
     */
    public void addFavorite(MediaEntity media) {
        synchronized (favoritesLock) {
            if (isFavorite(media.mediaId))
                return;

            List mediaList = new ArrayList();
            mediaList.add(media);

            // The database row is written before the cached list is changed, so the cache follows
            // what is stored.
            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(2, mediaList);
            dao.close();

            getFavorites().add(media);

            // Started while the lock is held, but sendStatistic only queues an AsyncTask, so the
            // network call does not hold up other favorites calls.
            reportFavoriteCount(media.mediaId);
        }
        com.e.a.a_2.a(this, "Favorite");
    }

    /**
     * Removes the row from list 2 and every cached entry with that mediaId; an id that is not
     * present changes nothing.
     */
    public void removeFavorite(String mediaId) {
        synchronized (favoritesLock) {
            String[] playIds = new String[1];
            playIds[0] = mediaId;

            PlayListDao dao = new PlayListDao(this);
            dao.deleteMediaByIds(2, playIds);
            dao.close();

            List list = getFavorites();
            // Goes from the end toward the start, so removing index i does not shift the entries
            // not yet checked.
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    list.remove(i);
            }
        }
    }

    /**
     * Returns the shared cached list rather than a copy; a caller that modifies it changes what
     * isFavorite sees without touching the database.
     */
    public List getFavorites() {
        synchronized (favoritesLock) {
            if (favorites == null) {
                PlayListDao dao = new PlayListDao(this);
                favorites = dao.listMedia(2);
                dao.close();
            }
            return favorites;
        }
    }

    /**
     * Linear scan comparing mediaId with equals, so its cost grows with the number of favorites.
     */
    public boolean isFavorite(String mediaId) {
        synchronized (favoritesLock) {
            List list = getFavorites();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    return true;
            }
            return false;
        }
    }

    /**
     * Kept only as the last result of loadStoredPlayList; every load replaces it with a fresh list
     * read from PlayListDao list 1.
     */
    private List storedPlayList = null;
    private Object playLock = new Object();

    /**
     * Skips media whose mediaId is already in the stored play list. Adding an entry to the
     * reloaded list has no lasting effect, because the next loadStoredPlayList reads the database
     * again.
     */
    public void addToPlayList(MediaEntity media) {
        synchronized (playLock) {
            List list = loadStoredPlayList();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity m = (MediaEntity) list.get(i);
                if (m.mediaId.equals(media.mediaId))
                    return;
            }

            List mediaList = new ArrayList();
            mediaList.add(media);

            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(1, mediaList);
            dao.close();

            loadStoredPlayList().add(media);
        }

        com.e.a.a_2.a(this, "Play");
    }

    /**
     * Adds every given media to list 1 without checking for duplicates; PlayerProxy.addAll filters
     * the input before it calls this.
     */
    public void addAllToPlayList(List mediaList) {
        synchronized (playLock) {
            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(1, mediaList);
            dao.close();
            loadStoredPlayList().addAll(mediaList);
        }

        com.e.a.a_2.a(this, "Play");
    }

    /**
     * Deletes only the database row; a Playlist already built from the stored list still contains
     * the media.
     */
    public void removeFromPlayList(String mediaId) {
        synchronized (playLock) {
            String[] playIds = new String[1];
            playIds[0] = mediaId;
            PlayListDao dao = new PlayListDao(this);
            dao.deleteMediaByIds(1, playIds);
            dao.close();
        }
    }

    /**
     * Opens and closes a DAO on every call, so callers that loop over it should call it once and
     * keep the list.
     */
    public List loadStoredPlayList() {
        synchronized (playLock) {
            PlayListDao dao = new PlayListDao(this);
            storedPlayList = dao.listMedia(1);
            dao.close();

            return storedPlayList;
        }
    }

    public boolean isInPlayList(String mediaId) {
        synchronized (playLock) {
            List list = loadStoredPlayList();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    return true;
            }
            return false;
        }
    }

    private List recent = null;
    private Object recentLock = new Object();

    /**
     * Returns without changes if the media is already in the recent list, so replaying an item
     * does not move it or add it again.
     */
    public void addRecent(MediaEntity media) {
        synchronized (recentLock) {
            List list = getRecent();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity m = (MediaEntity) list.get(i);
                if (m.mediaId.equals(media.mediaId))
                    return;
            }

            List mediaList = new ArrayList();
            mediaList.add(media);

            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(3, mediaList);
            // The limit comes from AppHelper on each call, so a changed setting applies the next
            // time an item is added.
            int saveNumber = AppHelper.getSaveNumber(this);
            //如果大于保存个数了
            List tList = getRecent();
            // getRecent reloads list 3 after the append, so the size already counts the new row.
            if (tList.size() >= saveNumber) {
                // With saveNumber 20 and 21 rows after the append, the 21 - 20 = 1 oldest row of
                // the recent list is deleted, so saveNumber rows stay.
                int deletePlayListTop = tList.size() - saveNumber;
                dao.deleteMediaByIds(3, dao.listFirstMediaIds(3, deletePlayListTop));
                AppHelper.logDebug("deletePlayListTop :" + (tList.size() - saveNumber));
            }
            dao.close();
        }
        com.e.a.a_2.a(this, "Recently");
    }

    /**
     * Every call reads table 3 again into a new list; a caller still holding an older list keeps
     * it as it was.
     */
    public List getRecent() {
        synchronized (recentLock) {
            PlayListDao dao = new PlayListDao(this);
            recent = dao.listMedia(3);

            dao.close();

            return recent;
        }
    }

    /**
     * Cached in memory after the first getDownloads call and then kept in step with list 4 on each
     * add and remove.
     */
    private List downloads = null;
    private Object downloadsLock = new Object();

    /**
     * Does nothing when the mediaId is already downloaded; otherwise it writes the database row
     * first and then adds the media to the cached list.
     */
    public void addDownload(MediaEntity media) {
        synchronized (downloadsLock) {
            List list = getDownloads();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity m = (MediaEntity) list.get(i);
                if (m.mediaId.equals(media.mediaId))
                    return;
            }

            List mediaList = new ArrayList();
            mediaList.add(media);
            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(4, mediaList);
            dao.close();

            getDownloads().add(media);
        }

        com.e.a.a_2.a(this, "DownloadList");
    }

    /**
     * Removes every cached entry with that id, going backward, after deleting the row from list 4.
     */
    public void removeDownload(String mediaId) {
        synchronized (downloadsLock) {
            String[] playIds = new String[1];
            playIds[0] = mediaId;

            PlayListDao dao = new PlayListDao(this);
            dao.deleteMediaByIds(4, playIds);
            dao.close();

            List list = getDownloads();
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    list.remove(i);
            }
        }
    }

    /**
     * Lazy load of list 4; later calls return the same list object.
     */
    public List getDownloads() {
        synchronized (downloadsLock) {
            if (downloads == null) {
                PlayListDao dao = new PlayListDao(this);
                downloads = dao.listMedia(4);
                dao.close();
            }
            return downloads;
        }
    }

    public boolean isDownloaded(String mediaId) {
        synchronized (downloadsLock) {
            List list = getDownloads();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    return true;
            }
            return false;
        }
    }

    /**
     * Cache of PlayListDao list 5, loaded on the first getDownloading call.
     */
    private List downloading = null;
    private Object downloadingLock = new Object();

    /**
     * A media is skipped if it is either still downloading or already downloaded, so finished
     * items are not queued again.
     */
    public void addDownloading(MediaEntity media) {
        synchronized (downloadingLock) {
            List list = getDownloading();
            // Takes downloadsLock while holding downloadingLock; addAllDownloading does the same,
            // so these two locks are always taken in the order downloading first, then downloads.
            List downloaded = getDownloads();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity m = (MediaEntity) list.get(i);
                if (m.mediaId.equals(media.mediaId))
                    return;
            }
            for (int i = 0; i < downloaded.size(); i++) {
                MediaEntity m = (MediaEntity) downloaded.get(i);
                if (m.mediaId.equals(media.mediaId))
                    return;
            }

            List mediaList = new ArrayList();
            mediaList.add(media);
            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(5, mediaList);
            dao.close();

            getDownloading().add(media);
        }

        com.e.a.a_2.a(this, "DownloadingList");
    }

    /**
     * Adds only media that are in neither the downloading nor the downloaded list. For example,
     * with A downloading and B downloaded, the input [A, B, C] adds only C.
     */
    public void addAllDownloading(List mediaList) {
        synchronized (downloadingLock) {
            List downloadingList = getDownloading();
            List downloadedList = getDownloads();
            List addDownloadMedias = new ArrayList();

            // When both lists are empty, the whole input is added as given, so duplicates inside
            // mediaList are kept.
            if (downloadingList.size() == 0 && downloadedList.size() == 0) {
                addDownloadMedias.addAll(mediaList);
            } else {
                // containsMedia is given the cached lists, so items added earlier in this loop are
                // not checked against; duplicates within mediaList can get through here as well.
                for (MediaEntity entity : (List<MediaEntity>) mediaList) {
                    boolean isContainsDlm = AppHelper.containsMedia(downloadingList, entity);
                    boolean isContainsDl = AppHelper.containsMedia(downloadedList, entity);
                    if (!isContainsDlm && !isContainsDl) {
                        addDownloadMedias.add(entity);
                    }
                }
            }

            PlayListDao dao = new PlayListDao(this);
            dao.appendMedia(5, addDownloadMedias);
            dao.close();

            getDownloading().addAll(addDownloadMedias);
        }

        com.e.a.a_2.a(this, "Play");
    }

    public void removeDownloading(String mediaId) {
        synchronized (downloadingLock) {
            String[] playIds = new String[1];
            playIds[0] = mediaId;

            PlayListDao dao = new PlayListDao(this);
            dao.deleteMediaByIds(5, playIds);
            dao.close();

            List list = getDownloading();
            for (int i = list.size() - 1; i >= 0; i--) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    list.remove(i);
            }
        }
    }

    public List<MediaEntity> getDownloading() {
        synchronized (downloadingLock) {
            if (downloading == null) {
                PlayListDao dao = new PlayListDao(this);
                downloading = dao.listMedia(5);
                dao.close();
            }
            return downloading;
        }
    }

    public boolean isDownloading(String mediaId) {
        synchronized (downloadingLock) {
            List list = getDownloading();
            for (int i = 0; i < list.size(); i++) {
                MediaEntity media = (MediaEntity) list.get(i);
                if (media.mediaId.equals(mediaId))
                    return true;
            }
            return false;
        }
    }

    /**
     * Clears the DAO play list whose number is this categoryId; the category's JSON pages in
     * SharedPreferences are left as they are.
     */
    public void clearCategoryMedia(int categoryId) {
        PlayListDao dao = new PlayListDao(this);
        dao.deletePlayList(categoryId);
        dao.close();
    }

    /**
     * Stored per category as "CategoryVersion:<id>" in the "Category" file, next to the saved
     * category lists.
     */
    public void saveCategoryVersion(int categoryId, int Version) {
        SharedPreferences sp = this.getSharedPreferences("Category", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("CategoryVersion:" + categoryId, Version);
        editor.commit();
    }

    /**
     * Returns 0 for a category whose version was never saved.
     */
    public int getCategoryVersion(int categoryId) {
        SharedPreferences sp = this.getSharedPreferences("Category", Context.MODE_PRIVATE);
        int Version = sp.getInt("CategoryVersion:" + categoryId, 0);
        return Version;
    }

    /**
     * The key includes the device's local date in yyyyMMdd form, so each calendar day starts at 0,
     * and counts from earlier days stay in the preferences.
     */
    public int getDownloadCountToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String dateStr = sdf.format(new Date());

        int ret = PreferenceManager.getDefaultSharedPreferences(this).getInt("DownloadCount_" + dateStr, 0);
        return ret;
    }

    /**
     * Read-add-write with no lock: the value is read, the new count written back, and the date is
     * formatted again when writing. If the day changes between the read and the write, the sum is
     * stored under the new day's key.
     */
    public void addDownloadCount(int count) {
        int dcount = getDownloadCountToday() + count;
        AppHelper.logDebug("setDownLoadCount:" + dcount);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt("DownloadCount_" + sdf.format(new Date()), dcount);
        editor.commit();
    }

    /**
     * Same as addDownloadCount(1), logged under a different message.
     */
    public void incrementDownloadCount() {
        int dcount = getDownloadCountToday() + 1;
        AppHelper.logDebug("updateDownloadCount:" + dcount);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        editor.putInt("DownloadCount_" + sdf.format(new Date()), dcount);
        editor.commit();
    }

    /**
     * Uses the device's local time zone through Calendar.getInstance.
     */
    public boolean isInActiveHours() {
        Calendar cal = Calendar.getInstance();
        int cHour = cal.get(Calendar.HOUR_OF_DAY);

        // The end hour is excluded: with 19 to 22, hours 19, 20 and 21 return true and 22 returns
        // false.
        if (cHour >= rangeStartHour && cHour < rangeEndHour)
            return true;
        else
            return false;
    }

    private MainTabs mainTabs = null;

    public void setMainTabs(MainTabs mainTabs) {
        this.mainTabs = mainTabs;
    }

    /**
     * Inner class, so it reads and writes the outer player, playList and playerListener fields;
     * this shared state is what keeps the proxy and the application's own getPlayList in
     * agreement.
     */
    private class PlayerProxy implements PlaybackManager {
        @Override
        public Playlist getPlayList() {
            // Same lazy load as StoryApplication.getPlayList, and it fills the same playList
            // field.
            if (playList == null) {
                List list = loadStoredPlayList();
                if (list.size() > 0)
                    playList = new Playlist(list);
            }

            return playList;
        }

        @Override
        public void addTrack(MediaEntity media) {
            // A null media is ignored.
            if (media != null) {
                // Without a play list yet, getPlayList later loads it with this media from the
                // stored list.
                if (playList != null)
                    playList.add(media);
                // Persists the media even when no Playlist is built yet; addToPlayList still skips
                // it if its id is already stored.
                addToPlayList(media);
            }
        }

        /**
         * Filters the input against the stored play list so only new ids are added both to the
         * in-memory Playlist and to the database.
         */
        @Override
        public void addAll(List mediaList) {
            List storedList = loadStoredPlayList();
            List addMedias = new ArrayList();
            // With an empty store there is nothing to compare, so the input is added as it is,
            // duplicates included.
            if (storedList.size() == 0) {
                addMedias.addAll(mediaList);
            } else {
                for (MediaEntity entity : (List<MediaEntity>) mediaList) {
                    boolean isContains = AppHelper.containsMedia(storedList, entity);
                    if (!isContains) {
                        AppHelper.logDebug("添加：" + entity.title);
                        addMedias.add(entity);
                    }
                }
            }
            // The in-memory list is updated first, and then the filtered items are written through
            // addAllToPlayList.
            if (playList != null)
                playList.addAll(addMedias);
            addAllToPlayList(addMedias);
        }

        @Override
        public boolean isPlaying() {
            if (player == null)
                return false;

            return player.isPlaying();
        }

        /**
         * Applies the random-play preference to the new list before storing it, and passes it to
         * the bound player if there is one. A null playlist throws here.
         */
        @Override
        public void setPlayList(Playlist playlist) {
            // Shuffle is set from the setting on each call, overwriting any shuffle value the
            // Playlist already had.
            playlist.setShuffle(AppHelper.isRandomPlayMode(StoryApplication.this));
            playList = playlist;
            if (player != null)
                player.setPlayList(playlist);
        }

        @Override
        public void pause() {
            if (player != null)
                player.pause();
        }

        @Override
        public void seekTo(int msec) {
            if (player != null)
                player.seekTo(msec);
        }

        /**
         * With a bound player, the proxy's list is handed over first when the player has none;
         * without a player, PlayerService is started with the "next" action. play and playPrevious
         * follow the same pattern.
         */
        @Override
        public void playNext() {
            if (player != null) {
                syncPlayList();
                player.playNext();
            } else
                sendCommand("next");
        }

        @Override
        public void play() {
            if (player != null) {
                syncPlayList();
                player.play();
            } else
                sendCommand("play");
        }

        @Override
        public void playPrevious() {
            if (player != null) {
                syncPlayList();
                player.playPrevious();
            } else
                sendCommand("prev");
        }

        /**
         * Stores the listener in the outer field and starts PlayerService with bind_listener
         * whenever a player is bound or the listener is not null.
         */
        @Override
        public void setPlayerCallback(PlayerCallback listener) {
            playerListener = listener;
            if (player != null || playerListener != null)
                sendCommand("bind_listener");
        }

        @Override
        public void playTrack(MediaEntity track) {
            if (player != null)
                player.playTrack(track);
        }

        /**
         * Without a bound player, only the selection in the in-memory Playlist moves, so playback
         * at the new track can start later from that list.
         */
        @Override
        public void skipTo(MediaEntity track) {
            if (player != null) {
                syncPlayList();
                player.skipTo(track);
            } else if (playList != null)
                playList.selectEntity(track);
        }

        /**
         * Always goes through PlayerService, even when a player is bound.
         */
        @Override
        public void stop() {
            sendCommand("stop");
        }

        /**
         * Empties only the in-memory Playlist; the rows of stored list 1 stay.
         */
        @Override
        public void clear() {
            if (playList != null)
                playList.clear();
        }

        /**
         * startService delivers the action to the service through onStartCommand, starting the
         * service first if it is not running.
         */
        private void sendCommand(String cmd) {
            Intent intent = new Intent(StoryApplication.this, PlayerService.class);
            intent.setAction(cmd);
            startService(intent);
        }

        /**
         * Hands over the list only when the player has none, so a list the player already holds is
         * never replaced here.
         */
        private void syncPlayList() {
            if (player != null && player.getPlayList() == null && playList != null)
                player.setPlayList(playList);
        }

        @Override
        public void setProxyServer(ProxyServer proxyServer) {
            if (player != null)
                player.setProxyServer(proxyServer);
        }

        @Override
        public boolean isLooping() {
            if (player != null)
                return player.isLooping();
            else
                return false;
        }

        @Override
        public boolean isShuffling() {
            if (player != null)
                return player.isShuffling();
            else
                return false;
        }

        @Override
        public boolean isProxyEnabled() {
            return (player != null) && player.isProxyEnabled();
        }

        @Override
        public boolean isPlayingLocal() {
            return (player != null) && player.isPlayingLocal();
        }

        /**
         * Returns 0 when no player is bound.
         */
        @Override
        public int getPosition() {
            if (player != null)
                return player.getPosition();
            else
                return 0;
        }
    }

    /**
     * All four report methods send one statistic action with the media id as the only argument.
     */
    public void reportDownCount(String id) {
        sendStatistic("SetDownCount", id);
    }

    public void reportFavoriteCount(String id) {
        sendStatistic("SetFavoriteCount", id);
    }

    public void reportPlayCount(String id) {
        sendStatistic("SetPlayCount", id);
    }

    public void reportGoodCount(String id) {
        sendStatistic("SetGoodCount", id);
    }

    /**
     * The most recent report task; sendStatistic replaces it on every call.
     */
    ReportTask lastTask = null;

    /**
     * Only one report runs at a time: a task still in RUNNING state is cancelled with interrupt,
     * so when two reports are sent close together the earlier one may not reach the server.
     */
    private void sendStatistic(String action, String arg) {
        //如果还有任务
        if (lastTask != null && lastTask.getStatus().equals(AsyncTask.Status.RUNNING))
            //中断掉上个任务
            lastTask.cancel(true);

        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        lastTask = new ReportTask();

        StoryRequest req = new StoryRequest();
        req.action = action;
        req.addArg(arg);

        lastTask.execute(req);
    }

    /**
     * doInBackground runs doRequest on a worker thread, and onPostExecute passes its ResultHolder
     * to handleResult on the main thread.
     */
    class ReportTask extends AsyncTask<StoryRequest, Void, ResultHolder> {
        StoryApplication app = StoryApplication.this;
        @Override
        protected ResultHolder doInBackground(StoryRequest... params) {
            return doRequest(params);
        }

        @Override
        protected void onPostExecute(ResultHolder result) {
            handleResult(result);
        }

        /**
         * Only the first request in params is sent; ReportTask is always executed with a single
         * request.
         */
        protected ResultHolder doRequest(StoryRequest... params) {
            StoryRequest req = params[0];

            // Reads the host when the request runs, so a changed HttpServerHost preference applies
            // to the next report.
            StoryApplication app = StoryApplication.getInstance();
            String url = app.getHttpServerHost();

            HttpApi api = new HttpApi(url);
            ResultHolder result = new ResultHolder();
            // The callback gets the task and the holder that this method returns, so any reply the
            // callback records is found in that holder.
            AppResponseCallback callback = new AppResponseCallback(this, result);
            api.postRequest(req, callback);

            return result;
        }

        /**
         * Runs on the main thread with the holder returned by doRequest; it reads the error entry
         * that the callback may have stored.
         */
        protected void handleResult(ResultHolder result) {
            ErrorResponse error = result.item;
        }
    }

    private Welcome welcome = null;
}
