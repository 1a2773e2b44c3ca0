package com.galnenia.host;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the Widevine DRM (a device): a Robolectric shadow of MediaDrm holding one device ID.
 * With no ID set, no DRM answers and the constructor throws; openSessions counts DRMs not yet released.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
	public static byte[] deviceUniqueId;
	public static int openSessions;

	@Implementation
	protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
		// Any scheme is accepted once an ID is set; MediaDrm throws for schemes the device lacks.
		if (deviceUniqueId == null) {
			throw new UnsupportedSchemeException("no DRM for " + uuid);
		}
		openSessions++;
	}

	@Implementation
	protected void release() {
		openSessions--;
	}

	@Implementation
	protected byte[] getPropertyByteArray(String propertyName) {
		return "deviceUniqueId".equals(propertyName) ? deviceUniqueId : null;
	}
}
