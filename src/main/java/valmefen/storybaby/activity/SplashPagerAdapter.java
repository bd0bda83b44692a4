/*
 * Serves a fixed list of prebuilt views to a ViewPager, adding the view at a position when the
 * pager asks for it and removing that same view when the pager discards it.
 */
package valmefen.storybaby.activity;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

class SplashPagerAdapter extends PagerAdapter {

	private final ArrayList pages;
	final SplashView splashView;
	
	SplashPagerAdapter(SplashView splashView, ArrayList pages) {
		this.splashView = splashView;
		this.pages = pages;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public int getCount() {
		// An empty list gives zero pages.
		return pages.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView((View)pages.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager)container).addView((View)pages.get(position));
		return pages.get(position);
	}

}
