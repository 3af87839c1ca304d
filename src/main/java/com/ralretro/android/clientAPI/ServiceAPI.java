/*
 * Runs an upload session as a background service: a create intent starts a chain of asynchronous
 * ClientAPI calls, and a cancel intent stops the upload and reports the end. The chain creates the
 * session and exports it, then walks the session's videos one at a time. It adds videos that have
 * a YouTube ID directly and uploads the rest through ticket, upload and completion calls. Each
 * step starts the next only from its callback, and any error ends the chain through sendEnd. The
 * iterator, the counter and the single notification with id 0 are fields shared by all callbacks
 * of the current session.
 */
package com.ralretro.android.clientAPI;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralretro.videocomment.R;

import java.util.Iterator;

public class ServiceAPI extends IntentService {
	
	public static final String SERVICE_ACTION_SESSION_CREATE = "com.ralretro.android.clientAPI.SERVICE_ACTION_SESSION_CREATE";
	public static final String SERVICE_ACTION_SESSION_CREATE_CANCEL = "com.ralretro.android.clientAPI.SERVICE_ACTION_SESSION_CREATE_CANCEL";
	
	public static final String SERVICE_EXTRA_SESSION = "com.ralretro.android.clientAPI.SERVICE_EXTRA_SESSION";

	public static final String 	ACTION_SESSION_END = "com.ralretro.android.clientAPI.UPLOAD_END",
								ACTION_SESSION_END_ERROR = "com.ralretro.android.clientAPI.ERROR",
								ACTION_SESSION_PROGRESS = "com.ralretro.android.clientAPI.UPLOAD_PROGRESS",
								ACTION_SESSION_PROGRESS_VIDEOS_TOTAL = "com.ralretro.android.clientAPI.UPLOAD_PROGRESS_VIDEOS_TOTAL",
								ACTION_SESSION_PROGRESS_VIDEO_NUM = "com.ralretro.android.clientAPI.UPLOAD_PROGRESS_VIDEO_NUM",
								ACTION_SESSION_PROGRESS_TOTAL = "com.ralretro.android.clientAPI.UPLOAD_PROGRESS_TOTAL",
								ACTION_SESSION_PROGRESS_CURRENT = "com.ralretro.android.clientAPI.UPLOAD_PROGRESS_CURRENT";

	private static final String mTAG = "ServiceUpload";
	
	/**
	 * Created in onCreate, and every session step goes through it.
	 */
	private ClientAPI mClientAPI = null;
	
	/**
	 * Walks the keys of the session's video map; it is set on each create intent and advanced by
	 * uploadVideos.
	 */
	private Iterator<String> mVideosToUploadIterator = null;
	
	/**
	 * Number of videos finished so far, sent as the video number in progress broadcasts.
	 */
	private int mVideosUploaded = 0;
	
	private boolean mWorking = false;
	
	private NotificationManager mNotifyManager = null;
    /**
     * One builder is reused for the notification with id 0, so progress, completion and failure
     * each replace the previous one.
     */
    private Notification.Builder mBuilder = null;

	public ServiceAPI() {
		super(mTAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(mTAG, "Service created");
		mClientAPI = new ClientAPI(this);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(getResources().getString(R.string.app_name))
        .setContentText("Upload in progress")
        .setSmallIcon(R.drawable.ic_app);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(mTAG, "Service destroyed");
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent == null) {
			Log.d(mTAG, "NULL INTENT!");
			return;
		}
		Log.d(mTAG, "Received action: " + intent.getAction() + " working: " + mWorking);
		// Resets the iterator and counter for the new session and shows a 0 of 100 progress bar
		// before the chain starts.
		if (intent.getAction().equalsIgnoreCase(SERVICE_ACTION_SESSION_CREATE)) {
			Session session = (Session) intent.getSerializableExtra(SERVICE_EXTRA_SESSION);
			mVideosToUploadIterator = session.mVideos.keySet().iterator();
			mVideosUploaded = 0;
			mWorking = true;
			mBuilder.setProgress(100, 0, false);
			mNotifyManager.notify(0, mBuilder.build());
			createProject(session);
		} else if (intent.getAction().equalsIgnoreCase(SERVICE_ACTION_SESSION_CREATE_CANCEL)) {
			mClientAPI.sessionCancelUpload();
			sendEnd(getResources().getString(R.string.ServiceAPI_sesionCreateCanceled));
		}
	}
	
	@SuppressLint("NewApi")
	private void sendEnd(String error) {
		Log.d(mTAG, "End with error: " + error);
		mBuilder.setProgress(0, 0, false);
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_SESSION_END);
		if (error != null) {
			mBuilder.setContentText("Video upload failed: " + error);
			bcIntent.putExtra(ACTION_SESSION_END_ERROR, error);
		} else {
			mBuilder.setContentText("Video upload completed");
		}
        mNotifyManager.notify(0, mBuilder.build());
		sendBroadcast(bcIntent);
	}
	
	/**
	 * Broadcasts the count of finished videos, the session's video count, and the bytes sent and
	 * total for the current file.
	 */
	private void sendProgress(int videoNumber, int totalVideos, long sent, long size) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(ACTION_SESSION_PROGRESS);
		bcIntent.putExtra(ACTION_SESSION_PROGRESS_VIDEO_NUM, videoNumber);
		bcIntent.putExtra(ACTION_SESSION_PROGRESS_VIDEOS_TOTAL, totalVideos);
		bcIntent.putExtra(ACTION_SESSION_PROGRESS_CURRENT, sent);
		bcIntent.putExtra(ACTION_SESSION_PROGRESS_TOTAL, size);
		sendBroadcast(bcIntent);
	}
	
	/**
	 * Session creation must succeed before the export call is made, and the export must succeed
	 * before any video is handled.
	 */
	public void createProject(final Session session) {
		mClientAPI.sessionCreate(session, new Result() {

			@Override
			public void progress(boolean end, String error, long sent, long size, Session session) {
				if (error != null) {
					sendEnd(error);
				} else {
					Log.d(mTAG, "createProject: public:" + session.mYoutubePublic);
					mClientAPI.sessionYoutubeExport(session,  new Result() {
						@Override
						public void progress(boolean end, String error, long sent, long size, Session session) {
							if (error != null) {
								sendEnd(error);
							} else {
								uploadVideos(session);
							}
						}
					});
				}
			}	
		});
	}
	
	/**
	 * Handles the next video and calls itself again from that step's success callback, so videos
	 * go strictly one after another. When the iterator is empty, the session is processed and the
	 * end is sent.
	 */
	public void uploadVideos(final Session session) {
		Log.d(mTAG, "uploadVideos");
		if (mVideosToUploadIterator.hasNext() == false) {
			mClientAPI.sessionProcess(session,  new Result() {
				@Override
				public void progress(boolean end, String error, long sent, long size, Session session) {
					if (error != null) {
						sendEnd(error);
					} else {
						sendEnd(null);						
					}
				}
				
			});
		}	
		else {
			final String videoID = mVideosToUploadIterator.next();
			// A video with a YouTube ID is added by that ID instead of being uploaded.
			if (session.getVideoYoutubeID(videoID) != null) {
				Log.d(mTAG, "uploadYoutubeVideo: " + videoID);
				mClientAPI.sessionAddVideoYoutube(session, videoID, session.getVideoYoutubeID(videoID), new Result() {
					@Override
					public void progress(boolean end, String error, long sent, long size, Session session) {
						if (error != null) {
							sendEnd(error);
						} else {
							mVideosUploaded++;
							uploadVideos(session);
						}	
					}
				});
			} else {
				uploadLocalVideo(session, videoID);
			}
		}
	}
	
	/**
	 * Gets a ticket, uploads the file, then marks it completed, and only after completion succeeds
	 * is the counter raised and the next video taken.
	 */
	private void uploadLocalVideo(final Session session, final String videoID) {
		Log.d(mTAG, "uploadLocalVideo: " + videoID);
		mClientAPI.sessionUploadGetTicket(session, videoID, new Result() {
			@Override
			public void progress(boolean end, String error, long sent, long size, Session session) {
				if (error != null) {
					sendEnd(error);
				} else {
					mClientAPI.sessionUploadVideo(session, videoID, new Result() {
						@Override
						public void progress(boolean end, String error, long sent, long size, Session session) {
							if (error != null) {
								// On upload failure the completion call is still made, with the
								// flag set to true and no callback, and then the chain ends with
								// the error.
								mClientAPI.sessionUploadCompleted(session, videoID, true, null);
								sendEnd(error);
							} else {
								// Callbacks with end false report progress, where the percent is
								// sent times 100 divided by size, so 512 of 2048 bytes shows 25.
								if (end == false) {
									Log.d(mTAG, "setProgress: " + (int) sent + "/" + (int) size);
									mBuilder.setProgress(100, (int)(sent * 100 / size), false);
									mNotifyManager.notify(0, mBuilder.build());
									sendProgress(mVideosUploaded, session.mVideos.size(), sent, size);
								}
								else {
									mClientAPI.sessionUploadCompleted(session, videoID, false, new Result() {
										@Override
										public void progress(boolean end, String error, long sent, long size, Session session) {
											if (error != null) {
												sendEnd(error);
											} else {
												mVideosUploaded++;
												uploadVideos(session);
											}
										}
									});
								}
							}
						}
					});
				}
			}
		});
	}
}
