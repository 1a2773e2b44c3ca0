/*
 * Wraps the Android billing client for a Unity or native host. init builds a BillingClient and
 * connects; on success, refresh queries in-app and then subscription product details into
 * m_ProductMap, reports onInit, and then queryPurchases fills m_PurchaseMap with purchased
 * products. Every result and error goes through sendMessage, which targets a named Unity object
 * when unityObjectName is non-empty and otherwise calls the matching native method. purchase,
 * consume and acknowledgePurchase need a completed init because they use m_billingClient and the
 * maps it fills; after dispose, init must run again before any other call.
 */
package com.galnenia.billing.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The instance passes itself to the BillingClient builder as the purchases-updated listener and to
 * acknowledgePurchase as its response listener, so both callbacks land in this class.
 */
public class GalneniaBillingClient implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener{
	/**
	 * Set only by the three-argument init. When null, UnityPlayer.currentActivity is used both to
	 * build the client and to launch purchase flows. When set, purchase casts it to Activity, so a
	 * non-Activity context fails there.
	 */
	Context m_UEmainActivity;
	private BillingClient m_billingClient;
	/**
	 * Maps product ID to ProductDetails for both in-app and subscription items, refilled by
	 * refresh; purchase can only start a flow for IDs found here.
	 */
	HashMap<String, ProductDetails> m_ProductMap;
	/**
	 * Maps product ID to the last PURCHASED Purchase seen; a purchase that covers several products
	 * is stored under each of their IDs.
	 */
	HashMap<String, Purchase> m_PurchaseMap;

	private boolean						enableDebugLog = true;
	private static final String TAG = "GalneniaBillingClient";

	private static final String VERSION = "5.0";

	/**
	 * These strings serve both as Unity message method names and as the switch keys that pick a
	 * native callback in sendMessage.
	 */
	private static final String METHOD_INIT = "onInit";
	private static final String METHOD_INIT_FAILURE = "onInitFailure";
	private static final String METHOD_REFRESH_FAILURE = "onRefreshFailure";
	private static final String METHOD_PURCHASE = "onPurchase";
	private static final String METHOD_REQUEST_FAILURE = "onRequestFailure";
	private static final String METHOD_PURCHASE_FAILURE = "onPurchaseFailure";
	private static final String METHOD_CONSUME = "onConsume";
	private static final String METHOD_CONSUME_FAILURE = "onConsumeFailure";
	/**
	 * Null or empty selects the native callbacks in sendMessage; dispose sets it to null, so later
	 * messages go native.
	 */
	private String						unityObjectName = "";

	public GalneniaBillingClient(String unityObjectName) {
		this.unityObjectName = unityObjectName;
	}

	private void debugLog(String message) {
		if(enableDebugLog)
			Log.d(TAG, message);
	}

	/**
	 * A null name or message is dropped without any callback. In the native path, a name that
	 * matches no case is ignored.
	 */
	private void sendMessage(String name, String message) {
		if(null==name||null==message)
			return;
		if(null!=unityObjectName && !unityObjectName.isEmpty())
		{
			UnityPlayer.UnitySendMessage(unityObjectName, name, message);
		}
		else
		{
			// without a Unity receiver, route the callback to native code
			switch(name)
			{
				case METHOD_INIT: {
					nativeonInit(message);
					break;
				}
				case METHOD_PURCHASE: {
					nativeonPurchase(message);
					break;
				}
				case METHOD_CONSUME: {
					nativeonConsume(message);
					break;
				}
				case METHOD_INIT_FAILURE: {
					nativeonInitFailure(message);
					break;
				}
				case METHOD_REFRESH_FAILURE: {
					nativeonRefreshFailure(message);
					break;
				}
				case METHOD_REQUEST_FAILURE: {
					nativeonRequestFailure(message);
					break;
				}
				case METHOD_PURCHASE_FAILURE: {
					nativeonPurchaseFailure(message);
					break;
				}
				case METHOD_CONSUME_FAILURE: {
					nativeonConsumeFailure(message);
					break;
				}
			}
		}
	}

	/**
	 * Only unacknowledged purchases reach the client, so an already acknowledged one produces no
	 * callback at all; otherwise the outcome arrives in onAcknowledgePurchaseResponse.
	 */
	public void acknowledgePurchase(Purchase purchase)
	{
		debugLog("acknowledgePurchase getOrderId = " + purchase.getOrderId());
		debugLog("acknowledgePurchase purchase state = "+ purchase.getPurchaseState());

		if (!purchase.isAcknowledged()) {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(purchase.getPurchaseToken())
							.build();
			m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
		}
	}

	/**
	 * Consumes without checking purchase state or acknowledgement. Success and failure both send
	 * the purchase token, and only the method name tells them apart. m_PurchaseMap is not changed,
	 * so getPurchase keeps returning this purchase until the next refresh.
	 */
	public void consume(Purchase purchase) {
		debugLog("consume getOrderId = " + purchase.getOrderId());
		debugLog("consume purchase state = "+ purchase.getPurchaseState());

		ConsumeParams consumeParams =
				ConsumeParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();

		ConsumeResponseListener listener = new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					sendMessage(METHOD_CONSUME, purchaseToken);
				}
				else
				{
					sendMessage(METHOD_CONSUME_FAILURE, purchaseToken);
				}
			}
		};

		m_billingClient.consumeAsync(consumeParams, listener);
	}

	/**
	 * Each field is null-checked, so a second call does nothing. Ending the connection first means
	 * later callbacks find neither the client nor the maps.
	 */
	public void dispose() {
		if( m_billingClient != null )
		{
			m_billingClient.endConnection();
			m_billingClient = null;
		}
		if( m_ProductMap != null )
		{
			m_ProductMap.clear();
			m_ProductMap = null;
		}
		if( m_PurchaseMap != null )
		{
			m_PurchaseMap.clear();
			m_PurchaseMap = null;
		}
		unityObjectName = null;
	}

	/**
	 * Returns null both before init or after dispose, when the map is absent, and when the ID has
	 * no PURCHASED entry.
	 */
	public Purchase getPurchase(String sku) {
		debugLog("getPurchase sku = " + sku);
		if(m_PurchaseMap != null) {
			if(m_PurchaseMap.containsKey(sku)) {
				debugLog("getPurchase found sku = " + sku);
				return m_PurchaseMap.get(sku);
			}
		}
		return null;
	}

	/**
	 * Uses the same lookup as getPurchase, against the product map; an ID that refresh did not
	 * return yields null.
	 */
	public ProductDetails getSkuDetails(String sku) {
		debugLog("SkuDetails sku = " + sku);
		if(m_ProductMap != null) {
			if(m_ProductMap.containsKey(sku)) {
				debugLog("SkuDetails found sku = " + sku);
				return m_ProductMap.get(sku);
			}
		}
		return null;
	}

	//can be used +subscriptions
	public void init(final String[] inappItems, final String[] subsItems) {
		// Passes a null context, so the client is built on UnityPlayer.currentActivity.
		init(inappItems, subsItems, null);
	}
	
	public void init(final String[] inappItems, final String[] subsItems, Context activity) {
		Log.d(TAG, "init GalneniaBilling version: " + VERSION);
		// Fresh maps on every init drop any state from an earlier session.
		m_ProductMap = new HashMap<String, ProductDetails>();
		m_PurchaseMap = new HashMap<String, Purchase>();

		m_UEmainActivity = activity;

		if(m_UEmainActivity == null)
		{
			m_billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).enablePendingPurchases().setListener(this).build();
		}
		else
		{
			m_billingClient = BillingClient.newBuilder(m_UEmainActivity).enablePendingPurchases().setListener(this).build();
		}

		// The arrays are captured as finals so that refresh can use them once the asynchronous
		// connection succeeds. Any non-OK setup code is sent as its decimal string under
		// onInitFailure.
		m_billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				debugLog("onBillingSetupFinished ResponseCode = " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					refresh(inappItems,subsItems);
				}
				else {
					sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				debugLog("onBillingServiceDisconnected");
				// A disconnect is reported as an init failure carrying literal text in place of a
				// numeric code; nothing here reconnects.
				sendMessage(METHOD_INIT_FAILURE, "onBillingServiceDisconnected");
			}
		});
	}

	/**
	 * On OK with a non-null list, each PURCHASED purchase is stored and reported once per product
	 * ID; pending purchases are skipped without any message. Any other code becomes
	 * onPurchaseFailure, and so does an OK result with a null list, which sends the OK code
	 * itself. Nothing is acknowledged or consumed here; the receiver has to call
	 * acknowledgePurchase or consume.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		debugLog("onPurchasesUpdated ResponseCode = " + result.getResponseCode());
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				debugLog("onPurchasesUpdated purchase state = "+purchase.getPurchaseState());
				if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					for(int i = 0; i < purchase.getProducts().size(); ++i) {
						debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getProducts());
						debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getOrderId());
						debugLog("onPurchasesUpdated send sku = " + purchase.getProducts().get(i));
						m_PurchaseMap.put(purchase.getProducts().get(i), purchase);
						sendMessage(METHOD_PURCHASE, purchase.getProducts().get(i));
					}
				}
			}
		}
		else {
			sendMessage(METHOD_PURCHASE_FAILURE, String.valueOf(result.getResponseCode()));
		}
	}

	/**
	 * Returns true only when the ID is in m_ProductMap and launchBillingFlow answers OK. True
	 * means the flow started; the actual outcome arrives later in onPurchasesUpdated. The
	 * userResolvableToken value is set as both the account ID and the profile ID.
	 */
	public boolean purchase(final String sku, final String token, final String userResolvableToken) {
		debugLog("purchase sku = " + sku);
		if(m_ProductMap != null) {
			ProductDetails skuDetails = m_ProductMap.get(sku);
			if (skuDetails != null) {
				debugLog("purchase get skuDetails = " + skuDetails.getProductId());

				// The list holds exactly one product, so each flow buys a single item.
				List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
						new ArrayList<>();
						productDetailsParamsList.add(
						// retrieve a value for "productDetails" by calling queryProductDetailsAsync()
						BillingFlowParams.ProductDetailsParams.newBuilder()
								.setProductDetails(skuDetails)
								.build()
				);

				BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
						.setProductDetailsParamsList(productDetailsParamsList)
						.setObfuscatedAccountId(userResolvableToken)
						.setObfuscatedProfileId(userResolvableToken)
						.build();

				BillingResult billingResult = null;

				if(m_UEmainActivity == null)
				{
					billingResult = m_billingClient.launchBillingFlow(UnityPlayer.currentActivity, billingFlowParams);
				}
				else
				{
					billingResult = m_billingClient.launchBillingFlow((Activity)m_UEmainActivity, billingFlowParams);
				}

				debugLog("purchase ResponseCode = " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Runs as a chain of asynchronous steps: in-app details, then subscription details, then
	 * onInit, then queryPurchases. A non-OK query at any step stops the chain with onInitFailure.
	 * Clearing both maps first means lookups return null until the callbacks refill them. The maps
	 * must exist, so init has to have run. For example, inappItems empty and subsItems {"x"} skips
	 * to the subscription-only branch.
	 */
	public void refresh(final String[] inappItems, final String[] subsItems) {
		debugLog("refresh");
		// Clearing happens synchronously, before any query is sent, so stale entries never mix
		// with the new results.
		m_ProductMap.clear();
		m_PurchaseMap.clear();

		if( inappItems != null && inappItems.length > 0 ) {
			debugLog("refresh querySkuDetails inapp item");
			List<QueryProductDetailsParams.Product> pList = new ArrayList<>(inappItems.length);
			for (final String item : inappItems) {
				debugLog("refresh add inapp item = "+item);
				pList.add(
						QueryProductDetailsParams.Product.newBuilder()
								.setProductId(item)
								.setProductType(BillingClient.ProductType.INAPP)
								.build()
				);
			}

			QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
					.setProductList(pList)
					.build();

			ProductDetailsResponseListener detailsListener = new ProductDetailsResponseListener() {

				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					debugLog("refresh onSkuDetailsResponse inapp item ResponseCode = " + billingResult.getResponseCode());
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// IDs the store does not return are simply missing from the map; no per-ID
						// error is reported.
						if(productDetailsList != null) {
							for (ProductDetails productDetails : productDetailsList) {
								debugLog("refresh onSkuDetailsResponse inapp item m_SkuMap put " + productDetails.getProductId());
								m_ProductMap.put(productDetails.getProductId(), productDetails);
							}
						}

						// subscriptions are queried only after the in-app items have arrived
						if( subsItems != null && subsItems.length > 0 ) {
							debugLog("refresh querySkuDetails subs item");
							// Same request as the subscription-only branch, but started only from
							// inside the in-app callback so the two queries run one after another.
							List<QueryProductDetailsParams.Product> pList = new ArrayList<>(subsItems.length);
							for (final String item : subsItems) {
								debugLog("refresh add subs item = "+item);
								pList.add(
										QueryProductDetailsParams.Product.newBuilder()
												.setProductId(item)
												.setProductType(BillingClient.ProductType.SUBS)
												.build()
								);
							}

							QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
									.setProductList(pList)
									.build();

							ProductDetailsResponseListener detailsListener = new ProductDetailsResponseListener() {
								@Override
								public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
									debugLog("refresh onSkuDetailsResponse subs item ResponseCode = " + billingResult.getResponseCode());
									if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
										if(productDetailsList != null) {
											for (ProductDetails productDetails : productDetailsList) {
												debugLog("refresh onSkuDetailsResponse subs item m_SkuMap put " + productDetails.getProductId());
												m_ProductMap.put(productDetails.getProductId(), productDetails);
											}
										}

										// onInit carries an empty string and is sent before
										// purchases are queried, so receivers see onInit first and
										// any onPurchase messages after it.
										sendMessage(METHOD_INIT, "");
										queryPurchases();
									}
									else {
										sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
									}
								}
							};

							m_billingClient.queryProductDetailsAsync(queryParams, detailsListener);
						}
						else {
							// No subscription IDs were given, so init completes right after the
							// in-app details.
							sendMessage(METHOD_INIT, "");
							queryPurchases();
						}
					}
					else {
						sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
					}
				}
			};

			m_billingClient.queryProductDetailsAsync(queryParams, detailsListener);
		}
		else if( subsItems != null && subsItems.length > 0 ) {
			debugLog("refresh querySkuDetails subs item");
			List<QueryProductDetailsParams.Product> pList = new ArrayList<>(subsItems.length);
			for (final String item : subsItems) {
				debugLog("refresh add subs item = "+item);
				pList.add(
						QueryProductDetailsParams.Product.newBuilder()
								.setProductId(item)
								.setProductType(BillingClient.ProductType.SUBS)
								.build()
				);
			}

			QueryProductDetailsParams queryParams = QueryProductDetailsParams.newBuilder()
					.setProductList(pList)
					.build();

			ProductDetailsResponseListener detailsListener = new ProductDetailsResponseListener() {
				@Override
				public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
					debugLog("refresh onSkuDetailsResponse subs item ResponseCode = " + billingResult.getResponseCode());
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						if(productDetailsList != null) {
							for (ProductDetails productDetails : productDetailsList) {
								debugLog("refresh onSkuDetailsResponse subs item m_SkuMap put " + productDetails.getProductId());
								m_ProductMap.put(productDetails.getProductId(), productDetails);
							}
						}

						sendMessage(METHOD_INIT, "");
						queryPurchases();
					}
					else {
						sendMessage(METHOD_INIT_FAILURE, String.valueOf(billingResult.getResponseCode()));
					}
				}
			};

			m_billingClient.queryProductDetailsAsync(queryParams, detailsListener);
		}
		else {
			// With no product IDs at all, init is reported at once and only the purchase queries
			// run.
			sendMessage(METHOD_INIT, "");
			queryPurchases();
		}
	}

	/**
	 * Sends two independent queries, INAPP and SUBS, that share one listener, so it fires twice in
	 * no fixed order. Each OK answer adds to m_PurchaseMap without clearing it. A failure in one
	 * sends onPurchaseFailure even if the other succeeds, and each PURCHASED product produces its
	 * own onPurchase message, just as in onPurchasesUpdated.
	 */
	public void queryPurchases() {
		debugLog("queryPurchases");

		PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				debugLog("queryPurchases ResponseCode = " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					if(purchases != null) {
						debugLog("queryPurchases purchases = " + purchases.size());
						for (Purchase purchase : purchases) {
							debugLog("onPurchasesUpdated purchase state = "+purchase.getPurchaseState());
							if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
								for(int i = 0; i < purchase.getProducts().size(); ++i) {
									debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getProducts());
									debugLog("onPurchasesUpdated m_PurchaseMap put purchase = " + purchase.getOrderId());
									debugLog("onPurchasesUpdated send sku = " + purchase.getProducts().get(i));
									m_PurchaseMap.put(purchase.getProducts().get(i), purchase);
									sendMessage(METHOD_PURCHASE, purchase.getProducts().get(i));
								}
							}
						}
					}
				}
				else {
					sendMessage(METHOD_PURCHASE_FAILURE, String.valueOf(billingResult.getResponseCode()));
				}
			}
		};

		m_billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
				.setProductType(BillingClient.ProductType.INAPP)
				.build(),
				purchasesResponseListener
		);

		m_billingClient.queryPurchasesAsync(
				QueryPurchasesParams.newBuilder()
						.setProductType(BillingClient.ProductType.SUBS)
						.build(),
				purchasesResponseListener
		);
	}

	/**
	 * Controls debugLog only; the version line in init calls Log.d directly and is always written.
	 */
	public void setDebugLoggingFlag(boolean flag) {
		enableDebugLog = flag;
	}

	/**
	 * These are called from sendMessage only when unityObjectName is null or empty, and each one
	 * receives the same string that a Unity message would carry.
	 */
	public native void nativeonInit(String result);
	public native void nativeonPurchase(String result);
	public native void nativeonConsume(String result);
	public native void nativeonInitFailure(String errorCode);
	public native void nativeonRefreshFailure(String errorCode);
	public native void nativeonRequestFailure(String errorCode);
	public native void nativeonPurchaseFailure(String errorCode);
	public native void nativeonConsumeFailure(String errorCode);

	/**
	 * Success is reported through the consume channel, with the fixed text
	 * onAcknowledgePurchaseResponse in place of a purchase token, which is how a receiver tells it
	 * apart from a real consume. Failure sends the numeric code under onConsumeFailure.
	 */
	@Override
	public void onAcknowledgePurchaseResponse(BillingResult result) {
		debugLog("onAcknowledgePurchaseResponse ResponseCode = " + result.getResponseCode());
		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			sendMessage(METHOD_CONSUME, "onAcknowledgePurchaseResponse");
		}
		else
		{
			sendMessage(METHOD_CONSUME_FAILURE, String.valueOf(result.getResponseCode()));
		}
	}
}
