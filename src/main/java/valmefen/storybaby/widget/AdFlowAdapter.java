/*
 * Adapts a list of MediaWrapper ads to a ViewFlow that pages without end. getCount reports
 * Integer.MAX_VALUE whenever there is at least one ad, and every position wraps with position %
 * ads.size().
 */
package valmefen.storybaby.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.activity.AutoImageView;
import valmefen.storybaby.activity.StoryApplication;
import valmefen.storybaby.entity.MediaWrapper;

/**
 * The ads of the home carousel, repeated without end (the ViewFlow's setViewCount takes the real
 * number). Each page shows the ad's picture, whose file name the ad keeps in description.
 */
public class AdFlowAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List ads;

	public AdFlowAdapter(Context context, List ads) {
		this.inflater = LayoutInflater.from(context);
		this.ads = ads;
	}

	@Override
	public int getCount() {
		// An empty list gives 0, so no position is asked for and the modulo below never divides by
		// zero.
		return ads.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {
		// With 3 ads, position 7 shows ad 1.
		return ads.get(position % ads.size());
	}

	@Override
	public long getItemId(int position) {
		return position % ads.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.image_item, parent, false);
		}
		AutoImageView image = (AutoImageView) convertView.findViewById(R.id.imgView);
		MediaWrapper ad = (MediaWrapper) getItem(position);
		// The path in description is appended directly after the host.
		image.setImageUrl("http://" + StoryApplication.getInstance().getHttpServerHost()
				+ ad.description);
		image.loadImage();
		return convertView;
	}
}
