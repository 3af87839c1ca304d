/*
 * Shows a video picked on the search screen, cues it in the embedded YouTube player, and starts
 * ServiceYoutubeDownload for the same id in onCreate. The download's progress, end and error
 * arrive as broadcasts to mDownloadReceiver. That receiver is registered only between onResume and
 * onPause, so broadcasts sent while the screen is paused are not seen. The end broadcast stores
 * the file path and enables the comment button. A click on that button writes the id, title and
 * path into the shared session under VIDEO_YOUTUBE_ID and opens ActivityRecording.
 */
package com.ralretro.videocomment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Shows a chosen video's details and cues it in the YouTube player while ServiceYoutubeDownload
 * fetches its file. Once the file is there, the button puts the video into the session as
 * "youtube" and opens the recording screen.
 */
public class ActivityYoutubePreview extends ActivityGandia implements YouTubePlayer.OnInitializedListener {

	static final String EXTRA_ID = "id";
	static final String EXTRA_TITLE = "title";
	static final String EXTRA_USERNAME = "username";
	static final String EXTRA_VIEWS = "views";
	private static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

	private String mVideoId;
	private String mVideoTitle;
	/**
	 * Null until the service's end broadcast supplies the path.
	 */
	private String mFilePath = null;
	private TextView mSizeDownloaded;
	private Button mButtonComment;

	private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ServiceYoutubeDownload.ACTION_PROGRESS.equals(intent.getAction())) {
				// The "advance" extra is divided by 1024 with integer division before formatting,
				// so 5000 shows as 4 and a missing extra shows as 0.
				mSizeDownloaded.setText(getString(R.string.activityYoutubePreview_downloading, intent.getLongExtra("advance", 0) / 1024));
			} else if (ServiceYoutubeDownload.ACTION_END.equals(intent.getAction())) {
				// Stored before the button is enabled, so the click handler, which reads this
				// field, sees the downloaded path.
				mFilePath = intent.getStringExtra("FilePath");
				mButtonComment.setEnabled(true);
			} else if (ServiceYoutubeDownload.ACTION_ERROR.equals(intent.getAction())) {
				// An error only shows a dialog; the button and the path are left as they were.
				showDialog(R.string.activityYoutubePreview_downloaderrorDialog_title, getString(R.string.activityYoutubePreview_downloadErrorDialog_message));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube_preview);

		mVideoId = getIntent().getStringExtra(EXTRA_ID);
		mVideoTitle = getIntent().getStringExtra(EXTRA_TITLE);
		((TextView) findViewById(R.id.title)).setText(mVideoTitle);
		((TextView) findViewById(R.id.user_name)).setText(getIntent().getStringExtra(EXTRA_USERNAME));
		((TextView) findViewById(R.id.views)).setText(getString(R.string.activityYoutubeSearch_views, getIntent().getSerializableExtra(EXTRA_VIEWS)));
		mSizeDownloaded = (TextView) findViewById(R.id.size_video_downloaded);

		mButtonComment = (Button) findViewById(R.id.button_comment);
		mButtonComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The session entry is created first, then its title and file path are set on it
				// under the same key.
				mCurrentSession.addVideo(VIDEO_YOUTUBE_ID, mVideoId);
				mCurrentSession.setVideoTitle(VIDEO_YOUTUBE_ID, mVideoTitle);
				mCurrentSession.setVideoFilePath(VIDEO_YOUTUBE_ID, mFilePath);
				startActivity(new Intent(ActivityYoutubePreview.this, ActivityRecording.class));
			}
		});

		((YouTubePlayerView) findViewById(R.id.youtube_view)).initialize(YOUTUBE_API_KEY, this);

		// The download starts on every onCreate of this screen, alongside the player
		// initialisation; the video id goes in the "id_video" extra.
		Intent download = new Intent(this, ServiceYoutubeDownload.class);
		download.putExtra("id_video", mVideoId);
		startService(download);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listens for the service's three actions; the receiver tells them apart by action string.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceYoutubeDownload.ACTION_PROGRESS);
		filter.addAction(ServiceYoutubeDownload.ACTION_END);
		filter.addAction(ServiceYoutubeDownload.ACTION_ERROR);
		// From API 33 a runtime receiver states whether it is exported; RECEIVER_NOT_EXPORTED
		// keeps out broadcasts from other apps.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mDownloadReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume, so each pause and resume cycle registers the
		// receiver once.
		unregisterReceiver(mDownloadReceiver);
		super.onPause();
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// When the player restored its own state it already holds the video, so the video is cued
		// only on a fresh start.
		if (!wasRestored) {
			player.cueVideo(mVideoId);
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		// error.toString() fills the message's format argument.
		showDialog(R.string.activityYoutubePreview_onInitializationFailture_title, getString(R.string.activityYoutubePreview_onInitializationFailure_message, error.toString()));
	}

	private void showDialog(int title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(R.string.ok, null).show();
	}
}
