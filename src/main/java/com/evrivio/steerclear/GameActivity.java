package com.evrivio.steerclear;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GameActivity extends Activity {

	private AdView adView = null;
	private InterstitialAd interstitial = null;

	private GameView gameView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);

		// Must follow setContentView, because the view and every widget passed to it below are
		// looked up in the inflated layout.
		gameView = (GameView) this.findViewById(R.id.game_view);

		gameView.setStatusTextView((TextView) this.findViewById(R.id.game_text));
		gameView.setExtractedHoursTextView((TextView) this.findViewById(R.id.game_extracted_hours));
		gameView.setStartButton((Button) this.findViewById(R.id.game_start));
		gameView.setScoreView((TextView) this.findViewById(R.id.game_score));
		// The arrow setters attach click listeners without a null check, so the layout must
		// contain both arrow ids.
		gameView.setLeftArrow((ImageView) this.findViewById(R.id.game_turn_left));
		gameView.setRightArrow((ImageView) this.findViewById(R.id.game_turn_right));
		gameView.setResultView((TextView) this.findViewById(R.id.game_result));
		gameView.setFacebookButton((Button) this.findViewById(R.id.game_facebook));

		// Let's load the ad view
		loadAdView(R.id.game_ad_view);

		// Now we preload a fullscreen ad
		loadInterstitialAd();

	}

	/**
	 * Invoked when the activity is about to be destroyed.
	 * 
	 * @param outState
	 *            A {@link Bundle} in which the saved state of the Activity will be stored.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The game thread is only created in surfaceCreated, so saving relies on the surface
		// having been created first.
		gameView.getThread().saveState(outState);
		Log.w(this.getClass().getName(), "SIS called");
	}

	/**
	 * Invoked when the Activity is created. This is where the saved game state is handed to the game
	 * view, which restores it once its surface is created.
	 * 
	 * @param inState
	 *            The {@link Bundle} containing state of the Activity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		gameView.restoreState(inState);
		Log.w(this.getClass().getName(), "RIS called");
	}

	/**
	 * Load the ad in the ad view.
	 * 
	 * @param adLayoutId
	 *            The id of the ad view.
	 */
	protected final void loadAdView(int adLayoutId) {
		// Find the adView
		adView = (AdView) this.findViewById(adLayoutId);

		// Initiate a generic request to load it with an ad
		final AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	/**
	 * Preload a full screen ad.
	 */
	protected final void loadInterstitialAd() {
		// Each call builds a new interstitial and replaces any previous one, so only the latest
		// request can be shown.
		interstitial = new InterstitialAd(this);

		// Defines the id given by AdMob
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Create ad request
		final AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial
		interstitial.loadAd(adRequest);
	}

	/**
	 * Display a full screen ad. <br/>
	 * <br/>
	 * Precondition: loadInterstitialAd() should have been already called.
	 */
	protected final void displayInterstitialAd() {
		// An ad that has not finished loading is skipped, not waited for, so the call may show
		// nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		// The ad view is paused before the superclass call, the reverse of onResume where it
		// resumes after.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The ad view is released before the superclass tears the activity down.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
