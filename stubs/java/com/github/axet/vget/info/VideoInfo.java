/*
 * Unlike vget's VideoInfo, holds only what is set on it; nothing is parsed from YouTube.
 */
package com.github.axet.vget.info;

import com.github.axet.wget.info.DownloadInfo;

import java.net.URL;

/**
 * Stand-in for vget's VideoInfo (the served vget lacks setUserItag/getUserItag/getVideoItag and
 * needs YouTube itself): a watch URL, the format asked for, and the state and transfer of its
 * download by VGet.
 */
public class VideoInfo {

	public enum States {
		QUEUE, DOWNLOADING, RETRYING, DONE, ERROR, STOP
	}

	private final URL mWeb;
	private String mUserItag;
	private String mVideoItag;
	private volatile States mState = States.QUEUE;
	private volatile DownloadInfo mInfo;

	public VideoInfo(URL web) {
		mWeb = web;
	}

	public URL getWeb() {
		return mWeb;
	}

	public void setUserItag(String itag) {
		mUserItag = itag;
	}

	public String getUserItag() {
		return mUserItag;
	}

	/** The format that was downloaded; null until the download is done. */
	public String getVideoItag() {
		return mVideoItag;
	}

	public void setVideoItag(String itag) {
		mVideoItag = itag;
	}

	public States getState() {
		return mState;
	}

	public void setState(States state) {
		mState = state;
	}

	/** The transfer of the video's file, with its byte count; null before the download starts. */
	public DownloadInfo getInfo() {
		return mInfo;
	}

	public void setInfo(DownloadInfo info) {
		mInfo = info;
	}
}
