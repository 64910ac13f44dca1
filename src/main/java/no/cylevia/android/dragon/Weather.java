/*
 * Renders a weather effect and the four scrolling background layers of a scene. The constructor
 * decodes the sky, foreground, background and top bitmaps into repeating shaders. It then runs
 * initWeather, which loads the overlay for the chosen weather constant and binds every layer
 * shader to its paint. Each tick a caller runs update, which advances a frame counter and scrolls
 * rain or snow; the paint getters, filter getters and drawWeather then read that counter, so a
 * storm's lightning shows on frames 0 to 3 of each cycle. Paints, matrices and the matrixValues
 * scratch array are reused across calls rather than reallocated.
 */
package no.cylevia.android.dragon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

public class Weather {
	public static final int WEATHER_NORMAL = 0;
	public static final int WEATHER_STORM = 1;
	public static final int WEATHER_RAIN = 2;
	public static final int WEATHER_COLD = 3;
	public static final int WEATHER_HOT = 4;
	public static final int WEATHER_NIGHT = 5;
	public static final int WEATHER_FOG = 6;
	public static final int WEATHER_SNOW = 7;
	public static final int WEATHER_LAVA = 8;
	
	/**
	 * blackFilter multiplies every colour channel by zero and adds 1 to blue, so anything it
	 * paints becomes a near-black silhouette with its alpha kept; both filters are static and
	 * shared by all instances.
	 */
	public static ColorFilter whiteFilter = new LightingColorFilter(Color.WHITE, 1);
	public static ColorFilter blackFilter = new LightingColorFilter(Color.BLACK, 1);
	
	int currentWeather;
	/**
	 * Frame counter for the storm cycle; update wraps it to 0 once it passes
	 * currentWeatherNumFrames, so a storm with 500 frames repeats every 501 updates.
	 */
	int currentWeatherFrame;
	int currentWeatherNumFrames;
	Bitmap weatherBitmap;
	Bitmap overlayBitmap;
	Shader overlayBitmapShader;
	Matrix overlayMatrix;
	Paint colorPaint = new Paint();
	Paint overlayPaint = new Paint();
	/**
	 * Scratch array for Matrix.getValues, shared by update and the four layer update methods, so
	 * these must not run concurrently.
	 */
	float[] matrixValues = new float[9];
	private Bitmap skyBitmap;
	private Bitmap fgBitmap;
	private Bitmap bgBitmap;
	private Bitmap topBitmap;
	private Shader skyBitmapShader;
	private Shader fgBitmapShader;
	private Shader bgBitmapShader;
	private Shader topBitmapShader;
	protected Paint fgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Paint topPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected Paint skyPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Matrix bgMatrix = new Matrix();
	private Matrix fgMatrix = new Matrix();
	private Matrix skyMatrix = new Matrix();
	private Matrix topMatrix = new Matrix();
	
	public Weather(Context context, float width, float height, int weather,
			int sky, int fg, int bg, int top) {
		// The layer shaders must exist before initWeather, whose last lines bind them to the
		// paints; with the calls reversed the paints would be bound to null shaders.
		createBitmapShaders(context, sky, fg, bg, top);
		initWeather(context, width, height, weather);
	}

	/**
	 * Switches weather without reloading the layer bitmaps; the old weather and overlay bitmaps
	 * are recycled first and the frame counter restarts at 0.
	 */
	public void initWeather(Context context, float width, float height, int weather) {
		if (weatherBitmap != null) {
			weatherBitmap.recycle();
		}
		if (overlayBitmap != null) {
			overlayBitmap.recycle();
		}
		
		currentWeatherFrame = 0;
		currentWeather = weather;
		
		switch (weather) {
		case WEATHER_NORMAL:
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_STORM:
			// Of the 500-frame storm cycle, frames 0 to 3 carry the lightning flash and the
			// remaining frames stay darkened.
			currentWeatherNumFrames = 500;
			weatherBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.lightningstorm);
			
			overlayMatrix = new Matrix();
			overlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rain);
			// The overlay tiles in both directions, so update can scroll it just by shifting the
			// shader's local matrix, without redrawing the bitmap.
			overlayBitmapShader = 
				new BitmapShader(overlayBitmap,
						Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			// A fresh identity matrix makes the overlay start at zero offset each time this
			// weather is chosen.
			overlayBitmapShader.setLocalMatrix(overlayMatrix);
			overlayPaint.setShader(overlayBitmapShader);
			SoundTool.getInstance(context.getApplicationContext()).playRainLoop();
			break;
		case WEATHER_RAIN:
			currentWeatherNumFrames = 1;
			overlayMatrix = new Matrix();
			overlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rain);
			overlayBitmapShader = 
				new BitmapShader(overlayBitmap,
						Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			overlayBitmapShader.setLocalMatrix(overlayMatrix);
			overlayPaint.setShader(overlayBitmapShader);
			SoundTool.getInstance(context.getApplicationContext()).playRainLoop();
			break;
		case WEATHER_COLD:
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_HOT:
			// The sun gradient is centred at (width, 0) and uses height as its radius.
			// RadialGradient rejects a radius that is not positive.
			overlayBitmapShader = new RadialGradient(width, 0, height,
					context.getResources().getColor(R.color.suncolorstart),
					context.getResources().getColor(R.color.suncolorend),
					Shader.TileMode.CLAMP);
			// No overlay bitmap or matrix is loaded for this case, so update never scrolls the
			// sun; drawWeather only fills the canvas with this gradient.
			overlayPaint.setShader(overlayBitmapShader);
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_NIGHT:
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_FOG:
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_LAVA:
			currentWeatherNumFrames = 1;
			break;
		case WEATHER_SNOW:
			currentWeatherNumFrames = 1;
			overlayMatrix = new Matrix();
			overlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.snows);
			overlayBitmapShader = 
				new BitmapShader(overlayBitmap,
						Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT);
			overlayBitmapShader.setLocalMatrix(overlayMatrix);
			overlayPaint.setShader(overlayBitmapShader);
			break;
		}
		// Because the layer shaders are bound here, shaders replaced later by createBitmapShaders
		// reach the paints only when initWeather runs again.
		skyPaint.setShader(skyBitmapShader);
		fgPaint.setShader(fgBitmapShader);
		bgPaint.setShader(bgBitmapShader);
		topPaint.setShader(topBitmapShader);
	}
	
	public void update(float xDelta, float yDelta) {
		// With one frame the counter alternates 0, 1, 0, 1; only the storm branches act on its
		// value.
		currentWeatherFrame++;
		if (currentWeatherFrame > currentWeatherNumFrames) {
			currentWeatherFrame = 0;
		}
		
		// Scroll the rain/snow overlay, wrapping it around its bitmap size
		if (currentWeather == WEATHER_RAIN || currentWeather == WEATHER_SNOW || currentWeather == WEATHER_STORM) {
			// Reads the shader's current offset back into overlayMatrix, which holds only a
			// translation, so each preTranslate below just adds to that offset.
			overlayBitmapShader.getLocalMatrix(overlayMatrix);
			overlayMatrix.getValues(matrixValues);
			
			// Wraps by one tile once the offset has moved a full bitmap width left or height down;
			// the pattern repeats, so the jump is invisible and the offset stays bounded. Example:
			// width 256 and x offset -258 becomes -2 before this frame's move.
			if (matrixValues[Matrix.MTRANS_X] <= -overlayBitmap.getWidth()) {
				overlayMatrix.preTranslate(overlayBitmap.getWidth(), 0);
			}
			if (matrixValues[Matrix.MTRANS_Y] >= overlayBitmap.getHeight()) {
				overlayMatrix.preTranslate(0.0f, -overlayBitmap.getHeight());
			}
			// Rain drifts 5 pixels left and 5 down per update and snow 3 left and 1 down, each
			// minus the deltas passed in by the caller.
			if (currentWeather == WEATHER_RAIN || currentWeather == WEATHER_STORM) {
				overlayMatrix.preTranslate(-5.0f-xDelta, 5.0f-yDelta);
			} else if (currentWeather == WEATHER_SNOW) {
				overlayMatrix.preTranslate(-3.0f-xDelta, 1.0f-yDelta);
			}
			overlayBitmapShader.setLocalMatrix(overlayMatrix);
		}
		
	}

	
	public Paint getSkyPaint() {
		// Flash a lightning
		if (currentWeather == WEATHER_STORM) {
			// Frames 0 to 3 replace the sky with a flat colour; the returned colorPaint is shared,
			// so its colour holds only until the next call.
			switch (currentWeatherFrame) {
			case 0:
				colorPaint.setColor(0xffc0c0ff); // light blue
				return colorPaint;
			case 1:
				colorPaint.setColor(0xffffffff); // white flash
				return colorPaint;
			case 2:
				colorPaint.setColor(0xffc0c0ff); // light blue
				return colorPaint;
			case 3:
				colorPaint.setColor(0xff9090ff); // dark blue
				return colorPaint;

			default:
				break;
			}
		}
		
		return skyPaint;
	}



	/**
	 * Frames 0 and 2 apply blackFilter and frame 1 applies whiteFilter, while any later frame
	 * clears the filter; the filter stays set on fgPaint, so this must be called again after frame
	 * 2 or the last filter lingers.
	 */
	public Paint getFgPathPaint() {
		// Make the paint black in thunder effect
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				// Black start
				fgPaint.setColorFilter(blackFilter);
				break;
			case 1:
				// Flash white for lightning
				fgPaint.setColorFilter(whiteFilter);
				break;
			case 2:
				// Make ground dark again
				fgPaint.setColorFilter(blackFilter);
				break;
			default:
				// Finished thunder
				fgPaint.setColorFilter(null);
				break;
			}
		}
		
		return fgPaint;
	}


	/**
	 * Same frame schedule as getFgPathPaint, applied to bgPaint.
	 */
	public Paint getBgPathPaint() {
		// Make the small objects black in thunder effect
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				// Black start
				bgPaint.setColorFilter(blackFilter);
				break;
			case 1:
				// White flash
				bgPaint.setColorFilter(whiteFilter);
				break;
			case 2:
				// Black end
				bgPaint.setColorFilter(blackFilter);
				break;
			default:
				bgPaint.setColorFilter(null);
				break;
			}
		}
		
		return bgPaint;
	}


	/**
	 * Same frame schedule as getFgPathPaint, applied to topPaint.
	 */
	public Paint getTopPathPaint() {
		// Make the small objects black in thunder effect
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				// Black start
				topPaint.setColorFilter(blackFilter);
				break;
			case 1:
				// White flash
				topPaint.setColorFilter(whiteFilter);
				break;
			case 2:
				// Black end
				topPaint.setColorFilter(blackFilter);
				break;
			default:
				topPaint.setColorFilter(null);
				break;
			}		
		}
		
		return topPaint;
	}

	/**
	 * Frames 0 to 2 of a storm override the caller's filter; otherwise the filter passed in, which
	 * may be null, is returned unchanged.
	 */
	public ColorFilter getPlayerFilter(LightingColorFilter playerFilter) {
		// Make the player black in thunder effect
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				return blackFilter;
			case 1:
				return whiteFilter;
			case 2:
				return blackFilter;
			}
		}
		
		return playerFilter;
	}

	/**
	 * Behaves like getTargetFilter(ColorFilter) with null as the fallback, so outside the flash
	 * the targets draw unfiltered.
	 */
	public ColorFilter getTargetFilter() {
		// Make targets black
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				return blackFilter;
			case 1:
				return whiteFilter;
			case 2:
				return blackFilter;
			}
		}
		
		return null;
	}


	public ColorFilter getTargetFilter(ColorFilter targetFilter) {
		// Make the targets black in thunder effect
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			case 0:
				return blackFilter;
			case 1:
				return whiteFilter;
			case 2:
				return blackFilter;
			}
		}
		
		return targetFilter;
	}

	public void playWeatherSound(Context context) {
		// Thunder plays on frame 0 only, so calling this once per update sounds it once per storm
		// cycle.
		if (currentWeather == WEATHER_STORM && currentWeatherFrame == 0) {
			SoundTool.getInstance(context.getApplicationContext()).playSound(SoundTool.SOUND_THUNDER);
		}
	}

	public void drawWeather(Canvas canvas) {
		// Draw Lightning
		if (currentWeather == WEATHER_STORM) {
			switch (currentWeatherFrame) {
			// random lightning draws
			case 2:
				// Two bolts are drawn at random x positions across the canvas width, then each
				// further bolt is added with probability one half, giving three bolts per frame on
				// average.
				canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				while (Math.random() > 0.5) {
					canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				}
				break;
			case 3:
				canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				while (Math.random() > 0.5) {
					canvas.drawBitmap(weatherBitmap, (float)Math.random() * canvas.getWidth(), 0, null);
				}
				break;
			}
			
			// After the flash, frames 4 to 500 stay darkened, beneath the rain overlay drawn next.
			if (currentWeatherFrame > 3) {
				canvas.drawColor(0x80000000); // Dark screen overlay so we can see black and white draws...
			}
			
			// *** Draw rain ***
			canvas.drawPaint(overlayPaint);
		} else if (currentWeather == WEATHER_HOT) {
			canvas.drawPaint(overlayPaint); // SUN! :D
		} else if (currentWeather == WEATHER_LAVA) {
			// Lava draws no overlay
		} else if (currentWeather == WEATHER_COLD) {
			canvas.drawColor(0x808080ff); // Make it more snowdrift
		} else if (currentWeather == WEATHER_NIGHT) {
			canvas.drawColor(0x80000000); // Make it more darker
		} else if (currentWeather == WEATHER_FOG) {
			canvas.drawColor(0x80ffffff); // more whiteout
		} else if (currentWeather == WEATHER_RAIN) {
			canvas.drawColor(0x80808080); // Grey tint
			canvas.drawPaint(overlayPaint);
		} else if (currentWeather == WEATHER_SNOW) {
			canvas.drawColor(0x808080ff); // Make it snow grey
			canvas.drawPaint(overlayPaint);
		}
	}

	/**
	 * Recycles any previous layer bitmaps before decoding the four resource IDs; each new shader
	 * reuses its persistent matrix, so a replaced layer keeps the scroll offset that matrix last
	 * held.
	 */
	void createBitmapShaders(Context context, int sky, int fg, int bg, int top) {
		if (skyBitmap != null) {
			skyBitmap.recycle();
		}
		if (fgBitmap != null) {
			fgBitmap.recycle();
		}
		if (bgBitmap != null) {
			bgBitmap.recycle();
		}
		if (topBitmap != null) {
			topBitmap.recycle();
		}
		
		skyBitmap = BitmapFactory.decodeResource(context.getResources(), sky);
		skyBitmapShader = new BitmapShader(skyBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		skyBitmapShader.setLocalMatrix(skyMatrix);
		
		fgBitmap = BitmapFactory.decodeResource(context.getResources(), fg);
		fgBitmapShader = new BitmapShader(fgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		fgBitmapShader.setLocalMatrix(fgMatrix);
		
		bgBitmap = BitmapFactory.decodeResource(context.getResources(), bg);
		bgBitmapShader = new BitmapShader(bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		bgBitmapShader.setLocalMatrix(bgMatrix);
		
		topBitmap = BitmapFactory.decodeResource(context.getResources(), top);
		topBitmapShader = new BitmapShader(topBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		topBitmapShader.setLocalMatrix(topMatrix);
	}

    /**
     * Scrolls the foreground by the given deltas. The x offset wraps by one bitmap width once it
     * reaches minus the width, for example -1030 becomes -6 for a 1024-wide bitmap; y has no wrap,
     * so a steady yDelta keeps shifting the layer.
     */
    void updateFgBitmap(float xDelta, float yDelta) {
    	fgBitmapShader.getLocalMatrix(fgMatrix);
		fgMatrix.getValues(matrixValues);
		if (matrixValues[Matrix.MTRANS_X] <= -fgBitmap.getWidth()) {
			fgMatrix.preTranslate(fgBitmap.getWidth(), 0);
		}
		fgMatrix.preTranslate(xDelta, yDelta);
		fgBitmapShader.setLocalMatrix(fgMatrix);
	}


	/**
	 * Same wrap-and-move scheme as updateFgBitmap, applied to the top layer.
	 */
	void updateTopBitmap(float xDelta, float yDelta) {
		topBitmapShader.getLocalMatrix(topMatrix);
		topMatrix.getValues(matrixValues);
		if (matrixValues[Matrix.MTRANS_X] <= -topBitmap.getWidth()) {
			topMatrix.preTranslate(topBitmap.getWidth(), 0);
		}
		topMatrix.preTranslate(xDelta, yDelta);
		topBitmapShader.setLocalMatrix(topMatrix);
	}


	/**
	 * Same wrap-and-move scheme as updateFgBitmap, applied to the background layer.
	 */
	void updateBgBitmap(float xDelta, float yDelta) {
		bgBitmapShader.getLocalMatrix(bgMatrix);
		bgMatrix.getValues(matrixValues);
		if (matrixValues[Matrix.MTRANS_X] <= -bgBitmap.getWidth()) {
			bgMatrix.preTranslate(bgBitmap.getWidth(), 0);
		}
		bgMatrix.preTranslate(xDelta, yDelta);
		bgBitmapShader.setLocalMatrix(bgMatrix);
	}


	/**
	 * Same wrap-and-move scheme as updateFgBitmap, applied to the sky layer.
	 */
	void updateSkyBitmap(float xDelta, float yDelta) {
		skyBitmapShader.getLocalMatrix(skyMatrix);
		skyMatrix.getValues(matrixValues);
		if (matrixValues[Matrix.MTRANS_X] <= -skyBitmap.getWidth()) {
			skyMatrix.preTranslate(skyBitmap.getWidth(), 0);
		}
		skyMatrix.preTranslate(xDelta, yDelta);
		skyBitmapShader.setLocalMatrix(skyMatrix);
	}
	
}
