/*
 * Plays the local video file named by an intent extra with standard controls. The screen finishes
 * when playback completes or when no path was given. The position is captured in onPause, kept
 * across recreation through the saved-state bundle, and sought to when the player is set up and on
 * each resume.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.xd1ui.R;

public class VideoPlayBackActivity extends Activity 
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener{
	private VideoView videoView;
	private String filePath;
	private final String STOP_POSITION_KEY = "stop_position";
	private int stopPosition = 0;

	private void setupPlayer() {
		if(filePath == null){
			finish();
			return;
		}
		videoView.setKeepScreenOn(true);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		final MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.setVideoPath(filePath);
		// Zero means a fresh start, so no seek is made.
		if(stopPosition != 0){
			videoView.seekTo(stopPosition);
		}
	}

	private void readIntentAndViews(Bundle savedInstance) {
		videoView = (VideoView)findViewById(R.id.xd1videoview);
		filePath = getIntent().getStringExtra("xd1ui.extra.filepath");
		if (savedInstance != null) {
			stopPosition = savedInstance.getInt(STOP_POSITION_KEY);
		}
	}

	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
		// Passing zero for both animations turns off the window transition when the player opens.
		overridePendingTransition(0, 0);
		setContentView(R.layout.video_preview_activity);
		readIntentAndViews(savedInstance);
		setupPlayer();
	}

	@Override
	protected void onDestroy() {
		AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
		if(videoView != null) {
			videoView.stopPlayback();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(videoView != null) {
			// Reading the position before pausing records where the user was; onResume and
			// onSaveInstanceState both reuse it.
			stopPosition = videoView.getCurrentPosition(); //stopPosition is an int
			videoView.pause();
		}
	}

	public void onPrepared(MediaPlayer mp) {
		// Playback starts as soon as the source is ready. Looping stays off so completion fires
		// and closes the screen.
		mp.setLooping(false);
		if(videoView != null) {
			videoView.start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(videoView != null) {
			// Both branches seek to the saved position; a player still playing is resumed, any
			// other is started again.
			if(videoView.isPlaying()) {
				videoView.seekTo(stopPosition);
				videoView.resume();
			} else {
				videoView.seekTo(stopPosition);
				videoView.start();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STOP_POSITION_KEY, stopPosition);
	}
}
