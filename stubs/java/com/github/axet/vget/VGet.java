/*
 * Unlike vget, reads no YouTube page: it fetches the watch URL directly with wget and copies the
 * user itag as the video itag.
 */
package com.github.axet.vget;

import com.github.axet.vget.info.VideoInfo;
import com.github.axet.wget.WGet;
import com.github.axet.wget.info.DownloadInfo;
import com.github.axet.wget.info.ex.DownloadInterruptedError;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for vget's VGet (the served vget needs YouTube itself): downloads the file that the
 * watch URL serves (the YouTube replacement server in stubs/) into the target with the served wget,
 * moving the video's state through QUEUE, DOWNLOADING, DONE and calling notify on each step. A
 * failed download ends in ERROR and a set stop flag in STOP; both call notify and throw wget's
 * error.
 */
public class VGet {

	private final VideoInfo mVideo;
	private File mTarget;

	public VGet(VideoInfo video, File target) {
		mVideo = video;
		mTarget = target;
	}

	public VideoInfo getVideo() {
		return mVideo;
	}

	public void setTarget(File target) {
		mTarget = target;
	}

	public File getTarget() {
		return mTarget;
	}

	public void download(AtomicBoolean stop, final Runnable notify) {
		final DownloadInfo info = new DownloadInfo(mVideo.getWeb());
		mVideo.setInfo(info);
		setState(VideoInfo.States.QUEUE, notify);
		Runnable transfer = new Runnable() {
			@Override
			public void run() {
				switch (info.getState()) {
				case DOWNLOADING:
					setState(VideoInfo.States.DOWNLOADING, notify);
					break;
				case RETRYING:
					setState(VideoInfo.States.RETRYING, notify);
					break;
				default:
					break;
				}
			}
		};
		try {
			info.extract(stop, transfer);
			new WGet(info, mTarget).download(stop, transfer);
		} catch (DownloadInterruptedError e) {
			setState(VideoInfo.States.STOP, notify);
			throw e;
		} catch (RuntimeException e) {
			setState(VideoInfo.States.ERROR, notify);
			throw e;
		}
		mVideo.setVideoItag(mVideo.getUserItag());
		setState(VideoInfo.States.DONE, notify);
	}

	private void setState(VideoInfo.States state, Runnable notify) {
		mVideo.setState(state);
		notify.run();
	}
}
