/*
 * Covers the way into the app: the Welcome splash counts launches and opens MainTabs, Welcome1
 * stays open, and the radio buttons of MainTabs switch tabs. It also covers the SplashView pager
 * with its page dots and the wait dialog shown over a web page. Waits and started-activity checks
 * use the until and next helpers from TabCategoryTest. Tab activities are found through the local
 * activity manager by their tag.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void welcomeCountsTheLaunchThenOpensMainTabsAndFinishes() throws Exception {
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		// A first launch stores count 1 and the app's version code in the screen's preferences.
		assertEquals(1, welcome.prefs.getInt("count", 0));
		assertEquals(StoryApplication.getInstance().getVersionCode(), welcome.prefs.getInt("version", 0));

		TabCategoryTest.until(welcome::isFinishing);
		assertEquals("MainTabs", TabCategoryTest.next(welcome));
	}

	@Test
	public void welcome1ShowsTheSplashAndStays() throws Exception {
		Welcome1 welcome = Robolectric.buildActivity(Welcome1.class).setup().get();
		// Welcome1 has ticked at least 20 times and is still open, having started nothing.
		TabCategoryTest.until(() -> Welcome1.ticks >= 20);
		assertFalse(welcome.isFinishing());
		assertEquals(null, TabCategoryTest.next(welcome));
	}

	@Test
	public void theRadioButtonsSwitchTheTabsAndASecondTapTakesTheCategoriesBackToTheRoot() throws Exception {
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		String[] tags = { "TabMain", "TabCategory", "TabMyStory", "TabLocalBaby", "TabSetting" };
		int[] radios = { R.id.radio_main, R.id.radio_category, R.id.radio_myStory, R.id.radio_localBaby, R.id.radio_setting };
		// Clicks the buttons from last to first and checks the tab host's current tag after each
		// one.
		for (int i = tags.length - 1; i >= 0; i--) {
			tabs.findViewById(radios[i]).performClick();
			assertEquals(tags[i], tabs.getTabHost().getCurrentTabTag());
		}

		tabs.findViewById(R.id.radio_category).performClick();
		TabCategory category = (TabCategory) tabs.getLocalActivityManager().getActivity("TabCategory");
		ListView list = (ListView) category.findViewById(R.id.listCategory);
		TextView title = (TextView) category.findViewById(R.id.labTitle);
		// The category list is loaded asynchronously; the test waits for its three rows, then
		// opens the row at position 1 and a row one level deeper, and the title follows each step.
		TabCategoryTest.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		shadowOf(list).performItemClick(1);
		TabCategoryTest.until(() -> title.getText().toString().equals("国学启蒙"));
		shadowOf(list).performItemClick(0);
		TabCategoryTest.until(() -> title.getText().toString().equals("唐诗"));

		// A second tap on the category button while it is selected brings the list back to the
		// root title.
		tabs.findViewById(R.id.radio_category).performClick();
		TabCategoryTest.until(() -> title.getText().toString().equals("分类"));
	}

	@Test
	public void theSplashPagesShowTheirDotAndItsButtonOpensMainTabs() {
		SplashView splash = Robolectric.buildActivity(SplashView.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.splash_viewpager);
		assertEquals(6, pager.getAdapter().getCount());

		pager.setCurrentItem(3);
		// The dot of the current page uses page_now, and every other dot uses page.
		assertEquals(R.drawable.page_now, dot(splash, R.id.page3));
		assertEquals(R.drawable.page, dot(splash, R.id.page2));

		pager.setCurrentItem(5);
		// On the last page the start button opens MainTabs and finishes the splash.
		splash.startbutton(null);
		assertEquals("MainTabs", TabCategoryTest.next(splash));
		assertEquals(true, splash.isFinishing());
	}

	@Test
	public void aLinkOpenedDuringAnotherWaitShowsTheWaitWithItsOwnText() {
		WebBrower page = Robolectric.buildActivity(WebBrower.class, new Intent().putExtra("Url", "http://127.0.0.1/")).setup().get();
		AppHelper.showLoadingTask(page, R.string.Setting_version_updateing_wait, null);
		// A second showLoading while another wait is showing puts its own text in the dialog,
		// rather than keeping the first one's text.
		AppHelper.showLoading(page, R.string.alert_wait, false);
		TextView message = (TextView) AppHelper.loadingDialog.findViewById(R.id.id_tv_loadingmsg);
		assertEquals(page.getString(R.string.alert_wait), message.getText().toString());
		AppHelper.dismissLoading();
	}

	static int dot(SplashView splash, int id) {
		// Returns the drawable resource id the dot's image was created from.
		return shadowOf(((ImageView) splash.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
