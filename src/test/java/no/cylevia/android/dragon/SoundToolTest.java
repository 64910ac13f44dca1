/*
 * Plays, stops and replays each of SoundTool's three tracks through its singleton. The tracks'
 * static MediaPlayer fields are read by reflection. The EMULATE setting makes wrong-state calls
 * behave as they would on a device, so playing again after a stop passes only if SoundTool returns
 * the player to a state it can play from.
 */
package no.cylevia.android.dragon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The three music tracks that the screens play, pause and stop. */
@RunWith(RobolectricTestRunner.class)
public class SoundToolTest {
	SoundTool sound;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		sound = SoundTool.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The player, failing calls in a wrong state as a device does. */
	static MediaPlayer player(String name) throws Exception {
		Field field = SoundTool.class.getDeclaredField(name);
		field.setAccessible(true);
		// The field is static, so it is read with a null receiver.
		MediaPlayer player = (MediaPlayer) field.get(null);
		// The behaviour is set before the first play, so every call the test makes is checked.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		return player;
	}

	@Test
	public void eachTrackPlaysAgainAfterItWasStopped() throws Exception {
		MediaPlayer world = player("musicPlayerWorld");
		sound.playMusic();
		sound.stopMusic();
		assertFalse(world.isPlaying());
		sound.playMusic();
		// isPlaying confirms that the replay started after the stop.
		assertTrue(world.isPlaying());

		MediaPlayer customise = player("musicPlayerCustomise");
		sound.playCustomiseMusic();
		sound.stopCustomiseMusic();
		sound.playCustomiseMusic();
		assertTrue(customise.isPlaying());

		MediaPlayer intro = player("musicPlayerIntro");
		sound.playIntroMusic();
		sound.stopIntroMusic();
		sound.playIntroMusic();
		assertTrue(intro.isPlaying());
	}
}
