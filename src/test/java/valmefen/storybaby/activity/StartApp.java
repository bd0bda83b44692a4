/*
 * Launches the whole app under Robolectric as Android's launcher would, and records what it shows
 * instead of asserting on it. The launcher activity is looked up from the manifest and started.
 * The test then polls until Welcome records its next activity and builds MainTabs from that
 * intent. Each tab is opened by its radio button, and the looper is idled so loaded content
 * appears before the view tree is printed. Native graphics mode is used so that drawing the first
 * tab produces real pixels for the PNG.
 */
package valmefen.storybaby.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The launcher (README: the start command). It only does the host's part: TestStoryApplication
 * starts the server replacement and points the app at it; this starts Welcome as Android's launcher
 * would, lets the splash pass into MainTabs, prints what each tab shows and writes a PNG of the
 * main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * RADIOS and TAGS are paired by index: the button at i opens the tab with tag i.
	 */
	static final int[] RADIOS = { R.id.radio_main, R.id.radio_category, R.id.radio_myStory, R.id.radio_localBaby,
			R.id.radio_setting };
	static final String[] TAGS = { "TabMain", "TabCategory", "TabMyStory", "TabLocalBaby", "TabSetting" };

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher activity is resolved from the manifest's MAIN/LAUNCHER filter; get(0)
		// requires at least one match.
		launch.setComponent(RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0).activityInfo.getComponentName());
		Welcome welcome = Robolectric.buildActivity(Welcome.class, launch).setup().get();
		Intent next = null;
		// Polls up to 100 times with a 100 ms sleep, about ten seconds, for the splash to start
		// its next activity.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(welcome).getNextStartedActivity();
		}
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class, next).setup().get();
		for (int i = 0; i < TAGS.length; i++) {
			tabs.findViewById(RADIOS[i]).performClick();
			settle();
			Activity tab = tabs.getLocalActivityManager().getActivity(TAGS[i]);
			System.out.println("== " + TAGS[i]);
			print(tab.getWindow().getDecorView());
			// Only the first tab, TabMain, is drawn to the PNG, at the size of the main window's
			// decor view.
			if (i == 0) {
				View screen = tabs.getWindow().getDecorView();
				Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
				screen.draw(new Canvas(picture));
				try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
					picture.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}

	/**
	 * Thirty rounds of idling the looper with a 100 ms sleep, three seconds in all, so background
	 * loads can post their results.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	/**
	 * Walks the tree depth first; a view that is not VISIBLE is skipped with all its children, and
	 * only non-empty text is printed, indented two spaces.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
