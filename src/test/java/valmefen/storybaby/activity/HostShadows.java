/*
 * Five Robolectric shadows, bound to framework classes through @Implements and switched on by
 * configuration rather than by the tests. The three that extend Robolectric's own shadows keep all
 * of that shadow's behaviour and replace only the methods marked @Implementation. RealTabSpec
 * declares nothing, so the real TabSpec runs.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for tabs (registered in robolectric.properties): Robolectric's own TabActivity,
 * TabHost and TabSpec shadows never start tab content given as an Intent, so these let the real
 * classes run, as on a device, with MainTabs and TabLocalBaby unchanged; an embedded activity's
 * getParent() is its real host.
 */
public class HostShadows {

	/** Activities answer getParent() with the activity that hosts them. */
	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		/**
		 * Robolectric injects the shadowed activity here.
		 */
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			// mParent is the framework field Activity.attach sets for an embedded activity; for a
			// top-level activity it is null, and so is the result.
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** The real TabActivity, which finds the layout's TabHost. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}
	}

	/** The real TabHost; its own constructor runs, so its tab indicator layout is set. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
		@RealObject
		TabHost real;

		@Implementation
		protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			// Runs TabHost's own four-argument constructor on the real object in place of the
			// shadow's constructor handling.
			Shadow.invokeConstructor(TabHost.class, real, ClassParameter.from(Context.class, context),
					ClassParameter.from(AttributeSet.class, attrs), ClassParameter.from(int.class, defStyleAttr),
					ClassParameter.from(int.class, defStyleRes));
		}
	}

	/** The real TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The host has no SDK sandbox, so LocalActivityManager can start the tab activities. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so no intent is treated as one for the SDK sandbox.
			return false;
		}
	}
}
