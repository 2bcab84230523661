package com.evrivio.steerclear.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evrivio.steerclear.R;
import com.facebook.Facebook;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Signs the player in to Facebook and publishes the post given by the extras FACEBOOK_MESSAGE,
 * FACEBOOK_NAME, FACEBOOK_LINK and FACEBOOK_IMAGE, under a banner ad.
 */
public class FacebookLoginWithAdViewActivity extends Activity {

	private AdView adView = null;

	private TextView resultText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.facebook);
		resultText = (TextView) this.findViewById(R.id.facebook_text);

		// Let's load the ad view
		adView = (AdView) this.findViewById(R.id.facebook_ad_view);
		adView.loadAd(new AdRequest.Builder().build());

		final Intent intent = getIntent();
		final Bundle post = new Bundle();
		post.putString("message", intent.getStringExtra("FACEBOOK_MESSAGE"));
		post.putString("name", intent.getStringExtra("FACEBOOK_NAME"));
		post.putString("link", intent.getStringExtra("FACEBOOK_LINK"));
		post.putString("picture", intent.getStringExtra("FACEBOOK_IMAGE"));

		// The post is published once the player is signed in.
		Facebook.signIn(this, new Facebook.Callback() {
			@Override
			public void onSignedIn() {
				Facebook.publish(post, this);
			}

			@Override
			public void onPublished(Bundle published) {
				resultText.setText("Posted on Facebook: " + published.getString("message") + "\n"
						+ published.getString("name") + "\n" + published.getString("link") + "\n"
						+ published.getString("picture"));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
}
