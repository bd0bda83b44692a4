/*
 * Plays a story tapped in TabCityHot's list and then opens TabPlaying. In add-play mode the tapped
 * story is appended to the current play list, selected and played. Otherwise the play list is
 * replaced with all of the adapter's stories and playback starts at the tapped one. Either path
 * first passes a membership check and does nothing if access is refused.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.util.AppHelper;

class CityHotItemClickListener implements AdapterView.OnItemClickListener {

    final TabCityHot owner;

    CityHotItemClickListener(TabCityHot owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView parent, View view1, int pos, long id) {
        MediaEntity entity = (MediaEntity) parent.getItemAtPosition(pos);
        // A missing or empty play list is replaced with a new Playlist on the proxy before the
        // proxy is given the player's list.
        if(owner.getPlayer().getPlayList() == null || owner.getPlayer().getPlayList().size() < 1) {
            Playlist p = new Playlist();
            owner.app.getPlayerProxy().setPlayList(p);
        }
        owner.app.getPlayerProxy().setPlayList(owner.getPlayer().getPlayList());
        if(AppHelper.isAddPlayMode(owner)){
            //fast add to play list.
            boolean authorized = AppHelper.checkMembershipAccess(owner.getParent(),(entity.isPay.equals("1")),0);
            if(authorized){
                owner.getPlayer().addTrack(entity);
                owner.getPlayer().getPlayList().selectEntity(entity);
                owner.getPlayer().skipTo(entity);
                owner.app.getPlayerProxy().play();
                Intent intent = new Intent(owner, TabPlaying.class);
                owner.startActivity(intent);
            }
            return;
        }
        else{
            // Here the check receives owner.loading, which CityHotMediaCallback sets when any
            // loaded story is paid, with 1 where single-item checks pass 0.
            boolean authorized = AppHelper.checkMembershipAccess(owner.getParent(), owner.loading,1);
            if(authorized){
                List<MediaEntity> list = owner.adapter.getItems();
                owner.getPlayer().setPlayList(new Playlist(list));
                // pos both picks the entity from the parent and serves as the play list index into
                // the adapter's items.
                owner.getPlayer().getPlayList().setIndex(pos);
                owner.getPlayer().skipTo(entity);
                owner.app.getPlayerProxy().play();
                Intent intent = new Intent(owner, TabPlaying.class);
                owner.startActivity(intent);
            }
        }
    }
}
