/*
 * A collectible target, tinted by a color filter, that carries a score value and cycles through
 * its animation frames as update is called once per tick.
 */
package no.cylevia.android.dragon;

import android.graphics.LightingColorFilter;

public class Bonus extends Target
{
	public static final int BONUS_TYPE_STAR = 0;
	
	public static final int VALUE_NORMAL = 1;
	public static final int VALUE_EXTRA = 5;
	
	private int numFrames;
	protected int currentFrame;
	
	LightingColorFilter filter;
	int value;
	protected int framePause;

	public Bonus(int color, int value, float xPos, float yPos, int type, int numFrames)
	{
		super(xPos, yPos, 0.0f, type);

		this.numFrames = numFrames;
		currentFrame = 0;
		
		filter = new LightingColorFilter(color, 1);

		this.value = value;
		framePause = 0;
	}

	
	
	public void update()
	{
		framePause++;
		// framePause counts 1, 2, 3, 4 and resets on 4, so the frame advances on every fourth
		// call.
		if (framePause > 3)
		{
			currentFrame++;
			framePause = 0;
		}
		if (currentFrame == numFrames)
		{
			currentFrame = 0;
		}
	}
}
