package com.galnenia.host;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * Stand-in for the Widevine DRM (a device): a Robolectric shadow of MediaDrm holding one device ID.
 * With no ID set, no DRM answers and the constructor throws.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
	public static byte[] deviceUniqueId;

	@Implementation
	protected void __constructor__(UUID uuid) throws UnsupportedSchemeException {
		if (deviceUniqueId == null) {
			throw new UnsupportedSchemeException("no DRM for " + uuid);
		}
	}

	@Implementation
	protected byte[] getPropertyByteArray(String propertyName) {
		return "deviceUniqueId".equals(propertyName) ? deviceUniqueId : null;
	}
}
