package com.evrivio.steerclear;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrivio.steerclear.utils.FacebookLoginWithAdViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * View that draws, takes touches, etc. for the game.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Inner class to hold the hours
	 */
	private class Hour {
		private String text = "";
		private double initialTheta;
		private int numberOfOrder;
		private boolean visible;
		private float left, right, top, bottom;
		private float bottomText;

		Hour(int hour, int initialPosition) {

			// Position 0 sits at the top (π/2), and each step moves 30° clockwise. Position 3
			// gives π/2 − 3·π/6 = 0, the east point.
			this.initialTheta = Math.PI / 2 - initialPosition * Math.PI / 6;
			// From 0 to 11
			this.numberOfOrder = initialPosition;
			visible = true;

			final int x = (int) (centerX + radius * Math.cos(initialTheta));
			// Screen y grows downward, so the sine is subtracted to keep positive angles above the
			// centre.
			final int y = (int) (centerY - radius * Math.sin(initialTheta));
			left = x - semiSide;
			right = x + semiSide;
			top = y - semiSide;
			bottom = y + semiSide;
			// Values are padded to two characters, e.g. " 5", and every reader calls trim() before
			// parsing.
			if (hour < 10) {
				text = " " + hour;
			} else {
				text = Integer.toString(hour);
			}
			// The text baseline sits a quarter of the box above its bottom. With semiSide 10 the
			// box is 20 tall and the baseline is bottom − 5.
			bottomText = bottom - (bottom - top) / 4;
		}

		public void move() {
			// theta is the turn in progress, added on top of the resting angle. It is 0 between
			// animations.
			final int x = (int) (centerX + radius * Math.cos(initialTheta + theta));
			final int y = (int) (centerY - radius * Math.sin(initialTheta + theta));
			left = x - semiSide;
			right = x + semiSide;
			top = y - semiSide;
			bottom = y + semiSide;
			bottomText = bottom - (bottom - top) / 4;
		}

		public boolean isClicked(float x, float y) {
			// Bounds are strict, so a touch exactly on an edge does not count.
			return (x > left && x < right && y > top && y < bottom);
		}

		public void init(String text, float textWidth, int position) {
			this.text = text;
		}

		/**
		 * 
		 * @return float - x coordinate of left
		 */
		public float getLeft() {
			return left;
		}

		public float getTop() {
			return top;
		}

		public float getRight() {
			return right;
		}

		public float getBottom() {
			return bottom;
		}

		/**
		 * 
		 * @return float - string y coordinate for text that labels the hour
		 */
		public float getBottomText() {
			return bottomText;
		}

		public String getText() {
			return text;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean v) {
			visible = v;
		}
	}

	/**
	 * Game state
	 */
	enum GameState {
		ONGOING, ENDED
	}

	/**
	 * A Random object for all your random number generation needs!
	 */
	private static Random mRandom = new Random();

	// Theta of initial zero: East. Trigonometric positive sense: counter clockwise
	private double theta = 0;

	/**
	 * Direction of the current turn. theta decreases when this is true.
	 */
	private boolean clockwise;

	/**
	 * Unsigned angle of the current turn. The turn ends once |theta| exceeds it.
	 */
	private double targetTheta;

	private int radius;

	private int centerX;

	private int centerY;

	private int semiSide;

	/**
	 * The thread that actually draws the animation
	 */
	private GameThread gameThread;

	/**
	 * Saved state handed in before the surface exists. surfaceCreated applies it over the dealt wheel.
	 */
	private Bundle restoredState;

	/**
	 * Are we in an animation?
	 */
	private boolean isAnimationOngoing = false;

	/**
	 * Holds the list of the currently displayed hours
	 */
	private List<Integer> hoursLeftOnWheel = new ArrayList<Integer>();

	/**
	 * Always holds 12 hours in creation order. saveState and restoreState key their entries by
	 * this index.
	 */
	private final List<Hour> hours = new ArrayList<Hour>();

	/**
	 * Steps turned by taps. Lower is better, see saveGameScore. Arrow turns never add to it.
	 */
	private int effort = 0;

	private GameActivity mContext;

	private Paint mLinePaint;

	private Bitmap mBackgroundImage;

	private TextView resultText;

	private TextView statusText;

	private TextView extractedHours;

	private TextView effortText;

	private Button startButton;

	private Button facebookButton;

	private ImageView leftArrow;

	private ImageView rightArrow;

	/**
	 * Constructs a new GameView based on inflation from XML
	 * 
	 * @param context
	 * @param attrs
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// register our interest in hearing about changes to our surface
		final SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// The host must be a GameActivity, or this cast fails.
		mContext = (GameActivity) context;

		// load background image as a Bitmap instance
		mBackgroundImage = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.steer);

		// With a width of 300 px the centre is (150, 150) and the radius is 300·7/24 = 87 after
		// integer division.
		final int width = (int) getResources().getDimension(R.dimen.pad_300dp);
		semiSide = (int) getResources().getDimension(R.dimen.pad_10dp);
		final int textSize = (int) getResources().getDimension(R.dimen.pad_25dp);
		// centerX, centerY, radius and semiSide must be set before any Hour is built, because its
		// constructor reads them. These hours get random values from 1 to 6 and are replaced by
		// doStart.
		for (int i = 0; i < 12; i++) {
			centerX = width / 2;
			centerY = width / 2;
			radius = width * 7 / 24;
			hours.add(new Hour(mRandom.nextInt(6) + 1, i));
		}

		mLinePaint = new Paint();
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setTextSize(textSize);

		setFocusable(true); // make sure we get key events
	}

	/**
	 * Standard window-focus override. Focus changes are ignored.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	/**
	 * Callback invoked when the surface dimensions change.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Scale the background to the new surface size
		gameThread.setSurfaceSize(width, height);

	}

	/*
	 * Callback invoked when the Surface has been created and is ready to be used. Here we finally create it with its
	 * physics.
	 */
	@SuppressLint("HandlerLeak")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The handler is created here on the UI thread, so handleMessage may touch the views. The
		// game loop sends an empty message every frame, which only refreshes the effort text.
		gameThread = new GameThread(holder, mContext, new Handler() {
			@Override
			public void handleMessage(Message m) {
				String text = m.getData().getString("text");
				if (text != null) {
					statusText.setText(text);
				}
				if (m.getData().getBoolean("ended", false)) {
					// Overwrites the result text just put in statusText. The text goes to
					// resultText instead.
					statusText.setText("ended");
					startButton.setText("Start");
					resultText.setText(m.getData().getString("text"));
					resultText.setVisibility(View.VISIBLE);
					facebookButton.setVisibility(View.VISIBLE);
					mContext.displayInterstitialAd();
				}
				gameThread.drawScores();
			}
		});

		// mRun must be true before start(), or run() returns at once. doStart runs here on the UI
		// thread because it touches the views.
		gameThread.setRunning(true);
		gameThread.start();
		gameThread.doStart();
		gameThread.restoreState(restoredState);
		restoredState = null;
	}

	/*
	 * Callback invoked when the Surface has been destroyed and must no longer be touched. WARNING: after this method
	 * returns, the Surface/Canvas must never be touched again!
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		boolean retry = true;
		// Keeps joining until the thread has exited. An interrupt only retries, so the loop cannot
		// touch the surface after this returns.
		gameThread.setRunning(false);
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/*
	 * User touched the screen
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Touches are ignored once the game has ended, and only ACTION_DOWN is passed on.
		if (GameState.ONGOING.equals(gameThread.getGameState())) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					result = gameThread.doTouch(event);
					break;

				default:
					// nop
			}
		}
		return result;
	}

	public GameThread getThread() {
		return gameThread;
	}

	public void restoreState(Bundle inState) {
		restoredState = inState;
	}

	public void setStatusTextView(TextView tv) {
		statusText = tv;
	}

	public void setExtractedHoursTextView(TextView tv) {
		extractedHours = tv;
	}

	public void setStartButton(Button button) {
		startButton = button;
		if (startButton != null) {
			startButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Restart rebuilds the whole wheel and zeroes the effort, even in the middle
					// of a game.
					gameThread.changeState(GameState.ONGOING);
				}
			});
		}
	}

	public void setScoreView(TextView tv) {
		effortText = tv;
	}

	public void setResultView(TextView tv) {
		resultText = tv;
	}

	public void setFacebookButton(Button button) {
		facebookButton = button;
		if (facebookButton != null) {
			facebookButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doFacebook();

				}
			});
		}
	}

	public void setLeftArrow(ImageView imageView) {
		leftArrow = imageView;
		leftArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the hour at the top (position 0) counts. If it was already extracted, the
				// arrow does nothing. As in doTouch, it holds the game loop's lock and is dropped
				// during a turn.
				synchronized (gameThread.mSurfaceHolder) {
					if (isAnimationOngoing) {
						return;
					}
					for (Hour h : hours) {
						if (h.numberOfOrder == 0) {
							if (h.isVisible()) {
								final int distance = Integer.parseInt(h.text.trim());
								gameThread.startAnimation(distance, false, false);
							}
							break;
						}
					}
				}
			}
		});
	}

	public void setRightArrow(ImageView imageView) {
		rightArrow = imageView;
		rightArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (gameThread.mSurfaceHolder) {
					if (isAnimationOngoing) {
						return;
					}
					for (Hour h : hours) {
						if (h.numberOfOrder == 0) {
							if (h.isVisible()) {
								final int distance = Integer.parseInt(h.text.trim());
								// Turns the same number of steps the other way. Value 4 gives nbr
								// 8, which is 4 steps clockwise, and value 6 is forced clockwise.
								gameThread.startAnimation(12 - distance, true, false);
							}
							break;
						}
					}
				}
			}
		});
	}

	private void doFacebook() {
		final ConnectivityManager cm = (ConnectivityManager) mContext.getApplicationContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		// No active network is treated as offline.
		if (activeNetwork != null) {
			isConnected = activeNetwork.isConnectedOrConnecting();
		}
		// If the device has no connexion
		if (!isConnected) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Error");
			builder.setMessage("You are not connected to the internet!");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		} else {

			// Create the Intent object
			final Intent newIntent = new Intent(mContext, FacebookLoginWithAdViewActivity.class);

			// The shared message carries the effort as it stands when the button is tapped.
			newIntent.putExtra("FACEBOOK_MESSAGE", "I just steered clear with an effort of " + effort
					+ ". Can you do better ?");
			newIntent.putExtra("FACEBOOK_NAME", getResources().getString(R.string.app_name));
			newIntent.putExtra("FACEBOOK_LINK", getResources().getString(R.string.facebook_link));
			newIntent.putExtra("FACEBOOK_IMAGE", getResources().getString(R.string.facebook_image));

			// Call the new activity
			mContext.startActivity(newIntent);

		}

	}

	/**
	 * Thread that runs the game loop and draws the wheel.
	 */
	class GameThread extends Thread {
		private GameState mState;
		/** Indicate whether the surface has been created & is ready to draw */
		private boolean mRun = false;
		/** Handle to the surface manager object we interact with */
		private SurfaceHolder mSurfaceHolder;

		/** Used to figure out elapsed time between frames */
		private long mLastTime;

		/**
		 * Message handler used by thread to interact with TextView
		 */
		private Handler mHandler;

		GameThread(SurfaceHolder surfaceHolder, Context context, Handler handler) {
			mSurfaceHolder = surfaceHolder;
			mHandler = handler;
		}

		/**
		 * Returns false for a null state. doStart and doEnded always return true.
		 */
		public boolean changeState(GameState state) {
			boolean changed = false;
			if (state != null) {
				switch (state) {
					case ONGOING:
						changed = doStart();
						break;

					case ENDED:
						changed = doEnded();
						break;

					default:
						// nop

				}
			}
			return changed;
		}

		private boolean openOptionsMenu() {
			synchronized (mHandler) {
				mContext.openOptionsMenu();
				return true;
			}
		}

		public GameState getGameState() {
			return mState;
		}

		private boolean doTouch(MotionEvent event) {
			// Held together with the game loop, so the wheel does not change during a frame.
			synchronized (mSurfaceHolder) {
				// Taps during a turn are dropped.
				if (isAnimationOngoing) {
					return false;
				}
				final float eventX = event.getX();
				final float eventY = event.getY();
				for (Hour t : hours) {
					if (t.isVisible()) {
						if (t.isClicked(eventX, eventY)) {
							final int nbr = t.numberOfOrder;
							// Only the top hour can be extracted, and only if no remaining value
							// is smaller. Equal values pass, so duplicates can be taken in any
							// order.
							if (nbr == 0) {
								final Integer hourVal = Integer.valueOf(t.text.trim());
								for (int i : hoursLeftOnWheel) {
									if (i < hourVal) {
										Toast.makeText(mContext, "Not in ascending order", Toast.LENGTH_SHORT).show();
										return false;
									}
								}
								t.setVisible(false);
								// hourVal is an Integer, so this removes one matching value, not
								// the element at that index.
								hoursLeftOnWheel.remove(hourVal);
								extractedHours.setText(extractedHours.getText().toString() + " " + hourVal);
								// Removing the last value ends the game and records the score.
								if (hoursLeftOnWheel.isEmpty()) {
									changeState(GameState.ENDED);
								}
								return true;
							}
							// Any other visible hour is turned to the top. Position 6 is equally
							// far both ways and goes clockwise.
							startAnimation(nbr, nbr == 6, true);
							break;
						}
					}
				}
				// True only when a turn was started; a miss returns false.
				return isAnimationOngoing;
			}
		}

		/**
		 * Turns the wheel the shorter way, so the hour at position nbr reaches the top. Effort
		 * adds the steps actually turned: nbr 9 turns 3 steps clockwise and adds 3.
		 */
		private void startAnimation(int nbr, boolean isClockwise, boolean updateEffort) {
			isAnimationOngoing = true;
			if (nbr < 6) {
				clockwise = false;
				targetTheta = nbr * Math.PI / 6;

				if (updateEffort) {
					effort += nbr;
				}
			} else if (nbr == 6) {
				clockwise = isClockwise;
				targetTheta = Math.PI;

				if (updateEffort) {
					effort += 6;
				}
			} else {
				clockwise = true;
				// 6 to 11
				targetTheta = (12 - nbr) * Math.PI / 6;

				if (updateEffort) {
					effort += 12 - nbr;
				}
			}

			for (Hour h : hours) {
				// Positions shift at once, and the drawing catches up through theta. Adding 12
				// keeps the operand positive, since Java's % keeps the dividend's sign: position 2
				// with nbr 5 gives (2 − 5 + 12) % 12 = 9.
				h.numberOfOrder = (h.numberOfOrder - nbr + 12) % 12;
			}
			if (updateEffort) {
				drawScores();
			}
		}

		private final void drawScores() {
			effortText.setText("Effort: " + effort);
		}

		private boolean doEnded() {
			synchronized (mSurfaceHolder) {
				mState = GameState.ENDED;

				final Message msg = mHandler.obtainMessage();
				final Bundle bundle = new Bundle();
				// An effort lower than the stored best is saved and reported as a record.
				if (saveGameScore(effort)) {
					bundle.putString("text", "NEW RECORD - only " + effort + " !!");
				} else {
					bundle.putString("text", "Game Over. Effort: " + effort);
				}
				msg.setData(bundle);
				// The ended flag makes the UI handler show the result, the Facebook button and the
				// interstitial.
				bundle.putBoolean("ended", true);
				mHandler.sendMessage(msg);
				return true;
			}
		}

		/**
		 * Starts the game, setting parameters for the current difficulty
		 */
		private boolean doStart() {

			synchronized (mSurfaceHolder) {
				// First set up the game's initial state
				effort = 0;
				// The value list mirrors the wheel, one entry per hour, with values from 1 to 6.
				hours.clear();
				hoursLeftOnWheel.clear();
				for (int i = 0; i < 12; i++) {
					final int j = mRandom.nextInt(6)+1;
					hours.add(new Hour(j, i));
					hoursLeftOnWheel.add(j);
				}
				// Touches views, so this must run on the UI thread. Both surfaceCreated and the
				// start button call it there.
				resultText.setVisibility(View.GONE);
				facebookButton.setVisibility(View.GONE);
				extractedHours.setText("Extracted hours: ");

				// Set game state
				mState = GameState.ONGOING;
				statusText.setText("ongoing");
				startButton.setText("Restart");
				drawScores();
				return true;
			}
		}

		/**
		 * Restores game state from the indicated Bundle. Typically called when the Activity is being restored after
		 * having been previously destroyed.
		 * 
		 * @param savedState
		 *            Bundle containing the game state
		 */
		public void restoreState(Bundle savedState) {
			// Keys mirror saveState and are suffixed with the hour index. Restoring always resumes
			// the game as ongoing.
			if (savedState != null) {
				synchronized (mSurfaceHolder) {
					hoursLeftOnWheel.clear();
					// Retrieve hours characteristics
					for (int i = 0; i < hours.size(); i++) {
						final Hour t = hours.get(i);
						t.bottom = savedState.getFloat("bottom" + i);
						t.top = savedState.getFloat("top" + i);
						t.left = savedState.getFloat("left" + i);
						t.right = savedState.getFloat("right" + i);
						t.bottomText = savedState.getFloat("bottomText" + i);
						t.visible = savedState.getBoolean("visible" + i);
						t.text = savedState.getString("text" + i);
						t.numberOfOrder = savedState.getInt("numberOfOrder" + i);
						t.initialTheta = savedState.getDouble("initialTheta" + i);
						if (t.visible) {
							hoursLeftOnWheel.add(Integer.valueOf(t.text.trim()));
						}
					}
					effort = savedState.getInt("effort");
					clockwise = savedState.getBoolean("clockwise");
					theta = savedState.getDouble("theta");
					targetTheta = savedState.getDouble("targetTheta");

					// Set game to be in running
					mState = GameState.ONGOING;
				}
			}
		}

		/**
		 * Dump game state to the provided Bundle. Typically called when the Activity is being suspended.
		 * 
		 * @param outState
		 *            Bundle receiving this view's state
		 */
		public void saveState(Bundle outState) {
			if (outState != null) {
				synchronized (mSurfaceHolder) {
					// One key set per hour, e.g. "left3" for the hour at index 3.
					for (int i = 0; i < hours.size(); i++) {
						final Hour t = hours.get(i);
						outState.putFloat("bottom" + i, t.bottom);
						outState.putFloat("top" + i, t.top);
						outState.putFloat("left" + i, t.left);
						outState.putFloat("right" + i, t.right);
						outState.putFloat("bottomText" + i, t.bottomText);
						outState.putBoolean("visible" + i, t.visible);
						outState.putString("text" + i, t.text);
						outState.putInt("numberOfOrder" + i, t.numberOfOrder);
						outState.putDouble("initialTheta" + i, t.initialTheta);
					}
					outState.putInt("effort", effort);
					outState.putBoolean("clockwise", clockwise);
					outState.putDouble("theta", theta);
					outState.putDouble("targetTheta", targetTheta);
				}
			}
		}
		
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Each frame locks the canvas, advances a running turn, draws and pings the UI
			// handler. All of this happens under the holder lock shared with the touch and start
			// code.
			while (mRun) {
				Canvas c = null;
				try {
					// Get a canvas to draw onto.
					c = mSurfaceHolder.lockCanvas(null);
					synchronized (mSurfaceHolder) {
						if (GameState.ONGOING.equals(mState) && isAnimationOngoing) {
							updatePhysics();
						}
						doDraw(c);
						mHandler.sendMessage(mHandler.obtainMessage());
					}
				} catch (Exception e) {
					// The exception is logged and the loop goes on with the next frame.
					Log.e("GameView", "exception in run() method", e);
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						mSurfaceHolder.unlockCanvasAndPost(c);
					}
				}
			}
		}

		/**
		 * Used to signal the thread whether it should be running or not. Passing true allows the thread to run;
		 * passing false will shut it down if it's already running. Calling start() after this was most recently called
		 * with false will result in an immediate shutdown.
		 * 
		 * @param b
		 *            true to run, false to shut down
		 */
		public void setRunning(boolean b) {
			mRun = b;
		}

		/**
		 * Draws the hours to the provided {@linkplain Canvas}.
		 * 
		 * @param canvas
		 */
		private void doDraw(Canvas canvas) {
			// draw background
			canvas.drawBitmap(mBackgroundImage, 0, 0, null);
			for (Hour hour : hours) {
				if (hour.isVisible()) {
					mLinePaint.setARGB(255, 0, 255, 0);
					mLinePaint.setPathEffect(null);
					// Text starts at the box's left edge, on the baseline computed in Hour.
					canvas.drawText(hour.getText(), hour.getLeft(), hour.getBottomText(), mLinePaint);
				}
			}
		}

		/**
		 * Advances the wheel rotation based on the passage of real time. Does not invalidate(). Detects the end of
		 * the animation and resets the wheel.
		 */
		private void updatePhysics() {
			// The wheel turns at one radian per second of wall time.
			final long now = System.currentTimeMillis();

			// Do nothing if mLastTime is in the future.
			if (mLastTime > now) {
				return;
			}
			// mLastTime 0 marks the first frame of a turn, which is credited with 200 ms, i.e. 0.2
			// rad.
			if (mLastTime == 0) {
				mLastTime = now - 200;
			}

			final double elapsed = (now - mLastTime) / 1000.0;

			if (clockwise) {
				theta -= elapsed;
			} else {
				theta += elapsed;
			}

			// The turn ends on the first frame past the target. nbr 3 means π/2 ≈ 1.57 rad, about
			// 1.6 s.
			if (Double.compare(targetTheta, Math.abs(theta)) >= 0) {
				for (Hour t : hours) {
					t.move();
				}
				mLastTime = now;
			} else {
				// Animation is ended, we update the wheel and initial angle
				theta = 0;
				isAnimationOngoing = false;
				// Reset so that the next turn starts with the 200 ms first-frame step.
				mLastTime = 0;
				for (Hour t : hours) {
					// Resting angles are rebuilt from the positions set in startAnimation, so the
					// frame-step overshoot is dropped.
					t.initialTheta = Math.PI / 2 - (Math.PI  * t.numberOfOrder) / 6;
				}
			}
		}

		/* Callback invoked when the surface dimensions change. */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				// resize the background image to fit the surface
				mBackgroundImage = Bitmap.createScaledBitmap(mBackgroundImage, width, height, true);
			}
		}

		/**
		 * Check if score is better than the old one. In that case save it.
		 * 
		 * @param score
		 * @return True if and only if the score is recorded.
		 */
		private boolean saveGameScore(int score) {
			final SharedPreferences gameSettings = mContext.getSharedPreferences("SCORES", Context.MODE_PRIVATE);
			// Defaults to 10000 when nothing is stored, so the first finished game records unless
			// its effort is 10000 or more.
			final int oldScore = gameSettings.getInt("effort", 10000);
			boolean recorded = false;
			if (score < oldScore) {
				recorded = true;
				// commit() writes synchronously on the calling thread.
				gameSettings.edit().putInt("effort", score).commit();
			}
			return recorded;
		}
	}

}
