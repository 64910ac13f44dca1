/*
 * Builds the settings for one game world and passes them to the World constructor. getWorld picks
 * every value from a switch on the world number. The values are the spacing of path points scaled
 * from the given width and height, the point count and the enemy, target and trap types allowed.
 * They also include a weather mode, four drawable backgrounds, feature limits and four chance
 * values. The level number is passed through unchanged and plays no part in any choice made here.
 */
package no.cylevia.android.dragon;

public class WorldFactory {
	
	/**
	 * Matches the highest case in getWorld's switch; a world number above it gets the default
	 * settings unless a case is added for it.
	 */
	public static final int LAST_WORLD = 9;
	public static final int LAST_LEVEL_PER_WORLD = 4;

	/**
	 * The width and height scale the distances; for example, with a height of 480, world 3 gives a
	 * yDelta of 480 and a pathMaxHeight of 1920.
	 */
	public static World getWorld(int worldNumber, int levelNumber, float width,
			float height) {
		// These locals have no initial values, so Java's definite-assignment rule forces every
		// case, default included, to set all of them; a new case that forgets one will not
		// compile.
		int[] traps;
		int[] enemies;
		int[] targets;
		
		int enemyChance;
		int bonusChance;
		int targetChance;
		int featureChance;
		
		int weather;
		
		int sky;
		int fgScrollingBackground;
		int bgScrollingBackground;
		int topScrollingBackground;
		
		int numPoints;
		float yDelta;
		float pathMaxHeight;
		float xDelta;
		
		int maxFeatures;
		int featureDistance;
		
		switch (worldNumber) {
		case 1:
			// Later worlds divide by a larger number, which puts the path points closer together. For
			// example, with a width of 800, world 1 gives 400 and world 9 gives 200.
			xDelta = width / 2.0f;
			// The vertical step grows from 0.6 times the height in world 1 to twice the height
			// from world 7 on; with a height of 480 that is 288 rising to 960.
			yDelta = height * 0.6f;

			// For worlds 1 to 9 this is the height times (world number + 1), so a height of 480
			// gives 960 in world 1 and 4800 in world 9.
			pathMaxHeight = height * 2.0f;
			// Rises by 16 every one or two worlds, from 80 here to 160 in world 9; the default
			// case uses 64.
			numPoints = 80;

			// Each type array is sized to exactly the entries written into it, so its length is
			// the number of candidate types for that world.
			enemies = new int[3];
			enemies[0] = Enemy.ENEMY_TYPE_BATS;
			enemies[1] = Enemy.ENEMY_TYPE_EAGLE;
			enemies[2] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;

			targets = new int[3];
			targets[0] = Target.TARGET_TYPE_COW;
			targets[1] = Target.TARGET_TYPE_PIG;
			targets[2] = Target.TARGET_TYPE_SHEEP;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_RAIN;

			// These are drawable resource ids, passed on as plain ints.
			sky = R.drawable.sky2;
			fgScrollingBackground = R.drawable.grass3;
			bgScrollingBackground = R.drawable.rock2;
			topScrollingBackground = R.drawable.rock3;

			// Climbs from 2 in worlds 1 and default to 7 in world 9.
			maxFeatures = 2;

			// Falls by 50 per world from 750 to 400 in world 8, then drops to 300 in world 9; the
			// default case uses 800.
			featureDistance = 750;

			// featureChance is 5 in every branch. targetChance falls from 50 to 30, while
			// bonusChance and enemyChance always share the same value and rise together from 30 to
			// 70.
			featureChance = 5;
			targetChance = 50;
			bonusChance = 30;
			enemyChance = 30;

			break;
		case 2:
			xDelta = width / 2.5f;
			yDelta = height * 0.8f;

			pathMaxHeight = height * 3.0f;
			numPoints = 96;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_EAGLE;
			enemies[1] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;

			targets = new int[2];
			targets[0] = Target.TARGET_TYPE_SHEEP;
			targets[1] = Target.TARGET_TYPE_OWL;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_STORM;

			sky = R.drawable.sky2;
			fgScrollingBackground = R.drawable.grass1;
			bgScrollingBackground = R.drawable.rock3;
			topScrollingBackground = R.drawable.rock4;

			maxFeatures = 3;

			featureDistance = 700;

			featureChance = 5;
			targetChance = 45;
			bonusChance = 35;
			enemyChance = 35;

			break;
		case 3:
			xDelta = width / 2.5f;
			yDelta = height;

			pathMaxHeight = height * 4.0f;
			numPoints = 96;

			enemies = new int[3];
			enemies[0] = Enemy.ENEMY_TYPE_EAGLE;
			enemies[1] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[2] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[3];
			targets[0] = Target.TARGET_TYPE_SHEEP;
			targets[1] = Target.TARGET_TYPE_GOAT;
			targets[2] = Target.TARGET_TYPE_OWL;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_NIGHT;

			sky = R.drawable.stars;
			fgScrollingBackground = R.drawable.stone;
			bgScrollingBackground = R.drawable.rock4;
			topScrollingBackground = R.drawable.rock5;

			maxFeatures = 3;

			featureDistance = 650;

			featureChance = 5;
			targetChance = 45;
			bonusChance = 40;
			enemyChance = 40;

			break;
		case 4:
			xDelta = width / 3.0f;
			yDelta = height * 1.25f;

			pathMaxHeight = height * 5.0f;
			numPoints = 112;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[2];
			targets[0] = Target.TARGET_TYPE_GOAT;
			targets[1] = Target.TARGET_TYPE_OWL;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_FOG;

			sky = R.drawable.sky2;
			fgScrollingBackground = R.drawable.rock3;
			bgScrollingBackground = R.drawable.rock5;
			topScrollingBackground = R.drawable.rock6;

			featureDistance = 600;

			maxFeatures = 4;

			featureChance = 5;
			targetChance = 40;
			bonusChance = 45;
			enemyChance = 45;

			break;
		case 5:
			xDelta = width / 3.0f;
			yDelta = height * 1.5f;

			pathMaxHeight = height * 6.0f;
			numPoints = 112;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[2];
			targets[0] = Target.TARGET_TYPE_GOAT;
			targets[1] = Target.TARGET_TYPE_OWL;

			traps = new int[1];
			// Worlds 5 and 6 use icicles and world 8 uses cactus; every other branch uses spears.
			traps[0] = Trap.TRAP_ICICLE;

			weather = Weather.WEATHER_COLD;

			sky = R.drawable.stars;
			fgScrollingBackground = R.drawable.sand3;
			bgScrollingBackground = R.drawable.rock6;
			topScrollingBackground = R.drawable.rock1;

			maxFeatures = 4;

			featureDistance = 550;

			featureChance = 5;
			targetChance = 40;
			bonusChance = 50;
			enemyChance = 50;

			break;
		case 6:
			xDelta = width / 3.5f;
			yDelta = height * 1.75f;

			pathMaxHeight = height * 7.0f;
			numPoints = 128;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			// From world 6 on, the goat is the only target type.
			targets = new int[1];
			targets[0] = Target.TARGET_TYPE_GOAT;

			traps = new int[1];
			traps[0] = Trap.TRAP_ICICLE;

			weather = Weather.WEATHER_SNOW;

			sky = R.drawable.sky2;
			fgScrollingBackground = R.drawable.snow;
			bgScrollingBackground = R.drawable.rock1;
			topScrollingBackground = R.drawable.rock4;

			maxFeatures = 5;

			featureDistance = 500;

			featureChance = 5;
			targetChance = 35;
			bonusChance = 55;
			enemyChance = 55;

			break;
		case 7:
			xDelta = width / 3.5f;
			yDelta = height * 2.0f;

			pathMaxHeight = height * 8.0f;
			numPoints = 128;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[1];
			targets[0] = Target.TARGET_TYPE_GOAT;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_NORMAL;

			sky = R.drawable.sky1;
			fgScrollingBackground = R.drawable.rock6;
			bgScrollingBackground = R.drawable.rock2;
			topScrollingBackground = R.drawable.rock5;

			maxFeatures = 5;

			featureDistance = 450;

			featureChance = 5;
			targetChance = 35;
			bonusChance = 60;
			enemyChance = 60;

			break;
		case 8:
			xDelta = width / 4.0f;
			yDelta = height * 2.0f;

			pathMaxHeight = height * 9.0f;
			numPoints = 144;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[1];
			targets[0] = Target.TARGET_TYPE_GOAT;

			traps = new int[1];
			traps[0] = Trap.TRAP_CACTUS;

			weather = Weather.WEATHER_HOT;

			sky = R.drawable.sky1;
			fgScrollingBackground = R.drawable.sand;
			bgScrollingBackground = R.drawable.sand4;
			topScrollingBackground = R.drawable.sand5;

			maxFeatures = 6;

			featureDistance = 400;

			featureChance = 5;
			targetChance = 30;
			bonusChance = 65;
			enemyChance = 65;

			break;
		case 9:
			xDelta = width / 4.0f;
			yDelta = height * 2.0f;

			pathMaxHeight = height * 10.0f;
			numPoints = 160;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_ENEMY_DRAGON;
			enemies[1] = Enemy.ENEMY_TYPE_STANDING_DRAGON;

			targets = new int[1];
			targets[0] = Target.TARGET_TYPE_GOAT;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_LAVA;

			sky = R.drawable.lava;
			fgScrollingBackground = R.drawable.sand5;
			bgScrollingBackground = R.drawable.lava2;
			topScrollingBackground = R.drawable.lava3;

			maxFeatures = 7;

			featureDistance = 300;

			featureChance = 5;
			targetChance = 30;
			bonusChance = 70;
			enemyChance = 70;

			break;
		// Taken for 0, negative numbers and anything above LAST_WORLD. It gives the smallest path
		// (pathMaxHeight equal to the height, 64 points) and the longest featureDistance.
		default:
			xDelta = width / 2.0f;
			yDelta = height * 0.4f;

			pathMaxHeight = height;
			numPoints = 64;

			enemies = new int[2];
			enemies[0] = Enemy.ENEMY_TYPE_BATS;
			enemies[1] = Enemy.ENEMY_TYPE_EAGLE;

			targets = new int[2];
			targets[0] = Target.TARGET_TYPE_COW;
			targets[1] = Target.TARGET_TYPE_PIG;

			traps = new int[1];
			traps[0] = Trap.TRAP_SPEAR;

			weather = Weather.WEATHER_NORMAL;

			sky = R.drawable.sky3;
			fgScrollingBackground = R.drawable.grass2;
			bgScrollingBackground = R.drawable.rock1;
			topScrollingBackground = R.drawable.rock2;

			maxFeatures = 2;

			featureDistance = 800;

			featureChance = 5;
			targetChance = 50;
			bonusChance = 25;
			enemyChance = 25;

			break;
		}

		// The arguments must follow the World constructor's parameter order. Several neighbouring
		// arguments share a type (three int[] arrays, the four chances, the four drawable ids), so
		// swapping two of them still compiles.
		return new World(worldNumber, levelNumber, xDelta, yDelta,
				pathMaxHeight, numPoints, weather, targets, enemies, traps,
				maxFeatures, featureDistance, featureChance, targetChance,
				bonusChance, enemyChance, sky, fgScrollingBackground,
				bgScrollingBackground, topScrollingBackground);
	}

}
