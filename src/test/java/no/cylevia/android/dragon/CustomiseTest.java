/*
 * Tests the upgrade shop against saved progress and the shop's own upgrade arrays. setUp writes a
 * known save through SaveData and then builds the activity, so the shop opens on that state. Each
 * test finds buttons by id, clicks or touches them, and checks three things: the button labels,
 * the DragonData object that saved() returns, and the preferences file. TestSupport.reset drops
 * the SaveData singleton first, so purchases made in one test never reach another.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static no.cylevia.android.dragon.TestSupport.prefs;
import static no.cylevia.android.dragon.TestSupport.saved;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import no.cylevia.android.dragon.activity.Customise;

/** The upgrade shop opened at a level's end. */
@RunWith(RobolectricTestRunner.class)
public class CustomiseTest {
	Customise shop;
	/**
	 * Read from the shop's resources; index i belongs to button i + 1, so Button1 uses index 0 and
	 * Button13 uses index 12.
	 */
	String[] names;
	int[] prices;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		SaveData.DragonData data = saved();
		// Stars are set to 20 and three upgrade levels are fixed. Levels 2 give Button1 and
		// Button13 a price of 2 * 2 = 4 times their base. The second upgrade sits at its cap, and
		// every other upgrade keeps its default.
		data.stars = 20;
		data.level_eat_energy = 2;
		data.level_hit_enemy_damage = Customise.MAX_LEVEL;
		data.luck = 2;
		// The save must come before the activity is built, because the shop reads the data when it
		// is created.
		SaveData.getInstance(null).save();
		shop = Robolectric.buildActivity(Customise.class).setup().windowFocusChanged(true).get();
		names = shop.getResources().getStringArray(R.array.upgradeNames);
		prices = shop.getResources().getIntArray(R.array.upgradePrices);
	}

	Button button(int id) {
		return (Button) shop.findViewById(id);
	}

	@Test
	public void buttonsShowNameAndPriceAndAreEnabledWhenAffordable() {
		// There are thirteen upgrades, one for each button from Button1 to Button13.
		assertEquals(13, names.length);
		assertEquals(13, prices.length);
		// Price is level squared times the base.
		assertEquals(names[0] + 4 * prices[0], button(R.id.Button1).getText().toString());
		// A button is enabled only when its price fits the 20 stars. A base of 5 gives a price of
		// 20, so the button is still enabled; a base of 6 gives 24, so it is disabled.
		assertEquals(4 * prices[0] <= 20, button(R.id.Button1).isEnabled());
		// level_hit_enemy_damage is at MAX_LEVEL, so this button shows MAX in place of a price and
		// is disabled.
		assertEquals(names[1] + "MAX", button(R.id.Button2).getText().toString());
		assertFalse(button(R.id.Button2).isEnabled());
		assertEquals(names[12] + 4 * prices[12], button(R.id.Button13).getText().toString());
		assertEquals(4 * prices[12] <= 20, button(R.id.Button13).isEnabled());
		assertEquals("20", ((TextView) shop.findViewById(R.id.NumStars)).getText().toString());
	}

	@Test
	public void buyingTakesStarsRaisesLevelAndStatRecoloursAndSaves() {
		SaveData.DragonData data = saved();
		int eatEnergy = data.eat_energy;
		int color = data.color;
		int price = 4 * prices[0];
		assertTrue(button(R.id.Button1).isEnabled());
		button(R.id.Button1).performClick();

		assertEquals(20 - price, data.stars);
		// The level goes from 2 to 3, so the next price is 3 * 3 = 9 times the base.
		assertEquals(3, data.level_eat_energy);
		// Each level bought adds the upgrade's factor to the stat it raises.
		assertEquals(eatEnergy + data.factor_eat_energy, data.eat_energy);
		assertNotEquals(color, data.color);
		assertEquals("" + (20 - price), ((TextView) shop.findViewById(R.id.NumStars)).getText().toString());
		assertEquals(names[0] + 9 * prices[0], button(R.id.Button1).getText().toString());
		// After paying 4 * base, the new price of 9 * base is compared with the stars that are
		// left.
		assertEquals(9 * prices[0] <= 20 - price, button(R.id.Button1).isEnabled());

		assertEquals(20 - price, prefs().getInt("stars", -1));
		// The eat_energy key stores the upgrade level, 3, not the stat value.
		assertEquals(3, prefs().getInt("eat_energy", -1));
		assertEquals(data.color, prefs().getInt("color", 0));
	}

	@Test
	public void buttonTheStarsDoNotCoverStaysDisabled() {
		SaveData.DragonData data = saved();
		// With zero stars every priced button is out of reach.
		data.stars = 0;
		SaveData.getInstance(null).save();
		// The field is rebuilt after the save, so button() now reads from a shop that opened with
		// zero stars.
		shop = Robolectric.buildActivity(Customise.class).setup().get();
		for (int id : new int[] { R.id.Button1, R.id.Button5, R.id.Button13 }) {
			Button button = button(id);
			assertFalse(button.isEnabled());
			// Real down and up touches are sent, 10 ms apart. This way the press goes through the
			// same enabled check a user's tap meets.
			button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
			// Any click that was posted would run here, before the stars and level are checked.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// No stars were spent and the level was not raised.
		assertEquals(0, saved().stars);
		assertEquals(2, saved().level_eat_energy);
	}

	@Test
	public void continueAndBackReturnOk() {
		button(R.id.Continue).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());
		assertTrue(shop.isFinishing());

		// A second shop is built because the first is already finishing; it checks that the Back
		// key gives the same result as Continue.
		Customise other = Robolectric.buildActivity(Customise.class).setup().get();
		other.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
		assertTrue(other.isFinishing());
	}
}
