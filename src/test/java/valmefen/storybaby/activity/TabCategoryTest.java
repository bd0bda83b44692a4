/*
 * Drives the TabCategory screen under Robolectric against the local story server, walking from the
 * three root categories down to child categories and story lists and back again. Each test builds
 * a fresh screen, waits for the root list, then taps rows, row buttons and the back key. It checks
 * titles, which list is visible, toasts, started screens and services, and the player's play list.
 * The helpers here wait on background loads by running the main looper, and TabMainTest reuses
 * until, next and current.
 */
package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.util.Stack;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.CategoryEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class TabCategoryTest {
	TabCategory tab;
	ListView categories;

	/**
	 * Polls the condition up to 400 times, running pending main-looper work and then sleeping 20
	 * ms, so a load gets about 8 seconds; the closing assertion makes a timeout fail the test
	 * instead of letting it continue.
	 */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The short class name of the next activity started, or null. */
	static String next(android.app.Activity screen) {
		// Robolectric hands out each started intent only once, so successive calls report
		// successive starts.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		// Strips the package prefix, so a start of valmefen.storybaby.activity.TabPlaying yields
		// "TabPlaying".
		return intent == null ? null : intent.getComponent().getClassName().replace("valmefen.storybaby.activity.", "");
	}

	/**
	 * Fails with a NullPointerException while the player has no play list, so it is only called
	 * after something was played.
	 */
	static String current() {
		return StoryApplication.getInstance().getPlayerProxy().getPlayList().getCurrent().mediaId;
	}

	String title() {
		return ((TextView) tab.findViewById(R.id.labTitle)).getText().toString();
	}

	/** Taps a category row and waits for its level (children or stories) to show. */
	void open(int row, String name) throws InterruptedException {
		shadowOf(categories).performItemClick(row);
		until(() -> title().equals(name));
	}

	/**
	 * Builds a new row view from the adapter with no recycled view, so it reflects the adapter's
	 * data at the moment of the call; rows 0 and 1 are the list and story headers.
	 */
	View row(int position) {
		return tab.mediaListView.getAdapter().getView(position, null, tab.mediaListView);
	}

	@Before
	public void start() throws InterruptedException {
		// the level history and the last click time are static, as in the app: each test starts them anew
		((Stack) ReflectionHelpers.getStaticField(TabCategory.class, "history")).clear();
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		tab = Robolectric.buildActivity(TabCategory.class).setup().get();
		categories = (ListView) tab.findViewById(R.id.listCategory);
		// Every test begins at the loaded root level with its three categories.
		until(() -> categories.getAdapter() != null && categories.getAdapter().getCount() == 3);
	}

	@Test
	public void opensTheRootCategoriesFromTheServerThenFromTheCacheAndPreloadsThePopupAd() throws Exception {
		// The root level's title; meanwhile the popup ad is preloaded into the "base64"
		// preferences as Base64 text of a serialized MediaWrapper, which is read back here with
		// Java serialization.
		assertEquals("分类", title());
		until(() -> tab.getSharedPreferences("base64", 0).getString("adByPosition", null) != null);
		MediaWrapper ad = (MediaWrapper) new ObjectInputStream(new java.io.ByteArrayInputStream(Base64.decodeBase64(
				tab.getSharedPreferences("base64", 0).getString("adByPosition", null)))).readObject();
		assertEquals("4", ad.name);
		assertEquals("1011", ad.media.mediaId);
		assertTrue(((AutoImageView) tab.findViewById(R.id.down_ad)).getImageUrl().endsWith("/pic/ad-4.png"));

		// The second screen is checked straight after setup without waiting, so its three
		// categories have to come from what the first screen cached.
		TabCategory again = Robolectric.buildActivity(TabCategory.class).setup().get();
		ListView cached = (ListView) again.findViewById(R.id.listCategory);
		assertEquals(3, cached.getAdapter().getCount());
		assertEquals("童话故事", ((CategoryEntity) cached.getAdapter().getItem(0)).name);
	}

	@Test
	public void aFailedFirstLoadShowsTheRetryAreaAndATapThereLoadsTheRoot() throws Exception {
		String host = tab.app.getHttpServerHost();
		// Clearing the "Category" preferences drops the cached root, so the first load depends on
		// the network alone and fails against port 1 on loopback.
		tab.getSharedPreferences("Category", 0).edit().clear().commit();
		TestStoryApplication.serverHost("127.0.0.1:1");
		TabCategory failed = Robolectric.buildActivity(TabCategory.class).setup().get();
		until(() -> failed.loadingView.getVisibility() == View.VISIBLE);
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());

		// The real host is restored before the tap, so the retry from the loading view succeeds
		// and swaps it for the category list.
		TestStoryApplication.serverHost(host);
		failed.loadingView.performClick();
		until(() -> failed.categoryList.getVisibility() == View.VISIBLE && failed.categoryList.getAdapter().getCount() == 3);
	}

	@Test
	public void categoriesOpenChildrenOrStoriesAndBackGoesUpOneLevel() throws Exception {
		open(0, "童话故事");
		assertEquals(2, categories.getAdapter().getCount());
		open(0, "格林童话");
		assertEquals(View.VISIBLE, tab.mediaListView.getVisibility());
		assertEquals("格林童话", ((TextView) row(1).findViewById(R.id.tagTitlt)).getText().toString());
		assertEquals(3 + 3, tab.mediaListView.getAdapter().getCount()); // list header, story header, footer

		// Each back key pops one level: story list to its parent category, then to the root; at
		// the root the first back only shows a toast and the second starts the home screen.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("童话故事", title());
		assertEquals(View.VISIBLE, categories.getVisibility());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("分类", title());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("再按一次回到桌面", ShadowToast.getTextOfLatestToast());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(shadowOf(tab).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void aReopenedStoryListShownFromTheCacheLoadsMoreWithoutRepeatingItsPage() throws Exception {
		open(0, "童话故事");
		open(0, "格林童话");
		// Reopening the category shows its stories from the cache, and the load-more after it must
		// not append that same page again, so the count stays at 3 stories plus 3 fixed rows.
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		open(0, "格林童话");
		until(() -> tab.mediaTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		tab.onLoadMore();
		until(() -> tab.mediaTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals(3 + 3, tab.mediaListView.getAdapter().getCount());
	}

	@Test
	public void addAllOnACachedEmptyStoryListPlaysNothing() throws Exception {
		// Category 3 gets an empty cached list with the same version the server reports, so
		// opening it keeps the empty cache.
		tab.app.saveMediasInCategory(3, "{\"Version\":1,\"ReturnList\":[]}");
		tab.app.saveCategoryVersion(3, 1); // the server's version: it answers that the cache is current
		open(2, "睡前故事");
		until(() -> tab.mediaTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
		row(1).findViewById(R.id.btnAllAdd).performClick();
		until(() -> AppHelper.loadingDialog == null);
		assertNull(tab.getPlayer().getPlayList());
	}

	@Test
	public void tappingTheTabAgainReturnsToTheRoot() throws Exception {
		open(1, "国学启蒙");
		open(0, "唐诗");
		tab.resetToRoot();
		assertEquals("分类", title());
		assertEquals(View.GONE, tab.mediaListView.getVisibility());
		assertEquals(3, categories.getAdapter().getCount());
	}

	@Test
	public void aStoryPlaysBehindTheMembershipCheckAndOpensNowPlaying() throws Exception {
		open(0, "童话故事");
		open(0, "格林童话");
		// Story rows start at position 2; a members-only story opens TabBabyReg instead of
		// playing, and add-all is refused the same way because the list contains one.
		shadowOf(tab.mediaListView).performItemClick(3); // 1002, members only
		assertEquals("TabBabyReg", next(tab));
		row(1).findViewById(R.id.btnAllAdd).performClick(); // the list holds a members-only story
		assertEquals("TabBabyReg", next(tab));

		// In the default add mode each free story tapped is appended and made current, so two taps
		// give a play list of 2 with the last one, 1003, current.
		shadowOf(tab.mediaListView).performItemClick(2);
		assertEquals("TabPlaying", next(tab));
		assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		shadowOf(tab.mediaListView).performItemClick(4);
		assertEquals("1003", current());
		assertEquals(2, tab.getPlayer().getPlayList().size());
	}

	@Test
	public void inWholeListModeTheListPlaysFromTheTappedStory() throws Exception {
		// Whole-list mode loads the category's two stories as the play list and starts at the
		// tapped row, the second story, 1008.
		AppHelper.setAddPlayMode(tab, false);
		open(1, "国学启蒙");
		open(0, "唐诗");
		shadowOf(tab.mediaListView).performItemClick(3);
		assertEquals("TabPlaying", next(tab));
		assertEquals("1008", current());
		assertEquals(2, tab.getPlayer().getPlayList().size());
	}

	@Test
	public void rowToolbarAddAllAndDownloadAll() throws Exception {
		open(1, "国学启蒙");
		open(0, "唐诗");
		View story = row(2);
		story.findViewById(R.id.btnDown).performClick();
		assertEquals(View.VISIBLE, story.findViewById(R.id.toolbar).getVisibility());
		story.findViewById(R.id.btnFavorite).performClick();
		assertTrue(tab.app.isFavorite("1007"));
		story.findViewById(R.id.btnStoryMedias).performClick();
		assertEquals("1007", shadowOf(tab).getNextStartedActivity().getStringExtra("MediaId"));

		row(1).findViewById(R.id.btnAllAdd).performClick();
		until(() -> AppHelper.loadingDialog == null);
		assertEquals(2, tab.getPlayer().getPlayList().size());
		assertEquals("1007", current());
		assertEquals("play", shadowOf(tab).getNextStartedService().getAction());

		// Two downloads are counted first, so the expected total is 2 plus the category's 2
		// stories, 4. The click time is zeroed again because add-all was just tapped, and the hour
		// limit is restored right after the tap.
		tab.app.addDownloadCount(2);
		ReflectionHelpers.setStaticField(AppHelper.class, "lastClickTime", 0L);
		StoryApplication.rangeEndHour = 0; // outside the hours that refuse downloads
		row(1).findViewById(R.id.btnAllDownload).performClick();
		until(() -> AppHelper.loadingDialog == null);
		StoryApplication.rangeEndHour = 22;
		assertEquals(4, tab.app.getDownloadCountToday());
		assertTrue(tab.app.isDownloading("1008"));
		assertEquals("110", shadowOf(tab).getNextStartedService().getAction());
	}
}
