/*
 * Handles taps on the category media list's buttons. One case expands or collapses a row's
 * toolbar, and others queue a download, add a track to the play list, toggle a favorite or open
 * the detail screen. The owning MediaAdapter holds the one expanded toolbar and its button in
 * openedToolbar and openedButton, which every toolbar tap reads and updates. Everything else is
 * reached through owner.tabCategory, its app object and its player. Each branch uses the tapped
 * view's tag, set elsewhere, as its input.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import java.io.File;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.util.FileUtil;

class CategoryClickListener implements View.OnClickListener {
    /**
     * The adapter whose openedToolbar and openedButton fields record the single expanded row, and
     * whose tabCategory supplies the context, the app state and the player.
     */
    final TabCategory.MediaAdapter owner;

    CategoryClickListener(TabCategory.MediaAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        MediaEntity value;
        boolean authorized;
        // A button's tag holds what its case needs: the row container for the two toolbar buttons,
        // and the row's MediaEntity for every other case.
        switch (v.getId()){
            case R.id.btn_lin:
            case R.id.btnDown: {
                // Any visible toolbar is collapsed first and its button icon reset, so at most one
                // row is expanded at a time.
                if(owner.openedToolbar != null && owner.openedToolbar.getVisibility() == View.VISIBLE) {
                    owner.openedToolbar.setVisibility(View.GONE);
                    owner.openedButton.setBackgroundResource(R.drawable.ico_point_more);
                }
                // The toolbar and btnDown are looked up inside the tagged container, so btn_lin
                // and btnDown of the same row act the same.
                View container = (View) v.getTag();
                View toolbar = container.findViewById(R.id.toolbar);
                Button btn = (Button) container.findViewById(R.id.btnDown);

                // A GONE toolbar is either closed or the one just collapsed above. In the second
                // case openedToolbar still points at it, meaning the open row was tapped again, so
                // the pair is cleared and the row stays closed.
                if (toolbar.getVisibility() == View.GONE) {
                    if (owner.openedToolbar != null && owner.openedToolbar == toolbar) {
                        owner.openedToolbar = null;
                        owner.openedButton = null;
                        return;
                    }
                    toolbar.setVisibility(View.VISIBLE);
                    btn.setBackgroundResource(R.drawable.ico_point_more_1);
                    owner.openedToolbar = toolbar;
                    owner.openedButton = btn;
                } else {
                    toolbar.setVisibility(View.GONE);
                    btn.setBackgroundResource(R.drawable.ico_point_more);
                }
            }
            break;
            //媒体操作菜单处理:
            case R.id.btn_Down: {
                //下载
                value = (MediaEntity)v.getTag();
                // The download guards run in this order, and each failure shows a message and
                // stops: network, SD card, already downloaded or queued, active hours, membership,
                // file on disk, daily quota.
                if(!AppHelper.isNetworkConnected(owner.tabCategory)) {
                    Toast.makeText(owner.tabCategory, R.string.error_NetWorkErr, Toast.LENGTH_LONG).show();
                    return;
                }
                if(!FileUtil.isSdCardMounted()) {
                    AppHelper.showToastResId(owner.tabCategory, R.string.error_SDCardInvalid, 0);
                    return;
                }
                // An item that is already downloaded or queued only gets the pressed download icon
                // and a toast, so it is never queued twice.
                if (owner.tabCategory.app.isDownloaded(value.mediaId) || owner.tabCategory.app.isDownloading(value.mediaId)) {
                    ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_download_1), null, null);
                    AppHelper.showToast(owner.tabCategory, value.title + owner.tabCategory.getString(R.string.alert_downloaded), 0);
                    return;
                }
                String url = value.url;
                //1. check if in activehours.
                if (owner.tabCategory.app.isInActiveHours()) {
                    // The {0} and {1} placeholders in the alert become the start and end hours of
                    // the restricted range.
                    AppHelper.showAlert(owner.tabCategory, owner.tabCategory.getString(R.string.alert_fastigium_nodownload)
                            .replace("{0}", String.valueOf(StoryApplication.rangeStartHour))
                            .replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
                    return;
                }
                //2. check membership access
                authorized = AppHelper.checkMembershipAccess(owner.tabCategory, (value.isPay.equals("1")), 0);
                // An isPay of "1" is the paid flag passed to the membership check; a refusal ends
                // the click without queueing anything.
                if (!authorized)
                    return;
                AppHelper.logDebug("GO Download:" + value.title + "," + url);
                //2.1 检查文件是否存在于本地默认保存位置
                String filePath = FileUtil.buildFileName(value);
                // The name from FileUtil.buildFileName is resolved against AppHelper.storagePath,
                // so a copy already saved there stops a new download.
                File downloadedFile = new File(AppHelper.storagePath + filePath);
                if (downloadedFile.exists()) {
                    AppHelper.showToast(owner.tabCategory, value.title + " 已下载", 0);
                    break;
                }
                //2.2 check today's download count.
                if (owner.tabCategory.app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {
                    // The quota is reached when today's count equals the limit: with
                    // freeDownloadPerDay of 5 and 5 downloads today, 5 >= 5 blocks a sixth.
                    AppHelper.showAlert(owner.tabCategory, owner.tabCategory.getString(R.string.alert_download_restricted, StoryApplication.freeDownloadPerDay));
                    break;
                }
                ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, owner.tabCategory.getResources().getDrawable(R.drawable.ico_download_1), null, null);
                // 3. add to download queue.
                owner.tabCategory.app.addDownloading(value);
                // The entity is added to the app's downloading set before the service is started
                // with the action string built from 110.
                Intent starter = new Intent(owner.tabCategory, DownloadService1.class);
                starter.setAction(String.valueOf(110));
                owner.tabCategory.startService(starter);
                AppHelper.showToast(owner.tabCategory, "成功将 " + value.title + " 加入下载列表", 0);
            }
            break;
            //添加媒体到播放列表
            case R.id.btn_add:
                // Only an item that passes the membership check is added; an item already in the
                // play list just gets the pressed icon and a toast.
                value = (MediaEntity)v.getTag();
                authorized = AppHelper.checkMembershipAccess(owner.tabCategory, (value.isPay.equals("1")), 0);
                if(authorized){
                    if(owner.tabCategory.app.isInPlayList(value.mediaId)){
                        ((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.tabCategory.getResources().getDrawable(R.drawable.ico_add_1),null,null);
                        AppHelper.showToast(owner.tabCategory,value.title + " 已经加入播放列表", 0);
                        return;
                    }
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.tabCategory.getResources().getDrawable(R.drawable.ico_add_1),null,null);
                    // With no play list or an empty one, a new Playlist is set on the player proxy
                    // before addTrack runs.
                    if(owner.tabCategory.getPlayer().getPlayList() == null || owner.tabCategory.getPlayer().getPlayList().size() < 1){
                        Playlist p = new Playlist();
                        owner.tabCategory.app.getPlayerProxy().setPlayList(p);
                    }
                    owner.tabCategory.getPlayer().addTrack(value);

                    AppHelper.showToast(owner.tabCategory,"成功将 " + value.title + " 加入播放列表", 0);
                    owner.tabCategory.playingButton.setVisibility(View.VISIBLE);
                }
                break;
            //添加到收藏
            case R.id.btnFavorite:
                value = (MediaEntity)v.getTag();
                // The favorite button toggles, and its icon follows the new state: fav_1 after
                // adding, fav_0 after removing.
                if(owner.tabCategory.app.isFavorite(value.mediaId)){
                    //已经收藏过，点击后将其删除
                    owner.tabCategory.app.removeFavorite(value.mediaId);
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.tabCategory.getResources().getDrawable(R.drawable.ico_fav_0),null,null);
                }
                else{
                    //没收藏过，点击后将其加入收藏夹
                    owner.tabCategory.app.addFavorite(value);
                    ((Button)v).setCompoundDrawablesWithIntrinsicBounds(null,owner.tabCategory.getResources().getDrawable(R.drawable.ico_fav_1),null,null);
                }
                break;
            //媒体详情
            case R.id.btnStoryMedias: {
                value = (MediaEntity) v.getTag();
                Intent storymedias = new Intent(owner.tabCategory, StoryMedias.class);
                // The detail screen receives the item's mediaId under the "MediaId" extra.
                storymedias.putExtra("MediaId", value.mediaId);
                owner.tabCategory.startActivity(storymedias);
                break;
            }
        }
    }
}
