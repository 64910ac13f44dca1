/*
 * A hostile target that cycles its animation frames on every fourth update like the bonus, moves
 * by a fixed speed each update, and carries a damage amount and a color tint.
 */
package no.cylevia.android.dragon;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;

public class Enemy extends Target
{
	public static final int ENEMY_TYPE_STANDING_DRAGON = 0;
	public static final int ENEMY_TYPE_ENEMY_DRAGON = 1;
	public static final int ENEMY_TYPE_EAGLE = 2;
	public static final int ENEMY_TYPE_BATS = 3;
	
	private int numFrames;
	protected int currentFrame;
	
	protected float speedX;
	protected float speedY;
	

	public ColorFilter filter;
	protected int framePause;
	
	protected float damage;

	public Enemy(int color, float xPos, float yPos, int type, int numFrames, float speedX, float speedY, int damage)
	{
		super(xPos, yPos, 0.0f, type);
		
		this.numFrames = numFrames;
		currentFrame = 0;
		this.speedX = speedX;
		this.speedY = speedY;
		filter = new LightingColorFilter(color, 1);
		currentFrame = 0;
		framePause = 0;
		
		this.damage = damage;
	}

	
	
	public void update()
	{
		framePause++;
		if (framePause > 3)
		{
			currentFrame++;
			framePause = 0;
		}
		// The wrap uses == because currentFrame rises by one at a time; with numFrames 3 it runs
		// 0, 1, 2, 0.
		if (currentFrame == numFrames)
		{
			currentFrame = 0;
		}
		

		// Speed is applied once per update, so it is in units per tick rather than per second.
		xPos += speedX;
		yPos += speedY;
	}
}
