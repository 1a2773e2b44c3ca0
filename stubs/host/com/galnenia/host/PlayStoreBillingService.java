package com.galnenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play Store's billing service, which the real Play Billing Library binds.
 * Its catalogue is whatever ids are asked for. It answers unpaid: it owns no purchase unless a
 * test's own call to addPurchase adds one, and a buy never pays.
 */
public class PlayStoreBillingService extends Binder {
	private static final String INTERFACE = "com.android.vending.billing.IInAppBillingService";
	private static final int OK = 0;
	private static final int ITEM_NOT_OWNED = 8;
	private final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private final Map<String, String> ownedType = new LinkedHashMap<>();

	public static PlayStoreBillingService install() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo resolveInfo = new ResolveInfo();
		resolveInfo.serviceInfo = new ServiceInfo();
		resolveInfo.serviceInfo.packageName = "com.android.vending";
		resolveInfo.serviceInfo.name = PlayStoreBillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolveInfo);
		ComponentName component = new ComponentName("com.android.vending", resolveInfo.serviceInfo.name);
		PlayStoreBillingService store = new PlayStoreBillingService();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(intent).setComponent(component), component, store);
		return store;
	}

	/** Makes the store own a purchase; purchaseState 0 is purchased, 4 pending. Returns its token. */
	public String addPurchase(String productId, String type, int purchaseState, boolean acknowledged) throws JSONException {
		String token = "token-" + (owned.size() + 1) + "-" + productId;
		owned.put(token, new JSONObject().put("orderId", "order-" + (owned.size() + 1)).put("productId", productId)
				.put("purchaseState", purchaseState).put("purchaseToken", token).put("acknowledged", acknowledged));
		ownedType.put(token, type);
		return token;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code == INTERFACE_TRANSACTION) {
			reply.writeString(INTERFACE);
			return true;
		}
		data.enforceInterface(INTERFACE);
		data.readInt();
		data.readString();
		Bundle answer = new Bundle();
		try {
			switch (code) {
				case 1:
				case 10:
					reply.writeNoException();
					reply.writeInt(OK);
					return true;
				case 901: {
					String type = data.readString();
					ArrayList<String> details = new ArrayList<>();
					for (String id : readBundle(data).getStringArrayList("ITEM_ID_LIST")) {
						// Any id asked for gets details whose title, name and description are the
						// id itself, unlike the Play Store, which returns only products set up for
						// the app.
						details.add(new JSONObject().put("productId", id).put("type", type).put("title", id)
								.put("name", id).put("description", id).toString());
					}
					answer.putStringArrayList("DETAILS_LIST", details);
					answer.putInt("RESPONSE_CODE", OK);
					break;
				}
				case 11: {
					String type = data.readString();
					ArrayList<String> items = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
					for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
						if (type.equals(ownedType.get(purchase.getKey()))) {
							items.add(purchase.getValue().getString("productId"));
							purchases.add(purchase.getValue().toString());
							// Signatures are empty strings, unlike the Play Store, which signs
							// each purchase's data.
							signatures.add("");
						}
					}
					// Everything comes back in one answer with no continuation token, while the
					// Play Store may split many purchases over several pages.
					answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
					answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
					answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
					answer.putInt("RESPONSE_CODE", OK);
					break;
				}
				case 8:
					answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
							new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
					answer.putInt("RESPONSE_CODE", OK);
					break;
				case 12:
					answer.putInt("RESPONSE_CODE", owned.remove(data.readString()) != null ? OK : ITEM_NOT_OWNED);
					break;
				case 902: {
					JSONObject purchase = owned.get(data.readString());
					if (purchase != null) {
						purchase.put("acknowledged", true);
					}
					answer.putInt("RESPONSE_CODE", purchase != null ? OK : ITEM_NOT_OWNED);
					break;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		reply.writeNoException();
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
	}
}
