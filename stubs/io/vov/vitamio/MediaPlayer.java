/*
 * Stand-in for Vitamio's MediaPlayer: its quality constants and listener types. The player behind
 * them is Android's own android.media.MediaPlayer, driven by widget.VideoView.
 */
package io.vov.vitamio;

public class MediaPlayer {
	public static final int VIDEOQUALITY_LOW = -16;
	public static final int VIDEOQUALITY_MEDIUM = 0;
	public static final int VIDEOQUALITY_HIGH = 16;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mediaPlayer);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mediaPlayer);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mediaPlayer, int what, int extra);
	}
}
