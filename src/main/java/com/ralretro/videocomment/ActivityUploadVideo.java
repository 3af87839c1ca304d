/*
 * Lets the user name and describe a recorded video, choose whether it is public on YouTube, and
 * hand it to ServiceAPI for upload. Pressing the upload button either starts the upload at once
 * or, when no user is authenticated, opens ActivityGoogleLogin. On return, onResume starts the
 * upload by itself if the previous activity was the login screen. Title, description and the
 * public flag are written into the shared mCurrentSession before the session is sent to the
 * service. A receiver registered only between onResume and onPause turns the service's progress
 * and end broadcasts into progress bar updates, a return to the search screen, or a retry prompt.
 */
package com.ralretro.videocomment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralretro.android.clientAPI.ServiceAPI;

public class ActivityUploadVideo extends ActivityGandia {
	private static final String TAG = ActivityUploadVideo.class.getName();
	/**
	 * Kept for the anonymous listeners and the inner receiver, where this would name the listener
	 * rather than the activity.
	 */
	private Context mContext = this;

	private ProgressBar mProgressBar;
	private Button mButtonDone;
	private EditText mEditTextTitle;
	private EditText mEditTextDescription;
	private TextView mTextViewUploading;
	/**
	 * Only one of the toggle and the switch is looked up, depending on the platform level, so the
	 * other stays null; mLabelPublic is set only alongside the toggle and serves as the test for
	 * which control exists.
	 */
	private ToggleButton mToggleButton = null;
	private Switch mSwitch = null;
	private boolean mIsUploadingCancelled = false;
	private TextView mLabelPublic;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fixed to portrait, so rotating the device does not recreate the screen.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_upload_video);

		mButtonDone = (Button) findViewById(R.id.button_upload);
		mButtonDone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				buttonDoneListener();
			}
		});
		mTextViewUploading = (TextView) findViewById(R.id.textView_uploading);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		// The progress bar and the uploading label stay hidden until uploadVideo shows them.
		mProgressBar.setVisibility(View.GONE);
		mTextViewUploading.setVisibility(View.GONE);

		mEditTextTitle = (EditText) findViewById(R.id.editText_title);
		mEditTextDescription = (EditText) findViewById(R.id.editText_description);

		// Ask to GCM at this point
	    checkGCM_ID();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mSwitch = (Switch) findViewById(R.id.switchPublic);
			mSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Keeps the session's public flag in step as the user flips the control;
					// uploadVideo reads the control again anyway.
					mCurrentSession.mYoutubePublic = isChecked ? 1 : 0;
				}
			});
		} else {
			mLabelPublic = (TextView) findViewById(R.id.label_public);
			mToggleButton = (ToggleButton) findViewById(R.id.togglePublic);
			mToggleButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mCurrentSession.mYoutubePublic = isChecked ? 1 : 0;
				}
			});
		}
	}

	private ServiceAPIReceiver mServiceAPIReceiver = null;

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(mTAG,"onResume start");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceAPI.ACTION_SESSION_END);
		filter.addAction(ServiceAPI.ACTION_SESSION_PROGRESS);

		// A fresh receiver is made on every resume and unregistered in onPause, so broadcasts sent
		// while the screen is paused are never seen here.
		mServiceAPIReceiver = new ServiceAPIReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the export flag can be given; RECEIVER_NOT_EXPORTED limits delivery to
			// broadcasts from this app.
			this.registerReceiver(mServiceAPIReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mServiceAPIReceiver, filter);
		}
		Log.d(mTAG,"onResume 2");

        String title = mCurrentSession.getVideoTitle(VIDEO_YOUTUBE_ID) + " " + this.getString(R.string.activity_upload_video_messageTitle);
        // Caps the hint below 100 characters: a 130 character title is cut to its first 99.
        if (title.length() >= 100) title = title.substring(0, 99);
        mEditTextTitle.setHint(title);

		// Coming back from a successful login resumes the upload the user asked for; mIsUploading
		// stops a second start if the screen resumes again during an upload.
		if ((mLastActivity.equals(ActivityGoogleLogin.class.getName())) && (!mIsUploading) && (mClientAPI.isUserAuthenticated())) {
			uploadVideo();
		}
		Log.d(mTAG,"onResume end");
	}


	@Override
	protected void onPause() {
		this.unregisterReceiver(mServiceAPIReceiver);
		
		// The typed text is saved to the session so it is not lost while the screen is away.
		mCurrentSession.mTitle = mEditTextTitle.getText().toString();
		mCurrentSession.mDescription = mEditTextDescription.getText().toString();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While an upload runs, back asks for confirmation instead of leaving; otherwise it
		// behaves as usual.
		if (mIsUploading) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			// set title
			alertDialogBuilder.setTitle(this.getString(R.string.activityUploadVideo_alertDialog_title));
			// set dialog message
			alertDialogBuilder
			.setMessage(this.getString(R.string.activityUploadVideo_alertDialog_message))
			.setCancelable(false)
			.setPositiveButton(this.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// if this button is clicked, close
					// current activity
					mIsUploadingCancelled = true;
					mIsUploading = false;

					// Cancel session
					Intent intent = new Intent(mContext, ServiceAPI.class);
					// The service is told to cancel the session being created before the screen
					// closes.
					intent.setAction(ServiceAPI.SERVICE_ACTION_SESSION_CREATE_CANCEL);
					startService(intent);

					finish();

				}
			})
			.setNegativeButton(this.getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// if this button is clicked, just close
					// the dialog box and do nothing
					dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCancelable(false);

			// show it
			alertDialog.show();
		} else {
			super.onBackPressed();
		}
	}

    private void buttonDoneListener()
    {
        // Without a connection only an alert is shown and nothing is started.
        if (!mConnected) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.activityUploadVideo_alertInternet_message)).setTitle(this.getString(R.string.activityUploadVideo_alertInternet_title))
					.setCancelable(false)
					.setNeutralButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							//  Action for 'NEUTRAL' Button
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			if (mClientAPI.isUserAuthenticated()) {
				uploadVideo();
			} else {
				// The upload is not started here; onResume starts it after the login screen
				// finishes.
				Intent intent = new Intent(mContext, ActivityGoogleLogin.class);
				mContext.startActivity(intent);
			}
		}
    }

	/**
	 * Locks the form, fills empty fields with defaults and sends the session to ServiceAPI. The
	 * outcome arrives later through ServiceAPIReceiver, which unlocks the form again on error.
	 */
	private void uploadVideo() {
		mIsUploadingCancelled = false;
		mIsUploading = true;

		mButtonDone.setVisibility(View.GONE);
		mTextViewUploading.setVisibility(View.VISIBLE);

		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mProgressBar.setVisibility(View.VISIBLE);

		mEditTextTitle.setEnabled(false);
		mEditTextDescription.setEnabled(false);
		if (mLabelPublic != null) {
			mLabelPublic.setEnabled(false);
			mToggleButton.setEnabled(false);
		} else {
			mSwitch.setEnabled(false);
		}


		mCurrentSession.mTitle = mEditTextTitle.getText().toString();
		mCurrentSession.mDescription = mEditTextDescription.getText().toString();
		if (mCurrentSession.mTitle.isEmpty()) {
			// An empty title falls back to the video's title plus a fixed suffix, cut to 99
			// characters like the hint.
			String title = mCurrentSession.getVideoTitle(VIDEO_YOUTUBE_ID) + " by Clipnote Studio";
			if (title.length() >= 100) title = title.substring(0, 99);
			mCurrentSession.mTitle = title;
		}
		if (mCurrentSession.mDescription.isEmpty()) {
			mCurrentSession.mDescription = "Created using Clipnote Studio, easily add yourself to any video story: http://clipnote.example.";
		}
		sendGCM_ID();

		// Prepare the session to upload
		Log.d(mTAG, "Starting service: youtubeID:" + mCurrentSession.getVideoYoutubeID(VIDEO_YOUTUBE_ID));
		// The flag is read from the control itself so the sent session matches what is on screen
		// even if no change listener fired.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mCurrentSession.mYoutubePublic = mSwitch.isChecked() ? 1 : 0;
		} else {
			mCurrentSession.mYoutubePublic = mToggleButton.isChecked() ? 1 : 0;
		}
		Intent serviceIntent = new Intent(this, ServiceAPI.class);
		serviceIntent.setAction(ServiceAPI.SERVICE_ACTION_SESSION_CREATE);
		// The whole session travels in the intent, so its type must be Parcelable or Serializable
		// for this putExtra call to compile.
		serviceIntent.putExtra(ServiceAPI.SERVICE_EXTRA_SESSION, mCurrentSession);
		startService(serviceIntent);
	}

	public class ServiceAPIReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Log.d(mTAG, "Received action: " + intent.getAction());
			} else {
				Log.d(mTAG, "Received message with NULL intent");
			}

			// The end broadcast carries an error string only on failure; a missing extra means
			// success.
			if (intent.getAction().equals(ServiceAPI.ACTION_SESSION_END)) {
				String error = intent.getStringExtra(ServiceAPI.ACTION_SESSION_END_ERROR);
				// The upload has ended either way; the flag is kept in preferences for the next screens.
				mIsUploading = false;

				if (error == null) {
					Toast.makeText(
							getApplicationContext(), mContext.getString(R.string.activityUploadVideo_projectCreated),
							Toast.LENGTH_LONG).show();

					// On success the project is removed and the search screen is brought forward;
					// FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing search
					// screen in the task.
					removeProject();
					Intent videoActivity = new Intent(mContext, ActivityYoutubeSearch.class);
					videoActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mContext.startActivity(videoActivity);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.activity_upload_error_creating_session).setTitle(R.string.app_name)
					.setCancelable(true)
					.setNeutralButton(R.string.activity_upload_accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					// The upload button comes back labelled as retry and runs buttonDoneListener
					// again, which rechecks the connection and the login.
					mButtonDone.setText(R.string.activity_upload_retry);
					mButtonDone.setVisibility(View.VISIBLE);
					// The form is unlocked again for the retry, as uploadVideo() locked it.
					mEditTextTitle.setEnabled(true);
					mEditTextDescription.setEnabled(true);
					if (mLabelPublic != null) {
						mLabelPublic.setEnabled(true);
						mToggleButton.setEnabled(true);
					} else {
						mSwitch.setEnabled(true);
					}
				}
			} else if (intent.getAction().equals(ServiceAPI.ACTION_SESSION_PROGRESS)) {
				long current = intent.getLongExtra(ServiceAPI.ACTION_SESSION_PROGRESS_CURRENT, 0);
				// Missing extras give 0 of 1, so the bar reads zero; the check keeps a zero total
				// from dividing.
				long total = intent.getLongExtra(ServiceAPI.ACTION_SESSION_PROGRESS_TOTAL, 1);
				if (total > 0) {
					// The product is taken in long before the cast: 512 of 2048 gives 51200 / 2048
					// = 25 percent.
					mProgressBar.setProgress((int)(100*current/total));
				}
			}
		}

	}

}
