/*
 * Drives GalneniaUnityPlayerNativeActivity and GalneniaBillingClient as a game would and prints
 * each answer. The fake services are installed before the code that uses them runs. The listener
 * is set before the activity is built, so it also sees the first onStart and onResume. Every
 * asynchronous answer is awaited with Host.idleUntil, which pumps the main looper. The run ends
 * with an activity result, a second deep link and the teardown.
 */
package com.galnenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galnenia.asobimoactivity.GalneniaActivityListener;
import com.galnenia.asobimoactivity.GalneniaListenerManager;
import com.galnenia.asobimoactivity.GalneniaUnityPlayerNativeActivity;
import com.galnenia.asobimoactivity.UnityStoreReview;
import com.galnenia.billing.util.GalneniaBillingClient;
import com.galnenia.host.AdvertisingIdService;
import com.galnenia.host.Host;
import com.galnenia.host.PlayStoreBillingService;
import com.galnenia.host.ShadowGalneniaBillingClient;
import com.galnenia.host.ShadowMediaDrm;
import com.galnenia.host.ShadowReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command's example: does the host's part (Android and the game's scripts) under
 * Robolectric and prints what the plug-in answers. Inputs: -Duri, -DnewUri, -DadId, -DwidevineId,
 * -Dinapp and -Dsubs (comma-separated product ids).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReviewManagerFactory.class)
public class Example {
	@Test
	public void run() throws Exception {
		AdvertisingIdService.install(System.getProperty("adId", "38400000-8cf0-11bd-b23e-10b96e40000d"));
		// The property's UTF-8 bytes become the device ID, which getWidevineId later prints as
		// upper-case hex, two digits per byte.
		ShadowMediaDrm.deviceUniqueId = System.getProperty("widevineId", "device-1").getBytes("UTF-8");
		GalneniaListenerManager.getInstance().setActivityListener(new GalneniaActivityListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				System.out.println("listener onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
			}
			public void onDestroy() { System.out.println("listener onDestroy"); }
			public void onPause() { System.out.println("listener onPause"); }
			public void onRestart() { System.out.println("listener onRestart"); }
			public void onResume() { System.out.println("listener onResume"); }
			public void onStart() { System.out.println("listener onStart"); }
			public void onStop() { System.out.println("listener onStop"); }
		});

		Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("uri", "galnenia://open/first")));
		ActivityController<GalneniaUnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class, launch).setup();
		GalneniaUnityPlayerNativeActivity activity = controller.get();
		// Printed twice on purpose: the launch URI is handed out once, so the second call prints
		// null.
		System.out.println("getIntentData() = " + GalneniaUnityPlayerNativeActivity.getIntentData());
		System.out.println("getIntentData() = " + GalneniaUnityPlayerNativeActivity.getIntentData());
		// The ID is filled in only after the activity's fetch reaches the fake service; if that
		// never happens, the wait ends after about 10 s and null is printed.
		Host.idleUntil(() -> GalneniaUnityPlayerNativeActivity.getAdvertisingId() != null);
		System.out.println("getAdvertisingId() = " + GalneniaUnityPlayerNativeActivity.getAdvertisingId());
		System.out.println("getWidevineId() = " + GalneniaUnityPlayerNativeActivity.getWidevineId());

		UnityStoreReview.requestReview();
		Host.idleUntil(() -> ShadowReviewManagerFactory.launchedOn != null);

		// The store must be installed before init binds to it; without it the receiver gets
		// onInitFailure(3) and no details.
		PlayStoreBillingService.install();
		String[] inapp = System.getProperty("inapp", "coin100,coin500").split(",");
		String[] subs = System.getProperty("subs", "vip").split(",");
		GalneniaBillingClient billing = new GalneniaBillingClient("BillingReceiver");
		billing.init(inapp, subs, activity);
		// The prefix also matches onInitFailure, so the wait ends on either outcome.
		Host.idleUntil(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith("BillingReceiver.onInit")));
		for (String sku : inapp) {
			System.out.println("getSkuDetails(" + sku + ") = " + billing.getSkuDetails(sku));
		}
		for (String sku : subs) {
			System.out.println("getSkuDetails(" + sku + ") = " + billing.getSkuDetails(sku));
		}
		// Only an id whose details were loaded starts the store screen and gives true; the made-up
		// id gives false.
		System.out.println("purchase(" + inapp[0] + ") = " + billing.purchase(inapp[0], "", "user-1"));
		System.out.println("purchase(not-asked-for) = " + billing.purchase("not-asked-for", "", "user-1"));
		billing.dispose();
		// With an empty object name, callbacks go to the native methods instead of UnityPlayer
		// messages, and the shadow records them in calls.
		GalneniaBillingClient nativeRoute = new GalneniaBillingClient("");
		nativeRoute.init(inapp, subs, activity);
		Host.idleUntil(() -> ShadowGalneniaBillingClient.calls.stream().anyMatch(c -> c.startsWith("nativeonInit")));
		nativeRoute.dispose();

		Intent request = new Intent(Intent.ACTION_PICK);
		activity.startActivityForResult(request, 7);
		// The listener prints onActivityResult(7, -1, ...), since RESULT_OK is -1.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));

		// A new deep link is sent to Unity as a NativeWebview.URLSchemaHandle message and stored
		// for getIntentData again.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("newUri", "galnenia://open/second"))));
		controller.pause().stop().destroy();
	}
}
