/*
 * Handles taps on rows of the baby list in TabStoryBabys. A user without valid membership, as
 * AppHelper.hasValidMembership decides, is sent to TabBabyReg and nothing else happens. Otherwise
 * the tapped BabyEntity is read from the adapter and shown in PageBabyLately.
 */
package valmefen.storybaby.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import valmefen.storybaby.entity.BabyEntity;
import valmefen.storybaby.util.AppHelper;

class BabyItemClickListener implements OnItemClickListener {
	BabyItemClickListener(TabStoryBabys tab) {
		owner = tab;
	}

	final TabStoryBabys owner;

	@Override
	public void onItemClick(AdapterView<?> adapter, View view,
			int position, long arg3) {

		if (!AppHelper.hasValidMembership(owner)) {

			Intent intent = new Intent(owner,
					TabBabyReg.class);
			owner
					.startActivity(intent);
			return;
		}

		// The cast needs the list adapter to hold BabyEntity items, since getItemAtPosition
		// returns whatever the adapter stores at that position.
		BabyEntity obj = (BabyEntity) adapter
				.getItemAtPosition(position);
		Intent detailIntent = new Intent(owner,
				PageBabyLately.class);
		// Passes these fields of the item as extras. nickName and remark are not passed.
		detailIntent.putExtra("objectId", obj.userId);
		detailIntent.putExtra("realName", obj.realName);
		detailIntent.putExtra("starLevel", obj.starLevel);
		detailIntent.putExtra("area", obj.area);
		detailIntent.putExtra("headPic", obj.headPic);
		owner.startActivity(detailIntent);

	}

}
