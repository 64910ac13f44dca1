/*
 * A render loop that locks the surface canvas, draws the view while holding the holder's monitor,
 * posts the frame and then sleeps so that each pass takes about 25 ms.
 */
package no.cylevia.android.dragon;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

public class GameThread extends Thread
{
	long fps = 0;
	long counter = 0;
	long totalTime = 0;

	/**
	 * Volatile so that a setRunning call from another thread reaches the loop, which exits after
	 * its current pass.
	 */
	private volatile boolean running = false;

	private SurfaceHolder holder;
	private View view;
	
	public GameThread(SurfaceHolder surfaceHolder, View surfaceView)
	{
		holder = surfaceHolder;
		view = surfaceView;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	@Override
	public void run()
	{
		long start = 0;
		
		while (running)
		{
			Canvas c = null;
			try
			{
				c = holder.lockCanvas(null);
				start = System.currentTimeMillis();
				synchronized (holder)
				{
					view.onDraw(c);
				}
			}
			finally
			{
				if (c != null)
				{
					holder.unlockCanvasAndPost(c);

					totalTime += (System.currentTimeMillis() - start);
					counter++;
					if (counter == 1000)
					{
						// Averages over 1000 frames of draw time; if they took 20000 ms, fps is
						// 1000*1000/20000 = 50.
						fps = counter * 1000 / totalTime;
						totalTime = 0;
						counter = 0;
					}

					long end = System.currentTimeMillis();
					long wait = 0;
					final int FRAME_RATE = 40; // fps
					int timePerTick = (1000 / FRAME_RATE);
					// timePerTick is 1000/40 = 25 ms, so a 10 ms frame sleeps 15 ms and a frame
					// over 25 ms does not sleep.
					if ((end - start) > timePerTick)
					{
						wait = 0;
					}
					else
					{
						wait = timePerTick - (end - start);
					}

					try
					{
						Thread.sleep(wait);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

}
