package com.platinmods;

import android.app.Activity;

/** Stand-in for outside code that no registry serves: the activity calls init first; it does nothing here. */
public class PMLauncher {
	public static void init(Activity activity) {
	}
}
