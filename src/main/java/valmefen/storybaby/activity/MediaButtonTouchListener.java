/*
 * Gives pressed feedback to a media row's download, add, favorite and details buttons by swapping
 * the top compound drawable: the _1 icon on press and the _0 icon on release. Returning false lets
 * the touch go on to the view's own handling, which delivers the click. The favorite button
 * changes only on release, where it shows the state the click is about to produce, because the
 * touch listener runs before the click toggles the favorite.
 */
package valmefen.storybaby.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;

class MediaButtonTouchListener implements View.OnTouchListener {
	final TabMain.MediaAdapter adapter;

	MediaButtonTouchListener(TabMain.MediaAdapter mediaAdapter) {
		this.adapter = mediaAdapter;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// 下载按钮按下效果
		if (v.getId() == R.id.btn_Down) {
			// On release the icon goes back to its idle form; a click handler that runs afterwards
			// may replace it again.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_download_0);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_download_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
		}

		// 添加按钮按下效果
		if (v.getId() == R.id.btn_add) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_add_0);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_add_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
		}

		// 喜欢按钮按下效果
		if (v.getId() == R.id.btnFavorite) {
			// Example: for a story already in favorites, release shows ico_fav_0, the same icon
			// the click handler sets after removing it.
			final MediaEntity entity = (MediaEntity) v.getTag();
			if (adapter.outer.app.isFavorite(entity.mediaId)) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					@SuppressWarnings("deprecation")
					Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_fav_0);
					Button but = (Button) v;
					but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					@SuppressWarnings("deprecation")
					Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_fav_1);
					Button but = (Button) v;
					but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
				}
			}
		}

		// 详情按钮按下效果
		if (v.getId() == R.id.btnStoryMedias) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_detail_0);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				@SuppressWarnings("deprecation")
				Drawable drawable = adapter.outer.getResources().getDrawable(R.drawable.ico_detail_1);
				Button but = (Button) v;
				but.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
			}
		}

		// Because the event is not consumed, the button's own pressed state and click still work.
		return false;
	}

}
