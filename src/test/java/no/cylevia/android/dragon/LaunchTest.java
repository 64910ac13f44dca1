/*
 * Checks how the app starts: the manifest declares a single launcher activity, the intro opens the
 * splash over itself, and Splash handles its two buttons. Activities are built with Robolectric.
 * Intents they start are read from their shadows and are not run, except the splash intent, which
 * the first test builds by hand.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.cylevia.android.dragon.activity.ShowIntro;
import no.cylevia.android.lib.Splash;

/** The app's start: the launcher activity named by the manifest opens, with the splash over it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void launcherOpensIntroWithSplashOnTop() throws Exception {
		// The query is limited to this app's package, so only its own launcher entries are
		// counted.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		// The resolved activity name is loaded as a class, so the intro can then be built from it.
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		assertEquals(ShowIntro.class, launcher);

		Activity intro = Robolectric.buildActivity(launcher, main).setup().get();
		// The intro starts the splash itself while it is being set up.
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(Splash.class.getName(), next.getComponent().getClassName());
		// Built from the intent the intro sent, as the system would build it.
		Activity splash = Robolectric.buildActivity(Splash.class, next).setup().get();
		assertTrue(splash.findViewById(R.id.SplashImage).isShown());
		assertTrue(intro.findViewById(R.id.IntroFlipper).isShown());
	}

	@Test
	public void tappingTheSplashImageClosesIt() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertFalse(splash.isFinishing());
		splash.findViewById(R.id.SplashImage).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void shareSendsTheShareTextBySms() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.findViewById(R.id.ShareButton).performClick();
		// Share starts an SMS view intent with the share text in sms_body.
		Intent sms = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(splash.getString(R.string.share_text), sms.getStringExtra("sms_body"));
		// The intent's flags are masked because other flags may also be set. Only the new-task
		// flag is required.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sms.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertFalse(splash.isFinishing());
	}
}
