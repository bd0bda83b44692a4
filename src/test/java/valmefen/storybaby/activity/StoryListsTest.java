/*
 * Builds a bare MediaEntity for test lists from an id alone, setting a title and a WAV URL that
 * both contain the id.
 */
package valmefen.storybaby.activity;

import valmefen.storybaby.entity.MediaEntity;

/** The story rows the tests put in the app's lists. */
public class StoryListsTest {

	static MediaEntity story(String id) {
		MediaEntity media = new MediaEntity();
		media.mediaId = id;
		media.title = "story " + id;
		media.url = "http://media.example/media/" + id + ".wav";
		return media;
	}
}
