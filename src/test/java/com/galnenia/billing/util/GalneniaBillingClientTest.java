/*
 * Tests GalneniaBillingClient against the fake Play Store binder. Callbacks appear as UnityPlayer
 * messages written as Name.callback(argument). When the name is empty or the client has been
 * disposed, they appear instead as native calls recorded by ShadowGalneniaBillingClient. A test
 * installs the store first; init then binds, loads inapp and subs details, sends onInit and
 * reports each owned, bought purchase as onPurchase.
 */
package com.galnenia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.galnenia.host.Host;
import com.galnenia.host.PlayStoreBillingService;
import com.galnenia.host.ShadowGalneniaBillingClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GalneniaBillingClientTest {
	@Before
	public void startGame() {
		// Both logs are static and cleared for each test. Building the activity sets
		// UnityPlayer.currentActivity, which the two-argument init and purchase rely on.
		UnityPlayer.messages.clear();
		ShadowGalneniaBillingClient.calls.clear();
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	/**
	 * The prefix matches onInit and onInitFailure alike. If neither arrives in about 10 s, the
	 * wait ends and the test's own assertions fail.
	 */
	private GalneniaBillingClient init(String name, String[] inapp, String[] subs) throws InterruptedException {
		GalneniaBillingClient client = new GalneniaBillingClient(name);
		client.init(inapp, subs);
		Host.idleUntil(() -> UnityPlayer.messages.stream().anyMatch(m -> m.startsWith(name + ".onInit")));
		return client;
	}

	private static void await(String message) throws InterruptedException {
		Host.idleUntil(() -> UnityPlayer.messages.contains(message));
	}

	/**
	 * Builds a result with only a code, for calling onPurchasesUpdated directly as the billing
	 * library would.
	 */
	private static BillingResult result(int code) {
		return BillingResult.newBuilder().setResponseCode(code).build();
	}

	@Test
	public void initLoadsInappThenSubsDetailsAndRefreshReplacesThem() throws Exception {
		PlayStoreBillingService.install();
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, new String[] {"vip"});
		// The product type follows the list the id was given in.
		assertEquals("inapp", client.getSkuDetails("coin").getProductType());
		assertEquals("subs", client.getSkuDetails("vip").getProductType());
		assertNull(client.getSkuDetails("other"));

		// refresh replaces all loaded details: coin is gone, gem is loaded, and a second onInit is
		// sent; null subs counts as none.
		client.refresh(new String[] {"gem"}, null);
		Host.idleUntil(() -> UnityPlayer.messages.size() == 2);
		assertNull(client.getSkuDetails("coin"));
		assertEquals("gem", client.getSkuDetails("gem").getProductId());
		assertEquals(Arrays.asList("Shop.onInit()", "Shop.onInit()"), UnityPlayer.messages);
	}

	@Test
	public void initWithOnlyInappOnlySubsOrNoIdsStillSendsOnInit() throws Exception {
		PlayStoreBillingService.install();
		assertEquals("inapp", init("A", new String[] {"coin"}, new String[0]).getSkuDetails("coin").getProductType());
		assertEquals("subs", init("B", null, new String[] {"vip"}).getSkuDetails("vip").getProductType());
		init("C", null, null);
		assertEquals(Arrays.asList("A.onInit()", "B.onInit()", "C.onInit()"), UnityPlayer.messages);
	}

	@Test
	public void initWithoutStoreSendsInitFailure() throws Exception {
		// No store is installed, so the bind fails and the failure carries 3,
		// BillingResponseCode.BILLING_UNAVAILABLE; no details are loaded.
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, null);
		assertEquals(Arrays.asList("Shop.onInitFailure(3)"), UnityPlayer.messages);
		assertNull(client.getSkuDetails("coin"));
	}

	@Test
	public void ownedPurchasesAreRestoredAndPendingOnesSkipped() throws Exception {
		PlayStoreBillingService store = PlayStoreBillingService.install();
		String coin = store.addPurchase("coin", "inapp", 0, false);
		// State 4 is pending: gem gets neither onPurchase nor a place in the purchase map. The
		// three messages are therefore onInit and two onPurchase.
		store.addPurchase("gem", "inapp", 4, false);
		store.addPurchase("vip", "subs", 0, true);
		GalneniaBillingClient client = init("Shop", new String[] {"coin", "gem"}, new String[] {"vip"});
		Host.idleUntil(() -> UnityPlayer.messages.size() == 3);

		// Only membership is checked, not the order of the two onPurchase messages.
		assertTrue(UnityPlayer.messages.containsAll(Arrays.asList("Shop.onPurchase(coin)", "Shop.onPurchase(vip)")));
		assertEquals(3, UnityPlayer.messages.size());
		assertEquals(coin, client.getPurchase("coin").getPurchaseToken());
		assertNull(client.getPurchase("gem"));
	}

	@Test
	public void purchaseLaunchesTheStoreScreenOnlyForALoadedSku() throws Exception {
		PlayStoreBillingService.install();
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, null);

		// A loaded id starts the library's ProxyBillingActivity on the current activity; an
		// unknown id gives false and sends no message.
		assertTrue(client.purchase("coin", "", "user-1"));
		assertEquals(ProxyBillingActivity.class.getName(),
				shadowOf(UnityPlayer.currentActivity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(client.purchase("unknown", "", "user-1"));
		assertEquals(Arrays.asList("Shop.onInit()"), UnityPlayer.messages);
	}

	@Test
	public void purchasesUpdatedReportsPurchasedOrTheFailureCode() throws Exception {
		PlayStoreBillingService.install();
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, null);
		Purchase bought = new Purchase("{\"productId\":\"coin\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}", "");

		// OK with purchases reports onPurchase(productId). USER_CANCELED reports its code, 1. OK
		// with a null list is reported as failure code 0.
		client.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(bought));
		client.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
		client.onPurchasesUpdated(result(BillingResponseCode.OK), null);

		assertEquals(Arrays.asList("Shop.onInit()", "Shop.onPurchase(coin)", "Shop.onPurchaseFailure(1)",
				"Shop.onPurchaseFailure(0)"), UnityPlayer.messages);
		assertEquals(bought, client.getPurchase("coin"));
	}

	@Test
	public void consumeSendsTheTokenOnSuccessAndOnFailure() throws Exception {
		PlayStoreBillingService store = PlayStoreBillingService.install();
		String token = store.addPurchase("coin", "inapp", 0, true);
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, null);
		await("Shop.onPurchase(coin)");
		Purchase coin = client.getPurchase("coin");

		// The first consume removes the token from the store and reports onConsume(token). The
		// second finds nothing, and its failure message carries the token, not the store's code.
		client.consume(coin);
		await("Shop.onConsume(" + token + ")");
		client.consume(coin);
		await("Shop.onConsumeFailure(" + token + ")");
		assertEquals(Arrays.asList("Shop.onInit()", "Shop.onPurchase(coin)", "Shop.onConsume(" + token + ")",
				"Shop.onConsumeFailure(" + token + ")"), UnityPlayer.messages);
	}

	@Test
	public void acknowledgeReportsOutcomeAndSkipsAcknowledgedPurchases() throws Exception {
		PlayStoreBillingService store = PlayStoreBillingService.install();
		store.addPurchase("vip", "subs", 0, false);
		GalneniaBillingClient client = init("Shop", null, new String[] {"vip"});
		await("Shop.onPurchase(vip)");

		// Success is reported through onConsume with the fixed text onAcknowledgePurchaseResponse.
		client.acknowledgePurchase(client.getPurchase("vip"));
		await("Shop.onConsume(onAcknowledgePurchaseResponse)");
		// An already acknowledged purchase is skipped without any message. The unknown token t9
		// gets 8, ITEM_NOT_OWNED, which here is reported as the code.
		client.acknowledgePurchase(new Purchase("{\"productId\":\"vip\",\"purchaseToken\":\"t9\",\"acknowledged\":true}", ""));
		client.acknowledgePurchase(new Purchase("{\"productId\":\"vip\",\"purchaseToken\":\"t9\",\"acknowledged\":false}", ""));
		await("Shop.onConsumeFailure(8)");
		assertEquals(Arrays.asList("Shop.onInit()", "Shop.onPurchase(vip)", "Shop.onConsume(onAcknowledgePurchaseResponse)",
				"Shop.onConsumeFailure(8)"), UnityPlayer.messages);
	}

	@Test
	public void disposeDropsMapsAndLateCallbacksGoNative() throws Exception {
		PlayStoreBillingService store = PlayStoreBillingService.install();
		store.addPurchase("coin", "inapp", 0, false);
		GalneniaBillingClient client = init("Shop", new String[] {"coin"}, null);
		await("Shop.onPurchase(coin)");

		// dispose empties both lookups, and a callback arriving afterwards goes to the native
		// method; Unity still holds only onInit and onPurchase.
		client.dispose();
		assertNull(client.getPurchase("coin"));
		assertNull(client.getSkuDetails("coin"));
		client.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
		assertEquals(Arrays.asList("nativeonPurchaseFailure(1)"), ShadowGalneniaBillingClient.calls);
		assertEquals(2, UnityPlayer.messages.size());
	}

	@Test
	public void emptyObjectNameRoutesCallbacksToNative() throws Exception {
		PlayStoreBillingService store = PlayStoreBillingService.install();
		store.addPurchase("coin", "inapp", 0, false);
		// The three-argument init takes the activity explicitly. With an empty name, onInit,
		// onPurchase and the acknowledge result all go native.
		GalneniaBillingClient client = new GalneniaBillingClient("");
		client.init(new String[] {"coin"}, null, UnityPlayer.currentActivity);
		Host.idleUntil(() -> ShadowGalneniaBillingClient.calls.size() == 2);
		client.acknowledgePurchase(client.getPurchase("coin"));
		Host.idleUntil(() -> ShadowGalneniaBillingClient.calls.size() == 3);

		assertEquals(Arrays.asList("nativeonInit()", "nativeonPurchase(coin)", "nativeonConsume(onAcknowledgePurchaseResponse)"),
				ShadowGalneniaBillingClient.calls);
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
