/*
 * Runs the model of a side-scrolling dragon game. It builds three layered ground paths from seeded
 * random heights, places targets, traps, enemies and bonuses along the foreground path, and
 * advances the dragon's physics one step per update() call. The constructor loads save data and
 * calls initialize(), which decodes bitmaps on a background task and then calls initLevel().
 * initLevel() picks the world, reseeds the random streams, and starts a second background task
 * that builds Weather, the paths and the features, then sets running. update() scrolls, applies
 * forces and checks collisions; updateAfterDraw() removes the vertical shift that update() added
 * to the layers.
 */
package no.cylevia.android.dragon;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Random;

import no.cylevia.android.dragon.activity.Dragon;

public class Model {
	public static final float MIN_SPEED = 1f;
	public static final float MAX_AIR_SPEED = 50;
	/**
	 * Sizes the outer bonusFrames array, which is indexed by Bonus.BONUS_TYPE_STAR.
	 */
	private static final int NUM_BONUS_TYPES = 1;
	private static final int NUM_ENEMY_TYPES = 4;
	/**
	 * Forced by updatePlayerFrame whenever gravity.y exceeds BOOST_REQUIREMENT.
	 */
	private static final int DRAGON_SWOOPING_FRAME = 12;
	/**
	 * While falling with jump held, the animation advances until it reaches this frame and then
	 * holds it.
	 */
	private static final int DRAGON_GLIDING_FRAME = 2;
	public static final String TAG = "Dragon";
	/**
	 * Static, yet reassigned by every constructor from the screen height. For height 800 this
	 * gives 200 here and 20 for NORMAL_MAGNET_DISTANCE; the larger value applies while not
	 * accelerating.
	 */
	public static float CLING_MAGNET_DISTANCE;
	public static float NORMAL_MAGNET_DISTANCE;
	private Dragon dragon;

	protected float width;
	protected float height;
	protected boolean running = false;
	protected boolean initialized = false;
	/**
	 * Added to data.stars by advanceLevel when the level ends.
	 */
	int starsCollected = 0;
	/**
	 * Grows by the forward x travelled each update, because pathX is negative while advancing.
	 */
	public int distance = 0;
	/**
	 * Holds System.currentTimeMillis() from gameOver(); initLevel resets it to 0.
	 */
	public double gameEndTime = 0;

	/**
	 * Added to gravity.y on every airborne step, so falling speed grows linearly until the dragon
	 * lands.
	 */
	float GRAVITY = 1;
	/**
	 * Threshold for speed.y in updatePlayer (boost versus glide) and for gravity.y in
	 * updatePlayerFrame (swoop frame).
	 */
	float BOOST_REQUIREMENT = 10;
	/**
	 * Added to windResistance.x on every airborne step, so drag builds up the longer the dragon
	 * stays in the air.
	 */
	float WIND_RESISTANCE = -0.1f;

	/**
	 * Control-point y values, one per quadTo point, filled by the createXHeights methods. Their
	 * range is 0 to pathMaxHeight, and y grows downward.
	 */
	private float[] bgHeights;

	private float[] topHeights;
	private float[] fgHeights;
	protected Bitmap[] playerFrames;
	protected Bitmap[][] bonusFrames = new Bitmap[NUM_BONUS_TYPES][];
	protected Bitmap[] targetFrames;
	protected Bitmap[][] enemyFrames = new Bitmap[NUM_ENEMY_TYPES][];
	protected Bitmap[] trapFrames;
	protected Bitmap button;
	protected Weather weather;
	protected Bitmap[] weatherFrames;

	protected ArrayList<Target> targets = new ArrayList<Target>();
	protected ArrayList<Trap> traps = new ArrayList<Trap>();
	protected ArrayList<Enemy> enemies = new ArrayList<Enemy>();
	protected ArrayList<Bonus> bonuses = new ArrayList<Bonus>();
	LightingColorFilter playerFilter;
	LightingColorFilter buttonFilterPressed;
	LightingColorFilter buttonFilter;

	protected boolean touchingGround = true;
	protected int currentFrame = 0;
	protected long lastFrameTime = 0;
	public boolean debug = false;
	public boolean gameOver = false;

	/**
	 * damage counts upward toward maxHealth. It rises by one per update and by hits, falls when
	 * targets are eaten, and ends the game when it passes maxHealth.
	 */
	float maxHealth;
	float damage;
	/**
	 * Horizontal spacing of control points (xDelta) and the largest single height step (yDelta),
	 * both copied from the World.
	 */
	private float xDelta;
	private float yDelta;
	/**
	 * Last sample from pathMeasure in updatePathXY: coords is the position on the foreground curve
	 * and tangents its unit tangent.
	 */
	private float[] coords;
	protected float[] tangents;

	protected SaveData.DragonData data;

	/**
	 * Separate seeded streams, so draws for one kind of object do not shift the others.
	 * levelRandom drives both the heights and the feature placement.
	 */
	private Random levelRandom;
	private Random targetRandom;
	private Random enemyRandom;
	private Random bonusRandom;
	private Random trapRandom;

	private int numFgPoints;
	private int numTopPoints;
	private int numBgPoints;
	/**
	 * Largest ground y (the lowest ground) and the clamp for every height; paths are shifted up by
	 * pathMaxHeight - height so this y lands at the screen bottom.
	 */
	protected float pathMaxHeight;
	/**
	 * When the dragon's y goes above (below in value) this line, updateOvershoot shifts the view
	 * vertically.
	 */
	protected float topBorder = 0;

	protected World world;

	/**
	 * Given the foreground curve in createFgPath before close() and offset(), then sampled by
	 * updatePathXY and createTargetsEnemiesBonuses.
	 */
	private PathMeasure pathMeasure = new PathMeasure();

	/**
	 * speed is rebuilt each update as the sum of the force vectors below, which keep their values
	 * between updates.
	 */
	public Vector2d position = new Vector2d(0, 0);
	public Vector2d speed = new Vector2d(0, 0);
	public Vector2d playerInput = new Vector2d(0, 0);
	public Vector2d gravity = new Vector2d(0, 0);
	public Vector2d lift = new Vector2d(0, 0);
	public Vector2d constraint = new Vector2d(0, 0);
	public Vector2d windResistance = new Vector2d(0, 0);

	/**
	 * Parallax layers: fg moves at full step, top at half and bg at a quarter; the sky bitmap
	 * moves at a sixth.
	 */
	protected Path topPath;
	protected Path fgPath;
	protected Path bgPath;

	protected Paint linePaint;
	protected Paint textPaint;
	protected Paint leftPaint;
	protected Paint tintPaint;
	protected RectF dragonRect = new RectF();

	/**
	 * pathX is this step's x change along the foreground curve, negative when moving forward;
	 * pathY is the last sampled ground y.
	 */
	protected float pathX;
	protected float pathY;
	/**
	 * Smallest ground y (highest point) passed during this step; used as the floor for
	 * touchingGround and enforceConstraints.
	 */
	protected float top;
	protected float oldTop;
	protected float oldTangent;
	/**
	 * overshoot is this step's change in playerDelta; totalOvershoot is the running sum of those
	 * changes.
	 */
	protected float overshoot;
	protected float totalOvershoot;
	/**
	 * Set by jump() and cleared by endJump(); it switches lift, glide and boost on, and disables
	 * the ground magnet.
	 */
	public boolean jumpingGliding;

	/**
	 * Fixed screen x of the dragon, set to width / 10 in setupPlayerFrames. Features are drawn and
	 * hit-tested relative to it.
	 */
	protected float xOffset;

	/**
	 * Running sums of the upward and downward parts of overshoot.
	 */
	protected float totalPathYDeltaUp;
	protected float totalPathYDeltaDown;

	protected float worldYMod;
	/**
	 * Total x travelled along the path. Subtracting it from a feature's xPos converts the feature
	 * to screen x.
	 */
	protected float worldTotalX;

	/**
	 * totalLength is the arc length of the foreground curve. pathIterator is how far along it
	 * updatePathXY has sampled, and the level ends when it reaches totalLength. totalLevelWidth is
	 * the x of the curve's end.
	 */
	private float totalLength;
	private float pathIterator;
	protected float totalLevelWidth;

	public boolean accelerating = false;

	/**
	 * Chosen each update: CLING_MAGNET_DISTANCE when not accelerating, NORMAL_MAGNET_DISTANCE when
	 * accelerating.
	 */
	private float magnetDistance;

	/**
	 * playerDelta is how far the dragon is above topBorder; lastPlayerDelta is the previous step's
	 * value.
	 */
	protected float lastPlayerDelta;
	protected float playerDelta;

	/**
	 * Sets up containers and the static magnet distances, loads save data, then starts
	 * asynchronous loading; running turns true only at the end of initLevel's background task.
	 */
	public Model(Dragon dragon, float width, float height) {

		this.dragon = dragon;

		this.width = width;
		this.height = height;

		targets = new ArrayList<Target>();
		enemies = new ArrayList<Enemy>();
		bonuses = new ArrayList<Bonus>();
		traps = new ArrayList<Trap>();
		coords = new float[2];
		tangents = new float[2];

		topPath = new Path();
		fgPath = new Path();
		bgPath = new Path();

		linePaint = new Paint();
		textPaint = new Paint();
		leftPaint = new Paint();
		tintPaint = new Paint();

		totalLength = 0;
		pathIterator = 0;
		pathX = 0;
		pathY = 0;
		top = 0;
		oldTangent = 0;
		overshoot = 0;
		totalOvershoot = 0;

		totalPathYDeltaUp = 0;
		totalPathYDeltaDown = 0;

		worldYMod = 0;
		worldTotalX = 0;

		CLING_MAGNET_DISTANCE = height / 4;
		NORMAL_MAGNET_DISTANCE = height / 40;

		// Must come before initialize(), since initLevel reads data.world, data.level and the
		// energy fields.
		data = SaveData.getInstance(dragon.getApplicationContext()).load();
		initialize();
	}

	/**
	 * Steps along the foreground curve one unit of arc length at a time until the x travelled this
	 * step exceeds speed.x or the curve ends. pathX starts at 0 because oldOffset equals
	 * -coords[0]. For example, with coords[0] at 100 and speed.x 5, sampling stops once x passes
	 * 105, say at 105.8, so pathX is -5.8 and worldTotalX grows by 5.8. top starts at the previous
	 * pathY and keeps the minimum y seen.
	 */
	void updatePathXY() {
		float oldOffset = -coords[0];

		pathX = -coords[0] - oldOffset;
		top = pathY;

		while (pathX >= -speed.getX() && pathIterator < totalLength) {
			pathMeasure.getPosTan(pathIterator, coords, tangents);

			pathX = -coords[0] - oldOffset;
			pathY = coords[1];

			if (pathY < top) {
				top = pathY;
			}

			pathIterator += 1;
		}

		oldTop = top;
		oldTangent = tangents[1];

		worldTotalX -= pathX;
	}

	/**
	 * Each loop pass adds one quadratic curve with its control point at i*xDelta and its end at
	 * (i+1)*xDelta. numFgPoints must be even, because index i + 1 is read.
	 */
	void createFgPath() {
		createFgHeights();

		fgPath.reset();
		fgPath.moveTo(0, fgHeights[0]);
		for (int i = 0; i < numFgPoints; i += 2) {
			fgPath.quadTo(i * xDelta, fgHeights[i], (i + 1) * xDelta, fgHeights[i + 1]);
		}
		// Measured while the curve is still open, so totalLength covers only the ground line and
		// not the closing edge.
		pathMeasure.setPath(fgPath, false);
		totalLength = pathMeasure.getLength();

		fgPath.close();

		// Moves the path right by xOffset and up by pathMaxHeight - height. For example, with
		// pathMaxHeight 2000 and height 800, ground at y 2000 is drawn at y 800.
		fgPath.offset(xOffset, -(pathMaxHeight - height));

		float[] totalCoords = new float[2];

		// The end point of the measured curve gives totalLevelWidth; feature placement stays one
		// screen width inside it.
		pathMeasure.getPosTan(totalLength, totalCoords, new float[2]);

		totalLevelWidth = totalCoords[0];
	}

	/**
	 * Uses the same point count as fg but half the x spacing, so the top layer spans half the
	 * width and matches its half-speed scrolling.
	 */
	void createTopPath() {
		createTopHeights();

		topPath.reset();
		topPath.moveTo(0, topHeights[0]);
		for (int i = 0; i < numTopPoints; i += 2) {
			topPath.quadTo(i * xDelta / 2f, topHeights[i], (i + 1) * xDelta / 2f, topHeights[i + 1]);
		}
		topPath.close();
		topPath.offset(xOffset, -(pathMaxHeight - height));
	}

	/**
	 * Has a quarter of the fg points at full xDelta spacing, so it spans a quarter of the width,
	 * to match its quarter-speed scrolling.
	 */
	void createBgPath() {
		createBgHeights();

		bgPath.reset();
		bgPath.moveTo(0, bgHeights[0]);
		for (int i = 0; i < numBgPoints; i += 2) {
			bgPath.quadTo(i * xDelta, bgHeights[i], (i + 1) * xDelta, bgHeights[i + 1]);
		}
		bgPath.close();
		bgPath.offset(xOffset, -(pathMaxHeight - height));
	}

	/**
	 * The weather bitmaps receive the same shift as the path so they stay aligned. updateAfterDraw
	 * later subtracts the vertical part.
	 */
	void updateFgPath() {
		fgPath.offset(pathX, totalOvershoot);
		weather.updateFgBitmap(pathX, totalOvershoot);
	}

	void updateTopPath() {
		topPath.offset(pathX / 2f, totalOvershoot / 2f);
		weather.updateTopBitmap(pathX / 2f, totalOvershoot / 2f);
	}

	void updateBgPath() {
		bgPath.offset(pathX / 4f, totalOvershoot / 4f);
		weather.updateBgBitmap(pathX / 4f, totalOvershoot / 4f);
	}

	/**
	 * Decodes every bitmap on a background task, marks initialized, and then calls initLevel from
	 * that same task.
	 */
	void initialize() {
		initialized = false;
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				textPaint.setColor(Color.RED);
				textPaint.setTextSize(dragon.getResources().getDimension(R.dimen.textSize));
				textPaint.setShadowLayer(3, 3, 3, Color.BLACK);
				linePaint.setStyle(Paint.Style.STROKE);
				linePaint.setStrokeWidth(1);
				linePaint.setStrokeCap(Paint.Cap.ROUND);
				linePaint.setColor(Color.GREEN);

				// Must run before setupEnemyFrames, which mirrors playerFrames. It also sets
				// xOffset, which initLevel uses for the start position and the path offsets.
				setupPlayerFrames();

				setupTargetFrames();

				setupTrapFrames();

				setupBonusFrames();

				setupEnemyFrames();

				setupWeatherFrames();

				setupButton();

				initialized = true;

				initLevel();
				return null;
			}

		};
		task.execute();
	}

	private void setupWeatherFrames() {
		weatherFrames = new Bitmap[2];
		weatherFrames[0] = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(),
				R.drawable.lightningstorm);
		weatherFrames[1] = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(),
				R.drawable.lightningstorm);
	}

	/**
	 * Each typed array lists resource ids; getResourceId falls back to the given drawable for
	 * entries that hold no resource. Each TypedArray is recycled after use.
	 */
	private void setupEnemyFrames() {
		TypedArray batResources = dragon.getApplicationContext().getResources().obtainTypedArray(R.array.batFrames);
		enemyFrames[Enemy.ENEMY_TYPE_BATS] = new Bitmap[batResources.length()];
		for (int i = 0; i < batResources.length(); i++) {
			enemyFrames[Enemy.ENEMY_TYPE_BATS][i] = BitmapFactory.decodeResource(dragon.getResources(),
					batResources.getResourceId(i, R.drawable.bats01));
		}
		batResources.recycle();

		TypedArray eagleResources = dragon.getApplicationContext().getResources().obtainTypedArray(R.array.eagleFrames);
		enemyFrames[Enemy.ENEMY_TYPE_EAGLE] = new Bitmap[eagleResources.length()];
		for (int i = 0; i < eagleResources.length(); i++) {
			enemyFrames[Enemy.ENEMY_TYPE_EAGLE][i] = BitmapFactory.decodeResource(dragon.getResources(),
					eagleResources.getResourceId(i, R.drawable.eagle01));
		}
		eagleResources.recycle();

		TypedArray dragonResources = dragon.getApplicationContext().getResources()
				.obtainTypedArray(R.array.standingDragonFrames);
		enemyFrames[Enemy.ENEMY_TYPE_STANDING_DRAGON] = new Bitmap[dragonResources.length()];
		for (int i = 0; i < dragonResources.length(); i++) {
			enemyFrames[Enemy.ENEMY_TYPE_STANDING_DRAGON][i] = BitmapFactory.decodeResource(dragon
					.getApplicationContext().getResources(), dragonResources.getResourceId(i,
					R.drawable.standingdragon01));
		}
		dragonResources.recycle();

		// Mirrored player frames
		enemyFrames[Enemy.ENEMY_TYPE_ENEMY_DRAGON] = new Bitmap[playerFrames.length];
		Matrix matrix = new Matrix();
		// Scales x by -1, so createBitmap produces horizontally mirrored copies that face the
		// opposite way from the player.
		matrix.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
		for (int i = 0; i < playerFrames.length; i++) {
			enemyFrames[Enemy.ENEMY_TYPE_ENEMY_DRAGON][i] = Bitmap.createBitmap(playerFrames[i], 0, 0,
					playerFrames[i].getWidth(), playerFrames[i].getHeight(), matrix, false);
		}
	}

	private void setupTargetFrames() {
		TypedArray targetResources = dragon.getApplicationContext().getResources()
				.obtainTypedArray(R.array.targetFrames);
		targetFrames = new Bitmap[targetResources.length()];
		for (int i = 0; i < targetResources.length(); i++) {
			targetFrames[i] = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(),
					targetResources.getResourceId(i, R.drawable.targetpig));
		}
		targetResources.recycle();
	}

	private void setupTrapFrames() {
		TypedArray trapResources = dragon.getApplicationContext().getResources().obtainTypedArray(R.array.trapFrames);
		trapFrames = new Bitmap[trapResources.length()];
		for (int i = 0; i < trapResources.length(); i++) {
			trapFrames[i] = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(),
					trapResources.getResourceId(i, R.drawable.bats01));
		}
		trapResources.recycle();
	}

	private void setupBonusFrames() {
		TypedArray bonusResources = dragon.getApplicationContext().getResources().obtainTypedArray(R.array.starFrames);
		bonusFrames[Bonus.BONUS_TYPE_STAR] = new Bitmap[bonusResources.length()];
		for (int i = 0; i < bonusResources.length(); i++) {
			bonusFrames[Bonus.BONUS_TYPE_STAR][i] = BitmapFactory.decodeResource(dragon
					.getApplicationContext().getResources(), bonusResources.getResourceId(i, R.drawable.star01));
		}
		bonusResources.recycle();
	}

	private void setupPlayerFrames() {
		TypedArray playerResources = dragon.getApplicationContext().getResources()
				.obtainTypedArray(R.array.playerFrames);
		playerFrames = new Bitmap[playerResources.length()];
		for (int i = 0; i < playerResources.length(); i++) {
			playerFrames[i] = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(),
					playerResources.getResourceId(i, R.drawable.dragon01));
		}
		playerResources.recycle();
		// For example, a width of 1080 places the dragon at x 108.
		xOffset = width / 10;
	}

	private void setupButton() {
		button = BitmapFactory.decodeResource(dragon.getApplicationContext().getResources(), R.drawable.button);
	}

	/**
	 * Copies the World parameters and resets the per-level state. It must run after world is set
	 * and after xOffset is known.
	 */
	private void initializeVariables() {
		starsCollected = 0;
		numFgPoints = world.numFgPoints;
		numTopPoints = numFgPoints;
		numBgPoints = numFgPoints / 4;
		fgHeights = new float[numFgPoints];
		bgHeights = new float[numBgPoints];
		topHeights = new float[numTopPoints];
		xDelta = world.xDelta;
		yDelta = world.yDelta;
		pathMaxHeight = world.pathMaxHeight;
		// For example, pathMaxHeight 2000 and height 800 give topBorder 1600, half a screen above
		// the lowest ground.
		topBorder = pathMaxHeight - height / 2;

		totalLength = 0;
		pathIterator = 0;
		pathX = 0;
		pathY = pathMaxHeight;
		worldYMod = 0;

		accelerating = false;

		lastPlayerDelta = 0;
		playerDelta = 0;

		worldTotalX = 0;
		overshoot = 0;
		totalOvershoot = 0;

		// Health grows with the purchased start-energy level times its factor.
		maxHealth = data.start_energy + data.factor_start_energy * data.level_start_energy;
		damage = 0;

		// A starting x speed of 1 makes the first updatePathXY advance at once.
		speed.set(1, 0);
		position.set(xOffset, pathMaxHeight);
		coords[0] = 0;
		coords[1] = 0;
		tangents[0] = 0;
		tangents[1] = 0;
	}

	/**
	 * Points within the first screen width or the last half width stay at pathMaxHeight, so both
	 * ends are flat. This also means i = 0 is always flat, so the index i - 1 is valid. Other
	 * points take a random-walk step of up to 2*yDelta and are redrawn until they fall inside 0 to
	 * pathMaxHeight. Every redraw consumes levelRandom values, which shifts all later draws.
	 */
	private void createBgHeights() {
		for (int i = 0; i < numBgPoints; i++) {
			if (i * xDelta <= width || i * xDelta >= xDelta * numBgPoints - width / 2f) {
				bgHeights[i] = pathMaxHeight;
				continue;
			}
			bgHeights[i] = bgHeights[i - 1]
					+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta * 2 : -levelRandom.nextFloat()
							* yDelta * 2);
			while (bgHeights[i] > pathMaxHeight || bgHeights[i] < 0) {
				bgHeights[i] = bgHeights[i - 1]
						+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta * 2 : -levelRandom.nextFloat()
								* yDelta * 2);
			}
		}
	}

	/**
	 * Same scheme as the background, with steps up to yDelta and a flat final stretch one full
	 * screen width long.
	 */
	private void createFgHeights() {
		for (int i = 0; i < numFgPoints; i++) {
			if (i * xDelta <= width || i * xDelta >= xDelta * numFgPoints - width) {
				fgHeights[i] = pathMaxHeight;
				continue;
			}
			fgHeights[i] = fgHeights[i - 1]
					+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta : -levelRandom.nextFloat() * yDelta);
			while (fgHeights[i] > pathMaxHeight || fgHeights[i] < 0) {
				fgHeights[i] = fgHeights[i - 1]
						+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta : -levelRandom.nextFloat()
								* yDelta);
			}
		}
	}

	/**
	 * Same scheme at half x spacing, with steps up to 4*yDelta, making the roughest of the three
	 * layers.
	 */
	private void createTopHeights() {
		for (int i = 0; i < numTopPoints; i++) {
			if (i * xDelta / 2f <= width || i * xDelta / 2f >= xDelta / 2f * numTopPoints - width) {
				topHeights[i] = pathMaxHeight;
				continue;
			}
			topHeights[i] = topHeights[i - 1]
					+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta * 4 : -levelRandom.nextFloat()
							* yDelta * 4);
			while (topHeights[i] > pathMaxHeight || topHeights[i] < 0) {
				topHeights[i] = topHeights[i - 1]
						+ (levelRandom.nextBoolean() ? levelRandom.nextFloat() * yDelta * 4 : -levelRandom.nextFloat()
								* yDelta * 4);
			}
		}
	}

	/**
	 * Order matters here. The scroll and floor come first, then ground contact, the player's input
	 * and forces, and a fresh speed. The constraint is applied after the x clamp. Position comes
	 * next, then the view shift, collisions at the new position, and finally the layer offsets.
	 */
	public void update() {
		// The level is over once the whole foreground curve has been sampled.
		if (pathIterator >= totalLength) {
			running = false;
			advanceLevel();
			dragon.customiseDragon();
			return;
		}
		weather.update(speed.getX(), speed.getY());

		if (!accelerating) {
			magnetDistance = CLING_MAGNET_DISTANCE;
		} else {
			magnetDistance = NORMAL_MAGNET_DISTANCE;
		}

		updatePathXY();

		// y grows downward, so being within magnetDistance above the floor counts as touching.
		touchingGround = (position.getY() >= top - magnetDistance);

		updatePlayer();

		updateForces();

		speed.set(0, 0);
		speed.add(windResistance).add(playerInput).add(gravity).add(lift);

		// A minimum forward speed of 1 keeps the path scrolling even when drag outweighs input.
		if (speed.getX() < 1) {
			speed.setX(1);
		}

		enforceConstraints();

		speed.add(constraint);

		position.add(speed);

		updatePlayerFrame();

		updateOvershoot();

		checkIfHitTargets();

		SoundTool.getInstance(dragon.getApplicationContext()).updateWindLoop(speed.getX());

		updateFgPath();
		updateTopPath();
		updateBgPath();
		weather.updateSkyBitmap(pathX / 6f, totalOvershoot / 6f);

		distance -= pathX;
		// Energy drains by one per step; with maxHealth 3000, 3000 steps without eating end the
		// game.
		damage += 1;

		if (damage > maxHealth) {
			damage = maxHealth;
			gameOver();
		}
	}

	/**
	 * Case one: the next position would sink below the floor. The constraint then lands the dragon
	 * exactly on it; for example, y 590, speed.y 20 and top 600 give a constraint of -10. Case
	 * two: jump is not held and the dragon is within the magnet range. It is then pulled down by
	 * its height above the floor, but by no more than NORMAL_MAGNET_DISTANCE per step. In both
	 * cases gravity and lift are zeroed so they do not keep building up.
	 */
	private void enforceConstraints() {

		float potentialPosition = position.getY() + speed.getY();
		if (potentialPosition > top) {
			constraint.setY(top - potentialPosition);
			gravity.setY(0);
			lift.setY(0);
		} else if (!jumpingGliding && potentialPosition > top - magnetDistance) {

			float aboveGround = top - position.getY();
			constraint.setY(aboveGround < Model.NORMAL_MAGNET_DISTANCE ? aboveGround : Model.NORMAL_MAGNET_DISTANCE);
			gravity.setY(0);
			lift.setY(0);

		} else {
			constraint.setY(0);
		}

	}

	private void updateForces() {
		if (!touchingGround) {
			windResistance.setX(windResistance.getX() + WIND_RESISTANCE);
			gravity.setY(gravity.getY() + GRAVITY);
		} else {
			windResistance.set(0, 0);
			gravity.setY(0);
		}
	}

	/**
	 * Uses the previous step's speed. On the ground, input x accumulates the run rate and a held
	 * jump sets lift. In the air with jump held, falling faster than BOOST_REQUIREMENT boosts and
	 * a slower fall glides; while rising nothing changes.
	 */
	private void updatePlayer() {
		if (touchingGround) {
			if (accelerating) {
				playerInput.setX(playerInput.getX() + data.run_acceleration);
			} else {
				playerInput.setX(playerInput.getX() + data.run_deceleration);
			}

			if (jumpingGliding) {
				lift.setY(data.max_jump_mod);
			} else {
				lift.setY(0);
			}
		} else if (jumpingGliding) {
			if (speed.getY() > BOOST_REQUIREMENT) {
				playerInput.setX(playerInput.getX() + data.boost_speed_modifier);
				gravity.setY(data.boost_gravity_modifier);
				lift.setY(0);
			} else if (speed.getY() > 0) {
				playerInput.setX(playerInput.getX() + data.glide_speed_modifier);
				gravity.setY(data.glide_gravity);
				lift.setY(0);
			}
		}

		// Clamps input x to 0 through the air or ground maximum, whichever applies to the current
		// contact state.
		if (playerInput.getX() < 0) {
			playerInput.setX(0);
		}
		if (!touchingGround && playerInput.getX() > data.max_air_speed) {
			playerInput.setX(data.max_air_speed);
		}
		if (touchingGround && playerInput.getX() > data.max_ground_speed) {
			playerInput.setX(data.max_ground_speed);
		}
	}

	/**
	 * Reverses the vertical shift that update applied to each layer, at the same 1, 1/2, 1/4 and
	 * 1/6 factors, so the paths keep only their horizontal scroll.
	 */
	public void updateAfterDraw() {
		fgPath.offset(0, -totalOvershoot);
		weather.updateFgBitmap(0, -totalOvershoot);

		topPath.offset(0, -totalOvershoot / 2f);
		weather.updateTopBitmap(0, -totalOvershoot / 2f);

		bgPath.offset(0, -totalOvershoot / 4f);
		weather.updateBgBitmap(0, -totalOvershoot / 4f);

		weather.updateSkyBitmap(0, -totalOvershoot / 6f);
		weather.playWeatherSound(dragon.getApplicationContext());
	}

	private void checkIfHitTargets() {
		// Hitbox around xOffset runs from -w/4 to +w/3, and vertically from 2/3 h to 1/5 h above
		// the feet, shifted by playerDelta. A 90x60 frame gives x from -22 to +30 and y from -40 to
		// -12. Integer division applies.
		dragonRect.set(xOffset - playerFrames[currentFrame].getWidth() / 4,
				(position.getY() + playerDelta) - ((playerFrames[currentFrame].getHeight() / 3) * 2),
				xOffset + (playerFrames[currentFrame].getWidth() / 3),
				(position.getY() + playerDelta) - (playerFrames[currentFrame].getHeight() / 5));

		for (Target target : targets) {
			if (target.visible) {
				// Both the rect and the point add playerDelta, so the view shift cancels out and
				// the test runs in level y coordinates.
				if (dragonRect.contains(xOffset + target.xPos - worldTotalX, target.yPos + playerDelta)) {
					target.remove();
					// Eating lowers damage by eat_energy, with a floor of 0.
					damage = damage - data.eat_energy;
					if (damage < 0) {
						damage = 0;
					}
					SoundTool.getInstance(dragon.getApplicationContext()).playTargetSound(target.type);
					SoundTool.getInstance(dragon.getApplicationContext()).playSound(SoundTool.SOUND_GULP);
				}
			}
		}

		for (Trap trap : traps) {
			if (trap.visible) {
				if (dragonRect.contains(xOffset + trap.xPos - worldTotalX, trap.yPos + playerDelta)) {
					trap.remove();
					// A trap costs 1000 more than hit_enemy_energy and can end the game.
					damage = damage + (data.hit_enemy_energy + 1000);
					if (damage > maxHealth) {
						damage = maxHealth;
						gameOver();
					}
					SoundTool.getInstance(dragon.getApplicationContext()).playSound(SoundTool.SOUND_DRAGON1);
				}
			}
		}

		for (Enemy enemy : enemies) {
			if (enemy.visible) {
				// Each enemy is removed on contact, and the outcome then depends on whether the
				// dragon hit it from above.
				if (dragonRect.contains(xOffset + enemy.xPos - worldTotalX, enemy.yPos + playerDelta)) {
					enemy.remove();
					SoundTool.getInstance(dragon.getApplicationContext()).playEnemySound(enemy.type);
					// Hit from above: the enemy is knocked away
					if ((position.getY() - (playerFrames[0].getHeight() / 2)) < enemy.yPos) {
						SoundTool.getInstance(dragon.getApplicationContext()).playSound(SoundTool.SOUND_DRAGON1);
						enemy.speedY = 10;
						enemy.speedX = playerInput.getX() * 2;
						damage = damage + data.hit_enemy_energy;
						if (damage < 0) {
							damage = 0;
						}
					} else {
						SoundTool.getInstance(dragon.getApplicationContext()).playSound(SoundTool.SOUND_DRAGON2);
						damage += enemy.damage + data.hit_enemy_energy;
						if (damage > maxHealth) {
							damage = maxHealth;
							gameOver();
						}
					}
				}
			}
		}

		for (Bonus bonus : bonuses) {
			if (bonus.visible) {
				if (dragonRect.contains(xOffset + bonus.xPos - worldTotalX, bonus.yPos + playerDelta)) {
					bonus.remove();
					// Stars count only toward this level until advanceLevel adds them to the saved
					// total.
					starsCollected = starsCollected + bonus.value;
					SoundTool.getInstance(dragon.getApplicationContext()).playBonusSound(bonus.type);
				}
			}
		}
	}

	/**
	 * Resets the game state and loads the World for the saved world and level. It reseeds the
	 * random streams from the World's seeds, so a given level always has the same shape and
	 * features.
	 */
	private void initLevel() {
		starsCollected = 0;
		running = false;
		gameOver = false;
		gameEndTime = 0;
		world = WorldFactory.getWorld(data.world, data.level, width, height);

		initializeVariables();

		levelRandom = new Random(world.levelSeed);
		targetRandom = new Random(world.targetSeed);
		enemyRandom = new Random(world.enemySeed);
		bonusRandom = new Random(world.bonusSeed);
		trapRandom = new Random(world.trapSeed);

		levelRandom = new Random(world.levelSeed);
		targetRandom = new Random(world.targetSeed);
		enemyRandom = new Random(world.enemySeed);
		bonusRandom = new Random(world.bonusSeed);

		worldTotalX = 0;

		coords[0] = 0;
		coords[1] = 0;
		tangents[0] = 0;
		tangents[1] = 0;

		playerDelta = 0;
		lastPlayerDelta = 0;

		overshoot = 0;
		totalOvershoot = 0;

		pathIterator = 0;
		pathX = 0;

		speed.set(1, 0);
		position.set(xOffset, pathMaxHeight);
		// Multiplies the dragon's colours by the saved colour when it is drawn.
		playerFilter = new LightingColorFilter(data.color, 1);
		buttonFilterPressed = new LightingColorFilter(Color.RED, 1);
		buttonFilter = new LightingColorFilter(Color.GREEN, 1);

		// Weather must exist before update uses it, and running is set last. createFgPath must
		// come before createTargetsEnemiesBonuses, because it sets pathMeasure, totalLength and
		// totalLevelWidth. All three paths and the features draw from levelRandom in this order,
		// so reordering them changes every level.
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			@Override
			protected Object doInBackground(Object... params) {
				weather = new Weather(dragon.getApplicationContext(), width, height, world.weather, world.sky, world.fg,
						world.bg, world.top);
				createTopPath();
				createFgPath();
				createBgPath();
				createTargetsEnemiesBonuses();

				running = true;
				return null;
			}

		};
		task.execute();
	}

	/**
	 * Banks the stars and saves, then moves to the next level, or to level 0 of the next world
	 * after the last level. Past the last world it stays on the final level and shows the ending.
	 * The furthest world and level reached are then updated and saved again.
	 */
	private void advanceLevel() {
		data.stars += starsCollected;
		saveGame();

		data.level++;
		if (data.level > WorldFactory.LAST_LEVEL_PER_WORLD) {
			data.level = 0;
			data.world++;
			if (data.world > WorldFactory.LAST_WORLD) {
				data.world = WorldFactory.LAST_WORLD;
				data.level = WorldFactory.LAST_LEVEL_PER_WORLD;
				wonGame();
			}
		}
		if (data.world > data.maxWorld) {
			data.maxWorld = data.world;
			data.maxLevel = data.level;
		}
		if (data.world == data.maxWorld && data.level > data.maxLevel) {
			data.maxLevel = data.level;
		}
		SaveData.getInstance(dragon.getApplicationContext()).save();
	}

	private void gameOver() {
		gameOver = true;
		gameEndTime = System.currentTimeMillis();
	}

	private void wonGame() {
		dragon.showEnding();
	}

	/**
	 * Samples the foreground curve every 10 units of arc length. At each sample a featureChance
	 * percent roll, a one-screen margin at both ends, and the featureDistance spacing decide
	 * whether to place a feature.
	 */
	private void createTargetsEnemiesBonuses() {
		targets.clear();
		enemies.clear();
		bonuses.clear();
		traps.clear();

		float highestPointYetThisLevel = pathMaxHeight;
		float lastFeatureX = 0;
		float[] targetCoords = new float[2];
		float[] targetTangents = new float[2];
		float lastPeakX = 0;

		for (int measureStep = 0; measureStep < totalLength; measureStep += 10) {

			float oldTargetTangent = targetTangents[1];
			pathMeasure.getPosTan(measureStep, targetCoords, targetTangents);

			if (targetCoords[1] < highestPointYetThisLevel) {
				highestPointYetThisLevel = targetCoords[1];
			}

			// y grows downward, so a tangent y that turns from negative (rising) to positive
			// (falling) marks a crest.
			if (oldTargetTangent < 0 && targetTangents[1] > 0) {
				lastPeakX = targetCoords[0];
			}

			if (levelRandom.nextInt(100) < world.featureChance) {
				if (targetCoords[0] > width && targetCoords[0] < totalLevelWidth - width) {

					if (targetCoords[0] - lastFeatureX > world.featureDistance) {
						lastFeatureX = targetCoords[0];

						createFeature(targetCoords, targetTangents, lastPeakX);

						int numFeatures = 1;

						// Each coin flip adds one more feature, at least 200 px after the previous
						// one and short of the last screen width, up to maxFeatures. measureStep is
						// shared with the outer loop, so sampling resumes after the cluster.
						while (levelRandom.nextBoolean() && numFeatures < world.maxFeatures) {
							measureStep += 10;
							pathMeasure.getPosTan(measureStep, targetCoords, targetTangents);
							while (targetCoords[0] - lastFeatureX < 200 && targetCoords[0] > width
									&& targetCoords[0] < totalLevelWidth - width) {
								measureStep += 10;
								pathMeasure.getPosTan(measureStep, targetCoords, targetTangents);
							}
							if (targetCoords[0] >= totalLevelWidth - width) {
								break;
							}

							createFeature(targetCoords, targetTangents, lastPeakX);
							numFeatures++;
							lastFeatureX = targetCoords[0];
						}
					}

				}
			}
		}
	}

	/**
	 * Builds a column at one spot: row 0 sits on the ground and each higher row is one
	 * player-frame height above it. There are 5 rows when the spot lies between width/10 and width
	 * past the last crest, otherwise 3; with width 1000, a spot 150 past the crest gets 5.
	 */
	private void createFeature(float[] targetCoords, float[] targetTangents, float lastPeakX) {
		float startX = targetCoords[0];
		float startY = targetCoords[1];
		float featureHeight = playerFrames[0].getHeight();
		int numFloors;

		if (startX - lastPeakX > width / 10 && startX - lastPeakX < width) {
			numFloors = 5;
		} else {
			numFloors = 3;
		}

		for (int row = 0; row < numFloors; row++) {
			// Draws from a range whose top 100 - featureChance values fall past all three chances,
			// so those rows stay empty.
			int type = levelRandom.nextInt(world.targetChance + world.enemyChance + world.bonusChance + 100
					- world.featureChance);
			// Slope angle in degrees; since y grows downward, a rising slope gives a negative
			// angle.
			float degrees = (float) (Math.atan2(targetTangents[1], targetTangents[0]) / (Math.PI / 180));

			if (row == 0) {
				createGroundFeature(startX, startY, type, degrees);
			} else {
				createAirFeature(startX, startY, featureHeight, row, type);
			}
		}
	}

	private void createAirFeature(float startX, float startY, float featureHeight, int row, int type) {
		// In the air the target share also produces enemies, since only the combined bound is
		// checked.
		if (type < world.targetChance + world.enemyChance) {
			enemies.add(getRandomEnemy(startX, startY - row * featureHeight));
		} else if (type < world.targetChance + world.enemyChance + world.bonusChance) {
			bonuses.add(getBonus(startX, startY - row * featureHeight));
		}
	}

	private void createGroundFeature(float startX, float startY, int type, float degrees) {
		if (type < world.targetChance) {
			targets.add(getRandomGroundTarget(startX, startY, degrees));
		} else if (type < world.targetChance + world.enemyChance) {
			// Flat, falling or gently rising ground gets a trap; ground rising steeper than 25
			// degrees gets an enemy instead.
			if (degrees > -25) {
				traps.add(getRandomGroundTrap(startX, startY, degrees));
			} else {
				enemies.add(getRandomEnemy(startX, startY));
			}
		} else if (type < world.targetChance + world.enemyChance + world.bonusChance) {
			bonuses.add(getBonus(startX, startY));
		}
	}

	private Target getRandomGroundTarget(float x, float y, float degrees) {
		int type = world.targets[targetRandom.nextInt(world.targets.length)];
		// Raised by the frame height so the target stands on the ground.
		return new Target(x, y - targetFrames[type].getHeight(), degrees, type);
	}

	private Trap getRandomGroundTrap(float x, float y, float degrees) {
		int type = world.traps[trapRandom.nextInt(world.traps.length)];
		return new Trap(x, y - trapFrames[type].getHeight(), degrees, type);
	}

	private Bonus getBonus(float x, float y) {
		y -= bonusFrames[Bonus.BONUS_TYPE_STAR][0].getHeight();
		// luck is out of 1000; for example, luck 50 gives a 5% chance of an extra-value star.
		if (bonusRandom.nextInt(1000) < data.luck) {
			return new Bonus(Color.GREEN, Bonus.VALUE_EXTRA, x, y, Bonus.BONUS_TYPE_STAR, bonusFrames[Bonus.BONUS_TYPE_STAR].length);
		} else {
			return new Bonus(Color.YELLOW, Bonus.VALUE_NORMAL, x, y, Bonus.BONUS_TYPE_STAR, bonusFrames[Bonus.BONUS_TYPE_STAR].length);
		}
	}

	private Enemy getRandomEnemy(float x, float y) {
		float speedX;
		float speedY = 0;

		int type = world.enemies[enemyRandom.nextInt(world.enemies.length)];

		switch (type) {
		case Enemy.ENEMY_TYPE_STANDING_DRAGON:
			speedX = -1;
			speedY = enemyRandom.nextFloat() * 4 - 2;
			break;
		case Enemy.ENEMY_TYPE_ENEMY_DRAGON:
			speedX = -2;
			speedY = enemyRandom.nextFloat() * 4 - 2;
			break;
		case Enemy.ENEMY_TYPE_EAGLE:
			speedX = -6;
			break;
		default:
			speedX = -4;
			speedY = enemyRandom.nextFloat() * 8 - 4;
		}

		// Higher worlds widen the range of danger levels; for example, worldNumber 2 gives 0 to 6,
		// with damage from 1000 to 2200.
		int danger = enemyRandom.nextInt(5 + world.worldNumber);
		int color = Color.BLACK;
		int damage = 0;
		switch (danger) {
		case 0:
			color = Color.LTGRAY;
			damage = 1000;
			break;
		case 1:
			color = Color.GRAY;
			damage = 1200;
			break;
		case 2:
			color = Color.WHITE;
			damage = 1400;
			break;
		case 3:
			color = Color.GREEN;
			damage = 1600;
			break;
		case 4:
			color = Color.YELLOW;
			damage = 1800;
			break;
		case 5:
			color = Color.CYAN;
			damage = 2000;
			break;
		case 6:
			color = Color.MAGENTA;
			damage = 2200;
			break;
		case 7:
			color = Color.BLUE;
			damage = 2400;
			break;
		case 8:
			color = Color.RED;
			damage = 2600;
			break;
		case 9:
			color = 0xd2691e;
			damage = 2800;
			break;
		case 10:
			color = 0xff69b4;
			damage = 3000;
			break;
		case 11:
			color = 0xffa500;
			damage = 3200;
			break;
		case 12:
			color = 0xb0c4de;
			damage = 3500;
			break;
		case 13:
			color = 0xffd700;
			damage = 4000;
			break;
		case 14:
			color = Color.BLACK;
			damage = 5000;
			break;
		}

		// Centres the enemy vertically on the placement point.
		y -= enemyFrames[type][0].getHeight() / 2;

		return new Enemy(color, x, y, type, enemyFrames[type].length, speedX, speedY, damage);
	}

	/**
	 * playerDelta is how far the dragon is above topBorder. For example, topBorder 600 and y 550
	 * give 50. overshoot is this frame's change, so totalOvershoot tracks playerDelta.
	 */
	private void updateOvershoot() {
		lastPlayerDelta = playerDelta;
		// Once the dragon falls back below topBorder, playerDelta snaps to 0. For example, with a
		// border of 600, moving from y 550 to 610 takes playerDelta from 50 to 0, overshoot to -50
		// and totalOvershoot back to 0.
		if (playerDelta > 0 && position.getY() > topBorder) {
			playerDelta = 0;
		} else if (position.getY() < topBorder) {
			playerDelta = topBorder - position.getY();
		}
		overshoot = playerDelta - lastPlayerDelta;
		if (overshoot >= 0) {
			totalPathYDeltaUp += overshoot;
		}
		if (overshoot < 0) {
			totalPathYDeltaDown += overshoot;
		}
		totalOvershoot += overshoot;
	}

	void updatePlayerFrame() {
		// The frame interval shrinks as the dragon speeds up: speed.x 10 gives 40 ms per frame.
		if (System.currentTimeMillis() - lastFrameTime > 50f - speed.getX()) {
			lastFrameTime = System.currentTimeMillis();
			if (speed.getY() > 0 && jumpingGliding) {
				if (currentFrame != DRAGON_GLIDING_FRAME) {
					currentFrame++;
				}
			} else if (gravity.getY() > BOOST_REQUIREMENT) {
				currentFrame = DRAGON_SWOOPING_FRAME;
			} else {
				currentFrame++;
			}
		}
		// Wraps to 0 at the end. A glide started past DRAGON_GLIDING_FRAME plays on through the
		// wrap before it holds. playerFrames needs more than DRAGON_SWOOPING_FRAME entries.
		if (currentFrame == playerFrames.length) {
			currentFrame = 0;
		}
	}

	public void saveGame() {
		SaveData.getInstance(dragon.getApplicationContext()).save();
	}

	/**
	 * Reloads saved progress and restarts the current level from it.
	 */
	public void loadGame() {
		data = SaveData.getInstance(dragon.getApplicationContext()).load();
		initLevel();
	}

	/**
	 * These flags only set intent; update reads them on the next step.
	 */
	public void accelerate() {
		accelerating = true;
	}

	public void decelerate() {
		accelerating = false;
	}

	public void jump() {
		jumpingGliding = true;
	}

	public void endJump() {
		jumpingGliding = false;
	}

}
