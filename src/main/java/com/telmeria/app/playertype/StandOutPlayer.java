/*
 * Builds a VideoView that fills the floating frame and configures it from three "DB" preference
 * values. Playback starts from the prepared callback, and the view is kept so the close callback
 * can reach the same player.
 */
package com.telmeria.app.playertype;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.HashMap;
import java.util.Map;

import wei.mark.standout.StandOutWindow;

/**
 * Floating player window: plays the stream that vPlayerActivity.menuPopup stored under the
 * StandOut_ keys, and stops it when the window closes.
 */
public class StandOutPlayer extends StandOutWindow {
	/**
	 * Kept in a field because onClose must stop the very view that createAndAttachView built.
	 */
	VideoView videoView;

	@Override
	public void createAndAttachView(int id, FrameLayout frame) {
		SharedPreferences prefs = getSharedPreferences("DB", MODE_PRIVATE);
		String serverUrl = prefs.getString("StandOut_ServerUrl", "");
		String userAgent = prefs.getString("StandOut_UserAgent", "");
		videoView = new VideoView(this);
		frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Controls are added only when the stored value is exactly "true". A missing key reads as
		// "" and gives a window without controls.
		if ("true".equals(prefs.getString("StandOut_PlayerControl", ""))) {
			videoView.setMediaController(new MediaController(this));
		}
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
			}
		});
		// The User-Agent header is sent only when one is stored.
		if (userAgent == null || userAgent.equals("")) {
			videoView.setVideoURI(Uri.parse(serverUrl));
		} else {
			Map<String, String> headers = new HashMap<String, String>();
			// This map is the only request header passed, so no other header reaches the stream.
			headers.put("user-agent", userAgent);
			videoView.setVideoURI(Uri.parse(serverUrl), headers);
		}
	}

	@Override
	public void onClose(int id, View window) {
		videoView.stopPlayback();
	}
}
