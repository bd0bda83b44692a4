/*
 * Static helpers shared across the app: settings kept in the default SharedPreferences, the
 * logged-in user stored as JSON, membership checks, one shared Toast and one shared loading
 * dialog, logging to debug.log under storagePath, app exit, starting an APK update, and input
 * checks. All state sits in static fields, so every caller sees the same toast, dialog and flags.
 * startApkUpdate pairs with ApkDownloadTask: it shows a loading dialog tied to the task, and the
 * task clears the updating flag and dismisses that dialog when it ends.
 */
package valmefen.storybaby.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valmefen.storybaby.activity.DownloadService1;
import valmefen.storybaby.activity.LoadingDialog;
import valmefen.storybaby.activity.PayHint;
import valmefen.storybaby.activity.PlayerService;
import valmefen.storybaby.activity.TabBabyReg;
import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.StoryRequest;

public class AppHelper {
    /**
     * Set by showProgress and read by dismissProgress; only the most recent progress dialog is
     * held.
     */
    public static ProgressDialog progressDialog;
    
    public static boolean getIndexAfterPos() {
        return indexAfterPos;
    }

    public static void setIndexAfterPos(boolean indexAfterPos) {
        AppHelper.indexAfterPos = indexAfterPos;
    }

    //断网注意设置
    public static boolean isOfflineEnabled(Context context) {
        // Reads the EnableOffLine key, false when never written; setOfflineEnabled writes the same
        // key.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EnableOffLine", false);
    }

    /**
     * Computed once when the class loads; picturePath below is built from it, which works because
     * static fields initialize in declaration order.
     */
    public static final String storagePath = buildStoragePath();
    public static final String picturePath = storagePath + "pic/";

    /**
     * When true, logDebug and logException also write to logcat and append to debug.log under
     * storagePath.
     */
    public static boolean debugEnabled = true;
    public static boolean indexAfterPos = false;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private static Toast toast;
    private static String latitude = "";
    /**
     * Time in milliseconds of the last click accepted by isRapidClick; it starts at 0, so the
     * first click is always accepted.
     */
    private static long lastClickTime;
    private static String longitude = "";
    private static String currentCity = "";

    /**
     * Uses external storage when its state is mounted, otherwise a path under the data directory;
     * both end with a slash, so callers append file names directly.
     */
    public static String buildStoragePath() {
        String path;
        if (Environment.getExternalStorageState().equals("mounted")) {
            path = Environment.getExternalStorageDirectory() + "/babystory/";
            Log.e("--------------------------", path);
        } else {
            path = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/com.valmefen.android.storybaby/babystory/";
            Log.e("++++++++++++++++++++++++++", path);
        }
        return path;
    }

    public static void setOfflineEnabled(Context context, boolean isOffLine) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("EnableOffLine", isOffLine);
        // commit writes synchronously, so the value is stored before this returns; the other
        // setters here do the same.
        editor.commit();
    }

    public static boolean isSdCardAvailable() {
        // True only when external storage is mounted for writing, not read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    public static boolean isRandomPlayMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("RandPlayMode", false);
    }

    public static void setRandomPlayMode(Context context, boolean isRandPlayMode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("RandPlayMode", isRandPlayMode);
        editor.commit();
    }

    /**
     * Defaults to true, unlike the other boolean settings here.
     */
    public static boolean isAddPlayMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AddPlayMode", true);
    }

    public static void setAddPlayMode(Context context, boolean isAddPlayMode) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("AddPlayMode", isAddPlayMode);
        editor.commit();
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String lat) {
        latitude = lat;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String lng) {
        longitude = lng;
    }

    public static String getCurrentCity() {
        return currentCity;
    }

    public static void setCurrentCity(String city) {
        currentCity = city;
    }

    /**
     * Defaults when a key was never written: SaveNumber 100, DownNumber 3, SleepMinute 15,
     * SleepNumber 5, SleepPlayerNumber 0.
     */
    public static int getSaveNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SaveNumber", 100);
    }

    public static void setSaveNumber(Context context, int number) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("SaveNumber", number);
        editor.commit();
    }
    
    /**
     * This class has no setter for DownNumber.
     */
    public static int getDownNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("DownNumber", 3);
    }

    public static int getSleepMinute(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SleepMinute", 15);
    }

    public static void setSleepMinute(Context context, int number) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("SleepMinute", number);
        editor.commit();
    }

    public static int getSleepNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SleepNumber", 5);
    }

    public static void setSleepNumber(Context context, int number) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("SleepNumber", number);
        editor.commit();
    }

    public static int getSleepPlayerNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("SleepPlayerNumber", 0);
    }

    public static void setSleepPlayerNumber(Context context, int number) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("SleepPlayerNumber", number);
        editor.commit();
    }

    /**
     * A null entity is stored as an empty string, which getLoginUser treats as no user.
     */
    public static void setLoginUser(Context context, BabyEntity babyEntity) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String json = babyEntity != null ? JsonMapper.toJson(babyEntity) : "";
        editor.putString("LoginUser", json);
        editor.commit();
    }

    public static BabyEntity getLoginUser(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString("LoginUser", "");
        BabyEntity userNull = new BabyEntity();
        // Never returns null: with no stored JSON a fresh BabyEntity is returned, so callers may
        // read its fields without checking the entity itself.
        return !json.equals("") ? (BabyEntity) JsonMapper.fromJson(json, BabyEntity.class) : userNull;
    }

    public static String getAdPositionId(Context context) {
        // Defaults to "1" when no value was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("adPositionId", "1");
    }

    public static void setAdPositionId(Context context, String adPositionId) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("adPositionId", adPositionId);
        editor.commit();
    }
    
    public static boolean isMember(Context context){
    	boolean tag=false;
    	BabyEntity babyEntity=getLoginUser(context);
    	// Any exception, such as a missing payInfo or status, is swallowed and yields false; only
    	// a status exactly equal to "1" counts.
    	try{
        	if(babyEntity.payInfo.status.equals("1")){
        		tag=true;
        	}
        }catch (Exception e) {
		}
        return tag;
    }
    
    public static boolean hasValidMembership(Context context){
    	boolean tag=false;
    	BabyEntity user=getLoginUser(context);
        if(user!=null){
            if(user.expireTime.length()>0){
            	// expireTime is parsed as epoch milliseconds and the difference is truncated to
            	// whole seconds before comparing, so 999 ms remaining gives 0 and returns false,
            	// while 1000 ms gives 1 and returns true.
            	tag=((Long.parseLong(user.expireTime)-System.currentTimeMillis())/1000)>0;
            }
        }
    	return tag;
    }

    public static void cancelNotification(Context context, int nId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nId);
    }

    public static void showToast(Context context, CharSequence message, int duration) {
        try {
            // The first caller's context creates the toast; later calls only change its text and
            // duration.
            if (toast == null) {
                toast = Toast.makeText(context, message, duration);
            } else {
                toast.setText(message);
                toast.setDuration(duration);
            }
            toast.show();
        } catch (RuntimeException e) {
            logException(e);
        }
    }

    public static void showToastResId(Context context, int resId, int duration) {
        showToast(context, context.getString(resId), duration);
    }

    /**
     * Single loading dialog shared by all show and dismiss calls; ApkDownloadTask dismisses it
     * when the download ends.
     */
    public static LoadingDialog loadingDialog = null;

    public static void showLoading(Context context, int resId, boolean cancelable) {
        // Closes any earlier loading dialog first, so only one is on screen and its reference is
        // not lost.
        dismissLoading();
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setMessage(context.getString(resId));
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }
    
    /**
     * Unlike showLoading, this does not dismiss an earlier dialog first. The dialog is cancelable
     * only when a task is given, and cancelling it stops a running task through
     * CancelTaskListener.
     */
    public static void showLoadingTask(Context context, int resId, AsyncTask task) {
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setMessage(context.getString(resId));
        loadingDialog.setCancelable(task != null);
        loadingDialog.setOnCancelListener(new CancelTaskListener(task));
        loadingDialog.show();
    }
    
    /**
     * Same as showLoadingTask, except that on cancel the caller's listener runs before the task is
     * cancelled, and only while the task is running.
     */
    public static void showLoadingTaskWithListener(Context context, int resId, AsyncTask task, DialogInterface.OnCancelListener onCancelListener) {
        loadingDialog = LoadingDialog.create(context);
        loadingDialog.setMessage(context.getString(resId));
        loadingDialog.setCancelable(task != null);
        loadingDialog.setOnCancelListener(new ChainedCancelListener(task, onCancelListener));
        loadingDialog.show();
    }

    public static void dismissLoading() {
        if (loadingDialog != null) {
            try {
                loadingDialog.dismiss();
                // The reference is cleared only after a successful dismiss; if dismiss throws, the
                // field keeps the old dialog.
                loadingDialog = null;
            } catch (IllegalArgumentException e) {
                logException(e);
            }
        }
    }

    /**
     * Cancelable alert with the shared title and one OK button that just dismisses it.
     */
    public static void showAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.btn_ok), new DismissClickListener());
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * title, message, ok and cancel are string resource ids. The dialog is shown before
     * setContentView is called on its window, so the custom layout replaces the content that show
     * installs. Each button first runs its listener, which may be null, and then cancels the
     * dialog.
     */
    public static void showCustomDialog(Context context, int title, int message, int ok, int cancel, OnClickListener okListener, OnClickListener cancelListener) {
        AlertDialog dialog = (new Builder(context)).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_btn_one);
        TextView dialogTitleView = (TextView) window.findViewById(R.id.dialog_title);
        dialogTitleView.setText(title);
        TextView dialogMessageView = (TextView) window.findViewById(R.id.dialog_message);
        dialogMessageView.setText(message);
        Button btnOK = (Button) window.findViewById(R.id.btn_ok);
        btnOK.setText(R.string.btn_ok);
        btnOK.setText(ok);
        btnOK.setOnClickListener(new ChainedClickListener(okListener, dialog));
        Button btnCancel = (Button) window.findViewById(R.id.btn_cancel);
        btnCancel.setText(cancel);
        btnCancel.setOnClickListener(new ChainedClickListener(cancelListener, dialog));
    }

    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.btn_yes), yesListener);
        builder.setNegativeButton(context.getString(R.string.btn_no), noListener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Cancels a notification, stops the player and download services and goes to the home screen,
     * then System.exit ends the process, so nothing after a call to this runs.
     */
    public static void exitApp(Context context) {
        cancelNotification(context, 667667);
        context.stopService(new Intent(context, PlayerService.class));
        context.stopService(new Intent(context, DownloadService1.class));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        System.exit(0);
    }

    public static void logDebug(String info) {
    	// Always printed to standard output; logcat and the log file only when debugEnabled.
    	System.out.println(info);
        if (debugEnabled) {
            Log.d("xt-debug", info);
            // Appends one line: the current date, a tab, the message and CRLF.
            FileUtil.writeText(storagePath + "debug.log", (new Date()).toString() + "\t" + info + "\r\n", true);
        }
    }

    public static void logException(Throwable ex) {
        ex.printStackTrace();
        if (debugEnabled) {
            PrintStream ps = null;
            try {
                // Opens the same debug.log as logDebug in append mode; if it cannot be opened,
                // that error is only printed.
                ps = new PrintStream(new FileOutputStream(storagePath + "debug.log", true));
                ex.printStackTrace(ps);
            } catch (FileNotFoundException fe) {
                fe.printStackTrace();
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    /**
     * Guards against parallel APK downloads: startApkUpdate checks it, and ApkDownloadTask resets
     * it to false when it finishes or is cancelled.
     */
    static boolean updating = false;

    /**
     * While an update is running only a toast is shown. Otherwise the loading dialog is tied to
     * the new task, so cancelling the dialog cancels the download, and then the task starts.
     * needExit makes the task exit the app when the download fails.
     */
    public static void startApkUpdate(Activity activity, String url, boolean needExit) {
        if (updating) {
            showToastResId(activity, R.string.Setting_version_updateing, Toast.LENGTH_LONG);
        } else {
            logDebug(url);
            ApkDownloadTask task = new ApkDownloadTask(url, activity, needExit);
            AppHelper.showLoadingTask(activity, R.string.Setting_version_updateing_wait, task);
            StoryRequest request = new StoryRequest();
            request.action = "Upload";
            task.execute(request);
        }
    }

    /**
     * With a media, compares mediaId with equals and returns true on the first match, or false
     * after the loop; media.mediaId must be non-null. With null media, returns whether any entry
     * has a null mediaId. Elements are cast to MediaEntity, so the list must hold only those.
     */
    public static boolean containsMedia(List list, MediaEntity media) {
        boolean containsNullId = false;
        if (media != null) {
            for (int i = 0; i < list.size(); i++) {
                MediaEntity curMedia = (MediaEntity) list.get(i);
                if (media.mediaId.equals(curMedia.mediaId)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                MediaEntity curMedia = (MediaEntity) list.get(i);
                if (curMedia.mediaId == null) {
                    containsNullId = true;
                    break;
                }
            }
        }
        return containsNullId;
    }

    /**
     * Rejects a click 1 to 999 ms after the last accepted one without moving lastClickTime.
     * Example: accepted at t, rejected at t+500, accepted again at t+1000, since the window is
     * measured from t. An elapsed time of 0 or less is accepted.
     */
    public static boolean isRapidClick() {
        long time = System.currentTimeMillis();
        long elapsed = time - lastClickTime;
        boolean tooFast = (0 < elapsed) && (elapsed < 1000);
        if (tooFast) {
            //cancel this click 
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    /**
     * Returns true when no membership is needed, or when the user has both a future expireTime and
     * status "1". With a valid expiry but no member status it opens PayHint, adding extra
     * list=true when isList is non-zero; without a valid expiry it opens TabBabyReg. Both of those
     * cases return false.
     */
    public static boolean checkMembershipAccess(Context context, boolean needMember, int isList) {
        if(needMember){
            if(hasValidMembership(context)){
                if(!isMember(context)){
                    Intent intent = new Intent(context, PayHint.class);
                    if(isList!=0){
                        intent.putExtra("list", true);
                    }
                    context.startActivity(intent);
                    return false;
                }
            }else{
                Intent intent = new Intent(context, TabBabyReg.class);
                context.startActivity(intent);
                return false;
            }
        }
        return true;
    }
    
    public static boolean isNumeric(String data){
    	// The star allows zero digits, so an empty string counts as numeric.
    	Pattern pattern = Pattern.compile("[0-9]*"); 
    	return pattern.matcher(data).matches();  
    }

    public static boolean startsWithZero(String data){
    	// Reads index 0, so the string must be non-empty.
    	return data.toCharArray()[0]=='0';
    }

    public static boolean isAtLeastFiveChars(String data){
    	return data.length()>=5;
    }

    public static boolean isValidEmail(String data){
        // Accepts letters, digits and underscores before the at sign, dot-separated labels after
        // it, and a final part of at least two letters.
        return data.matches("^([a-z0-9A-Z_]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");
    } 
    
    public static boolean containsChinese(String data){
        String regex="[\u4e00-\u9fa5]"; 
        Pattern  p = Pattern.compile(regex);  
        Matcher   m = p.matcher(data);  
        // find succeeds when any one character lies in the CJK ideograph range, not only when all
        // of them do.
        return  m.find();   
    }

    public static boolean isValidPhone(String data){
    	//1开头的 第二位是3、4、5、8 剩余9位是0-9的数字
    	String regex="^[1](3|5|8|4)[0-9]{9}$"; 
        Pattern  p = Pattern.compile(regex);  
        Matcher   m = p.matcher(data);  
        // The ^ and $ anchors make find match only the whole string, 11 digits in all.
        return  m.find(); 
    }

    /**
     * Shows the network error toast and returns false for a null media, so callers can stop early.
     */
    public static boolean checkMediaNotNull(Context context, MediaEntity media) {
        if (media == null) {
            Toast.makeText(context, R.string.error_NetWorkErr, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * True if any network reported by the connectivity service is CONNECTED; false when the
     * service or its list is unavailable.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected = false;
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo[] info = cManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        isConnected = true;
                        break;
                    }
                }
            }
        }
        return isConnected;
    }
    
    /**
     * Replaces progressDialog with a new cancelable spinner; dismissProgress must only follow a
     * call to this, since it uses the field directly.
     */
    public static void showProgress(Context context, String message){
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}
	
	public static void dismissProgress(Context context){
        progressDialog.dismiss();
	}
	
	/**
	 * Sets the ListView height to the full height of all its items, so the list does not scroll by
	 * itself. Example: 3 items measured at 100 px with a 2 px divider give 300 + 2 * 2 = 304.
	 */
	public static void setListViewHeight(ListView listView){
		ListAdapter listAdapter = listView.getAdapter(); 
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0; 
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { //listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);  //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
        } 
 
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
	}
}
