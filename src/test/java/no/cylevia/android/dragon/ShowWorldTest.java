/*
 * Tests the world map against a save of world 2, level 1, with world 3 unlocked only up to level
 * 2. Each test clicks the map's arrow or action buttons and reads the world name and the level
 * label, which shows the level index plus one. The preview test draws the map image at screen size
 * and compares its pixels with the sky and ground images of the same world, built directly through
 * WorldFactory.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static no.cylevia.android.dragon.TestSupport.prefs;
import static no.cylevia.android.dragon.TestSupport.saved;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.cylevia.android.dragon.activity.Dragon;
import no.cylevia.android.dragon.activity.ShowWorld;

/** The world map: it shows the saved world and level and steps within the unlocked ones. */
@RunWith(RobolectricTestRunner.class)
public class ShowWorldTest {
	ShowWorld map;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		SaveData.DragonData data = saved();
		// World 2 is below maxWorld, so all of its levels are open. In world 3 the levels stop at
		// maxLevel, 2.
		data.world = 2;
		data.level = 1;
		data.maxWorld = 3;
		data.maxLevel = 2;
		SaveData.getInstance(null).save();
		map = Robolectric.buildActivity(ShowWorld.class).setup().windowFocusChanged(true).get();
	}

	void click(int id) {
		map.findViewById(id).performClick();
	}

	void assertShows(int world, int level) {
		Resources res = map.getResources();
		assertEquals(res.getStringArray(R.array.worldNames)[world], ((TextView) map.findViewById(R.id.WorldName)).getText());
		assertEquals("" + (level + 1), ((TextView) map.findViewById(R.id.LevelNumber)).getText());
	}

	@Test
	public void opensOnSavedWorldAndLevelWithPreview() {
		assertShows(2, 1);
		Drawable preview = ((ImageView) map.findViewById(R.id.MapImage)).getDrawable();
		int width = map.getWindowManager().getDefaultDisplay().getWidth();
		int height = map.getWindowManager().getDefaultDisplay().getHeight();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The preview drawable is drawn at the screen size, so its pixels can be compared with the
		// source images.
		preview.setBounds(0, 0, width, height);
		preview.draw(new Canvas(bitmap));
		World world = WorldFactory.getWorld(2, 1, 0, 0);
		Resources res = map.getResources();
		// The preview's top-left pixel must match the sky image's top-left pixel.
		assertEquals(BitmapFactory.decodeResource(res, world.sky).getPixel(0, 0), bitmap.getPixel(0, 0));
		int grass = BitmapFactory.decodeResource(res, world.fg).getPixel(0, 0);
		boolean grassShown = false;
		// Somewhere along the bottom row, the preview must show the foreground image's first
		// pixel.
		for (int x = 0; x < bitmap.getWidth(); x++) {
			grassShown |= bitmap.getPixel(x, bitmap.getHeight() - 1) == grass;
		}
		assertTrue(grassShown);
	}

	@Test
	public void levelsAndWorldsStepWithinUnlockedLimits() {
		// Below maxWorld every level is open, up to the fifth.
		click(R.id.NextLevel);
		click(R.id.NextLevel);
		click(R.id.NextLevel);
		assertShows(2, 4);
		// From level 1, three clicks reach index 4. A fourth click stays there, so index 4 is the
		// cap.
		click(R.id.NextLevel);
		assertShows(2, 4);
		// A new world starts at its first level; maxWorld is the last one.
		click(R.id.NextWorld);
		assertShows(3, 0);
		click(R.id.NextWorld);
		assertShows(3, 0);
		// In maxWorld the levels stop at maxLevel.
		click(R.id.NextLevel);
		click(R.id.NextLevel);
		click(R.id.NextLevel);
		assertShows(3, 2);
		// Previous Level stops at index 0.
		click(R.id.PreviousLevel);
		click(R.id.PreviousLevel);
		click(R.id.PreviousLevel);
		assertShows(3, 0);
		click(R.id.NextLevel);
		// Changing world resets the level to 0, even from level 1.
		click(R.id.PreviousWorld);
		assertShows(2, 0);
		click(R.id.PreviousWorld);
		click(R.id.PreviousWorld);
		click(R.id.PreviousWorld);
		assertShows(0, 0);
	}

	@Test
	public void startSavesAndOpensTheGame() {
		click(R.id.NextWorld);
		click(R.id.StartButton);
		// Start saves the world and level shown on the map before it opens the game.
		assertEquals(3, prefs().getInt("world", -1));
		assertEquals(0, prefs().getInt("level", -1));
		assertEquals(Dragon.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backSavesAndFinishes() {
		click(R.id.PreviousWorld);
		map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back saves world 1, the world the map shows, before finishing.
		assertEquals(1, prefs().getInt("world", -1));
		assertTrue(map.isFinishing());
		assertNull(shadowOf(map).getNextStartedActivity());
	}
}
