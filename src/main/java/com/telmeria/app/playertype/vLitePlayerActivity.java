/*
 * Full-screen activity that plays the file path from its starting intent with Vitamio's VideoView.
 * It keeps the screen on and starts playback as soon as the media is prepared.
 */
package com.telmeria.app.playertype;

import android.app.Activity;
import android.os.Bundle;

import com.telmeria.app.R;
import com.telmeria.app.config.ActivityHelper;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

/**
 * Plays a recorded file, named by the "MediaUrl" extra, full screen with playback controls.
 */
public class vLitePlayerActivity extends Activity {
	ActivityHelper appUtil = new ActivityHelper();
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vliteplayer);
		appUtil.setFullScreen(true, getWindow());
		// Keeps the display on for as long as this window shows.
		appUtil.setScreenState(true, getWindow());
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		// The listener is registered before the path is set, so playback starts by itself once
		// preparation finishes; no explicit start follows setVideoPath.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
			}
		});
		videoView.setVideoPath(getIntent().getStringExtra("MediaUrl"));
		videoView.requestFocus();
	}
}
