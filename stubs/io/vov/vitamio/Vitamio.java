/*
 * Stand-in for the Vitamio player library, which is not served and whose native decoders cannot
 * load on a JVM. Playback is handed to Android's own media player (see widget.VideoView).
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	/** Android's own player needs no native libraries, so there is nothing left to load. */
	public static boolean isInitialized(Context context) {
		return true;
	}
}
