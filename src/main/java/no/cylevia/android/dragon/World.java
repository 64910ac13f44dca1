/*
 * Holds the settings for one level of one world as public fields set once in the constructor.
 * These cover scroll deltas, path height, feature counts and chances, the target, enemy and trap
 * arrays, the layer resource IDs and a weather constant. The arrays are stored by reference, so
 * later changes by the caller show through.
 */
package no.cylevia.android.dragon;

public class World {
	public float xDelta;
	public float yDelta;
	public float pathMaxHeight;
	public int numFgPoints;
	public int worldNumber;
	public int worldSeed;
	public int levelSeed;
	
	public int targetSeed;
	public int bonusSeed;
	public int enemySeed;
	public int trapSeed;
	
	public int[] targets;
	public int[] enemies;
	public int[] traps;
	
	public int maxFeatures;
	public int featureDistance;
	public int featureChance;
	public int targetChance;
	public int bonusChance;
	public int enemyChance;
	
	public int sky;
	public int fg;
	public int bg;
	public int top;
	public int weather;

	public World(int worldNumber, int level, float xDelta, float yDelta, float pathMaxHeight,
			int numFgPoints,
			int weather, int[] targets, int[] enemies, int[] traps,
			int maxFeatures,
			int featureDistance,
			int featureChance,
			int targetChance,
			int bonusChance,
			int enemyChance,
			int sky, int fg, int bg, int top) {
		this.xDelta = xDelta;
		this.yDelta = yDelta;
		this.pathMaxHeight = pathMaxHeight;
		this.numFgPoints = numFgPoints;
		this.worldNumber = worldNumber;
		// worldSeed depends on the world alone, while the other seeds all get worldNumber plus
		// level, so world 2 level 3 gives 5 for each of them.
		this.worldSeed = worldNumber+1337;
		this.levelSeed = worldNumber+level;
		this.targetSeed = worldNumber+level;
		this.bonusSeed = worldNumber+level;
		this.enemySeed = worldNumber+level;
		this.trapSeed = worldNumber+level;
		this.targets = targets;
		this.enemies = enemies;
		this.traps = traps;
		this.maxFeatures = maxFeatures;
		this.featureDistance = featureDistance;
		this.featureChance = featureChance;
		this.targetChance = targetChance;
		this.bonusChance = bonusChance;
		this.enemyChance = enemyChance;
		this.sky = sky;
		this.fg = fg;
		this.bg = bg;
		this.top = top;
		this.weather = weather;
	}
}
