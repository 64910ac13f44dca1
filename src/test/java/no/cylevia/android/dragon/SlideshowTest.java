/*
 * Tests the intro and ending slideshows, both of which use the IntroFlipper. Only a touch-down
 * moves to the next frame. A touch-down on the last frame, or the Back key at any point, starts
 * the world map and finishes the show. open clears the intents started during setup, so later
 * checks see only what the taps start.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.cylevia.android.dragon.activity.ShowEnding;
import no.cylevia.android.dragon.activity.ShowIntro;
import no.cylevia.android.dragon.activity.ShowWorld;

/** The intro and ending slideshows: taps advance the frames and the last tap or Back opens the world map. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	static Activity open(Class<? extends Activity> type) {
		Activity show = Robolectric.buildActivity(type).setup().get();
		// The intro starts the splash over itself.
		while (shadowOf(show).getNextStartedActivity() != null) { }
		return show;
	}

	static void touch(Activity show, int action) {
		// A single-pointer event at (10, 10) with the given action.
		show.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}

	static void assertOpensWorldMap(Activity show) {
		Intent next = shadowOf(show).getNextStartedActivity();
		assertEquals(ShowWorld.class.getName(), next.getComponent().getClassName());
		assertTrue(show.isFinishing());
	}

	static void tapThrough(Class<? extends Activity> type, int lastFrame) {
		Activity show = open(type);
		ViewFlipper flipper = show.findViewById(R.id.IntroFlipper);
		// LAST_FRAME equals the flipper's child count, so it is a count, not an index.
		assertEquals(lastFrame, flipper.getChildCount());
		assertEquals(0, flipper.getDisplayedChild());
		for (int frame = 1; frame < lastFrame; frame++) {
			// MOVE and UP leave the shown frame unchanged; only the DOWN that follows advances it.
			// The loop ends with index lastFrame − 1 on screen.
			touch(show, MotionEvent.ACTION_MOVE);
			touch(show, MotionEvent.ACTION_UP);
			assertEquals(frame - 1, flipper.getDisplayedChild());
			touch(show, MotionEvent.ACTION_DOWN);
			assertEquals(frame, flipper.getDisplayedChild());
			assertNull(shadowOf(show).getNextStartedActivity());
			assertFalse(show.isFinishing());
		}
		// A touch-down on the last frame ends the show.
		touch(show, MotionEvent.ACTION_DOWN);
		assertOpensWorldMap(show);
	}

	@Test
	public void introTapsThroughToWorldMap() {
		tapThrough(ShowIntro.class, ShowIntro.LAST_FRAME);
	}

	@Test
	public void endingTapsThroughToWorldMap() {
		tapThrough(ShowEnding.class, ShowEnding.LAST_FRAME);
	}

	@Test
	public void backOpensWorldMap() {
		for (Class<? extends Activity> type : java.util.List.of(ShowIntro.class, ShowEnding.class)) {
			Activity show = open(type);
			// One tap comes first, so Back is tested partway through the show, not only on its
			// first frame.
			touch(show, MotionEvent.ACTION_DOWN);
			show.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertOpensWorldMap(show);
		}
	}
}
