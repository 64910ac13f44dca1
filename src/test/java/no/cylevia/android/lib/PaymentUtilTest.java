/*
 * Exercises PaymentUtil's static helpers against Robolectric's package manager, its records of
 * started activities, and its dialog shadow. install adds a package with a single signature, so
 * isPaid can compare the signatures of related packages with the app's own. The intents that the
 * helpers start are read back from the shadows, and none is run.
 */
package no.cylevia.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** PaymentUtil's calls, on Robolectric's own package manager and activity records. */
@RunWith(RobolectricTestRunner.class)
public class PaymentUtilTest {
	Context context;
	Activity activity;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	void install(String packageName, String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// Each package is given exactly one signature, built from the given string.
		info.signatures = new Signature[] { new Signature(signature) };
		shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void isPaidOnlyWithAKeyOrPaidPackageOfTheAppsOwnSignature() {
		String app = context.getPackageName();
		install(app, "aa11");
		// The app package on its own is not enough.
		assertFalse(PaymentUtil.isPaid(context));

		// A key package and a paid package with a different signature do not count.
		install(app + ".key", "bb22");
		install(app + "paid", "bb22");
		assertFalse(PaymentUtil.isPaid(context));

		// Either the paid package or the key package counts, as long as it carries the app's own
		// signature.
		install(app + "paid", "aa11");
		assertTrue(PaymentUtil.isPaid(context));
		shadowOf(context.getPackageManager()).removePackage(app + "paid");
		install(app + ".key", "aa11");
		assertTrue(PaymentUtil.isPaid(context));
	}

	@Test
	public void removeAdHidesTheView() {
		View ad = new View(activity);
		// The view is given this id so removeAd can find it.
		ad.setId(0x7f060025);
		activity.setContentView(ad);
		PaymentUtil.removeAd(activity, 0x7f060025);
		// The ad view is set to GONE, not INVISIBLE, so it takes up no space.
		assertEquals(View.GONE, ad.getVisibility());
	}

	@Test
	public void showOtherAppsOpensTheAddress() {
		PaymentUtil.showOtherApps(context, "http://localhost/apps");
		// The intent is started from the application context, so it is read from the application's
		// shadow.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/apps", view.getDataString());
	}

	@Test
	public void nagScreenYesOpensMarketSearchAndNoDismisses() {
		PaymentUtil.showNagScreen(activity, "Upgrade now");
		AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(nag.isShowing());
		assertEquals("Upgrade now", shadowOf(nag).getMessage());
		// Back does not dismiss the nag dialog.
		nag.onBackPressed();
		assertTrue(nag.isShowing());

		// Yes opens a market search for the app's key package.
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://search?q=" + context.getPackageName() + ".key", market.getDataString());

		PaymentUtil.showNagScreen(activity, "Upgrade now");
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		// A second dialog is needed because the first may already be closed. No dismisses it and
		// starts nothing.
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
