/*
 * Drives the game activity end to end. start builds Dragon, reads its private model and view by
 * reflection, waits until the model is running, and then makes a bitmap the size of the model's
 * screen. TestSupport.runFrames runs GameThread on a surface that paints into that bitmap, so
 * tests check both model fields and drawn pixels. The data saved before start decides the world,
 * the level and the upgrades the model loads. Touches reach the activity as MotionEvents with one
 * or two pointers; one finger means running and two mean jumping or gliding.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static no.cylevia.android.dragon.TestSupport.prefs;
import static no.cylevia.android.dragon.TestSupport.runFrames;
import static no.cylevia.android.dragon.TestSupport.saved;
import static no.cylevia.android.dragon.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import no.cylevia.android.dragon.activity.Customise;
import no.cylevia.android.dragon.activity.Dragon;
import no.cylevia.android.dragon.activity.ShowEnding;

/** The game screen, started as ShowWorld's Start starts it, with frames run through GameThread and View. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameTest {
	ActivityController<Dragon> controller;
	Dragon dragon;
	Model model;
	View view;
	/**
	 * Receives every frame. It is sized in start, so start must run before any call to runFrames.
	 */
	Bitmap screen;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	void start() throws Exception {
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Dragon.class).setup();
		dragon = controller.get();
		model = (Model) field("model").get(dragon);
		view = (View) field("view").get(dragon);
		// The main looper is idled while polling, so work posted back to it can complete.
		waitFor(() -> model.running);
		screen = Bitmap.createBitmap((int) model.width, (int) model.height, Bitmap.Config.ARGB_8888);
	}

	static Field field(String name) throws Exception {
		Field field = Dragon.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Saves the given world and level with the upgrades of a fast, sturdy dragon. */
	static void saveFastDragon(int world, int level) {
		SaveData.DragonData data = saved();
		data.world = world;
		data.level = level;
		data.maxWorld = world;
		data.maxLevel = level;
		// Raised speed and start energy let one held finger carry the dragon to the level's end.
		// maxWorld and maxLevel equal the chosen level, so that level is unlocked.
		data.level_max_ground_speed = 10;
		data.level_max_air_speed = 10;
		data.level_start_energy = 10;
		SaveData.getInstance(null).save();
	}

	/**
	 * Builds one event with pointer ids 0 to pointers - 1, at x = 50, 150, … and y = 100. The
	 * pointer count changes between calls: a MOVE with 2 pointers followed by a MOVE with 1 tells
	 * the game a second finger came and went.
	 */
	void touch(int action, int pointers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 50 + 100 * i;
			coords[i].y = 100;
		}
		dragon.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Runs the saved level with a finger down until it ends; the dragon must not die. */
	void playToTheEnd(int world, int level) throws Exception {
		saveFastDragon(world, level);
		start();
		touch(MotionEvent.ACTION_DOWN, 1);
		// Stops when the model stops running, when the game is over, or after 3000 frames. The
		// next assertion rules out game over.
		runFrames(view, screen, 3000, () -> !model.running || model.gameOver);
		assertFalse(model.gameOver);
	}

	@Test
	public void levelBuildsAndFramesMoveTheDragon() throws Exception {
		start();
		RectF bounds = new RectF();
		// The ground path is wider than the screen, so the level must scroll.
		model.fgPath.computeBounds(bounds, false);
		assertTrue(bounds.width() > model.width);
		assertTrue(model.targets.size() + model.enemies.size() + model.bonuses.size() + model.traps.size() > 0);

		// With a condition that is never true, runFrames posts exactly max frames.
		assertEquals(20, runFrames(view, screen, 20, () -> false));
		assertTrue(model.distance >= 20);
		// Energy drains one a frame; the first screen width holds no features.
		assertEquals(20f, model.damage, 0f);
		// A pixel that was never painted reads 0, so a non-zero corner shows the frame reached the
		// bitmap's last column.
		assertTrue(screen.getPixel(screen.getWidth() - 1, 0) != 0);
	}

	@Test
	public void touchesSetRunningAndJumping() throws Exception {
		start();
		touch(MotionEvent.ACTION_DOWN, 1);
		assertTrue(model.accelerating);
		assertFalse(model.jumpingGliding);
		runFrames(view, screen, 10, () -> false);
		// Ten frames with one finger down lift the speed above MIN_SPEED.
		assertTrue(model.speed.getX() > Model.MIN_SPEED);

		touch(MotionEvent.ACTION_MOVE, 2);
		assertTrue(model.accelerating);
		assertTrue(model.jumpingGliding);
		touch(MotionEvent.ACTION_MOVE, 1);
		assertFalse(model.jumpingGliding);

		touch(MotionEvent.ACTION_MOVE, 2);
		// An UP with one pointer clears both flags, even right after the two-finger state.
		touch(MotionEvent.ACTION_UP, 1);
		assertFalse(model.accelerating);
		assertFalse(model.jumpingGliding);
	}

	@Test
	public void runningSpeedFollowsTheBoughtUpgrades() throws Exception {
		SaveData.DragonData data = saved();
		data.level_run_acceleration = 3;
		SaveData.getInstance(null).save();
		start();
		// The start is flat ground: each frame adds run_acceleration while a finger is down,
		// and run_deceleration once it is lifted.
		touch(MotionEvent.ACTION_DOWN, 1);
		runFrames(view, screen, 4, () -> false);
		// For example, four frames give 4 × run_acceleration, within a 0.001 tolerance.
		assertEquals(4 * data.run_acceleration, model.playerInput.getX(), 0.001f);
		touch(MotionEvent.ACTION_UP, 1);
		runFrames(view, screen, 2, () -> false);
		// The two frames after the finger lifts each add run_deceleration on top of the four-frame
		// sum.
		assertEquals(4 * data.run_acceleration + 2 * data.run_deceleration, model.playerInput.getX(), 0.001f);
	}

	@Test
	public void levelEndLineIsDrawnWhereTheGroundEnds() throws Exception {
		saveFastDragon(0, 0);
		start();
		touch(MotionEvent.ACTION_DOWN, 1);
		// Stops once less than half a screen of level is left, so the ground's end is in view.
		runFrames(view, screen, 3000, () -> model.totalLevelWidth - model.worldTotalX < model.width / 2);
		RectF ground = new RectF();
		model.fgPath.computeBounds(ground, false);
		// The green line stands one dragon frame past the ground's end, from top to bottom.
		int x = Math.round(ground.right + model.playerFrames[0].getWidth());
		int green = 0;
		// Three columns around x allow for rounding. A pixel counts as green when its green
		// channel is higher than both red and blue.
		for (int column = x - 1; column <= x + 1; column++) {
			for (int y = 0; y < screen.getHeight(); y++) {
				int pixel = screen.getPixel(column, y);
				if (Color.green(pixel) > Color.red(pixel) && Color.green(pixel) > Color.blue(pixel)) green++;
			}
		}
		assertTrue(green > screen.getHeight() / 2);
	}

	@Test
	public void eatingATargetRestoresEnergy() throws Exception {
		start();
		// Five frames move the dragon off its start. A damage of 500 leaves room to see the energy
		// come back.
		runFrames(view, screen, 5, () -> false);
		model.damage = 500;
		// The cow is placed 5 ahead of and 25 above the dragon, so the next frame reaches it.
		model.targets.add(new Target(model.worldTotalX + 5, model.position.getY() - 25, 0, Target.TARGET_TYPE_COW));
		runFrames(view, screen, 1, () -> false);
		assertFalse(model.targets.get(model.targets.size() - 1).visible);
		// Eating subtracts eat_energy and the frame's drain adds 1; for example, an eat_energy of
		// 30 leaves 500 − 30 + 1 = 471.
		assertEquals(500 - model.data.eat_energy + 1, model.damage, 0f);
	}

	@Test
	public void levelEndSavesStarsAndProgressAndOpensShop() throws Exception {
		// Finishing world 0, level 4 moves the saved progress to world 1, level 0, as checked
		// below.
		playToTheEnd(0, 4);
		assertTrue(model.starsCollected > 0);

		// The saved stars are 10 plus the stars collected during the level.
		assertEquals(10 + model.starsCollected, prefs().getInt("stars", 0));
		assertEquals(1, prefs().getInt("world", 0));
		assertEquals(0, prefs().getInt("level", -1));
		assertEquals(1, prefs().getInt("maxworld", 0));
		IntentForResult shop = shadowOf(dragon).getNextStartedActivityForResult();
		assertEquals(Customise.class.getName(), shop.intent.getComponent().getClassName());

		// The shop saves an upgrade and returns RESULT_OK: the game reloads it and builds the next level.
		prefs().edit().putInt("start_energy", 3).commit();
		// RESULT_OK makes the game reload the saved data and build the next level. The wait on
		// model.running covers that build.
		shadowOf(dragon).receiveResult(shop.intent, Activity.RESULT_OK, null);
		waitFor(() -> model.running);
		assertEquals(1, model.world.worldNumber);
		assertEquals(3, model.data.level_start_energy);
	}

	@Test
	public void gameOverShowsAndATouchAfterASecondCloses() throws Exception {
		start();
		// With energy draining one a frame, a few frames end the game; 100 frames is only an upper
		// bound.
		model.damage = model.maxHealth - 3;
		runFrames(view, screen, 100, () -> model.gameOver);
		assertTrue(model.gameOver);
		int distance = model.distance;
		// Once the game is over, frames no longer add distance.
		runFrames(view, screen, 5, () -> false);
		assertEquals(distance, model.distance);

		touch(MotionEvent.ACTION_DOWN, 1);
		// A touch within the first second of game over is ignored. After sleeping 1.1 s, the next
		// touch finishes the activity.
		assertFalse(dragon.isFinishing());
		Thread.sleep(1100);
		touch(MotionEvent.ACTION_DOWN, 1);
		assertTrue(dragon.isFinishing());
	}

	@Test
	public void lastLevelOpensTheEnding() throws Exception {
		playToTheEnd(9, 4);
		List<String> started = new ArrayList<>();
		// Every started activity is drained, because the ending need not be the first one started.
		for (Intent next; (next = shadowOf(dragon).getNextStartedActivity()) != null; ) {
			started.add(next.getComponent().getClassName());
		}
		assertTrue(started.contains(ShowEnding.class.getName()));
		// After the last level, the progress stays at world 9, level 4 and does not advance.
		assertEquals(9, prefs().getInt("world", 0));
		assertEquals(4, prefs().getInt("level", 0));
	}

	@Test
	public void eachWorldsWeatherDraws() throws Exception {
		start();
		for (int world = 0; world <= WorldFactory.LAST_WORLD; world++) {
			saveFastDragon(world, 0);
			// One activity is reused for every world. loadGame rebuilds the level from the save
			// written just above.
			model.loadGame();
			waitFor(() -> model.running);
			assertEquals(world, model.world.worldNumber);
			// Erasing to 0 means a non-zero pixel afterwards must have been drawn by this world's
			// frames.
			screen.eraseColor(0);
			assertEquals(6, runFrames(view, screen, 6, () -> false));
			assertTrue(screen.getPixel(screen.getWidth() / 2, 0) != 0);
		}
	}

	@Test
	public void pausingSavesAndBackCloses() throws Exception {
		start();
		model.data.stars = 99;
		// Pausing writes the model's data, including the stars changed in memory, to the
		// preferences.
		controller.pause();
		assertEquals(99, prefs().getInt("stars", 0));
		controller.resume();
		dragon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dragon.isFinishing());
		// Back finishes the game without starting another screen.
		assertNull(shadowOf(dragon).getNextStartedActivity());
	}
}
