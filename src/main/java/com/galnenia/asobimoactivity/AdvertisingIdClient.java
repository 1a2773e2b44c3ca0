/*
 * Binds to the Play services advertising-ID service and waits up to 10 s on a latch for its
 * binder. It then sends one transaction carrying the interface token and reads the ID string from
 * the reply. After a successful bind, the parcels are recycled and the service unbound on every
 * exit.
 */
package com.galnenia.asobimoactivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play services' advertising-ID service for the ID. Blocks until the service answers,
 * so it must not run on the main thread.
 */
public class AdvertisingIdClient {
	private static final String INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws Exception {
		// A one-slot array lets the connection callback hand the binder back to this method's
		// thread.
		final IBinder[] binder = new IBinder[1];
		final CountDownLatch connected = new CountDownLatch(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
				connected.countDown();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("advertising ID service not found");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// Timing out or a null binder throws, and the finally block still unbinds.
			if (!connected.await(10, TimeUnit.SECONDS) || binder[0] == null) {
				throw new IOException("advertising ID service did not connect");
			}
			data.writeInterfaceToken(INTERFACE);
			binder[0].transact(1, data, reply, 0);
			// Reads back a remote exception first; the reply must be read in the order the service
			// wrote it.
			reply.readException();
			return new Info(reply.readString());
		} finally {
			reply.recycle();
			data.recycle();
			context.unbindService(connection);
		}
	}
}
