/*
 * Runs GalneniaUnityPlayerNativeActivity under Robolectric and checks what it hands to the game:
 * lifecycle calls to the listener, the deep link, and the advertising and Widevine IDs.
 * UnityPlayer.messages, the listener manager and ShadowMediaDrm keep static state across tests.
 * Each test therefore resets what it reads and puts back what it changed.
 */
package com.galnenia.asobimoactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galnenia.host.AdvertisingIdService;
import com.galnenia.host.Host;
import com.galnenia.host.ShadowMediaDrm;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class GalneniaUnityPlayerNativeActivityTest {
	@Before
	public void clearMessages() {
		UnityPlayer.messages.clear();
	}

	/**
	 * setup() runs create, start and resume, so the intent's URI can be read as soon as this
	 * returns.
	 */
	private static ActivityController<GalneniaUnityPlayerNativeActivity> launch(String uri) {
		return Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup();
	}

	@Test
	public void launcherIntentStartsTheActivity() {
		Intent main = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galnenia.asobimoactivity");
		assertEquals(GalneniaUnityPlayerNativeActivity.class.getName(), main.getComponent().getClassName());

		GalneniaUnityPlayerNativeActivity activity = Robolectric.buildActivity(GalneniaUnityPlayerNativeActivity.class, main).setup().get();

		assertSame(activity, UnityPlayer.currentActivity);
		// A launch with no URI leaves the intent data null and sends Unity nothing.
		assertNull(GalneniaUnityPlayerNativeActivity.getIntentData());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void listenerGetsEachLifecycleCallInOrder() {
		final List<String> calls = new ArrayList<>();
		GalneniaListenerManager.getInstance().setActivityListener(new GalneniaActivityListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				calls.add("onActivityResult " + requestCode + " " + resultCode + " " + data.getAction());
			}
			public void onDestroy() { calls.add("onDestroy"); }
			public void onPause() { calls.add("onPause"); }
			public void onRestart() { calls.add("onRestart"); }
			public void onResume() { calls.add("onResume"); }
			public void onStart() { calls.add("onStart"); }
			public void onStop() { calls.add("onStop"); }
		});
		ActivityController<GalneniaUnityPlayerNativeActivity> controller = launch("galnenia://open");
		Intent request = new Intent(Intent.ACTION_PICK);
		controller.get().startActivityForResult(request, 7);
		shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent("picked"));
		controller.pause().stop().restart().stop().destroy();
		// Cleared so the singleton does not keep recording in later tests.
		GalneniaListenerManager.getInstance().setActivityListener(null);

		// -1 is RESULT_OK. The result arrives between onResume and onPause, and restart() gives
		// onRestart then onStart with no onResume.
		assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult 7 -1 picked", "onPause", "onStop",
				"onRestart", "onStart", "onStop", "onDestroy"), calls);
	}

	@Test
	public void deepLinkIsReadOnceAndNewUriGoesToUnity() {
		ActivityController<GalneniaUnityPlayerNativeActivity> controller = launch("galnenia://first");
		// The launch URI is handed out once: the first read returns it, the second gives null, and
		// none is sent to Unity.
		assertEquals("galnenia://first", GalneniaUnityPlayerNativeActivity.getIntentData());
		assertNull(GalneniaUnityPlayerNativeActivity.getIntentData());
		assertTrue(UnityPlayer.messages.isEmpty());

		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("galnenia://second")));
		// A URI arriving in a new intent is both sent to Unity and stored for one more read.
		assertEquals(Arrays.asList("NativeWebview.URLSchemaHandle(galnenia://second)"), UnityPlayer.messages);
		assertEquals("galnenia://second", GalneniaUnityPlayerNativeActivity.getIntentData());

		controller.newIntent(new Intent(Intent.ACTION_MAIN));
		// An intent with no URI sends nothing and clears the stored value.
		assertEquals(1, UnityPlayer.messages.size());
		assertNull(GalneniaUnityPlayerNativeActivity.getIntentData());
	}

	@Test
	public void advertisingIdIsFetchedFromTheService() throws Exception {
		AdvertisingIdService.install("ad-4");
		launch("galnenia://open");
		// The fetch finishes off the main thread; pumping the main looper lets the service
		// connection be delivered.
		Host.idleUntil(() -> "ad-4".equals(GalneniaUnityPlayerNativeActivity.getAdvertisingId()));
		assertEquals("ad-4", GalneniaUnityPlayerNativeActivity.getAdvertisingId());
	}

	@Test
	public void advertisingIdClientThrowsWithoutService() throws Exception {
		// Runs on its own thread because the call blocks on its latch while this thread must keep
		// pumping the main looper; with no service installed, it fails with IOException.
		final FutureTask<AdvertisingIdClient.Info> fetch = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()));
		new Thread(fetch).start();
		Host.idleUntil(fetch::isDone);
		try {
			fetch.get();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
			return;
		}
		throw new AssertionError("no exception");
	}

	@Test
	public void widevineIdIsUpperCaseHexOfTheDeviceIdAndTheDrmIsReleased() {
		// Reset because openSessions is static and earlier launches may have changed it.
		ShadowMediaDrm.openSessions = 0;
		ShadowMediaDrm.deviceUniqueId = new byte[] {0x00, 0x0F, (byte) 0xF0, (byte) 0xFF};
		// Each byte becomes two upper-case hex digits with its leading zero kept, and 0xF0 counts
		// as 240, not as a negative value: 00 0F F0 FF gives 000FF0FF.
		assertEquals("000FF0FF", GalneniaUnityPlayerNativeActivity.getWidevineId());
		// 0 shows that every MediaDrm opened for the read was released.
		assertEquals(0, ShadowMediaDrm.openSessions);

		ShadowMediaDrm.deviceUniqueId = null;
		// With no ID the shadow constructor throws, and getWidevineId answers null instead of
		// throwing.
		assertNull(GalneniaUnityPlayerNativeActivity.getWidevineId());
	}
}
