package com.galnenia.host;

import com.galnenia.billing.util.GalneniaBillingClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the engine's native side: a Robolectric shadow of GalneniaBillingClient's native
 * methods that records and prints each call.
 */
@Implements(GalneniaBillingClient.class)
public class ShadowGalneniaBillingClient {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static void record(String name, String message) {
		String line = name + "(" + message + ")";
		calls.add(line);
		System.out.println("native " + line);
	}

	@Implementation
	protected void nativeonInit(String result) { record("nativeonInit", result); }
	@Implementation
	protected void nativeonPurchase(String result) { record("nativeonPurchase", result); }
	@Implementation
	protected void nativeonConsume(String result) { record("nativeonConsume", result); }
	@Implementation
	protected void nativeonInitFailure(String errorCode) { record("nativeonInitFailure", errorCode); }
	@Implementation
	protected void nativeonRefreshFailure(String errorCode) { record("nativeonRefreshFailure", errorCode); }
	@Implementation
	protected void nativeonRequestFailure(String errorCode) { record("nativeonRequestFailure", errorCode); }
	@Implementation
	protected void nativeonPurchaseFailure(String errorCode) { record("nativeonPurchaseFailure", errorCode); }
	@Implementation
	protected void nativeonConsumeFailure(String errorCode) { record("nativeonConsumeFailure", errorCode); }
}
