/*
 * Never plays video, unlike the YouTube player. cueVideo just shows the id as text, and any
 * nonempty key succeeds.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's view (the player is a host service of the device):
 * a black frame that, once initialized with a key, shows the id of the cued video instead of
 * playing it. An empty key fails as INVALID_DEVELOPER_KEY.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final TextView mCued;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		mCued = new TextView(context);
		mCued.setTextColor(Color.WHITE);
		mCued.setGravity(Gravity.CENTER);
		addView(mCued, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.isEmpty()) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INVALID_DEVELOPER_KEY);
					return;
				}
				listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
					@Override
					public void cueVideo(String videoId) {
						mCued.setText("YouTube \u25B6 " + videoId);
					}
				}, false);
			}
		});
	}
}
