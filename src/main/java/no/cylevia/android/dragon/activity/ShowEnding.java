/*
 * Plays the closing slideshow, which advances one slide per tap, and then hands over to the world
 * map. onCreate sets up a full-screen landscape window and finds the ViewFlipper. Each touch-down
 * raises counter, flips to the next child and may start a slide animation chosen by
 * playAnimationFor. The shared SoundTool music follows the lifecycle: it plays on resume, pauses
 * on pause and stops on destroy. Both the back key and the last tap start ShowWorld and finish
 * this activity.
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

public class ShowEnding extends Activity {
	/**
	 * Number of frames in the slide.
	 */
	public static final int LAST_FRAME = 14;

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
		// Some housekeeping.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title request above and these flags must come before setContentView, because Android
		// rejects requestWindowFeature once content has been set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.ending);
		// The ending layout uses the same IntroFlipper id that ShowIntro looks up.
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
	 * Back skips the rest of the slideshow by starting ShowWorld and finishing, so this activity
	 * does not stay on the back stack. Returning true consumes the key, and other keys keep the
	 * default handling.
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
			// counter counts taps, not the flipper's child index. With LAST_FRAME at 14, taps 1 to
			// 13 each flip once and tap 14 leaves for ShowWorld, so there are 13 flips in all.
			counter++;
			if (counter == LAST_FRAME) {
				startActivity(new Intent(getApplicationContext(), ShowWorld.class));
				finish();
			} else {
				flipper.showNext();
				playAnimationFor(flipper, counter);
			}
		} else {
			// Moves, ups and other non-down actions go to the default handler and do not advance
			// the slides.
			ret = super.onTouchEvent(event);
		}
		return ret;
	}

	/**
	 * Handle animation style at the corresponding keyframes.
	 */
	private void playAnimationFor(ViewFlipper flipper, int counter) {
		// Only the listed taps start an animation; taps such as 4, 6 and 8 change the slide
		// without one. The animation runs on the whole flipper after showNext, so it applies to
		// the slide just shown.
		switch (counter) {
		case 1:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		case 2:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
			break;
		case 3:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		case 5:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		case 7:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		case 9:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinright));
			break;
		case 10:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		case 11:
			flipper.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slideinleft));
			break;
		}
	}
}
