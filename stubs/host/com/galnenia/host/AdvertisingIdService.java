package com.galnenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Google Play services' advertising-ID service: one Binder that answers transaction 1
 * with the ID it holds, bound under Robolectric for the service's intent.
 */
public class AdvertisingIdService extends Binder {
	private static final String INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private final String id;

	public AdvertisingIdService(String id) {
		this.id = id;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only transaction 1 is answered and other codes get Binder's default handling, while the
		// real service answers further queries as well.
		if (code != 1) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(INTERFACE);
		reply.writeNoException();
		reply.writeString(id);
		return true;
	}

	public static void install(String id) {
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.google.android.gms", AdvertisingIdService.class.getName()), new AdvertisingIdService(id));
	}
}
