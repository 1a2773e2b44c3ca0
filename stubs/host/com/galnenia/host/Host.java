package com.galnenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The host's main loop under Robolectric: runs the main looper's work until a condition holds (10 s at most). */
public class Host {
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// After 1000 rounds it returns without failing.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
