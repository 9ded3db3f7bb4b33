/*
 * Always true here; Vitamio's check can return false while its libraries aren't ready.
 */
package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for the Vitamio library check: its native decoders cannot load on the JVM, and the
 * stand-in player needs none, so the libraries always count as present.
 */
public class LibsChecker {

	public static boolean checkVitamioLibs(Activity activity) {
		return true;
	}
}
