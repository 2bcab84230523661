/*
 * Robolectric tests that play the game through GameActivity as the launcher starts it, with
 * GameView drawing into a bitmap-backed surface. The tests read the game's state from the bundle
 * that the game thread's saveState fills, and rebuild the wheel from it by position. Helpers chain
 * from there: tap sends touches, settle waits out a turn, turnSmallestToTop and extract play whole
 * moves. Each test starts with launch, which builds the activity and hands over the surface. It
 * ends with stop, which takes the surface back and drains the main looper.
 */
package com.evrivio.steerclear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evrivio.steerclear.utils.FacebookLoginWithAdViewActivity;
import com.facebook.Facebook;

import host.BitmapSurfaceHolder;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	/**
	 * Set by show, which runs again after a recreation, so they always refer to the current
	 * activity and its view.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private GameView view;
	private BitmapSurfaceHolder holder;

	@Before
	public void launch() throws InterruptedException {
		controller = Launch.launch();
		show();
	}

	/**
	 * The 100 ms run lets the loop take a few canvases, since each lockCanvas waits about 16 ms,
	 * so a frame is drawn before the first assertion.
	 */
	private void show() throws InterruptedException {
		activity = controller.get();
		view = (GameView) activity.findViewById(R.id.game_view);
		holder = Launch.surface(activity);
		Launch.run(100);
	}

	@After
	public void stop() {
		// The surface is handed back first, then the main looper is idled so messages the game
		// posted meanwhile are handled inside this test.
		view.surfaceDestroyed(holder);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bundle state() {
		// A fresh snapshot on each call; the keys read here are visible, numberOfOrder, text,
		// left/right/top/bottom, theta and effort, each hour suffixed by its index 0 to 11.
		final Bundle state = new Bundle();
		view.getThread().saveState(state);
		return state;
	}

	/** The value at each position of the wheel, 0 where the hour is extracted. */
	private int[] wheel() {
		final Bundle state = state();
		final int[] wheel = new int[12];
		for (int i = 0; i < 12; i++) {
			if (state.getBoolean("visible" + i)) {
				// Hour i goes to its current position numberOfOrder i; hidden hours leave that
				// position at 0, and the text is trimmed before parsing.
				wheel[state.getInt("numberOfOrder" + i)] = Integer.parseInt(state.getString("text" + i).trim());
			}
		}
		return wheel;
	}

	/**
	 * The wheel expected after the hour at position steps has come to the top: steps 2 gives
	 * turned[0] = wheel[2], and steps -3 gives turned[0] = wheel[9]; adding 12 keeps the index
	 * non-negative for steps down to -12.
	 */
	private static int[] turned(int[] wheel, int steps) {
		final int[] turned = new int[12];
		for (int i = 0; i < 12; i++) {
			turned[i] = wheel[(i + steps + 12) % 12];
		}
		return turned;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean tap(float x, float y) {
		// A single ACTION_DOWN at time 0; the returned flag is what the tests treat as the tap
		// being accepted.
		final boolean handled = view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling applies the UI updates the tap posted, so labels and toasts can be checked right
		// after.
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	/** Taps the middle of the hour at the given position, where it is drawn. */
	private boolean tap(int position) {
		final Bundle state = state();
		int i = 0;
		// Finds the hour index whose position matches; missing keys read as 0 from the bundle.
		while (state.getInt("numberOfOrder" + i) != position) {
			i++;
		}
		// Aims at the centre of the hour's drawn rectangle, e.g. left 100 and right 140 give x
		// 120.
		return tap((state.getFloat("left" + i) + state.getFloat("right" + i)) / 2,
				(state.getFloat("top" + i) + state.getFloat("bottom" + i)) / 2);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 10000;
		// Polls about every 10 ms while the UI takes its messages, and fails with "timed out"
		// after 10 seconds.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Launch.run(10);
		}
	}

	/** Waits until the turn just started has ended. */
	private void settle() throws InterruptedException {
		// Waiting first for theta to leave 0 keeps settle from returning before the loop has begun
		// the turn, because theta is 0 while the wheel is at rest.
		waitFor(() -> state().getDouble("theta") != 0);
		waitFor(() -> state().getDouble("theta") == 0);
	}

	/** Taps the nearest smallest hour left, and waits until it has turned to the top. */
	private void turnSmallestToTop() throws InterruptedException {
		final int[] wheel = wheel();
		int best = 0;
		// Picks the smallest value still on the wheel, with ties going to the one fewer steps from
		// the top: a 1 at positions 3 and 10 has distances 3 and 2, so 10 wins. A 0 at best is
		// replaced by the first non-zero value.
		for (int p = 0; p < 12; p++) {
			if (wheel[p] > 0 && (wheel[best] == 0 || wheel[p] < wheel[best]
					|| wheel[p] == wheel[best] && Math.min(p, 12 - p) < Math.min(best, 12 - best))) {
				best = p;
			}
		}
		// If best stays 0, the top already holds the smallest hour, or nothing is left, so no tap
		// is made.
		if (best != 0) {
			assertTrue(tap(best));
			settle();
		}
	}

	private void extract(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			turnSmallestToTop();
			// Tapping the top hour is the extraction, and each must be accepted.
			assertTrue(tap(0));
		}
	}

	@Test
	public void launchDealsTwelveGreenHoursOverTheBackground() throws InterruptedException {
		assertEquals("ongoing", text(R.id.game_text));
		assertEquals("Restart", text(R.id.game_start));
		assertEquals("Effort: 0", text(R.id.game_score));
		assertEquals("Extracted hours: ", text(R.id.game_extracted_hours));
		assertEquals(View.GONE, activity.findViewById(R.id.game_result).getVisibility());
		assertEquals("loadAd", ShadowLog.getLogsForTag("AdView").get(0).msg);
		for (int value : wheel()) {
			assertTrue(value >= 1 && value <= 6);
		}
		synchronized (holder) {
			// The bitmap is read under the holder's lock because the game thread draws into it.
			assertEquals(Color.rgb(24, 24, 48), holder.bitmap.getPixel(2, 2));
			for (int p = 0; p < 12; p++) {
				// Position p sits p times 30 degrees clockwise from the top, on a circle of radius
				// 87 around (150, 150): p 0 gives (150, 63), p 3 gives (237, 150).
				final double angle = Math.PI / 2 - p * Math.PI / 6;
				final int x = (int) (150 + 87 * Math.cos(angle));
				final int y = (int) (150 - 87 * Math.sin(angle));
				boolean green = false;
				for (int i = x - 10; i < x + 20; i++) {
					for (int j = y - 12; j < y + 8; j++) {
						final int pixel = holder.bitmap.getPixel(i, j);
						// Any strongly green, weakly red pixel in a box around that point counts
						// as the hour drawn there.
						green |= Color.green(pixel) > 128 && Color.red(pixel) < 64;
					}
				}
				assertTrue("hour " + p + " drawn", green);
			}
		}
	}

	@Test
	public void tapTurnsTheHourToTheTopAndAddsTheSteps() throws InterruptedException {
		final int[] wheel = wheel();
		assertTrue(tap(2));
		// Taps during a turn are dropped.
		assertFalse(tap(4));
		settle();
		assertArrayEquals(turned(wheel, 2), wheel());
		assertEquals("Effort: 2", text(R.id.game_score));
		// A tap on no hour does nothing.
		assertFalse(tap(150f, 150f));
		Launch.run(100);
		assertArrayEquals(turned(wheel, 2), wheel());
	}

	@Test
	public void tapsTurnTheShorterWay() throws InterruptedException {
		final int[] wheel = wheel();
		assertTrue(tap(9));
		settle();
		// Position 9 comes to the top in 3 steps the other way, so the effort is 3, not 9.
		assertArrayEquals(turned(wheel, 9), wheel());
		assertEquals("Effort: 3", text(R.id.game_score));
		assertTrue(tap(6));
		settle();
		// Position 6 of the turned wheel holds original position (6 + 9) % 12 = 3; six steps
		// either way add 6, giving effort 9.
		assertArrayEquals(turned(wheel, 3), wheel());
		assertEquals("Effort: 9", text(R.id.game_score));
	}

	@Test
	public void topHourIsExtractedInAscendingOrder() throws InterruptedException {
		turnSmallestToTop();
		final int smallest = wheel()[0];
		assertTrue(tap(0));
		assertEquals(0, wheel()[0]);
		assertEquals("Extracted hours:  " + smallest, text(R.id.game_extracted_hours));
	}

	@Test
	public void largerTopHourIsRefused() throws InterruptedException {
		int[] wheel = wheel();
		int smallest = 6;
		for (int value : wheel) {
			smallest = Math.min(smallest, value);
		}
		int larger = 0;
		// First position whose value is not the smallest; turning it to the top puts a larger hour
		// there.
		while (wheel[larger] == smallest) {
			larger++;
		}
		if (larger != 0) {
			assertTrue(tap(larger));
			settle();
		}
		wheel = wheel();
		final String effort = text(R.id.game_score);
		assertFalse(tap(0));
		assertEquals("Not in ascending order", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(wheel, wheel());
		assertEquals(effort, text(R.id.game_score));
		assertEquals("Extracted hours: ", text(R.id.game_extracted_hours));
	}

	@Test
	public void arrowsTurnByTheTopHourWithoutEffort() throws InterruptedException {
		final int[] wheel = wheel();
		activity.findViewById(R.id.game_turn_left).performClick();
		// An arrow tapped during a turn is dropped.
		activity.findViewById(R.id.game_turn_left).performClick();
		settle();
		// The left arrow turns by the top hour's value, and the right arrow turns back by the new
		// top value, neither adding effort.
		final int[] left = turned(wheel, wheel[0]);
		assertArrayEquals(left, wheel());
		activity.findViewById(R.id.game_turn_right).performClick();
		settle();
		assertArrayEquals(turned(left, -left[0]), wheel());
		assertEquals("Effort: 0", text(R.id.game_score));
		// Nothing turns once the top hour is extracted.
		extract(1);
		final int[] extracted = wheel();
		activity.findViewById(R.id.game_turn_left).performClick();
		activity.findViewById(R.id.game_turn_right).performClick();
		// After the extraction the top is 0; 300 ms is long enough for a started turn to show a
		// non-zero theta.
		Launch.run(300);
		assertEquals(0.0, state().getDouble("theta"), 0);
		assertArrayEquals(extracted, wheel());
	}

	@Test
	public void lastExtractionEndsTheGameWithARecord() throws InterruptedException {
		extract(12);
		final int effort = state().getInt("effort");
		assertEquals("ended", text(R.id.game_text));
		assertEquals("Start", text(R.id.game_start));
		assertEquals("NEW RECORD - only " + effort + " !!", text(R.id.game_result));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_result).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_facebook).getVisibility());
		// The best effort is kept in the SCORES preferences, which start empty, so the first
		// finished game is a record.
		assertEquals(effort, activity.getSharedPreferences("SCORES", Context.MODE_PRIVATE).getInt("effort", -1));
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
	}

	@Test
	public void effortEqualToTheBestIsNoRecord() throws InterruptedException {
		extract(11);
		turnSmallestToTop();
		final int effort = state().getInt("effort");
		// The best is set to the current effort just before the last tap; that tap adds no effort
		// because the smallest hour is already on top, so the result equals the best and is no
		// record.
		activity.getSharedPreferences("SCORES", Context.MODE_PRIVATE).edit().putInt("effort", effort).commit();
		assertTrue(tap(0));
		assertEquals("Game Over. Effort: " + effort, text(R.id.game_result));
	}

	@Test
	public void restartDealsANewWheel() throws InterruptedException {
		extract(2);
		activity.findViewById(R.id.game_start).performClick();
		for (int value : wheel()) {
			assertTrue(value >= 1 && value <= 6);
		}
		assertEquals("Effort: 0", text(R.id.game_score));
		assertEquals("Extracted hours: ", text(R.id.game_extracted_hours));
		assertEquals(View.GONE, activity.findViewById(R.id.game_result).getVisibility());
		assertEquals("ongoing", text(R.id.game_text));
	}

	@Test
	public void facebookButtonSharesTheEffortWhenConnected() throws InterruptedException {
		extract(12);
		final int effort = state().getInt("effort");
		final ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the button only shows the dialog; the saved network info is put
		// back for the second click.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.findViewById(R.id.game_facebook).performClick();
		assertEquals("You are not connected to the internet!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		activity.findViewById(R.id.game_facebook).performClick();
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(FacebookLoginWithAdViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("I just steered clear with an effort of " + effort + ". Can you do better ?",
				intent.getStringExtra("FACEBOOK_MESSAGE"));
		assertEquals(activity.getString(R.string.app_name), intent.getStringExtra("FACEBOOK_NAME"));
		assertEquals(activity.getString(R.string.facebook_link), intent.getStringExtra("FACEBOOK_LINK"));
		assertEquals(activity.getString(R.string.facebook_image), intent.getStringExtra("FACEBOOK_IMAGE"));
	}

	@Test
	public void facebookActivityPublishesThePost() {
		final Intent intent = new Intent(activity, FacebookLoginWithAdViewActivity.class)
				.putExtra("FACEBOOK_MESSAGE", "I just steered clear with an effort of 7. Can you do better ?")
				.putExtra("FACEBOOK_NAME", "Steer Clear").putExtra("FACEBOOK_LINK", "https://example.com/a")
				.putExtra("FACEBOOK_IMAGE", "https://example.com/a.png");
		final FacebookLoginWithAdViewActivity facebook = Robolectric
				.buildActivity(FacebookLoginWithAdViewActivity.class, intent).setup().get();
		// The last entry is taken because POSTS is a static list that may already hold posts from
		// earlier runs in the same process.
		final Bundle post = Facebook.POSTS.get(Facebook.POSTS.size() - 1);
		assertEquals("I just steered clear with an effort of 7. Can you do better ?", post.getString("message"));
		assertEquals("Steer Clear", post.getString("name"));
		assertEquals("https://example.com/a", post.getString("link"));
		assertEquals("https://example.com/a.png", post.getString("picture"));
		// The stub signs in and publishes at once, so the result text is set before setup returns.
		assertEquals("Posted on Facebook: I just steered clear with an effort of 7. Can you do better ?\n"
				+ "Steer Clear\nhttps://example.com/a\nhttps://example.com/a.png",
				((TextView) facebook.findViewById(R.id.facebook_text)).getText().toString());
	}

	@Test
	public void gameGoesOnAfterRecreation() throws InterruptedException {
		extract(3);
		final int[] wheel = wheel();
		final int effort = state().getInt("effort");
		// The old view gives up its surface before the activity is rebuilt; show then binds the
		// fields to the new activity and gives it a surface.
		view.surfaceDestroyed(holder);
		controller.recreate();
		show();
		assertArrayEquals(wheel, wheel());
		assertEquals("Effort: " + effort, text(R.id.game_score));
		assertEquals("ongoing", text(R.id.game_text));
		// Three extractions before the recreation plus nine after make all twelve.
		extract(9);
		assertEquals("ended", text(R.id.game_text));
	}

	@Test
	public void bannerFollowsTheActivity() {
		// Setup already created, started and resumed the activity, which logged loadAd and resume;
		// stop logs nothing, so the banner's log mirrors the pause, resume and destroy calls in
		// order.
		controller.pause().resume().pause().stop().destroy();
		final StringBuilder calls = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdView")) {
			calls.append(item.msg).append(' ');
		}
		assertEquals("loadAd resume pause resume pause destroy ", calls.toString());
	}
}
