/*
 * Robolectric tests of ActivityRecording with a downloaded YouTube video in the session, on a
 * device with two cameras. The setup lets a search screen put the video's file into the session
 * and pause. It records each MediaPlayer as it is created, then starts the recording screen and
 * creates its surfaces by hand. The tests record, upload or preview through clicks and taps, and
 * drag the volume bar with real touch events. They read the outcome back from the players' shadows
 * and from the session's JSON script.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ActivityRecordingTest {

	/**
	 * Holds every MediaPlayer in creation order; the tests take the first as the big video's
	 * player and the last as the small one's.
	 */
	private final ArrayList<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private ActivityController<ActivityRecording> mController;
	private ActivityRecording mActivity;

	/** A downloaded video in the session, as the preview screen leaves it, on a device with two cameras. */
	@Before
	public void startWithADownloadedVideo() throws Exception {
		// Two cameras, which the first test expects to make the switch button visible.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		ActivityController<ActivityYoutubeSearch> previous = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup();
		File video = write(new File(previous.get().getExternalCacheDir(), "c4tP1an0x01"));
		previous.get().mCurrentSession.addVideo("youtube", "c4tP1an0x01");
		previous.get().mCurrentSession.setVideoFilePath("youtube", video.getPath());
		// Pausing the search screen leaves the session for the recording screen built next.
		previous.pause();

		// The host's players answer a call in a wrong state as a device's do.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			mPlayers.add(player);
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		});
		mController = Robolectric.buildActivity(ActivityRecording.class).setup();
		mActivity = mController.get();
		createSurfaces();
	}

	@Test
	public void recStopAndUploadPutTheClipIntoTheSession() throws Exception {
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_switch).getVisibility());
		click(R.id.button_rec);
		String clip = mActivity.mCurrentSession.getVideoFilePath("recorded");
		// The clip is named VID_ followed by an eight-digit and a six-digit group and .mp4, and it
		// sits in the external cache dir.
		assertTrue(clip, new File(clip).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
		assertEquals(mActivity.getExternalCacheDir(), new File(clip).getParentFile());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.imageView_rec_fly).getVisibility());
		assertTrue(mPlayers.get(0).isPlaying());
		// The YouTube video plays from position 0 once recording starts.
		assertEquals(0, mPlayers.get(0).getCurrentPosition());
		// The clip is written with media info so a player can open it.
		write(new File(clip));

		tap(R.id.layout_main);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_upload).getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.button_preview).getVisibility());

		click(R.id.button_upload);
		assertEquals(ActivityUploadVideo.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		JSONArray inputs = new JSONObject(mActivity.mCurrentSession.getScript()).getJSONArray("input");
		assertEquals(2, inputs.length());
		for (int i = 0; i < inputs.length(); i++) {
			JSONArray events = inputs.getJSONObject(i).getJSONObject("video").getJSONArray("events");
			assertEquals(100.0, events.getJSONObject(1).getDouble("volume"), 0);
			// The entry with zIndex 1 is the clip, placed at x 70 with h 33.333.
			if (events.getJSONObject(4).getInt("zIndex") == 1) {
				JSONObject position = events.getJSONObject(0).getJSONObject("position");
				assertEquals(70.0, position.getDouble("x"), 0.001);
				assertEquals(33.333, position.getDouble("h"), 0.001);
			}
		}
	}

	@Test
	public void thePanningBarTurnsDownTheSideAwayFromTheMiddle() throws Exception {
		click(R.id.button_rec);
		write(new File(mActivity.mCurrentSession.getVideoFilePath("recorded")));
		tap(R.id.layout_main);
		click(R.id.button_preview);
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer big = mPlayers.get(0);
		MediaPlayer small = mPlayers.get(mPlayers.size() - 1);
		VerticalSeekBar bar = mActivity.findViewById(R.id.seekBar_volume);

		drag(bar, 75);
		assertEquals(75, bar.getProgress());
		// Progress 75 is 25 away from the middle, 50, which gives 1 − ln 25 / ln 50 ≈ 0.177 on the
		// big player's left channel while the small player stays at 1.
		assertEquals(1 - Math.log(25) / Math.log(50), shadowOf(big).getLeftVolume(), 1e-6);
		assertEquals(1f, shadowOf(small).getLeftVolume(), 0);
		drag(bar, 50);
		// At 50 both players are at full volume.
		assertEquals(1f, shadowOf(big).getLeftVolume(), 0);
		assertEquals(1f, shadowOf(small).getLeftVolume(), 0);
		drag(bar, 25);
		assertEquals(1f, shadowOf(big).getLeftVolume(), 0);
		// At 25 it is the small player's right channel that drops to ≈ 0.177.
		assertEquals(1 - Math.log(25) / Math.log(50), shadowOf(small).getRightVolume(), 1e-6);

		// first: the YouTube video, second: the clip; the side kept up gets the player's full volume.
		assertEquals(Pair.create(1 - Math.log(25) / Math.log(50), 1.0), mActivity.getVideosVolume(75));
		assertEquals(Pair.create(1.0, 1.0), mActivity.getVideosVolume(50));
		assertEquals(Pair.create(1.0, 1 - Math.log(25) / Math.log(50)), mActivity.getVideosVolume(25));

		// Paused and resumed during the preview, the bar and a tap still work; the script gets the
		// panning as percentages.
		mController.pause().resume();
		drag(bar, 25);
		tap(R.id.layout_main);
		click(R.id.button_upload);
		// In the script, progress 25 gives the YouTube video 100 and the clip 50, and progress 75
		// gives the reverse.
		assertArrayEquals(new double[] {100, 50}, volumes(), 0);
		drag(bar, 75);
		click(R.id.button_upload);
		assertArrayEquals(new double[] {50, 100}, volumes(), 0);
	}

	/** The volumes that the session's script gives the YouTube video (zIndex 0) and the clip (zIndex 1). */
	private double[] volumes() throws Exception {
		double[] volumes = new double[2];
		JSONArray inputs = new JSONObject(mActivity.mCurrentSession.getScript()).getJSONArray("input");
		for (int i = 0; i < inputs.length(); i++) {
			JSONArray events = inputs.getJSONObject(i).getJSONObject("video").getJSONArray("events");
			volumes[events.getJSONObject(4).getInt("zIndex")] = events.getJSONObject(1).getDouble("volume");
		}
		return volumes;
	}

	/** A vertical drag on the bar to the height of the given progress. */
	private static void drag(VerticalSeekBar bar, int progress) {
		// Mirrors VerticalSeekBar.setProgressAt: with height 200, no padding and progress 75, y =
		// 200 × 25 / 100 = 50.
		int track = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
		float y = bar.getPaddingRight() + track * (100 - progress) / 100f;
		long now = SystemClock.uptimeMillis();
		// The down lands mid-bar, and the move and up carry the target y, so the up sets the final
		// progress.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
	}

	private void click(int id) {
		assertTrue(mActivity.findViewById(id).performClick());
	}

	private void tap(int id) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is dispatched; no up event follows.
		mActivity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** The host's part: the surfaces of the activity's SurfaceViews are created. */
	private void createSurfaces() {
		ArrayList<SurfaceView> views = new ArrayList<SurfaceView>();
		views.add((SurfaceView) mActivity.findViewById(R.id.big_video_view));
		views.add((SurfaceView) ((android.view.ViewGroup) mActivity.findViewById(R.id.small_surface_view)).getChildAt(0));
		for (SurfaceView view : views) {
			// The callbacks are copied first so that a callback which changes the holder's list
			// does not disturb this loop.
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(view.getHolder());
			}
		}
	}

	/** Stands for a video file: the device's recorder or the download writes it; the player knows its length. */
	private static File write(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[4096]);
		}
		// The player reports these files as 60000 ms long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return file;
	}
}
