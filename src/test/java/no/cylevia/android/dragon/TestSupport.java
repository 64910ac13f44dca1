package no.cylevia.android.dragon;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Test setup: the host's media info, the app's singletons dropped between tests, and the device's surface. */
public class TestSupport {
	public static void reset() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SaveData.instance = null;
		Field sound = SoundTool.class.getDeclaredField("instance");
		sound.setAccessible(true);
		sound.set(null, null);
	}

	/** The saved progress and upgrades, read through the app's own SaveData. */
	public static SaveData.DragonData saved() {
		return SaveData.getInstance(RuntimeEnvironment.getApplication()).load();
	}

	/** The preferences file that SaveData writes. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(SaveData.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Waits a bounded time for a background task, idling the main looper. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Runs GameThread on a surface whose canvas draws on the given bitmap, until the condition
	 * holds or max frames have been posted. Returns the frames posted.
	 */
	public static int runFrames(View view, Bitmap bitmap, int max, BooleanSupplier until) throws InterruptedException {
		BitmapHolder holder = new BitmapHolder(bitmap, max, until);
		holder.thread = new GameThread(holder, view);
		holder.thread.setRunning(true);
		holder.thread.start();
		holder.thread.join(120000);
		return holder.frames;
	}

	static class BitmapHolder implements SurfaceHolder {
		final Bitmap bitmap;
		final int max;
		final BooleanSupplier until;
		GameThread thread;
		int frames;

		BitmapHolder(Bitmap bitmap, int max, BooleanSupplier until) {
			this.bitmap = bitmap;
			this.max = max;
			this.until = until;
		}

		@Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
		@Override public Canvas lockCanvas() { return lockCanvas(null); }
		@Override public void unlockCanvasAndPost(Canvas canvas) {
			if (++frames >= max || until.getAsBoolean()) thread.setRunning(false);
		}
		@Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
		@Override public void addCallback(Callback callback) { }
		@Override public void removeCallback(Callback callback) { }
		@Override public boolean isCreating() { return false; }
		@Override public void setType(int type) { }
		@Override public void setFixedSize(int width, int height) { }
		@Override public void setSizeFromLayout() { }
		@Override public void setFormat(int format) { }
		@Override public void setKeepScreenOn(boolean screenOn) { }
		@Override public Surface getSurface() { return null; }
	}
}
