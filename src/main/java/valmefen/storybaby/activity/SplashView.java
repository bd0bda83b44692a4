/*
 * Shows a six-page intro pager with one dot per page and a start action that leaves for the main
 * tabs. onCreate inflates the layouts whats1 to whats6 in order and hands them to
 * SplashPagerAdapter. Their order in the list is the page order. On each page change,
 * PageChangeListener highlights the dot of the selected page and resets its direct neighbours, and
 * it records the position.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;

public class SplashView extends Activity {

	private ViewPager pager; // viewpager
	/**
	 * Dot N belongs to page N; there must be as many dots as pages for the highlight logic below.
	 */
	private ImageView pageDot0, pageDot1, pageDot2, pageDot3, pageDot4, pageDot5; // 原点，判断当前所在页
	private int currentPage = 0; // 记录页面的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		pager = (ViewPager) findViewById(R.id.splash_viewpager);
		pager.setOnPageChangeListener(new PageChangeListener());
		pageDot0 = (ImageView) findViewById(R.id.page0);// 原点
		pageDot1 = (ImageView) findViewById(R.id.page1);// 原点
		pageDot2 = (ImageView) findViewById(R.id.page2);// 原点
		pageDot3 = (ImageView) findViewById(R.id.page3);// 原点
		pageDot4 = (ImageView) findViewById(R.id.page4);// 原点
		pageDot5 = (ImageView) findViewById(R.id.page5);// 原点
       
		LayoutInflater inflater = LayoutInflater.from(this);
		// 将要分页显示的view装入列表中
		View view1 = inflater.inflate(R.layout.whats1, null);
		View view2 = inflater.inflate(R.layout.whats2, null);
		View view3 = inflater.inflate(R.layout.whats3, null);
		View view4 = inflater.inflate(R.layout.whats4, null);
		View view5 = inflater.inflate(R.layout.whats5, null);
		View view6 = inflater.inflate(R.layout.whats6, null);
		// 每个页面的view数据
		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);
		views.add(view5);
		views.add(view6);
		SplashPagerAdapter pagerAdapter = new SplashPagerAdapter(this, views);
		pager.setAdapter(pagerAdapter); // 填充pager
	}
	

	/**
	 * Starts MainTabs and finishes this activity, so Back from the tabs does not return to the
	 * intro.
	 */
	public void startbutton(View v) {
		Intent intent = new Intent();
		intent.setClass(SplashView.this, MainTabs.class);
		startActivity(intent);
		finish();

	}

	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Only the neighbours of the new page are reset, which keeps the dots right while the
		 * selection moves one page at a time. Going from page 2 to 3 highlights dot 3 and resets
		 * dot 2.
		 */
		@Override
		public void onPageSelected(int position) {// position 为当前展示页的位置
			switch (position) {
			case 0:
				pageDot0.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot1.setImageDrawable(getResources().getDrawable(R.drawable.page));
				break;
			case 1:
				pageDot1.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot0.setImageDrawable(getResources().getDrawable(R.drawable.page));
				pageDot2.setImageDrawable(getResources().getDrawable(R.drawable.page));
				break;
			case 2:
				pageDot2.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot1.setImageDrawable(getResources().getDrawable(R.drawable.page));
				pageDot3.setImageDrawable(getResources().getDrawable(R.drawable.page));
				break;
			case 3:
				pageDot3.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot4.setImageDrawable(getResources().getDrawable(R.drawable.page));
				pageDot2.setImageDrawable(getResources().getDrawable(R.drawable.page));
				break;
			case 4:
				pageDot4.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot3.setImageDrawable(getResources().getDrawable(R.drawable.page));
				pageDot5.setImageDrawable(getResources().getDrawable(R.drawable.page));
				break;
			// Page 5 has no next dot, so only dot 4 is reset, and control falls into default,
			// which just breaks.
			case 5:
				pageDot5.setImageDrawable(getResources().getDrawable(R.drawable.page_now));
				pageDot4.setImageDrawable(getResources().getDrawable(R.drawable.page));
			default:
				break;
			}
			// Position is stored every time, including for pages outside 0 to 5, which change no
			// dot.
			currentPage = position; // 记录此页面位置
		}
	}
}
