/*
 * Checks that UnityStoreReview.requestReview launches the Play review flow on
 * UnityPlayer.currentActivity when the factory is shadowed, and starts nothing otherwise.
 */
package com.galnenia.asobimoactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galnenia.host.Host;
import com.galnenia.host.ShadowReviewManagerFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UnityStoreReviewTest {
	@Before
	public void startGame() {
		// The shadow's static counters are reset so each test counts only its own request.
		ShadowReviewManagerFactory.requests = 0;
		ShadowReviewManagerFactory.launchedOn = null;
		// Building a UnityPlayerActivity makes it UnityPlayer.currentActivity, the activity that
		// requestReview uses.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	@Test
	@Config(shadows = ShadowReviewManagerFactory.class)
	public void requestReviewLaunchesTheFlowOnTheCurrentActivity() throws Exception {
		UnityStoreReview.requestReview();
		Host.idleUntil(() -> ShadowReviewManagerFactory.launchedOn != null);
		assertEquals(1, ShadowReviewManagerFactory.requests);
		assertSame(UnityPlayer.currentActivity, ShadowReviewManagerFactory.launchedOn);
	}

	@Test
	public void withoutTheOfficialStoreNothingIsLaunched() throws Exception {
		UnityStoreReview.requestReview();
		// One idle runs any posted work, after which no activity may have been started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
	}
}
