package com.evrivio.steerclear;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.widget.TextView;

import host.BitmapSurfaceHolder;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's start (mvn -B test -Dtest=Launch): builds GameActivity as the Android launcher would,
 * hands GameView the host's surface, lets the game loop run a moment, prints what the screen shows
 * and writes the drawn frame to target/launch.png. The tests start the game the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** Builds GameActivity from the manifest's launcher intent. */
	static ActivityController<GameActivity> launch() {
		final Context app = RuntimeEnvironment.getApplication();
		final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(GameActivity.class, intent).setup();
	}

	/** Hands the GameView of the activity a surface of its size, as the device does. */
	static BitmapSurfaceHolder surface(GameActivity activity) {
		final GameView view = (GameView) activity.findViewById(R.id.game_view);
		final BitmapSurfaceHolder holder = new BitmapSurfaceHolder(view.getWidth(), view.getHeight());
		view.surfaceCreated(holder);
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		return holder;
	}

	/** Lets the game loop run for the given time while the UI takes its messages. */
	static void run(long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	private static String text(GameActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		final GameActivity activity = launch().get();
		final BitmapSurfaceHolder holder = surface(activity);
		run(500);
		System.out.println("Status: " + text(activity, R.id.game_text));
		System.out.println(text(activity, R.id.game_score));
		System.out.println(text(activity, R.id.game_extracted_hours));
		System.out.println("Button: " + text(activity, R.id.game_start));
		try (OutputStream out = new FileOutputStream("target/launch.png")) {
			synchronized (holder) {
				holder.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		System.out.println("Frame written to target/launch.png");
		((GameView) activity.findViewById(R.id.game_view)).surfaceDestroyed(holder);
	}
}
