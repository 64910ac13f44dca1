/*
 * Shows the world and level picker with a generated map preview and an animated, tinted dragon.
 * onCreate loads the save data, and four buttons move data.world and data.level within unlocked
 * limits. Each change calls switchMap, which asks WorldFactory for a World and wraps it in a Map
 * drawable. Map builds a hilly foreground path from a random generator seeded by the level and
 * fills it with tiled grass over a tiled sky. Start saves and launches Dragon, back saves and
 * finishes, and the customise music follows the lifecycle.
 */
package no.cylevia.android.dragon.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

import no.cylevia.android.dragon.R;
import no.cylevia.android.dragon.SaveData;
import no.cylevia.android.dragon.SoundTool;
import no.cylevia.android.dragon.World;
import no.cylevia.android.dragon.WorldFactory;

public class ShowWorld extends Activity {
	
	/**
	 * Loaded once in onCreate. The button listeners change its world and level fields in place.
	 */
	SaveData.DragonData data;
	
	/**
	 * Screen size read at creation. Map scales the terrain to width and uses height to shift it
	 * down.
	 */
	float width;
	float height;

	ImageView mapImage;
	TextView worldName;
	TextView levelNum;
	Button start;
	Button prevWorld;
	Button nextWorld;
	Button prevLevel;
	Button nextLevel;
	
	World world;
	/**
	 * Replaced each time a Map is built.
	 */
	Matrix matrix;
	/**
	 * Re-seeded from the level's seed each time a Map is built, and consumed by createFgHeights.
	 */
	Random levelRandom;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Some housekeeping.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		
		data = SaveData.getInstance(getApplicationContext()).load();
		setContentView(R.layout.worldmap);
		mapImage = (ImageView) findViewById(R.id.MapImage);
		worldName = (TextView) findViewById(R.id.WorldName);
		levelNum = (TextView) findViewById(R.id.LevelNumber);
		
		prevWorld = (Button) findViewById(R.id.PreviousWorld);
		prevWorld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Changing world always resets the level to 0.
				if(data.world > 0) {
					data.world--;
					data.level = 0;
					switchMap();
				}
			}
		});
		
		nextWorld = (Button) findViewById(R.id.NextWorld);
		nextWorld.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Moving forward needs the world to be both unlocked (maxWorld) and existing
				// (LAST_WORLD).
				if(data.world < data.maxWorld && data.world < WorldFactory.LAST_WORLD) {
					data.world++;
					data.level = 0;
					switchMap();
				}
			}
		});
		
		prevLevel = (Button) findViewById(R.id.PreviousLevel);
		prevLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(data.level > 0) {
					data.level--;
					switchMap();
				}
			}
		});
		
		nextLevel = (Button) findViewById(R.id.NextLevel);
		nextLevel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any level up to LAST_LEVEL_PER_WORLD is open in worlds before maxWorld. In
				// maxWorld itself the level can only go up to maxLevel. For example, with world 2,
				// maxWorld 2 and maxLevel 3, level 3 cannot advance.
				if(data.level < WorldFactory.LAST_LEVEL_PER_WORLD && (data.world < data.maxWorld || data.level < data.maxLevel)) {
					data.level++;
					switchMap();
				}
			}
		});
		
		start = (Button) findViewById(R.id.StartButton);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves before launching Dragon and does not finish, so this map stays underneath
				// the game.
				SaveData.getInstance(getApplicationContext()).save();
				startActivity(new Intent(getApplicationContext(), Dragon.class));
			}
		});
		
		// Builds the first map from the loaded selection once every view has been found.
		switchMap();
	}
	
	/**
	 * Swaps out and replaces the current map with a new one depending on user navigation.
	 */
	private void switchMap() {
		// data.world indexes the worldNames array, so it must stay below that array's length.
		worldName.setText(getResources().getStringArray(R.array.worldNames)[data.world]);
		// Shown as a one-based number: a stored level of 0 reads as "1".
		levelNum.setText("" + (data.level + 1));
		world = WorldFactory.getWorld(data.world, data.level, width, height);
		mapImage.setImageDrawable(new Map(world));
	}
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus change, gained or lost, so the background is reset and the
		// animation is restarted each time. The animation is started here rather than in onCreate
		// because frame animations need an attached window.
		ImageView img = (ImageView) findViewById(R.id.DragonAnim);
		img.setBackgroundResource(R.drawable.dragonanim);
		AnimationDrawable frameAnimation = (AnimationDrawable) img.getBackground();
		// LightingColorFilter multiplies each pixel by the saved dragon color and adds 1, which
		// tints the frames.
		frameAnimation.setColorFilter(new LightingColorFilter(SaveData.getInstance(getApplicationContext()).load().color, 1));
		frameAnimation.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SoundTool.getInstance(getApplicationContext()).pauseCustomiseMusic();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SoundTool.getInstance(getApplicationContext()).stopCustomiseMusic();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		SoundTool.getInstance(getApplicationContext()).playCustomiseMusic();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back saves the selection and finishes without starting any other activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SaveData.getInstance(getApplicationContext()).save();
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Drawable that paints the tiled sky over the whole canvas and the grass-filled terrain path
	 * on top. The path and paints are built once, in the constructor.
	 */
	private class Map extends Drawable {

		Paint skyPaint = new Paint();
		Paint grassPaint = new Paint();

		Path fgPath = new Path();

		RectF mapBounds = new RectF();
		Bitmap skyBitmap;
		private BitmapShader skyBitmapShader;
		Bitmap grassBitmap;
		private BitmapShader grassBitmapShader;

		public Map(World world) {
			// Seeding from levelSeed gives the same terrain every time the same level is shown.
			levelRandom = new Random(world.levelSeed);

			createFgPath();
			fgPath.computeBounds(mapBounds, false);
			matrix = new Matrix();
			// Scales both axes uniformly so the path's width matches the screen. For example, a
			// path 2000 wide on an 800-wide screen is scaled by 0.4.
			matrix.setScale(width/mapBounds.width(), width/mapBounds.width());
			fgPath.transform(matrix);
			// The bounds are recomputed after scaling so the offset uses the scaled height,
			// shifting the path down by the screen height minus that height.
			fgPath.computeBounds(mapBounds, false);
			fgPath.offset(0, height-mapBounds.height());

			skyBitmap = BitmapFactory.decodeResource(getResources(), world.sky);
			skyBitmapShader = new BitmapShader(skyBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			skyPaint.setShader(skyBitmapShader);

			grassBitmap = BitmapFactory.decodeResource(getResources(), world.fg);
			grassBitmapShader = new BitmapShader(grassBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			grassPaint.setShader(grassBitmapShader);
		}

		void createFgPath() {
			float[] fgHeights = createFgHeights();
			fgPath.reset();

			fgPath.moveTo(0, fgHeights[0]);
			// Steps by two, using each even point as the quadratic control point and the next odd
			// point as the curve's end. x is the point index times xDelta.
			for (int i = 0; i < world.numFgPoints; i += 2) {
				fgPath.quadTo(i * world.xDelta, fgHeights[i], (i + 1) * world.xDelta, fgHeights[i + 1]);
			}
			fgPath.close();
		}

		private float[] createFgHeights() {
			float[] fgHeights = new float[world.numFgPoints];

			for (int i = 0; i < world.numFgPoints; i++) {
				// Points within one screen width of either end are pinned to pathMaxHeight, so
				// both ends are flat. For example, with xDelta 50, width 800 and 100 points,
				// points 0 to 16 and 84 to 99 are pinned. Point 0 is always pinned, so fgHeights[i
				// - 1] below always exists.
				if (i * world.xDelta <= width|| i * world.xDelta >= world.xDelta * world.numFgPoints - width) {
					fgHeights[i] = world.pathMaxHeight;
				} else {
					// Random walk: each step moves the height by up to yDelta up or down from the
					// previous point.
					fgHeights[i] = fgHeights[i - 1] + (levelRandom.nextBoolean() ? levelRandom.nextFloat() * world.yDelta : -levelRandom.nextFloat() * world.yDelta);
					// Redraws the step until the height lies within 0 to pathMaxHeight.
					while (fgHeights[i] > world.pathMaxHeight|| fgHeights[i] < 0) {
						fgHeights[i] = fgHeights[i - 1] + (levelRandom.nextBoolean() ? levelRandom.nextFloat() * world.yDelta : -levelRandom.nextFloat() * world.yDelta);
					}
				}
			}
			return fgHeights;
		}

		@Override
		public void draw(Canvas canvas) {
			// drawPaint covers the whole canvas with the tiled sky before the terrain is filled on
			// top.
			canvas.drawPaint(skyPaint);
			canvas.drawPath(fgPath, grassPaint);
		}

		@Override
		public int getOpacity() {
			// Reports opaque because the sky paint covers every pixel.
			return PixelFormat.OPAQUE;
		}

		/**
		 * Alpha and color filter requests are ignored, so the paints never change after
		 * construction.
		 */
		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

	}
	
}
