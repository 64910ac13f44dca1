/*
 * Keeps the dragon's progress and upgrade levels in a private SharedPreferences file and turns
 * them into play stats. getInstance makes one SaveData, which owns one DragonData. load fills that
 * object from stored ints, using defaults for missing keys, and then derives each stat as its
 * start value plus factor times level. save writes back only the progress fields and the level_
 * counters, never the derived stats, so those are rebuilt by the next load.
 */
package no.cylevia.android.dragon;

import android.content.Context;
import android.content.SharedPreferences;

public class SaveData 
{
	/**
	 * File name passed to getSharedPreferences; a different name opens a separate store in which
	 * every key falls back to its default.
	 */
	public static final String PREFS_NAME = "dragon-prefs";
	
	/**
	 * The one object that load fills and returns and that save reads, so edits made through a
	 * returned reference are what save writes.
	 */
	public DragonData data;
	
	static SaveData instance;
	/**
	 * Creates the single SaveData on the first call; the Context given then is kept, and later
	 * arguments are ignored.
	 */
	public static SaveData getInstance(Context appContext){
		if(instance==null){
			instance = new SaveData(appContext);
		}
		return instance;
	}
	
	/**
	 * Static, so it is assigned each time a SaveData is constructed, which the singleton limits to
	 * once.
	 */
	static SharedPreferences prefs;
	Context appContext;	
	
	private SaveData(Context appContext){
		this.appContext = appContext;
		prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		data = new DragonData();
	}
	
	/**
	 * Preference keys; the stat-named keys hold the level_ counters, e.g. EAT_ENERGY stores
	 * level_eat_energy, not eat_energy.
	 */
	private static final String WORLD = "world";
	private static final String LEVEL = "level";
	private static final String MAXWORLD = "maxworld";
	private static final String MAXLEVEL = "maxlevel";
	private static final String STARS = "stars";
	private static final String LUCK = "luck";
	private static final String COLOR = "color";
	private static final String EAT_ENERGY = "eat_energy";
	private static final String HIT_ENEMY_DAMAGE = "hit_enemy_damage";
	private static final String START_ENERGY = "start_energy";
	private static final String MAX_AIR_SPEED = "max_air_speed";
	private static final String MAX_GROUND_SPEED = "max_ground_speed";
	private static final String MAX_JUMP_MOD = "max_jump_mod";
	private static final String RUN_ACCELERATION = "run_acceleration";
	private static final String RUN_DECELERATION = "run_deceleration";	
	private static final String GLIDE_GRAVITY = "glide_gravity";	
	private static final String GLIDE_SPEED_MODIFIER = "glide_speed_modifier";
	private static final String BOOST_GRAVITY_MODIFIER = "boost_gravity_modifier";
	private static final String BOOST_SPEED_MODIFIER = "boost_speed_modifier";

	
	/**
	 * Reads every key into data and recomputes the derived stats, overwriting any unsaved edits to
	 * those fields. Absent keys give 0 for world and level fields, the start_ values for stars,
	 * luck and color, and 1 for each upgrade level, so a fresh install begins at upgrade level 1.
	 */
	public DragonData load(){	
		
		data.world = prefs.getInt(WORLD, 0);
		data.level = prefs.getInt(LEVEL, 0);
		data.maxWorld = prefs.getInt(MAXWORLD, 0);
		data.maxLevel = prefs.getInt(MAXLEVEL, 0);		
		
		data.stars = prefs.getInt(STARS, data.start_stars);
		data.luck = prefs.getInt(LUCK, data.start_luck);	
		data.color = prefs.getInt(COLOR, data.start_color);
		data.level_eat_energy = prefs.getInt(EAT_ENERGY, 1);
		data.level_hit_enemy_damage = prefs.getInt(HIT_ENEMY_DAMAGE, 1);
		data.level_start_energy = prefs.getInt(START_ENERGY, 1);
		data.level_max_air_speed = prefs.getInt(MAX_AIR_SPEED, 1);
		data.level_max_ground_speed = prefs.getInt(MAX_GROUND_SPEED, 1);
		data.level_max_jump_mod = prefs.getInt(MAX_JUMP_MOD, 1);
		data.level_run_acceleration = prefs.getInt(RUN_ACCELERATION, 1);
		data.level_run_deceleration = prefs.getInt(RUN_DECELERATION, 1);
		data.level_glide_gravity = prefs.getInt(GLIDE_GRAVITY, 1);
		data.level_glide_speed_modifier = prefs.getInt(GLIDE_SPEED_MODIFIER, 1);
		data.level_boost_speed_modifier = prefs.getInt(BOOST_SPEED_MODIFIER, 1);
		data.level_boost_gravity_modifier = prefs.getInt(BOOST_GRAVITY_MODIFIER, 1);
		
		// Each stat is start + factor * level: at level 1, eat_energy = 250 + 50*1 = 300, and
		// glide_gravity = 0.8 - 0.05*1 = 0.75, falling to 0.65 at level 3. Negative factors make a
		// stat drop as its level rises, as with hit_enemy_energy = 0 - 50*level.
		data.eat_energy = data.start_eat_energy+(data.factor_eat_energy*data.level_eat_energy);
		data.hit_enemy_energy = data.start_hit_enemy_damage+(data.factor_hit_enemy_damage*data.level_hit_enemy_damage);
		data.start_energy = data.start_start_energy+(data.factor_start_energy*data.level_start_energy);
		data.max_air_speed = data.start_max_air_speed+(data.factor_max_air_speed*data.level_max_air_speed);
		data.max_ground_speed = data.start_max_ground_speed+(data.factor_max_ground_speed*data.level_max_ground_speed);
		data.max_jump_mod = data.start_max_jump_mod+(data.factor_max_jump_mod*data.level_max_jump_mod);
		data.run_acceleration = data.start_run_acceleration+(data.factor_run_acceleration*data.level_run_acceleration);
		data.run_deceleration = data.start_run_deceleration+(data.factor_run_deceleration*data.level_run_deceleration);
		data.glide_gravity = data.start_glide_gravity+(data.factor_glide_gravity*data.level_glide_gravity);
		data.glide_speed_modifier = data.start_glide_speed_modifier+(data.factor_glide_speed_modifier*data.level_glide_speed_modifier);
		data.boost_speed_modifier = data.start_boost_speed_modifier+(data.factor_boost_speed_modifier*data.level_boost_speed_modifier);
		data.boost_gravity_modifier = data.start_boost_gravity_modifier+(data.factor_boost_gravity_modifier*data.level_boost_gravity_modifier);		

		return data;
	}
	
	/**
	 * Stores progress and upgrade levels only; changing a level_ field leaves the derived stats as
	 * they were until load runs again.
	 */
	public void save(){		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(COLOR, data.color);
		editor.putInt(STARS, data.stars);
		editor.putInt(WORLD, data.world);
		editor.putInt(LEVEL, data.level);
		editor.putInt(MAXWORLD, data.maxWorld);
		editor.putInt(MAXLEVEL, data.maxLevel);
		editor.putInt(LUCK, data.luck);
		editor.putInt(EAT_ENERGY, data.level_eat_energy);
		editor.putInt(HIT_ENEMY_DAMAGE, data.level_hit_enemy_damage);
		editor.putInt(START_ENERGY, data.level_start_energy);
		editor.putInt(MAX_AIR_SPEED, data.level_max_air_speed);
		editor.putInt(MAX_GROUND_SPEED, data.level_max_ground_speed);
		editor.putInt(MAX_JUMP_MOD, data.level_max_jump_mod);
		editor.putInt(RUN_ACCELERATION, data.level_run_acceleration);
		editor.putInt(RUN_DECELERATION, data.level_run_deceleration);
		editor.putInt(GLIDE_GRAVITY, data.level_glide_gravity);
		editor.putInt(GLIDE_SPEED_MODIFIER, data.level_glide_speed_modifier);
		editor.putInt(BOOST_GRAVITY_MODIFIER, data.level_boost_gravity_modifier);
		editor.putInt(BOOST_SPEED_MODIFIER, data.level_boost_speed_modifier);
		
		// commit writes to storage synchronously, so the values are on disk when save returns.
		editor.commit();
	}

	
	/**
	 * Inner class holding current progress, derived stats and tuning constants. The start_ and
	 * factor_ fields are plain mutable fields that load reads on every call, so changing them
	 * alters the next derivation.
	 */
	public class DragonData{
			
		public int world;
		public int level;
		public int maxWorld;
		public int maxLevel;
		public int stars;
		public int luck;
		public int color;
		public int eat_energy;
		public int hit_enemy_energy;
		public int start_energy;
		public float max_air_speed;
		public float max_ground_speed;
		public float max_jump_mod;
		public float run_acceleration;
		public float run_deceleration;
		public float glide_gravity;
		public float glide_speed_modifier;
		public float boost_speed_modifier;
		public float boost_gravity_modifier;
		
		/**
		 * Base values: defaults for stars, luck and color, and the constant term of each derived
		 * stat.
		 */
		public int start_stars = 10;
		public int start_luck = 1;		
		public int start_color = 0xff000000;
		public int start_eat_energy = 250;
		public int start_hit_enemy_damage = 0;
		public int start_start_energy = 2500;
		public float start_max_air_speed = 10;
		public float start_max_ground_speed = 10;
		public float start_max_jump_mod = -15;
		public float start_run_acceleration = 0.5f;
		public float start_run_deceleration = -0.5f;
		public float start_glide_gravity = 0.8f;
		public float start_glide_speed_modifier = -0.2f;
		public float start_boost_speed_modifier = 5;
		public float start_boost_gravity_modifier = 0;
		
		/**
		 * Amount added per upgrade level; int factors feed int stats and float factors feed float
		 * stats.
		 */
		public int factor_eat_energy = 50;
		public int factor_hit_enemy_damage = -50;
		public int factor_start_energy = 250;
		public float factor_max_air_speed = 3;
		public float factor_max_ground_speed = 2;
		public float factor_max_jump_mod = -1;
		public float factor_run_acceleration = 0.5f;
		public float factor_run_deceleration = -0.5f;
		public float factor_glide_gravity = -0.05f;
		public float factor_glide_speed_modifier = 0.01f;	
		public float factor_boost_speed_modifier = 1;
		public float factor_boost_gravity_modifier = -1;
		
		public int level_eat_energy = 1;
		public int level_hit_enemy_damage = 1;
		public int level_start_energy = 1;
		public int level_max_air_speed = 1;
		public int level_max_ground_speed = 1;
		public int level_max_jump_mod = 1;
		public int level_run_acceleration = 1;
		public int level_run_deceleration = 1;
		public int level_glide_gravity = 1;
		public int level_glide_speed_modifier = 1;	
		public int level_boost_speed_modifier = 1;
		public int level_boost_gravity_modifier = 1;		
		
		
	}
		
	
}
