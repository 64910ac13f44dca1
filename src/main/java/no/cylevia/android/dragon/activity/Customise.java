/*
 * Runs the upgrade screen, where stars from the saved data buy levels in the dragon's stats.
 * onCreate loads SaveData.DragonData, and setupGUI binds each button to an upgrade index taken
 * from resource arrays of names, base prices and button ids. A purchase goes through buyUpgrade,
 * which takes the price, raises the stat and its level, stores a new colour, plays a sound and
 * saves. updateGUI then refreshes every label, enabled state, the star count and the tint. Prices
 * grow with the square of the current level, and levels stop at MAX_LEVEL.
 */
package no.cylevia.android.dragon.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import no.cylevia.android.dragon.Bonus;
import no.cylevia.android.dragon.R;
import no.cylevia.android.dragon.SaveData;
import no.cylevia.android.dragon.SoundTool;

public class Customise extends Activity {
	/**
	 * Assigned in onWindowFocusChanged and given a new tint by updateGUI after each purchase.
	 */
	AnimationDrawable frameAnimation;
	Button[] buttons;
	Button continueButton;
	/**
	 * The loaded save object; buyUpgrade changes its fields in place before calling SaveData's
	 * save.
	 */
	SaveData.DragonData data;
	/**
	 * Both arrays are indexed by the upgrade number, the same index used for buttons and in
	 * getLevel's switch.
	 */
	String[] upgradeNames;
	int [] upgradePrices;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		data = SaveData.getInstance(getApplicationContext()).load();
		
		setContentView(R.layout.customise);
		setupGUI();
	}

	/**
	 * An upgrade at this level can no longer be bought, and its button shows the name followed by
	 * MAX.
	 */
	public static final int MAX_LEVEL = 10;
	@SuppressWarnings("synthetic-access")
	private void setupGUI() {
		upgradeNames = getResources().getStringArray(R.array.upgradeNames);
		upgradePrices = getResources().getIntArray(R.array.upgradePrices);
		// getResourceId falls back to R.id.Button1 for an entry that is not a resource; the array
		// is recycled once the loop has used it.
		final TypedArray upgradeIds = getResources().obtainTypedArray(R.array.upgradeButtonIds);
		continueButton = (Button)findViewById(R.id.Continue);
		continueButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		// The button count comes from the id array, so upgradeNames and upgradePrices need at
		// least that many entries or indexing throws.
		buttons = new Button[upgradeIds.length()];
		for (int i = 0, buttonsLength = buttons.length; i < buttonsLength; i++) {
			// A final copy of i so the anonymous listener can capture it.
			final int upgrade = i; 
			buttons[i] = (Button)findViewById(upgradeIds.getResourceId(i, R.id.Button1));
			buttons[i].setText(upgradeNames[i]+upgradePrice(upgrade));
			if(canBuyUpgrade(i)) {
				buttons[i].setEnabled(true);
				buttons[i].setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(android.view.View v) {
						buyUpgrade(upgrade);
						updateGUI();
					}
				});
			} else {
				buttons[i].setEnabled(false);
				if(getLevel(upgrade) == MAX_LEVEL) buttons[i].setText(upgradeNames[i]+"MAX");
			}
			
		}
		upgradeIds.recycle();
		((TextView)findViewById(R.id.NumStars)).setText(""+data.stars);
	}

	/**
	 * Redraws every button, not just the one clicked, because the lower star count can make other
	 * upgrades unaffordable.
	 */
	private void updateGUI() {
		for (int i = 0, buttonsLength = buttons.length; i < buttonsLength; i++) {
			buttons[i].setText(upgradeNames[i]+upgradePrice(i));
			if(canBuyUpgrade(i)) {
				buttons[i].setEnabled(true);
			} else {
				buttons[i].setEnabled(false);
				if(getLevel(i) == MAX_LEVEL) buttons[i].setText(upgradeNames[i]+"MAX");
			}
			
		}
		((TextView)findViewById(R.id.NumStars)).setText(""+data.stars);
		frameAnimation.setColorFilter(new LightingColorFilter(getColor(), 1));
	}
	
	/**
	 * A price equal to the star count is allowed; both the price check and the level cap must
	 * pass.
	 */
	private boolean canBuyUpgrade(int upgrade) {
		if(upgradePrice(upgrade) > data.stars) return false;
		if(getLevel(upgrade) >= MAX_LEVEL) return false;
		return true;
	}
	
	/**
	 * Index 12 returns luck itself, because luck serves as both the stat and its level; unknown
	 * indexes count as level 0.
	 */
	private int getLevel(int upgrade) {
		int level;
		switch(upgrade) {
		case 0: level = data.level_eat_energy; break; 
		case 1: level = data.level_hit_enemy_damage; break;
		case 2: level = data.level_start_energy; break;
		case 3: level = data.level_max_air_speed; break;
		case 4: level = data.level_max_ground_speed; break;
		case 5: level = data.level_max_jump_mod; break;
		case 6: level = data.level_run_acceleration; break;
		case 7: level = data.level_run_deceleration; break;
		case 8: level = data.level_glide_gravity; break;
		case 9: level = data.level_glide_speed_modifier; break;
		case 10: level = data.level_boost_speed_modifier; break;
		case 11: level = data.level_boost_gravity_modifier; break;
		case 12: level = data.luck; break;
		default:
			level = 0;
		}
		return level;
	}
	
	/**
	 * The price is taken before the level goes up, so the buyer pays for the current level. For
	 * example, at level 2 with a base price of 5, 20 stars are taken and the level becomes 3.
	 */
	private void buyUpgrade(int upgrade) {
		data.stars -= upgradePrice(upgrade);
		switch(upgrade) {
		case 0: data.eat_energy += data.factor_eat_energy; data.level_eat_energy++; break;
		case 1: data.hit_enemy_energy += data.factor_hit_enemy_damage; data.level_hit_enemy_damage++; break;
		case 2: data.start_energy += data.factor_start_energy; data.level_start_energy++; break;
		case 3: data.max_air_speed += data.factor_max_air_speed; data.level_max_air_speed++; break;
		case 4: data.max_ground_speed += data.factor_max_ground_speed; data.level_max_ground_speed++; break;
		case 5: data.max_jump_mod += data.factor_max_jump_mod; data.level_max_jump_mod++; break;
		case 6: data.run_acceleration += data.factor_run_acceleration; data.level_run_acceleration++; break;
		case 7: data.run_deceleration += data.factor_run_deceleration; data.level_run_deceleration++; break;
		case 8: data.glide_gravity += data.factor_glide_gravity; data.level_glide_gravity++; break;
		case 9: data.glide_speed_modifier += data.factor_glide_speed_modifier; data.level_glide_speed_modifier++; break;
		case 10: data.boost_speed_modifier += data.factor_boost_speed_modifier; data.level_boost_speed_modifier++; break;
		case 11: data.boost_gravity_modifier += data.factor_boost_gravity_modifier; data.level_boost_gravity_modifier++; break;
		case 12: data.luck++; break;
		default:
		}
		// Set after the level increment, so the saved colour already includes the new level.
		data.color = getColor();
		SoundTool.getInstance(getApplicationContext()).playBonusSound(Bonus.BONUS_TYPE_STAR);
		SaveData.getInstance(getApplicationContext()).save();
	} 
	
	/**
	 * The current level squared times the base price. Level 0 therefore costs nothing, and level 3
	 * with a base of 5 costs 45.
	 */
	private int upgradePrice(int upgrade) {
		return getLevel(upgrade)*getLevel(upgrade)*upgradePrices[upgrade];
	}
	
	/**
	 * Sums the levels into three groups, one per colour channel. With every level at 0 the colour
	 * is (15, 15, 3). Red reaches 255 only when all four of its levels are at 10, and green
	 * likewise when all three of its levels are. Blue stops at 255, which its six levels pass at 32.
	 */
	private int getColor() {
		int redLevels = data.level_eat_energy + 
				data.level_hit_enemy_damage + 
				data.level_start_energy +
				data.luck;
		int greenLevels = data.level_max_jump_mod +
				data.level_glide_gravity + 
				data.level_boost_gravity_modifier;
		
		int blueLevels = data.level_max_air_speed +
				data.level_max_ground_speed +
				data.level_run_acceleration +
				data.level_run_deceleration +
				data.level_glide_speed_modifier +
				data.level_boost_speed_modifier;

		return Color.rgb(15+6*redLevels, 15+8*greenLevels, Math.min(3 + 8*blueLevels, 255));
	}

	/**
	 * Runs on every focus change, including losing focus. Each time it resets both backgrounds and
	 * restarts both animations, by which point the views are attached to the window.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ImageView img = (ImageView) findViewById(R.id.DragonAnim);
		img.setBackgroundResource(R.drawable.dragonanim);
		// Get the background, which has been compiled to an AnimationDrawable object.
		frameAnimation = (AnimationDrawable) img.getBackground();
		
		// The colour acts as a multiplier, so raising the levels of one group brightens that
		// channel of the dragon.
		frameAnimation.setColorFilter(new LightingColorFilter(getColor(), 1));
		
		// Start the animation.
		frameAnimation.start();
		
		ImageView img2 = (ImageView) findViewById(R.id.StarsAnim);
		img2.setBackgroundResource(R.drawable.staranim);
		AnimationDrawable frameAnimation2 = (AnimationDrawable) img2.getBackground();
		frameAnimation2.start();
		
	}

	/**
	 * The customise music is paused here, resumed in onResume and stopped for good in onDestroy.
	 */
	protected void onPause() {
		super.onPause();
		SoundTool.getInstance(getApplicationContext()).pauseCustomiseMusic();
	}

	protected void onDestroy() {
		super.onDestroy();
		SoundTool.getInstance(getApplicationContext()).stopCustomiseMusic();
	}
	
	protected void onResume() {
		super.onResume();
		SoundTool.getInstance(getApplicationContext()).playCustomiseMusic();
	}
	
	/**
	 * Back ends with RESULT_OK just like Continue, so the caller handles both the same way.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stop = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			stop = true;
			finish();
		}
		if (stop)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
}
