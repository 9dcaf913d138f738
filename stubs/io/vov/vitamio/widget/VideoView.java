/*
 * Stand-in for Vitamio's VideoView: Android's own VideoView plays the stream; this adds Vitamio's
 * layout modes, the quality setting and its listener types.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;
	public static final int VIDEO_LAYOUT_ZOOM = 3;

	private final MediaPlayer player = new MediaPlayer();
	private int videoLayout = VIDEO_LAYOUT_SCALE;
	private int videoWidth, videoHeight;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The aspect ratio argument is ignored: the video's own size decides. */
	public void setVideoLayout(int layout, float aspectRatio) {
		videoLayout = layout;
		requestLayout();
	}

	/** Android's decoder has no quality levels to choose from. */
	public void setVideoQuality(int quality) {
	}

	public void seekTo(long msec) {
		super.seekTo((int) msec);
	}

	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(listener == null ? null : new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				if (mp != null) {
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
				}
				listener.onPrepared(player);
			}
		});
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
		super.setOnCompletionListener(listener == null ? null : new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(player);
			}
		});
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
		super.setOnErrorListener(listener == null ? null : new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(player, what, extra);
			}
		});
	}

	/**
	 * ORIGIN keeps the video's size, SCALE fits it inside the view, ZOOM fills the view and crops,
	 * STRETCH fills the view ignoring the aspect ratio.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.getDefaultSize(0, widthMeasureSpec);
		int height = View.getDefaultSize(0, heightMeasureSpec);
		if (videoLayout == VIDEO_LAYOUT_STRETCH || videoWidth <= 0 || videoHeight <= 0) {
			if (videoLayout == VIDEO_LAYOUT_STRETCH) {
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			return;
		}
		if (videoLayout == VIDEO_LAYOUT_ORIGIN) {
			setMeasuredDimension(Math.min(videoWidth, width), Math.min(videoHeight, height));
			return;
		}
		float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
		if (videoLayout == VIDEO_LAYOUT_ZOOM) {
			scale = Math.max((float) width / videoWidth, (float) height / videoHeight);
		}
		setMeasuredDimension(Math.round(videoWidth * scale), Math.round(videoHeight * scale));
	}
}
