package com.galnenia.host;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's in-app review service, which serves only the official store: a
 * Robolectric shadow of ReviewManagerFactory.create whose manager hands on to the library's own
 * FakeReviewManager and records and prints the request and the activity the flow is launched on.
 */
@Implements(ReviewManagerFactory.class)
public class ShadowReviewManagerFactory {
	public static int requests;
	public static Activity launchedOn;

	@Implementation
	protected static ReviewManager create(Context context) {
		// Every manager hands on to FakeReviewManager, so no Play Store review dialog opens,
		// unlike the real factory's manager.
		final FakeReviewManager fake = new FakeReviewManager(context);
		return new ReviewManager() {
			@Override
			public Task<ReviewInfo> requestReviewFlow() {
				requests++;
				System.out.println("review flow requested");
				return fake.requestReviewFlow();
			}

			@Override
			public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
				launchedOn = activity;
				System.out.println("review flow launched on " + activity);
				return fake.launchReviewFlow(activity, reviewInfo);
			}
		};
	}
}
