/*
 * Keeps the state of one editing session: a title, description, session id, a public flag and a
 * map of videos keyed by a caller-chosen local id. Callers add an entry with addVideo before any
 * per-video setter, since each setter and getter looks the id up and does nothing, or returns null
 * or false, when it has no entry. getScript turns every video into a JSON script of version 2 with
 * one input per video. The class is Serializable, so the whole session, videos included, can be
 * written to a file and read back.
 */
package com.ralretro.android.clientAPI;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Serializable {
	private final static String mTAG = "Session";
	private static final long serialVersionUID = 1L;
	/**
	 * A HashMap, so iteration order is not insertion order; that order decides the order of inputs
	 * in getScript and of lines in dump.
	 */
	public Map<String, Video> mVideos = new HashMap<String, Video>();
	/**
	 * Starts at 1, and clear sets it back to 1.
	 */
	public int mYoutubePublic = 1;
	public String mSessionID;
	public String mTitle;
	public String mDescription;

	/**
	 * Deletes each video's file while its path is still known, then drops the entries and resets
	 * the session fields to their starting values.
	 */
	public void clear(){
		
		Log.d(mTAG, "clear");
		for(Entry<String, Video> entry: mVideos.entrySet()){
			entry.getValue().deleteFile();
		}
		mVideos.clear();
		mTitle = null;
		mDescription = null;
		mSessionID = null;
		mYoutubePublic = 1;
		
		
	}
	/**
	 * put replaces any Video already stored under this id, together with all its settings.
	 */
	public void addVideo(String id){
		Video v = new Video();
		mVideos.put(id,v);
		
	}
	public void addVideo(String id, String youtubeID){
		Log.d(mTAG, "addVideo: ID:"+id+ " youtubeID:"+youtubeID);
		Video v = new Video();
		v.mYoutubeID = youtubeID;
		mVideos.put(id,v);
	}
	/**
	 * The file is deleted before the entry is removed, because afterwards its path is no longer
	 * reachable; an unknown id is ignored.
	 */
	public void removeVideo(String id){
		Video v = mVideos.get(id);
		if(v != null){
			if(v.mFilePath != null){
				File f = new File(v.mFilePath);
				f.delete();					
			}
			mVideos.remove(id);
		}
		
	}
	
	/**
	 * Like every per-video setter here, an id with no entry is ignored without error.
	 */
	public void setVideoTitle(String id, String title){
		Video v = mVideos.get(id);
		if(v != null){
			v.mTitle = title;
		}
	}
	/**
	 * Returns null both for an unknown id and for a video whose title was never set.
	 */
	public String getVideoTitle(String id) {
		Video v = mVideos.get(id);
		String title = null;
		if(v != null){
			title = v.mTitle;
		}
		return title;
	}

	public void setVideoFilePath(String id, String filePath) {
		Video v = mVideos.get(id);
		if(v != null){
			v.mFilePath = filePath;
		}
		
	}
	
	public String getVideoFilePath(String id) {
		Log.d(mTAG, "getVideoFilePath: "+id);
		String path = null;
		Video v = mVideos.get(id);
		if(v == null){
			Log.d(mTAG, "getVideoFilePath: path: NULL");
			path = null;
		}else{
			Log.d(mTAG, "getVideoFilePath: path: "+v.mFilePath);
			path = v.mFilePath;
		}
		return path;
	}
	public String getVideoYoutubeID(String id) {
		Log.d(mTAG, "getVideoYoutubeID: "+id);
		String youtubeID = null;
		Video v = mVideos.get(id);
		if(v != null){
			youtubeID = v.mYoutubeID;
		}
		return youtubeID;
	}
	
	/**
	 * The int is stored as a Float; until this is called the volume stays null, and JSONObject.put
	 * with a null value leaves the volume key out of the script.
	 */
	public void setVideoVolume(String id, int volume){
		Video v = mVideos.get(id);
		if(v != null){
			v.mVolume = (float) volume;
		}
	}
	
	public void setRemoteVideoID(String localID, String remoteID){
		Video v = mVideos.get(localID);
		if(v != null){
			v.mVideoID = remoteID;
		}
		
		
		
	}
	
	/**
	 * When the id is missing, every key is logged so a mismatched id can be spotted.
	 */
	public void setVideoEndPoint(String id, String endPoint) {
		Log.d(mTAG, "setVideoEndPoint: "+id+" -> "+endPoint);
		Video v = mVideos.get(id);
		if(v != null){
			v.mUploadEndPoint = endPoint;
		}else{
			Log.d(mTAG, "setVideoEndPoint: VIDEO NOT FOUND");
			for(Entry<String, Video> entry: mVideos.entrySet()){
				Log.d(mTAG, "getVideoEndPoint: videos: "+entry.getKey());
			}
		}
	}
	
	public String getRemoteVideoID(String localID){
		String remoteID = null;
		Video v = mVideos.get(localID);
		if(v != null){
			remoteID = v.mVideoID;
		}
	
		return remoteID;
	}
	
	
	public String getVideoEndPoint(String id) {
		Log.d(mTAG, "getVideoEndPoint: "+id);
		String endPoint = null;
		Video v = mVideos.get(id);
		if(v == null){
			Log.d(mTAG, "getVideoEndPoint: VIDEO NOT FOUND");
			for(Entry<String, Video> entry: mVideos.entrySet()){
				Log.d(mTAG, "getVideoEndPoint: videos: "+entry.getKey());
			}
		}else{
			endPoint = v.mUploadEndPoint;
		}
		return endPoint;
	}

	/**
	 * Marks the video with 1; getVideoUploaded reports true only for that value.
	 */
	public void setVideoUploaded(String videoID) {
		Video v = mVideos.get(videoID);
		if(v != null){
			v.mUploaded   = 1;
		}
	}
	public boolean getVideoUploaded(String videoID){
		boolean uploaded = false;
		Video v = mVideos.get(videoID);
		if(v != null){
			if(v.mUploaded == 1){
				uploaded = true;
			}
		}
		return uploaded;
	}
	/**
	 * Overwrites all four values; a video that never gets here keeps x 0, y 0, w 100, h 100.
	 */
	public void setVideoPosition(String videoID, float x, float y, float w, float h) {
		Video v = mVideos.get(videoID);
		if(v != null){
			v.mPosition.x = x;
			v.mPosition.y = y;
			v.mPosition.w = w;
			v.mPosition.h = h;
		}
		
	}
	public void setVideoBorderColor(String videoID, String color){
		Video v = mVideos.get(videoID);
		if(v != null){
			v.mBorderColor = color;
		}
		
	}
	
	
	public void setVideoZIndex(String videoID, int zIndex) {
		Video v = mVideos.get(videoID);
		if(v != null){
			v.mZIndex = zIndex;
		}
	}



	/**
	 * Builds {"version":2,"input":[...]} with one object per video, printed with an indent of one
	 * space; returns null if JSON building throws.
	 */
	public String getScript(){
		try{
		JSONObject script = new JSONObject();
		JSONArray inputs = new JSONArray();
		
		script.put("version", 2);
		for(Entry<String, Video> entry: mVideos.entrySet()){
			inputs.put(entry.getValue().getScript());
		}
		script.put("input", inputs);
		return script.toString(1);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A non-static inner class, so serializing a Video also writes its reference to the enclosing
	 * Session.
	 */
	class Video implements Serializable{
		private static final long serialVersionUID = 2L;
		String mVideoID = null;
		String mTitle = null;
		String mYoutubeID = null;
		String mFilePath = null;
		String mUploadEndPoint = null;
		Float mVolume = null;
		int mUploaded = 0;
		/**
		 * Passed to the script unchanged as a string.
		 */
		String mBorderColor = "0xFFFFFFFF";
		float mBorderWidth = 1;
		int mZIndex = 0;
		Coords mPosition = new Coords();
		/**
		 * No method here changes it, so its values stay at the Coords defaults.
		 */
		Coords mFrameCut = new Coords();

		
		public class Coords implements Serializable{
			float x=0, y=0, h=100, w=100;
		}

		public void deleteFile() {
			if(mFilePath != null){
				File f = new File(mFilePath);
				f.delete();					
			}
			
		}

		/**
		 * Emits five events, all at time 0, in this order: videoFormat, audioVolume, play,
		 * videoBorder, zIndex. Floats are widened to doubles, and JSONObject rejects NaN or
		 * infinite doubles with JSONException, in which case null is returned.
		 */
		public JSONObject getScript() {
			JSONObject video = null;
			try {
				video = new JSONObject();
				JSONObject videoParams = new JSONObject();
				JSONArray events = new JSONArray();
			
				
				JSONObject videoFormat = new JSONObject();
				JSONObject position = new JSONObject();
				JSONObject frameCut = new JSONObject();
				JSONObject audioVolume = new JSONObject();
				JSONObject play = new JSONObject();
				JSONObject border = new JSONObject();
				JSONObject zIndex = new JSONObject();
				
				position.put("x", mPosition.x);
				position.put("y", mPosition.y);
				position.put("w", mPosition.w);
				position.put("h", mPosition.h);			
				
				frameCut.put("x", mFrameCut.x);
				frameCut.put("y", mFrameCut.y);
				frameCut.put("w", mFrameCut.w);
				frameCut.put("h", mFrameCut.h);
				videoFormat.put("type", "videoFormat");
				videoFormat.put("time", 0);
				videoFormat.put("position", position);
				videoFormat.put("frameCut", frameCut);
				
				audioVolume.put("type", "audioVolume");
				audioVolume.put("time", 0);
				audioVolume.put("volume", mVolume);
				
				play.put("type", "play");
				play.put("time", 0);

				border.put("time", 0);
				border.put("type", "videoBorder");
				border.put("color", mBorderColor);
				border.put("width", mBorderWidth);
				
				zIndex.put("time", 0);
				zIndex.put("type", "zIndex");
				zIndex.put("zIndex", mZIndex);

				events.put(videoFormat);
				events.put(audioVolume);
				events.put(play);
				events.put(border);
				events.put(zIndex);
				
				// This is the remote id from setRemoteVideoID; while it is null the id key is left
				// out.
				videoParams.put("id", mVideoID);
				videoParams.put("skipStart", 0);
				videoParams.put("skipEnd", 0);
				videoParams.put("events", events);
				video.put("video", videoParams);

			} catch (JSONException e) {
				e.printStackTrace();
				video = null;
			}
			return video;
		}

	}
	
	/**
	 * Logs the session fields, then six fields for each video, each prefixed with its local key.
	 */
	public void dump(){
		Log.d(mTAG, "mTitle: "+mTitle);
		Log.d(mTAG, "mDescription: "+mDescription);
		Log.d(mTAG, "mSessionID: "+mSessionID);
		Log.d(mTAG, "mYoutubePublic: "+mYoutubePublic);

		for(Entry<String, Video> entry: mVideos.entrySet()){
			Log.d(mTAG,entry.getKey() + " ID: "+entry.getValue().mVideoID);
			Log.d(mTAG,entry.getKey() + " title: "+entry.getValue().mTitle);
			Log.d(mTAG,entry.getKey() + " youtubeID: "+entry.getValue().mYoutubeID);
			Log.d(mTAG,entry.getKey() + " filepath: "+entry.getValue().mFilePath);
			Log.d(mTAG,entry.getKey() + " endpoint: "+entry.getValue().mUploadEndPoint);
			Log.d(mTAG,entry.getKey() + " volume: "+entry.getValue().mVolume);
		}
	}
	
}
