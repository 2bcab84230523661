/*
 * Stand-in for Facebook's sign-in and publishing (a sign-in service that can't be had here), written
 * from FacebookLoginWithAdViewActivity's calls only. Signing in calls back signed in; publishing keeps
 * the post here, in POSTS, where a run reads it back, and calls back with it. No network.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class Facebook {

	public interface Callback {
		void onSignedIn();

		void onPublished(Bundle post);
	}

	public static final List<Bundle> POSTS = new ArrayList<Bundle>();

	private Facebook() {
	}

	public static void signIn(Activity activity, Callback callback) {
		callback.onSignedIn();
	}

	public static void publish(Bundle post, Callback callback) {
		POSTS.add(post);
		callback.onPublished(post);
	}
}
