/*
 * Handles the buttons of one favorites row by dispatching on the clicked view's id and reading its
 * data from the view's tag. Toolbar toggles share the adapter's openedToolbar and openedButton, so
 * opening one row's menu closes the one opened before. The other ids act on a MediaEntity tag and
 * call into the activity's app for download, favorite and playlist state. A download reaches the
 * download service only after a chain of checks passes, and a favorite change redraws the
 * favorites adapter.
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

class MyStoryClickListener implements Button.OnClickListener {
        final TabMyStory.FavoriteAdapter holder;

        MyStoryClickListener(TabMyStory.FavoriteAdapter holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // For these ids the tag must be the row container holding both the toolbar and the
                // btnDown toggle. Only one toolbar per adapter is open at a time, and
                // holder.openedToolbar and holder.openedButton remember it.
                case R.id.btn_lin:
                case R.id.btnDown:
                    // close the toolbar that was opened before
                    if ((holder.openedToolbar != null) && (holder.openedToolbar.getVisibility() == View.VISIBLE)) {
                        holder.openedToolbar.setVisibility(View.GONE);
                        holder.openedButton.setBackgroundResource(R.drawable.ico_point_more);
                    }
                    View btn_lin = (View) v.getTag();
                    View menu = (View) btn_lin.findViewById(R.id.toolbar);
                    Button btnDown = (Button) btn_lin.findViewById(R.id.btnDown);
                    if (menu.getVisibility() == View.GONE) {
                        // Reached when this row's menu was the open one and was just hidden above,
                        // with its icon already reset, so only the record is cleared. Example:
                        // tapping row A opens it, and tapping A again hides it above, lands here
                        // and clears both fields.
                        if ((holder.openedToolbar != null) && (holder.openedToolbar == menu)) {
                            holder.openedToolbar = null;
                            holder.openedButton = null;
                            return;
                        }
                        // A different row's menu opens here, after the old one was closed above,
                        // and becomes the recorded one.
                        menu.setVisibility(View.VISIBLE);
                        btnDown.setBackgroundResource(R.drawable.ico_point_more_1);
                        holder.openedToolbar = menu;
                        holder.openedButton = btnDown;
                    } else {
                        // A menu that is visible but not recorded as opened is hidden without
                        // changing the record.
                        menu.setVisibility(View.GONE);
                        btnDown.setBackgroundResource(R.drawable.ico_point_more);
                    }
                    return;

                case R.id.btn_Down:
                    // The checks run in this order and any failure ends the click: storage
                    // mounted, already downloaded or downloading, active hours, daily quota, then
                    // membership for paid items.
                    if (!FileUtil.isSdCardMounted()) {
                        AppHelper.showToastResId(holder.outer, R.string.error_SDCardInvalid, Toast.LENGTH_SHORT);
                        return;
                    }
                    MediaEntity story = (MediaEntity) v.getTag();
                    // An item that is already downloaded or queued only gets the pressed icon and
                    // a notice, so it is not queued twice.
                    if ((holder.outer.app.isDownloaded(story.mediaId)) || (holder.outer.app.isDownloading(story.mediaId))) {
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_download_1), null, null);
                        AppHelper.showToast(holder.outer, story.title + holder.outer.getString(R.string.alert_downloaded), Toast.LENGTH_SHORT);
                        return;
                    }
                    String strDataUrl = story.url;
                    if (holder.outer.app.isInActiveHours()) {
                        // The {0} and {1} placeholders are replaced by the range's start and end
                        // hours.
                        AppHelper.showAlert(holder.outer, holder.outer.getString(R.string.alert_fastigium_nodownload).replace("{0}", String.valueOf(StoryApplication.rangeStartHour)).replace("{1}", String.valueOf(StoryApplication.rangeEndHour)));
                    } else if (holder.outer.app.getDownloadCountToday() >= StoryApplication.freeDownloadPerDay) {
                        // With a quota of 5 and 5 downloads today, 5 >= 5 blocks the download.
                        AppHelper.showAlert(holder.outer, holder.outer.getString(R.string.alert_download_restricted, new Object[] { Integer.valueOf(StoryApplication.freeDownloadPerDay) }));
                    } else if (AppHelper.checkMembershipAccess(holder.outer, story.isPay.equals("1"), 0)) {
                        // Reached only when checkMembershipAccess, given whether isPay equals "1",
                        // returns true. Otherwise nothing is queued.
                        AppHelper.logDebug("GO Download:" + story.title + "," + strDataUrl);
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_download_1), null, null);
                        String des = AppHelper.storagePath + FileUtil.buildFileName(story);
                        File fDes = new File(des);
                        // An existing file at the built path is reported instead of downloaded
                        // again, and it is not registered as downloading.
                        if (!fDes.exists()) {
                            // The item is registered as downloading before the service starts, so
                            // a later click on it takes the already-queued branch above.
                            holder.outer.app.addDownloading(story);
                            Intent intent = new Intent(holder.outer, DownloadService1.class);
                            intent.setAction(String.valueOf(110));
                            holder.outer.startService(intent);
                            AppHelper.showToast(holder.outer, "\u6210\u529f\u5c06 " + story.title + " \u52a0\u5165\u4e0b\u8f7d\u5217\u8868", Toast.LENGTH_SHORT);
                        } else {
                            AppHelper.showToast(holder.outer, story.title + " \u5df2\u4e0b\u8f7d", Toast.LENGTH_SHORT);
                        }
                    }
                    return;
                case R.id.btnStoryMedias:
                    // Opens the detail screen for the tagged item and passes its mediaId under the
                    // MediaId extra.
                    MediaEntity story2 = (MediaEntity) v.getTag();
                    Intent intent2 = new Intent(holder.outer, StoryMedias.class);
                    intent2.putExtra("MediaId", story2.mediaId);
                    holder.outer.startActivity(intent2);
                    return;
                case R.id.btnFavorite:
                    MediaEntity entity = (MediaEntity) v.getTag();
                    if (holder.outer.app.isFavorite(entity.mediaId)) {
                        holder.outer.app.removeFavorite(entity.mediaId);
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_fav_0), null, null);
                    } else {
                        holder.outer.app.addFavorite(entity);
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_fav_1), null, null);
                    }
                    // The favorites adapter may be null, so it is checked before being redrawn to
                    // show the change.
                    if (holder.outer.favoriteAdapter != null) {
                        holder.outer.favoriteAdapter.notifyDataSetChanged();
                    }
                    return;
                case R.id.btn_add:
                    MediaEntity story3 = (MediaEntity) v.getTag();
                    // Paid items must pass the membership check before they can join the playlist.
                    if (AppHelper.checkMembershipAccess(holder.outer, story3.isPay.equals("1"), 0)) {
                        // An item already in the playlist is not added again; only its icon and a
                        // notice change.
                        if (holder.outer.app.isInPlayList(story3.mediaId)) {
                            ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_add_1), null, null);
                            AppHelper.showToast(holder.outer, story3.title + " \u5df2\u7ecf\u52a0\u5165\u64ad\u653e\u5217\u8868", Toast.LENGTH_SHORT);
                            return;
                        }
                        ((Button) v).setCompoundDrawablesWithIntrinsicBounds(null, holder.outer.getResources().getDrawable(R.drawable.ico_add_1), null, null);
                        // With no playlist or an empty one, a new Playlist is installed through
                        // the app's player proxy before addTrack runs.
                        if ((holder.outer.getPlayer().getPlayList() == null) ||
                                (holder.outer.getPlayer().getPlayList().size() < 1)) {
                            Playlist pl = new Playlist();
                            holder.outer.app.getPlayerProxy().setPlayList(pl);
                        }
                        holder.outer.getPlayer().addTrack(story3);
                        AppHelper.showToast(holder.outer, "\u6210\u529f\u5c06 " + story3.title + " \u52a0\u5165\u64ad\u653e\u5217\u8868", Toast.LENGTH_SHORT);
                        holder.outer.playingButton.setVisibility(View.VISIBLE);
                    }
                    return;
                default:
                    return;
            }
        }


    }
