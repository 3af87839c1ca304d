/*
 * Downloads a video, named by an id in the intent, into the app's external cache directory with
 * VGet and reports the result by broadcast: PROGRESS with a count, END with the file path, or
 * ERROR. Requests are handled one at a time on the IntentService worker thread. Each request
 * builds a VideoInfo, skips the download if the cached file exists, or otherwise downloads into a
 * ".part" file and renames it. A watchdog thread sends ERROR if the download is still retrying
 * after WAITTIME. The stop flag is shared with onDestroy so that a running download can be asked
 * to stop.
 */
package com.ralretro.videocomment;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.github.axet.vget.VGet;
import com.github.axet.vget.info.VideoInfo;
import com.github.axet.wget.info.DownloadInfo;
import com.github.axet.wget.info.ex.DownloadInterruptedError;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ServiceYoutubeDownload extends IntentService {
	
	private static final String mTAG = ServiceYoutubeDownload.class
			.getSimpleName();

    /**
     * Broadcast actions: END carries a "FilePath" extra and PROGRESS carries a long "advance"
     * extra.
     */
    public final static String ACTION_PROGRESS = "PROGRESS";
    public final static String ACTION_END = "END";
    public final static String ACTION_ERROR = "ERROR";

    /**
     * Watchdog delay in milliseconds, which is 15 seconds.
     */
    private static final int WAITTIME = 15000;

    /**
     * Passed to VGet.download as its stop flag, and set by onDestroy.
     */
    private AtomicBoolean downloadStop = new AtomicBoolean(false);

	public ServiceYoutubeDownload() {
		super("DownloadIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The id is appended to the watch URL and is also the cache file name, so two requests
		// with the same id share one file.
		final String id_video = intent.getStringExtra("id_video");
		VideoInfo video = null;

		try {
			video = new VideoInfo(new URL("http://www.youtube.com/watch?v="
					+ id_video));
			// choose 360p mp4 format
			video.setUserItag("18");
			File file = new File(getExternalCacheDir().getAbsolutePath(),
					id_video);
			// A download is written to a ".part" file that takes the id's name only once complete, so
			// an existing cached file for this id counts as complete: END is sent without downloading.
			if (file.exists()) {
				Log.d(mTAG, "File already downloaded: " + file.getAbsolutePath());
                Intent intentBC = new Intent();
                intentBC.setAction(ACTION_END);
                intentBC.putExtra("FilePath", file.getAbsolutePath());
                sendBroadcast(intentBC);
			} else {
				Log.d(mTAG, "Downloading youtube video to: " + file.getAbsolutePath());
				final File part = new File(file.getPath() + ".part");
				final VGet youtube_download = new VGet(video, part);
				Log.d("user_itag", youtube_download.getVideo().getUserItag());
				youtube_download.setTarget(part);
				Log.d(mTAG, "dowloading");
				// VGet calls this as the download's state changes. Only DOWNLOADING and ERROR send
				// broadcasts. DOWNLOADING sends the running count from the download info.
				Runnable downloadNotify = new Runnable() {
					@Override
					public void run() {
						final DownloadInfo videoinfo;
						final long count;
						switch (youtube_download.getVideo().getState()) {
						case QUEUE:
							Log.d(mTAG, "VGET QUEUED");
							break;
						case DOWNLOADING:
							videoinfo = youtube_download.getVideo().getInfo();
							count = videoinfo.getCount();
                            Log.d(mTAG, "VGET DOWNLOADING count: "+count);
							Intent progressIntent = new Intent();
							progressIntent.setAction(ACTION_PROGRESS);
							progressIntent.putExtra("advance", count);
							sendBroadcast(progressIntent);
							break;
						case RETRYING:
							Log.d(mTAG, "VGET RETRYING");
							break;
						case DONE:
							Log.d(mTAG, "VGET DONE");
							break;
						case ERROR:
							Log.d(mTAG, "VGET ERROR");
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            sendBroadcast(errorIntent);
							break;
						case STOP:
							Log.d(mTAG, "STOP");
							break;
						default:
							Log.d(mTAG, "VGET UNHANDLED STATE: "+youtube_download.getVideo().getState());
						}

					}
				};
				
				try {
					// watchdog: report an error if the download is still retrying after WAITTIME
					Thread thread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								Thread.sleep(WAITTIME);
								Log.d(mTAG, "Youtube state"+youtube_download.getVideo().getState().toString());
								if(youtube_download.getVideo().getState() == VideoInfo.States.RETRYING) {
		                            Intent errorIntent = new Intent();
		                            errorIntent.setAction(ACTION_ERROR);
		                            sendBroadcast(errorIntent);
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});		
					
					thread.start();
					
					// A fresh flag for each download, so a stop set earlier does not cancel this
					// one. onDestroy sets whichever flag is current.
					downloadStop =  new AtomicBoolean(false);
					// Blocks this worker thread until the download ends or fails, running
					// downloadNotify on each state change.
					youtube_download.download(downloadStop, downloadNotify);
					// Only after the rename does the existence check treat this id as cached on
					// later requests.
					part.renameTo(file);
					Log.d(mTAG, "end downloading ");
					
					Log.d("video_itag", youtube_download.getVideo()
							.getVideoItag());
                    Intent endIntent = new Intent();
                    endIntent.setAction(ACTION_END);
                    endIntent.putExtra("FilePath", file.getPath());
                    sendBroadcast(endIntent);

				} catch (DownloadInterruptedError e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			Log.d(mTAG, "Exception catched onHandleIntent", e);
			// A failed download has broadcast ERROR from its state already; any other failure is
			// broadcast here.
			if (video == null || video.getState() != VideoInfo.States.ERROR) {
				Intent errorIntent = new Intent();
				errorIntent.setAction(ACTION_ERROR);
				sendBroadcast(errorIntent);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Asks any running download to stop before the service shuts down.
		downloadStop.set(true);
		super.onDestroy();
	}
}
