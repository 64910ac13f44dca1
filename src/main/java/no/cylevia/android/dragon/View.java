/*
 * Renders one game frame per onDraw call from a shared Model. While the model is uninitialized,
 * not running or over, it shows only a status message; otherwise it advances the model, then
 * paints back to front: sky, terrain paths, targets, traps, enemies, bonuses, touch buttons, the
 * level-end line, optional debug text, weather, the player and the HUD, and finally calls
 * updateAfterDraw. A GameThread built from the surface holder and this view is started in
 * surfaceCreated and joined in surfaceDestroyed. HUD text goes through reused static builders and
 * one shared char buffer, so the draw helpers must not run on two threads at once.
 */
package no.cylevia.android.dragon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View extends SurfaceView implements SurfaceHolder.Callback {
	protected GameThread thread;

	/**
	 * Every text helper copies its builder into this one 100-char array before drawing, so each
	 * label must stay within 100 characters.
	 */
	static final char[] charBuf = new char[100];

	/**
	 * One builder per HUD label, cleared with setLength(0) and refilled each frame, so drawing
	 * text does not build new strings.
	 */
	static final StringBuilder distancesb = new StringBuilder(100);
	static final StringBuilder speedsb = new StringBuilder(100);
	static final StringBuilder levelsb = new StringBuilder(100);
	static final StringBuilder starssb = new StringBuilder(100);
	static final StringBuilder altitudesb = new StringBuilder(100);

    private Model model;

	public View(Context appContext, Model model) {
		super(appContext);
        this.model = model;
        init();
    }

	/**
	 * Only creates the thread here; it is started later in surfaceCreated, once the surface
	 * exists.
	 */
	private void init() {
		getHolder().addCallback(this);
		thread = new GameThread(getHolder(), this);
		setFocusable(true);
        setKeepScreenOn(true);
    }


	@Override
	protected void onDraw(Canvas canvas) {

        // Checks go in order initialized, running, gameOver, and the first that matches wins; each
        // paints a nearly transparent black fill, centres its text and returns before
        // model.update, so the game does not advance on these screens.
        if (!model.initialized) {
            canvas.drawColor(0x05000000);
            model.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Initializing...", getWidth() / 2, getHeight() / 3, model.textPaint);
            return;
        } else if (!model.running) {
            canvas.drawColor(0x05000000);
            model.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("Loading level...", getWidth() / 2, getHeight() / 2, model.textPaint);
            return;
        } else if (model.gameOver) {
            canvas.drawColor(0x05000000);
            model.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("GAME OVER", getWidth() / 2, getHeight() / 2, model.textPaint);
            return;
        }

        // The model is updated before anything is drawn, so every object this frame is placed from
        // the same state; updateAfterDraw at the end closes the frame.
        model.update();

        canvas.drawPaint(model.weather.getSkyPaint());

        canvas.drawPath(model.bgPath, model.weather.getBgPathPaint());
        canvas.drawPath(model.topPath, model.weather.getTopPathPaint());
		canvas.drawPath(model.fgPath, model.weather.getFgPathPaint());

        drawTargets(canvas);
        drawTraps(canvas);
        drawEnemies(canvas);
        drawBonuses(canvas);
        drawControls(canvas);

        // Vertical line marking the level end: x = totalLevelWidth - worldTotalX + xOffset + width
        // of player frame 0, e.g. 5000 - 4800 + 100 + 64 = 364, moving left as worldTotalX grows.
        canvas.drawLine(model.totalLevelWidth - model.worldTotalX + model.xOffset + model.playerFrames[0].getWidth(), 0,
                model.totalLevelWidth - model.worldTotalX + model.xOffset + model.playerFrames[0].getWidth(), model.height, model.linePaint);

        if (model.debug) {
            drawDistance(canvas);
            drawAltitude(canvas);
            drawSpeed(canvas);
            drawSliding(canvas);
        }

        // Weather is drawn before the player, so the player appears over the weather effects.
        model.weather.drawWeather(canvas);
        drawPlayer(canvas);

        // The status screens switch the shared textPaint to CENTER, so the HUD text anchored at x
        // = 0 needs LEFT set again.
        model.textPaint.setTextAlign(Paint.Align.LEFT);
        drawEnergy(canvas);
        drawLevel(canvas);
        drawStars(canvas);

        model.updateAfterDraw();
	}

	/**
	 * Both buttons sit in the bottom corners; each is tinted with buttonFilter when its flag is
	 * set and with buttonFilterPressed when it is not.
	 */
	private void drawControls(Canvas canvas) {

        //Left button
		if (model.accelerating)
			model.tintPaint.setColorFilter(model.buttonFilter);
		else
			model.tintPaint.setColorFilter(model.buttonFilterPressed);
		canvas.drawBitmap(model.button, 0, model.height - model.button.getHeight(), model.tintPaint);

        //Right button, only shown while accelerating
		if (model.accelerating) {
			if (model.jumpingGliding)
				model.tintPaint.setColorFilter(model.buttonFilter);
			else
				model.tintPaint.setColorFilter(model.buttonFilterPressed);

			canvas.drawBitmap(model.button, model.width - model.button.getWidth(), model.height - model.button.getHeight(), model.tintPaint);
		}
	}

	/**
	 * Centred horizontally on xOffset; world y maps to screen as -pathMaxHeight + height + y,
	 * minus the frame height so the bitmap's bottom rests on that point, e.g. -1000 + 720 + 900 -
	 * 80 = 540 as its top when playerDelta is 0.
	 */
	private void drawPlayer(Canvas canvas) {
		model.tintPaint.setColorFilter(model.weather.getPlayerFilter(model.playerFilter));
		canvas.drawBitmap(model.playerFrames[model.currentFrame],
                model.xOffset - model.playerFrames[model.currentFrame].getWidth() / 2,
                -model.pathMaxHeight + model.height + (model.position.getY()) - model.playerFrames[model.currentFrame].getHeight() + model.playerDelta,
                model.tintPaint);

        // The debug outline uses the same vertical mapping but without playerDelta.
        if (model.debug)
            canvas.drawRect(model.dragonRect.left,
                    -model.pathMaxHeight + model.height + model.dragonRect.top,
                    model.dragonRect.right,
                    -model.pathMaxHeight + model.height + model.dragonRect.bottom,
                    model.textPaint);
	}

	private void drawTargets(Canvas canvas) {
		model.tintPaint.setColorFilter(model.weather.getTargetFilter());
		for (Target target : model.targets) {
            // Drawn only if visible and the left edge (screen x minus half the frame width) lies
            // left of pathX + width; objects far to the right are skipped, while ones that have
            // scrolled off to the left still pass.
            if ((model.pathX + model.width > model.xOffset + target.xPos - model.worldTotalX - model.targetFrames[target.type].getWidth() / 2) && target.visible) {

                // save and restore keep this translate and rotate from carrying over to the next
                // object.
                canvas.save();
                //Move the canvas down by a fifth of the target height before rotating.
                canvas.translate(0.0f, model.targetFrames[target.type].getHeight() * 0.2f);
                // Rotates about the target's drawing point, which is the bitmap's top-left corner.
                canvas.rotate(target.degrees,
                        model.xOffset + target.xPos - model.worldTotalX,
                        -model.pathMaxHeight + model.height + target.yPos + model.playerDelta);
				canvas.drawBitmap(model.targetFrames[target.type],
                        model.xOffset + target.xPos - model.worldTotalX,
                        -model.pathMaxHeight + model.height  + target.yPos + model.playerDelta,
                        model.tintPaint);

                if (model.debug)
                    canvas.drawCircle(model.xOffset + target.xPos - model.worldTotalX,
                            -model.pathMaxHeight + model.height + target.yPos + model.playerDelta,
                            10,
                            model.textPaint);

				canvas.restore();
			}
		}
	}

	private void drawTraps(Canvas canvas) {
		model.tintPaint.setColorFilter(model.weather.getTargetFilter());
		for (Trap trap : model.traps) {
			// Same test and placement as targets, but traps have no visible flag, so every trap in
			// range is drawn.
			if ((model.pathX + model.width > model.xOffset + trap.xPos - model.worldTotalX - model.trapFrames[trap.type].getWidth() / 2)) {

				canvas.save();
				canvas.translate(0.0f, model.trapFrames[trap.type].getHeight() * 0.2f);
				canvas.rotate(trap.degrees, model.xOffset + trap.xPos - model.worldTotalX,
                        -model.pathMaxHeight + model.height + trap.yPos + model.playerDelta);
				canvas.drawBitmap(model.trapFrames[trap.type], model.xOffset + trap.xPos - model.worldTotalX,
                        -model.pathMaxHeight + model.height + trap.yPos + model.playerDelta, model.tintPaint);

                if (model.debug)
                    canvas.drawCircle(model.xOffset + trap.xPos - model.worldTotalX,
                            -model.pathMaxHeight + model.height + trap.yPos + model.playerDelta,
                            10,
                            model.textPaint);

                canvas.restore();
			}
		}
	}

	private void drawEnemies(Canvas canvas) {
		for(Enemy enemy : model.enemies) {
			// Culls with a third of the frame width, matching the draw offset below; enemy.update
			// runs only for enemies that pass, so those out of range do not animate.
			if ((model.pathX + model.width > model.xOffset + enemy.xPos - model.worldTotalX - model.enemyFrames[enemy.type][enemy.currentFrame].getWidth() / 3)) {

				enemy.update();

				// Each enemy's own filter is passed through the weather, so its tint can differ
				// from the shared target tint.
				model.tintPaint.setColorFilter(model.weather.getTargetFilter(enemy.filter));
				canvas.drawBitmap(model.enemyFrames[enemy.type][enemy.currentFrame],
                        model.xOffset + enemy.xPos - model.worldTotalX - model.enemyFrames[enemy.type][enemy.currentFrame].getWidth() / 3,
                        -model.pathMaxHeight + model.height + enemy.yPos + model.playerDelta - model.enemyFrames[enemy.type][enemy.currentFrame].getHeight() / 2,
                        model.tintPaint);

                if (model.debug)
                    canvas.drawCircle(model.xOffset + enemy.xPos - model.worldTotalX,
                            -model.pathMaxHeight + model.height + enemy.yPos + model.playerDelta,
                            10,
                            model.textPaint);
            }
		}
	}

	private void drawBonuses(Canvas canvas) {
		for(Bonus bonus : model.bonuses) {
			// Bonuses are centred on their position on both axes, unlike targets and traps, which
			// are drawn from their top-left corner.
			if ((model.pathX + model.width > model.xOffset + bonus.xPos - model.worldTotalX - model.bonusFrames[bonus.type][bonus.currentFrame].getWidth() / 2) && (bonus.visible)) {
				//Advance the bonus animation before drawing it
				bonus.update();

				model.tintPaint.setColorFilter(model.weather.getTargetFilter(bonus.filter));
				canvas.drawBitmap(model.bonusFrames[bonus.type][bonus.currentFrame],
                        model.xOffset + bonus.xPos - model.worldTotalX - model.bonusFrames[bonus.type][bonus.currentFrame].getWidth() / 2,
                        -model.pathMaxHeight + model.height + bonus.yPos + model.playerDelta - model.bonusFrames[bonus.type][bonus.currentFrame].getHeight() / 2,
                        model.tintPaint);

				if (model.debug)
					canvas.drawCircle(model.xOffset + bonus.xPos - model.worldTotalX,
                            -model.pathMaxHeight + model.height + bonus.yPos + model.playerDelta,
                            10,
                            model.textPaint);
			}
		}
	}

	/* Callback invoked when the surface dimensions change. */
	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be used.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // surfaceDestroyed sets thread to null, so a fresh thread is built when the surface comes
        // back; a Java Thread cannot be started twice.
        if (thread == null) {
            getHolder().addCallback(this);
            thread = new GameThread(getHolder(), this);
            setFocusable(true);
        }

        thread.setRunning(true);
		thread.start();
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer be touched.
	 * WARNING: after this method returns, the Surface/Canvas must never be touched again.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

        // join is retried until it returns without interruption, so the method returns only after
        // the thread has finished and the surface is no longer drawn to.
        boolean retry = true;
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
                thread = null;
			} catch (InterruptedException e) { }
		}
	}

	/**
	 * World and level are stored from 0 and shown from 1: world 0, level 2 reads "Level: 1 - 3".
	 */
	private void drawLevel(Canvas canvas) {
        levelsb.setLength(0);
        levelsb.append("Level: ");
       	levelsb.append(model.data.world + 1).append(" - ").append(model.data.level + 1);
        levelsb.getChars(0, levelsb.length(), charBuf, 0);
        canvas.drawText(charBuf, 0, levelsb.length(), 0, 40, model.textPaint);
	}

	private void drawStars(Canvas canvas) {
		// Clears the weather tint left on tintPaint, so the star icon is drawn in its own colours.
		model.tintPaint.setColorFilter(null);
		canvas.drawBitmap(model.bonusFrames[Bonus.BONUS_TYPE_STAR][0], 0, 40, model.tintPaint);

        starssb.setLength(0);
        // Shows stars already saved plus those collected in the current run, beside the icon at y
        // = 65.
        starssb.append(model.data.stars + model.starsCollected);
        starssb.getChars(0, starssb.length(), charBuf, 0);
        canvas.drawText(charBuf, 0, starssb.length(), model.bonusFrames[Bonus.BONUS_TYPE_STAR][0].getWidth(), 65, model.textPaint);
	}

	/**
	 * The bar's width is in proportion to remaining health, fading from green to red: maxHealth
	 * 100, damage 25 gives energyWidth 75, fade 191.25, colour (alpha 128, red 64, green 191, blue
	 * 0).
	 */
	private void drawEnergy(Canvas canvas) {
		float energyWidth = model.maxHealth - model.damage;
		float fade = 255.0f / model.maxHealth * energyWidth;

		model.leftPaint.setARGB(128, 255-(int) fade, (int) fade, 0);
		canvas.drawRect(0, 0, (model.width / model.maxHealth) * energyWidth, 20, model.leftPaint);
	}

	/**
	 * Debug lines stack upward from the bottom at 5, 25, 45 and 65 pixels above it.
	 */
	private void drawDistance(Canvas canvas) {
        distancesb.setLength(0);
        distancesb.append("Distance: ");
        distancesb.append(model.distance).append(" feet");
        distancesb.getChars(0, distancesb.length(), charBuf, 0);
        canvas.drawText(charBuf, 0, distancesb.length(), 0, getHeight() - 5, model.textPaint);
	}

	private void drawAltitude(Canvas canvas) {
        altitudesb.setLength(0);
		altitudesb.append("Altitude: ");
       	// Altitude is pathMaxHeight minus y, so a smaller y reads as higher.
       	altitudesb.append((int)(model.pathMaxHeight - model.position.getY())).append(" feet");
        altitudesb.getChars(0, altitudesb.length(), charBuf, 0);
		canvas.drawText(charBuf, 0, altitudesb.length(), 0, getHeight() - 25, model.textPaint);
	}

    private void drawSpeed(Canvas canvas) {
        speedsb.setLength(0);
        speedsb.append("Speed: ");
        speedsb.append((int) model.speed.getX()).append(" mph");
        speedsb.getChars(0, speedsb.length(), charBuf, 0);
        canvas.drawText(charBuf, 0, speedsb.length(), 0, getHeight() - 45, model.textPaint);
    }

    /**
     * Reuses speedsb, which drawSpeed has already finished with; the labels are appended with no
     * separator between them.
     */
    private void drawSliding(Canvas canvas) {
        speedsb.setLength(0);
        speedsb.append("Touch1: ");
        speedsb.append(model.accelerating);
		speedsb.append("Touch2: ");
		speedsb.append(model.jumpingGliding);
		speedsb.append("Ground: ");
		speedsb.append(model.touchingGround);
        speedsb.getChars(0, speedsb.length(), charBuf, 0);
        canvas.drawText(charBuf, 0, speedsb.length(), 0, getHeight() - 65, model.textPaint);
    }
}
