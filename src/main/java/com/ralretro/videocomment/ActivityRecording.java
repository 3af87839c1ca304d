/*
 * Records a camera clip while a source video plays full screen, then lets the user preview both
 * together and pass volumes and a layout on to an upload screen. onResume builds the big player
 * and, while no clip awaits upload, opens the camera. The surface callbacks then prepare the
 * player and start the camera preview in a small overlay frame. The rec button starts a
 * MediaRecorder and restarts the video; a touch or the video's end stops it and shows preview,
 * reset and upload buttons. Preview plays the clip in the small frame, with a seekbar that
 * balances the two players' volumes, and clip paths and upload settings go through
 * mCurrentSession.
 */
package com.ralretro.videocomment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the surface, touch, completion and seekbar callbacks itself, so `this` is registered
 * with both surface holders, the layout, both players and the seekbar. Each callback tells its
 * sources apart by comparing the holder or player it receives.
 */
public class ActivityRecording extends ActivityGandia implements SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

	private static final String TAG = ActivityRecording.class.getName();
	/**
	 * Seekbar range; its midpoint, MAX_VOLUME / 2 = 50, is where both players play at full volume.
	 */
	private static final int MAX_VOLUME = 100;

	private Camera mCamera;
	/**
	 * Read from the open camera's current parameters and reused as the recorder's video size, so
	 * it is refreshed whenever another camera is opened.
	 */
	private Camera.Size mCameraPreviewSize;

	private RelativeLayout mRelativeLayout;
	private SurfaceView mBigSurfaceView;
	/**
	 * Created anew in initializeCamera; it shows the camera preview while recording and the
	 * recorded clip during preview.
	 */
	private SurfaceView mSmallSurfaceView;

	private FrameLayout mSmallFrameLayout;

	/**
	 * Overlay shown once a clip exists; hidden while recording, while previewing and after reset.
	 */
	private RelativeLayout mRelativeLayoutColorFilter;

	private MediaPlayer mBigMediaPlayer;
	/**
	 * Non-null only while a preview is playing; onCompletion, onStopPreview and onPause drop it.
	 */
	private MediaPlayer mSmallMediaPlayer;

	private Button mButtonRec;
	private Button mButtonPreview;
	private Button mButtonReset;
	private Button mButtonSwitch;
	private Button mButtonUpload;

	private VerticalSeekBar mVolumeSeekbar;
	private ImageView mImageViewA;
	private ImageView mImageViewB;
	private ImageView mImageViewRec;

	private int mNumberOfCameras;
	/**
	 * Index passed to Camera.open and CamcorderProfile; switchButtonListener cycles it.
	 */
	private int mCurrentCamera = 0;
	private MediaRecorder mMediaRecorder = null;
    /**
     * Set from the rec button until onStopRecording. It decides whether a touch or the big video's
     * end stops a recording, and it ends the blinking thread's loop.
     */
    private boolean mIsRecording = false;
    private boolean mIsPreview = false;

    private AudioManager mAudioManager;
    private BroadcastReceiver mReceiverAudio = null;
    private boolean mIsHeadsetConnected = false;
    
    private Thread mThreadToggleRec = null;
    
	/**
	 * Last seekbar position, 0..100, kept across previews and turned into upload volumes; it
	 * starts at the midpoint.
	 */
	private int mVolumePanning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activity_recording);

		mRelativeLayout = (RelativeLayout) findViewById(R.id.layout_main);
		mRelativeLayout.setOnTouchListener(this);

		mBigSurfaceView = (SurfaceView) findViewById(R.id.big_video_view);

		LayoutInflater inflaterSmallFrameLayout = LayoutInflater.from(this);
		View overViewSmallFrameLayout = inflaterSmallFrameLayout.inflate(R.layout.activity_recording_small_framelayout, null);
		// Each overlay is added with addContentView, so later ones draw above earlier ones. This
		// order puts the buttons and the seekbar above the small frame and the filter layer.
		addContentView(overViewSmallFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mSmallFrameLayout = (FrameLayout) findViewById(R.id.small_surface_view);

		LayoutInflater inflaterColorFilter = LayoutInflater.from(this);
		View overViewColorFilter = inflaterColorFilter.inflate(R.layout.activity_recording_screen_color_filter, null);
		addContentView(overViewColorFilter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mRelativeLayoutColorFilter = (RelativeLayout) findViewById(R.id.view_color_filter);
		mRelativeLayoutColorFilter.getBackground().setColorFilter(new LightingColorFilter(0xFF424242, 0xFF424242));
		mRelativeLayoutColorFilter.setVisibility(View.GONE);

		LayoutInflater inflaterRec = LayoutInflater.from(this);
		View overViewRec = inflaterRec.inflate(R.layout.activity_recording_button_rec, null);
		addContentView(overViewRec, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mButtonRec = (Button) findViewById(R.id.button_rec);

		LayoutInflater inflaterRP = LayoutInflater.from(this);
		View overViewRP = inflaterRP.inflate(R.layout.activity_recording_buttons_preview_reset_and_upload, null);
		addContentView(overViewRP, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mButtonPreview = (Button) findViewById(R.id.button_preview);
		mButtonPreview.setVisibility(View.GONE);

		mButtonReset = (Button) findViewById(R.id.button_reset);
		mButtonReset.setVisibility(View.GONE);

		mButtonUpload = (Button) findViewById(R.id.button_upload);
		mButtonUpload.setVisibility(View.GONE);

		LayoutInflater inflaterSwitch = LayoutInflater.from(this);
		View overViewSwitch = inflaterSwitch.inflate(R.layout.activity_recording_button_switch, null);
		addContentView(overViewSwitch, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mButtonSwitch = (Button) findViewById(R.id.button_switch);


		LayoutInflater inflaterSeekBar = LayoutInflater.from(this);
		View overViewSeekBar = inflaterSeekBar.inflate(R.layout.activity_recording_volume_seekbar, null);
		addContentView(overViewSeekBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mVolumeSeekbar = (VerticalSeekBar) findViewById(R.id.seekBar_volume);
		mVolumeSeekbar.setOnSeekBarChangeListener(this);

		mVolumeSeekbar.setMax(MAX_VOLUME);
		mVolumeSeekbar.setProgress(MAX_VOLUME / 2);
		mVolumeSeekbar.setEnabled(true);
		mVolumeSeekbar.setVisibility(View.GONE);
		// Read back from the bar, so mVolumePanning starts equal to the midpoint, 50.
		mVolumePanning = mVolumeSeekbar.getProgress();

		mImageViewA = (ImageView) findViewById(R.id.imageView_volume_A);
		mImageViewA.setVisibility(View.GONE);

		mImageViewB = (ImageView) findViewById(R.id.imageView_volume_B);
		mImageViewB.setVisibility(View.GONE);
		
		mImageViewRec = (ImageView) findViewById(R.id.imageView_rec_fly);
		mImageViewRec.setVisibility(View.GONE);

		// Unregistered only in onDestroy, so the broadcast closes the activity even while it is
		// paused.
		registerFinishedReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releaseMediaPlayer(mBigMediaPlayer);
		releaseMediaPlayer(mSmallMediaPlayer);
		releaseMediaRecorder();
		releaseCamera();
		if(mReceiverAudio!=null)
		{
			unregisterReceiver(mReceiverAudio);
		}
		unregisterReceiver(mFinishedReceiver);

	}

	@Override
	protected void onPause() {
		Log.d(mTAG,"onPause start");
		super.onPause();

		// Detached so that surface callbacks don't reach the players and camera released just
		// below.
		mBigSurfaceView.getHolder().removeCallback(this);

		releaseMediaPlayer(mBigMediaPlayer);
		releaseMediaPlayer(mSmallMediaPlayer);
		// Released: the next preview creates its own player.
		mSmallMediaPlayer = null;
		// The recorder is stopped before it is released, so the clip in progress is finalized.
		if (mIsRecording)
			mMediaRecorder.stop();
		releaseMediaRecorder();

		// A gone upload button means no clip is waiting, so the camera surface is removed;
		// onResume rebuilds it through initializeCamera under the same condition.
		if (mButtonUpload.getVisibility() == View.GONE)
			mSmallFrameLayout.removeView(mSmallSurfaceView);

		releaseCamera();

		// Nulled so onDestroy doesn't unregister it again; onResume registers a new one.
		if(mReceiverAudio!=null)
		{
			unregisterReceiver(mReceiverAudio);
			mReceiverAudio = null;
		}
		Log.d(mTAG,"onPause end");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(mTAG,"mVolumeSeekbar progress: " + mVolumeSeekbar.getProgress() + " max: " + mVolumeSeekbar.getMaximum());
		
		mBigSurfaceView.getHolder().addCallback(this);

		// A new player on each resume, since onPause released the old one. It only gets its data
		// source here; surfaceCreated prepares it once the big surface exists.
		mBigMediaPlayer = new MediaPlayer();
		mBigMediaPlayer.setOnCompletionListener(this);
		mBigMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mBigMediaPlayer.setDataSource(mCurrentSession.getVideoFilePath(VIDEO_YOUTUBE_ID));
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// Comes after the player exists, because setAudioForRecording sets its volume.
		prepareAndInitializeAudio();

		// The camera opens only while no clip awaits upload; otherwise displayButtons keeps the
		// post-recording buttons.
		if (mButtonUpload.getVisibility() == View.GONE) {
			initializeCamera();
		}

		displayButtons();

		// Cleared only after displayButtons, which still sees a recording that onPause interrupted
		// and shows the post-recording buttons for it.
		mIsRecording = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(mTAG, "surfaceChanged");
		if (holder == mBigSurfaceView.getHolder()) {
			Log.d(mTAG, "surfaceChanged for big player");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(mTAG, "surfaceCreated");
		if (holder == mBigSurfaceView.getHolder()) {
			Log.d(mTAG, "surfaceCreated for big player mBigPlayer is: " + mBigMediaPlayer + " surface: " + holder);
			// The display is attached before prepare. The aspect fit needs the prepared player's
			// video size. seekTo(100) parks the paused video 100 ms in; rec and preview later
			// restart it from 0.
			mBigMediaPlayer.setDisplay(holder);
			try {
				mBigMediaPlayer.prepare();
				fitTheAspectRatioOfTheVideo(mBigMediaPlayer);
				mBigMediaPlayer.seekTo(100);
			} catch (IllegalStateException e) {
				Log.d(mTAG, "IllegalStateException: " + e);
				e.printStackTrace();
			} catch (IOException e) {
				Log.d(mTAG, "IOException: " + e);
				e.printStackTrace();
			}
		} else if (holder == mSmallSurfaceView.getHolder()) {
			// The camera preview starts only once the small surface exists; initializeCamera adds
			// that surface to the frame.
			try {
				Log.d(TAG, "Setting preview display");
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(mTAG, "surfaceDestroyed");

		if (holder == mBigSurfaceView.getHolder()) {
			Log.d(mTAG, "surfaceDestroyed for big player");
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returns true only when the touch stopped a recording; a touch that ends a preview still
		// returns false.
		boolean ret = false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mIsRecording) {
				onStopRecording();
				ret = true;
			} else if (mIsPreview)
				onStopPreview();
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}

		return ret;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The big video's end stops the current recording or preview. The small clip's end only
		// releases its player and hides its frame, leaving the big video running.
		if (mp == mBigMediaPlayer) {
			if (mIsRecording)
				onStopRecording();
			else
				onStopPreview();
		} else if (mp == mSmallMediaPlayer) {
			releaseMediaPlayer(mp);
			mSmallMediaPlayer = null;
			mSmallFrameLayout.setVisibility(View.GONE);
			mSmallSurfaceView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Above the midpoint the clip stays at full volume and the big video is turned down; at or
		// below it the reverse.
		if (progress > MAX_VOLUME / 2) {
			if (mSmallMediaPlayer != null)
				mSmallMediaPlayer.setVolume(1, 1);

			// Reduces to 1 - ln(progress - 50) / ln(50): 51 gives ln 1 = 0, so 1.0; 75 gives 1 -
			// ln25/ln50 ≈ 0.18; 100 gives 0.
			float volume = (float) (1 - (Math.log(MAX_VOLUME / 2 - (MAX_VOLUME - progress)) / Math.log(MAX_VOLUME / 2)));
			mBigMediaPlayer.setVolume(volume, volume);
		} else {
			if (mBigMediaPlayer != null)
				mBigMediaPlayer.setVolume(1, 1);

			if (mSmallMediaPlayer != null) {
				// Same curve mirrored: 49 gives 1.0, 25 about 0.18, 0 gives 0. At exactly 50 the
				// log would be of 0, so that case is set to full volume instead.
				if (progress != MAX_VOLUME / 2) {
					float volume = (float) (1 - (Math.log(MAX_VOLUME / 2 - progress) / Math.log(MAX_VOLUME / 2)));
					mSmallMediaPlayer.setVolume(volume, volume);
				} else {
					mSmallMediaPlayer.setVolume(1, 1);
				}
			}
		}
		// Saved so the next preview and the upload use the last position.
		mVolumePanning = mVolumeSeekbar.getProgress();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Opens mCurrentCamera and adds a fresh small surface whose surfaceCreated starts the preview.
	 * The switch button is hidden first and shown again only when more than one camera exists.
	 */
	private void initializeCamera() {
		// Find how many cameras we have
		mNumberOfCameras = Camera.getNumberOfCameras();
		// Open the currently selected camera
		mCamera = Camera.open(mCurrentCamera);

		mButtonSwitch.setVisibility(View.GONE);

		if (mCamera != null) {
			mSmallSurfaceView = new SurfaceView(this);
			mSmallSurfaceView.setZOrderMediaOverlay(true);

			mSmallSurfaceView.getHolder().addCallback(this);
			mSmallFrameLayout.addView(mSmallSurfaceView);

			getSupportedPreviewSizes();
			mCameraPreviewSize = mCamera.getParameters().getPreviewSize();
		}
		if (mNumberOfCameras > 1) {
			mButtonSwitch.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * On any setup exception it logs and returns before start, leaving the player unstarted. Only
	 * the big player has its layout refitted.
	 */
	private void prepareAndStartMediaPlayer(MediaPlayer mp, SurfaceHolder holder, String videoPath) {
		// reset returns a playing player to the idle state, the only state from which
		// setDataSource is accepted.
		if (mp.isPlaying()) {
			mp.reset();
		}

		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setDisplay(holder);

		try {
			mp.setDataSource(videoPath);
			mp.prepare();
		} catch (IllegalArgumentException e) {
			Log.d(mTAG, "prepareAndStartMediaPlayer IllegalArgumentException:" + e);
			return;
		} catch (IllegalStateException e) {
			Log.d(mTAG, "prepareAndStartMediaPlayer IllegalStateException:" + e);
			return;
		} catch (IOException e) {
			Log.d(mTAG, "prepareAndStartMediaPlayer IOException:" + e);
			Log.d(mTAG, "prepareAndStartMediaPlayer IOException:" + e.getMessage());
			return;
		}

		if (mp == mBigMediaPlayer)
			fitTheAspectRatioOfTheVideo(mp);

		mp.start();
	}

	/**
	 * Each call registers a new headset receiver; onPause unregisters it.
	 */
	private void prepareAndInitializeAudio() {
		mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		setAudioForRecording();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		mReceiverAudio = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Flips the stored flag on each headset broadcast instead of reading the intent's
				// extras; setAudioForRecording sets the starting value. The volume only changes
				// while recording.
				mIsHeadsetConnected = !mIsHeadsetConnected; // Invert the state.
				if (mIsRecording) {
					if (mIsHeadsetConnected)
						mBigMediaPlayer.setVolume(1f, 1f);
					else
						mBigMediaPlayer.setVolume(0f, 0f);
				}
			}
		};
		registerReceiver(mReceiverAudio, filter);
	}

	private void setAudioForRecording() {
		// With no wired headset the big video plays muted; with one it plays at full volume.
		if (mAudioManager.isWiredHeadsetOn()) {
			mBigMediaPlayer.setVolume(1f, 1f);
			mIsHeadsetConnected = true;
		} else {
			mBigMediaPlayer.setVolume(0f, 0f);
			mIsHeadsetConnected = false;
		}
	}

	/**
	 * Returns false, with the recorder released, if prepare throws. The steps follow
	 * MediaRecorder's required order: camera, sources, profile, output file and sizes, then
	 * prepare.
	 */
	private boolean prepareVideoRecorder() {

		mMediaRecorder = new MediaRecorder();

		// MediaRecorder can use the camera only while it is unlocked; releaseMediaRecorder locks
		// it again.
		mCamera.unlock();
		mMediaRecorder.setCamera(mCamera);

		mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Prefers the LOW profile and falls back to QVGA; with neither it only logs.
		if (CamcorderProfile.hasProfile(mCurrentCamera, CamcorderProfile.QUALITY_LOW)) {
			mMediaRecorder.setProfile(CamcorderProfile.get(mCurrentCamera, CamcorderProfile.QUALITY_LOW));
		} else if (CamcorderProfile.hasProfile(mCurrentCamera, CamcorderProfile.QUALITY_QVGA)) {
			mMediaRecorder.setProfile(CamcorderProfile.get(mCurrentCamera, CamcorderProfile.QUALITY_QVGA));
		} else {
			Log.d(mTAG, "Camera has not QUALITY LOW PROFILE");
		}

		// Must come before setOutputFile, which reads the path registered there.
		setRecordPath();
		mMediaRecorder.setOutputFile(mCurrentSession.getVideoFilePath(VIDEO_RECORDED_ID));
		// Replaces the profile's video size with the open camera's preview size.
		mMediaRecorder.setVideoSize(mCameraPreviewSize.width, mCameraPreviewSize.height);
		mMediaRecorder.setVideoFrameRate(15);
		mMediaRecorder.setVideoEncodingBitRate(2000000);
		mMediaRecorder.setPreviewDisplay(this.mSmallSurfaceView.getHolder().getSurface());

		try {
			mMediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		} catch (IOException e) {
			Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
			releaseMediaRecorder();
			return false;
		}
		return true;
	}

	private void setRecordPath() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		// Names the file VID_ plus a yyyyMMdd_HHmmss timestamp in the external cache dir.
		// Locale.US keeps the digits ASCII.
		String filePath = getExternalCacheDir() + File.separator + "VID_" + timeStamp + ".mp4";

		// Registers the recorded clip in the session with its path and z-index 1;
		// resetButtonListener removes it again.
		mCurrentSession.addVideo(VIDEO_RECORDED_ID);
		mCurrentSession.setVideoFilePath(VIDEO_RECORDED_ID, filePath);
		mCurrentSession.setVideoZIndex(VIDEO_RECORDED_ID, 1);
		
		Log.d(mTAG, "Record path:" + filePath);
	}

	/**
	 * Reads the video size from mBigMediaPlayer, which must already be prepared, or both sizes
	 * read as 0.
	 */
	private void fitTheAspectRatioOfTheVideo(MediaPlayer mp) {
		int widthRec;
		int heightRec;

		int viewWidth = mRelativeLayout.getWidth();
		int viewHeight = mRelativeLayout.getHeight();
		Log.d(mTAG, "fitTheAspectRatioOfTheVideo view: " + viewWidth + "x" + viewHeight);

		float videoWidth = mBigMediaPlayer.getVideoWidth();
		float videoHeight = mBigMediaPlayer.getVideoHeight();
		Log.d(mTAG, "fitTheAspectRatioOfTheVideo videoDimensions: " + videoWidth + "x" + videoHeight);

		// Fits a 16:9 box using integer division. For a 1280x800 layout, 80 >= 88 fails, so the
		// box is 1280 wide and 9*1280/16 = 720 high.
		if (viewWidth / 16 >= viewHeight / 9) {
			heightRec = viewHeight;
			widthRec = (16 * heightRec) / 9;
		} else {
			widthRec = viewWidth;
			heightRec = (9 * widthRec) / 16;
		}

		Log.d(mTAG, "fitTheAspectRatioOfTheVideo realDimensions: " + widthRec + "x" + heightRec);

		// A 640x360 video gives 1.78 > 1, so the big view is 720*1.78 = 1280 by 720.
		float videoProportion = videoWidth / videoHeight;

		RelativeLayout.LayoutParams bigVideoLayout = (RelativeLayout.LayoutParams) mBigSurfaceView.getLayoutParams();

		if (videoProportion > 1) {
			bigVideoLayout.width = (int) (heightRec * videoProportion);
			bigVideoLayout.height = heightRec;
		} else {
			bigVideoLayout.width = widthRec;
			bigVideoLayout.height = (int) (widthRec / videoProportion);
		}

		// Centres the big view: (1280-1280)/2 = 0 left and (800-720)/2 = 40 top.
		bigVideoLayout.leftMargin = (viewWidth - bigVideoLayout.width) / 2;
		bigVideoLayout.topMargin = (viewHeight - bigVideoLayout.height) / 2;

		mBigSurfaceView.setLayoutParams(bigVideoLayout);

		RelativeLayout.LayoutParams smallVideoLayout = (RelativeLayout.LayoutParams) this.mSmallFrameLayout.getLayoutParams();

		// The small frame is sized and placed as fractions of the box: 1280x720 gives 320x237 at
		// 896,432.
		smallVideoLayout.width = (int) (widthRec * 0.25);
		smallVideoLayout.height = (int) (heightRec * 0.33);
		smallVideoLayout.leftMargin = (int) (widthRec * 0.70);
		smallVideoLayout.topMargin = (int) (heightRec * 0.60);
		mSmallFrameLayout.setLayoutParams(smallVideoLayout);

		Log.d(mTAG, "fitTheAspectRatioOfTheVideo margins  : " + bigVideoLayout.leftMargin + "x" + bigVideoLayout.topMargin);
		Log.d(mTAG, "fitTheAspectRatioOfTheVideo BIG  : " + bigVideoLayout.width + "x" + bigVideoLayout.height);
		Log.d(mTAG, "fitTheAspectRatioOfTheVideo SMALL: " + smallVideoLayout.width + "x" + smallVideoLayout.height);

		RelativeLayout.LayoutParams switchButtonLayout = (RelativeLayout.LayoutParams) mButtonSwitch.getLayoutParams();

		// Centres the switch button in the small frame at a third of its size: 106x79 at
		// (320-106)/2+896 = 1003 and (237-79)/2+432 = 511.
		switchButtonLayout.width = smallVideoLayout.width / 3;
		switchButtonLayout.height = smallVideoLayout.height / 3;

		switchButtonLayout.leftMargin = (smallVideoLayout.width - switchButtonLayout.width) / 2 + smallVideoLayout.leftMargin;
		switchButtonLayout.topMargin = (smallVideoLayout.height - switchButtonLayout.height) / 2 + smallVideoLayout.topMargin;
		mButtonSwitch.setLayoutParams(switchButtonLayout);

	}

	/**
	 * lock after the release takes the camera back from the recorder, so this activity can preview
	 * with it or release it.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	/**
	 * Uses mSmallSurfaceView, which initializeCamera creates together with the first camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			this.mSmallSurfaceView.getHolder().removeCallback(this);
			mCamera.stopPreview();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	/**
	 * Only releases; callers null their own field when that player may be reused.
	 */
	private void releaseMediaPlayer(MediaPlayer mp) {
		if (mp != null) {
			mp.release();
		}
	}

	/**
	 * Hides rec, prepares and starts the recorder, then restarts the big video from 0 and starts
	 * the blinking indicator. If the recorder can't be prepared, resetButtonListener restores the
	 * rec screen instead.
	 */
	public void recButtonListener(View view) {
		Log.d(TAG, "Rec button Listener reached");

		mImageViewRec.setVisibility(View.VISIBLE);
		mButtonRec.setVisibility(View.GONE);
		if (mNumberOfCameras > 1) {
			mButtonSwitch.setVisibility(View.GONE);
		}

		mIsRecording = true;

		if (prepareVideoRecorder()) {
			mMediaRecorder.start();
			mIsRecording = true;
		} else {
			releaseMediaRecorder();
			// No recorder, so no clip: the screen goes back to where rec was tapped.
			mIsRecording = false;
			mImageViewRec.setVisibility(View.GONE);
			resetButtonListener(null);
			return;
		}

		// stop needs prepare before the next start; restarting from 0 after the recorder starts
		// makes the clip and the video begin together.
		mBigMediaPlayer.stop();
		try {
			mBigMediaPlayer.prepare();
			mBigMediaPlayer.seekTo(0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mBigMediaPlayer.start();
		
		// Reapplies the headset rule after the restart.
		setAudioForRecording();
		makeRecImageToggle();
	}

	/**
	 * Reached from a touch and from the big video's end. It finalizes the clip, releases the
	 * camera and shows the post-recording buttons; resetButtonListener reopens the camera.
	 */
	private void onStopRecording() {
		mImageViewRec.setVisibility(View.GONE);
		
		mButtonReset.setVisibility(View.VISIBLE);
		mButtonPreview.setVisibility(View.VISIBLE);
		mButtonUpload.setVisibility(View.VISIBLE);

		mSmallFrameLayout.setVisibility(View.GONE);

		mRelativeLayoutColorFilter.setVisibility(View.VISIBLE);

		// stop() finalizes the clip before the recorder is reset and released.
		if (mIsRecording) {
			mMediaRecorder.stop();
		}

		releaseMediaRecorder();
		mCamera.lock();
		releaseCamera();

		mIsRecording = false;

		if (mBigMediaPlayer.isPlaying())
			mBigMediaPlayer.stop();
	}

	/**
	 * Restores the post-recording screen. The small surface is made visible again, since
	 * onCompletion may have hidden it when the clip ended first.
	 */
	private void onStopPreview() {
		mIsPreview = false;
		mSmallFrameLayout.setVisibility(View.GONE);

		mSmallSurfaceView.setVisibility(View.VISIBLE);

		if (mBigMediaPlayer.isPlaying())
			mBigMediaPlayer.stop();

		if (mSmallMediaPlayer != null) {
			mSmallMediaPlayer.stop();
			releaseMediaPlayer(mSmallMediaPlayer);
			mSmallMediaPlayer = null;
		}

		mVolumeSeekbar.setVisibility(View.GONE);
		mImageViewA.setVisibility(View.GONE);
		mImageViewB.setVisibility(View.GONE);
		mButtonReset.setVisibility(View.VISIBLE);
		mButtonPreview.setVisibility(View.VISIBLE);
		mButtonUpload.setVisibility(View.VISIBLE);

		mRelativeLayoutColorFilter.setVisibility(View.VISIBLE);
	}

	/**
	 * Also called with a null view when recording fails to start. It discards the recorded clip
	 * entry and, if the camera was released, reopens it onto the existing small surface.
	 */
	public void resetButtonListener(View view) {
		mButtonRec.setVisibility(View.VISIBLE);
		if (mNumberOfCameras > 1) {
			mButtonSwitch.setVisibility(View.VISIBLE);
		}

		mButtonReset.setVisibility(View.GONE);
		mButtonPreview.setVisibility(View.GONE);
		mButtonUpload.setVisibility(View.GONE);
		mRelativeLayoutColorFilter.setVisibility(View.GONE);
		mSmallFrameLayout.setVisibility(View.VISIBLE);
		
		mCurrentSession.removeVideo(VIDEO_RECORDED_ID);

		if (mCamera == null) {
			mCamera = Camera.open(mCurrentCamera);
			if (mCamera != null) {
				try {
					mCamera.setPreviewDisplay(mSmallSurfaceView.getHolder());
					mCamera.startPreview();
				} catch (IOException e) {
					Log.d(TAG, "Error setting camera preview: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Plays the recorded clip in the small frame while the big video restarts from 0, with volumes
	 * from the saved slider position.
	 */
	public void previewButtonListener(View view) {
		Log.d(mTAG, "mVolumeSeekbar progress2 : " + mVolumeSeekbar.getProgress() + " max: " + mVolumeSeekbar.getMaximum());
		mIsPreview = true;
		mButtonReset.setVisibility(View.GONE);
		mButtonPreview.setVisibility(View.GONE);
		mButtonUpload.setVisibility(View.GONE);
		mRelativeLayoutColorFilter.setVisibility(View.GONE);
		mSmallFrameLayout.setVisibility(View.VISIBLE);

		mSmallMediaPlayer = new MediaPlayer();
		prepareAndStartMediaPlayer(mSmallMediaPlayer, mSmallSurfaceView.getHolder(), mCurrentSession.getVideoFilePath(VIDEO_RECORDED_ID));
		mSmallMediaPlayer.setOnCompletionListener(this);

		// Restarted from 0, as when recording, so the clip and the video line up again.
		mBigMediaPlayer.stop();
		try {
			mBigMediaPlayer.prepare();
			mBigMediaPlayer.seekTo(0);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mBigMediaPlayer.start();
		
		// first is the big video's volume, second the clip's.
		Pair<Double, Double> volume = getVideosVolume(mVolumePanning);

		float fb = volume.first.floatValue();
		float fs = volume.second.floatValue();

		mBigMediaPlayer.setVolume(fb, fb);
		mSmallMediaPlayer.setVolume(fs, fs);

		// Moves the bar back to the saved position, whose volumes were applied just above.
		mVolumeSeekbar.setProgress(mVolumePanning);

		mVolumeSeekbar.setVisibility(View.VISIBLE);
		mImageViewA.setVisibility(View.VISIBLE);
		mImageViewB.setVisibility(View.VISIBLE);

		Log.d(mTAG, "mVolumeSeekbar progress1: " + mVolumeSeekbar.getProgress() + " max: " + mVolumeSeekbar.getMaximum());
	}

	public void switchButtonListener(View view) {
		Log.d(TAG, "switch button Listener reached");

		releaseCamera();
		mCamera = null;
		// With two cameras the index goes 0, 1, 0; the switch button is shown only when more than
		// one camera exists.
		mCurrentCamera = (mCurrentCamera + 1) % mNumberOfCameras;
		mCamera = Camera.open(mCurrentCamera);
		// Refreshed so the next recording uses the new camera's preview size.
		mCameraPreviewSize = mCamera.getParameters().getPreviewSize();

		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mSmallSurfaceView.getHolder());
				mCamera.startPreview();
			} catch (IOException e) {
				Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}

	}

	/**
	 * Stores both volumes as percentages and the clip's placement in the session, then opens the
	 * upload activity.
	 */
	public void uploadButtonListener(View view) {
		Log.d(mTAG, "uploadButtonListener");
		// Percentages: 100 up to the midpoint, then down to 0 at the end of the side turned down.
		mCurrentSession.setVideoVolume(VIDEO_YOUTUBE_ID, (mVolumePanning <= MAX_VOLUME / 2) ? 100 : 2 * (MAX_VOLUME - mVolumePanning));
		mCurrentSession.setVideoVolume(VIDEO_RECORDED_ID, (mVolumePanning < MAX_VOLUME / 2) ? 2 * mVolumePanning : 100);
		// Percent values matching the 0.70, 0.60, 0.25 and 0.33 fractions used for the small frame
		// in fitTheAspectRatioOfTheVideo.
		mCurrentSession.setVideoPosition(VIDEO_RECORDED_ID, 70.0f, 60.0f, 25.0f, 33.333f);

		Intent intentUpload = new Intent(this, ActivityUploadVideo.class);
		startActivity(intentUpload);
	}

	/**
	 * Only logs each supported size; the preview size used is the camera's current one.
	 */
	private void getSupportedPreviewSizes() {
		List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
		for (Camera.Size size : sizes) {
			Log.d(TAG, "Width: " + size.width + "   Height: " + size.height);
		}
	}

	/**
	 * After a resume, a recording or preview under way, or a clip awaiting upload, shows the
	 * post-recording buttons and releases the camera. In the last two cases it also hides the
	 * volume slider and its icons.
	 */
	private void displayButtons() {
		if (mIsRecording || mIsPreview || mButtonUpload.getVisibility() == View.VISIBLE) {
			mButtonReset.setVisibility(View.VISIBLE);
			mButtonPreview.setVisibility(View.VISIBLE);
			mButtonUpload.setVisibility(View.VISIBLE);

			releaseCamera();
		}

		if (mIsPreview || mButtonUpload.getVisibility() == View.VISIBLE) {
			mVolumeSeekbar.setVisibility(View.GONE);
			mImageViewA.setVisibility(View.GONE);
			mImageViewB.setVisibility(View.GONE);
		}
	}

	/**
	 * Blinks the rec indicator from a background thread, checking mIsRecording once a second. View
	 * changes are posted to the UI thread, and a final post hides the indicator after recording
	 * ends.
	 */
	private void makeRecImageToggle() {
		mThreadToggleRec = new Thread(new Runnable() {
			public void run() {
				while (mIsRecording) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						public void run() {
							if (mImageViewRec.getVisibility() == View.VISIBLE) {
								mImageViewRec.setVisibility(View.GONE);
							} else {
								mImageViewRec.setVisibility(View.VISIBLE);
							}
						}
					});
				}
				
				runOnUiThread(new Runnable() {
					public void run() {
						mImageViewRec.setVisibility(View.GONE);
					}
				});
			}
		});

		mThreadToggleRec.start();
	}
	/**
	 * Closes the activity when the broadcast registered in registerFinishedReceiver arrives.
	 */
	BroadcastReceiver mFinishedReceiver = new BroadcastReceiver() {    

		@Override    
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};    

	private void registerFinishedReceiver(){
		IntentFilter filter = new IntentFilter("example.app.action.FINISH");    
		
		registerReceiver(mFinishedReceiver, filter);
	}
	
	/**
	 * Returns (video, clip) volumes in 0..1 for a slider position: 75 gives about (0.18, 1.0), 25
	 * gives (1.0, about 0.18), and 50 gives (1.0, 1.0).
	 */
	protected Pair<Double,Double> getVideosVolume(int volumePanning) {           
		Double recordedVolume,youtubeVolume;
		
		// Same curves as onProgressChanged, in the player's 0..1 range; only the side away from the
		// midpoint is turned down.
		if(volumePanning>MAX_VOLUME / 2)
		{
			recordedVolume = 1.0;
			
			int offset = MAX_VOLUME - volumePanning;
			youtubeVolume = 1-(Math.log(MAX_VOLUME/2-offset)/Math.log(MAX_VOLUME/2));
		}
		else
		{
			youtubeVolume = 1.0;
			
			if(volumePanning<MAX_VOLUME / 2) 
				recordedVolume = 1 - (Math.log(MAX_VOLUME / 2 - volumePanning) / Math.log(MAX_VOLUME / 2));
			else
				recordedVolume = 1.0;
		}

		// first: youtube video volume, second: recorded video volume
		Pair <Double,Double> volumesPair = new Pair<Double,Double>(youtubeVolume,recordedVolume);
		
		return volumesPair;  	
    }  

}
