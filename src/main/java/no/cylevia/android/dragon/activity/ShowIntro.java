/*
 * Plays the opening slideshow, which advances one slide per tap, and opens the Splash activity as
 * soon as it is created. Each touch-down raises counter, flips the ViewFlipper and may start an
 * animation chosen by playAnimationFor. When the last tap is reached, or back is pressed,
 * ShowWorld is started and this activity finishes. The shared SoundTool music plays on resume,
 * pauses on pause and stops on destroy, so it follows whichever of these slideshows is in front.
 */
package no.cylevia.android.dragon.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import no.cylevia.android.dragon.R;
import no.cylevia.android.dragon.SoundTool;
import no.cylevia.android.lib.Splash;

public class ShowIntro extends Activity {

	/**
	 * Number of frames in the slide.
	 */
	public static final int LAST_FRAME = 23;

	/**
	 * Variable for storing which frame we're on.
	 */
	int counter = 0;

	/**
	 * The view flipper supplies the storyboards for the slideshow's images. This
	 * makes use of the custom animations to show next frame.
	 */
	ViewFlipper flipper;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Splash is launched straight from onCreate, so it opens over the intro while the intro
		// still finishes setting up its own window and layout.
		startActivity(new Intent(getApplicationContext(), Splash.class));
		// Some housekeeping.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These settings, and the title request above, must precede setContentView, because
		// requestWindowFeature is rejected after content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.intro);
		flipper = (ViewFlipper) findViewById(R.id.IntroFlipper);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SoundTool.getInstance(getApplicationContext()).pauseIntroMusic();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoundTool.getInstance(getApplicationContext()).stopIntroMusic();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SoundTool.getInstance(getApplicationContext()).playIntroMusic();
	}

	/**
	 * Back skips the intro and goes straight to the world map. finish keeps the intro off the back
	 * stack, and returning true marks the key as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(getApplicationContext(), ShowWorld.class));
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;
		// If the touch event is a DOWN, that's what we use to trigger.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// With LAST_FRAME at 23, taps 1 to 22 each flip one slide and tap 23 leaves, so the
			// flipper advances 22 times from its first child.
			counter++;
			if (counter == LAST_FRAME) {
				startActivity(new Intent(getApplicationContext(), ShowWorld.class));
				finish();
			} else {
				flipper.showNext();
				playAnimationFor(flipper, counter);
			}
		} else {
			// Only ACTION_DOWN advances the slides; every other action gets the default handling.
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	/**
	 * Handle animation style at the corresponding keyframes.
	 */
	private void playAnimationFor(ViewFlipper flipper, int counter) {
		// Taps 5, 7 and 9 to 17 have no case, so those slides appear with no animation started
		// here. Tap 18 alone uses slideoutleft, while all the other cases alternate between the
		// slide-in animations.
		switch (counter) {
			case 1:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
				break;
			case 2:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
				break;
			case 3:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
				break;
			case 4:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
				break;
			case 6:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
				break;
			case 8:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
				break;
			case 18:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideoutleft));
				break;
			case 19:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
				break;
			case 20:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
				break;
			case 21:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
				break;
			case 22:
				flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
				break;
		}
	}
}
