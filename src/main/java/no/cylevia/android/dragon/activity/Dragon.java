/*
 * Hosts the game screen. onCreate builds a Model from the display size and a View that draws it.
 * Touch events drive the model, and the lifecycle callbacks save the game and pause or stop the
 * sound loops and music. Customise is started for a result, and an OK result makes the model
 * reload its saved game.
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

import no.cylevia.android.dragon.Model;
import no.cylevia.android.dragon.SoundTool;
import no.cylevia.android.dragon.View;

public class Dragon extends Activity {
	Model model;
	View view;
	
	/**
	 * The request code that onActivityResult uses to recognise results from Customise.
	 */
	private static final int CUSTOMISE = 1337;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		float width = getWindowManager().getDefaultDisplay().getWidth();
		float height = getWindowManager().getDefaultDisplay().getHeight();
		
		model = new Model(this, width, height);
		view = new View(getApplicationContext(), model);
		
		setContentView(view);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stop = false;

		// The menu key opens the upgrade screen only when model.debug is set.
		if (keyCode == KeyEvent.KEYCODE_MENU && model.debug) {
			customiseDragon();
			stop = true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stop = true;
			finish();
		}
		if (stop)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	public void customiseDragon() {
		startActivityForResult(new Intent(getApplicationContext(), Customise.class), CUSTOMISE);
	}

	public void showEnding() {
		startActivity(new Intent(getApplicationContext(), ShowEnding.class));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads the model from saved data so it picks up the purchases Customise has just saved.
		if(requestCode == CUSTOMISE && resultCode == RESULT_OK) {
			model.loadGame();
		}
	}

	public boolean onTouchEvent(MotionEvent me) {
		// Yield control
		try {
			// Runs on the UI thread, so each touch event is held up by 5 ms.
			Thread.sleep(5L);
		} catch (InterruptedException e) {
		}

		int action = me.getAction();

		// Once the game is over, a down or move event ends the screen only after one second has
		// passed since gameEndTime. Within that second the event falls through to the next branch
		// and still accelerates.
		if (model.gameOver && (System.currentTimeMillis() - model.gameEndTime) > 1000.0d && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
			finish();
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			model.accelerate();
			// A second finger on the screen means jump, while a single finger ends any jump but
			// keeps accelerating.
			if (me.getPointerCount() > 1) {
				model.jump();
			} else {
				model.endJump();
			}
		} else if (action == MotionEvent.ACTION_UP) {
			model.endJump();
			model.decelerate();
		} else {
			return super.onTouchEvent(me);
		}
		return true;
	}
	
	protected void onPause() {
		// The game is saved before the sounds pause.
		model.saveGame();
		SoundTool.getInstance(getApplicationContext()).pauseWindLoop();
		SoundTool.getInstance(getApplicationContext()).pauseRainLoop();
		SoundTool.getInstance(getApplicationContext()).pauseMusic();
		super.onPause();
	}
	
	protected void onDestroy() {
		SoundTool.getInstance(getApplicationContext()).stopWindLoop();
		SoundTool.getInstance(getApplicationContext()).stopRainLoop();
		SoundTool.getInstance(getApplicationContext()).stopMusic();
		super.onDestroy();
	}
	
	protected void onResume() {
		SoundTool.getInstance(getApplicationContext()).playWindLoop();
		SoundTool.getInstance(getApplicationContext()).playMusic();
		super.onResume();
	}
	
}
