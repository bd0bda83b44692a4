package valmefen.storybaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class StoryListsTest {

	static MediaEntity story(String id) {
		MediaEntity media = new MediaEntity();
		media.mediaId = id;
		media.title = "story " + id;
		media.url = "http://media.example/media/" + id + ".wav";
		return media;
	}

	@Test
	public void favouritesAreAddedFoundAndRemoved() {
		StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
		app.addFavorite(story("1001"));
		app.addFavorite(story("1002"));

		assertTrue(app.isFavorite("1001"));
		assertEquals(2, app.getFavorites().size());

		app.removeFavorite("1001");
		assertFalse(app.isFavorite("1001"));
		assertEquals("1002", ((MediaEntity) app.getFavorites().get(0)).mediaId);
	}

	@Test
	public void theRecentListIsTrimmedToSaveNumberAndOtherListsKeepTheirRows() {
		StoryApplication app = (StoryApplication) RuntimeEnvironment.getApplication();
		app.addFavorite(story("1009"));
		AppHelper.setSaveNumber(app, 3);
		for (int i = 1; i <= 5; i++) {
			app.addRecent(story("100" + i));
		}

		List recent = app.getRecent();
		assertEquals(3, recent.size());
		assertEquals("1003", ((MediaEntity) recent.get(0)).mediaId);
		assertTrue(app.isFavorite("1009"));
	}
}
