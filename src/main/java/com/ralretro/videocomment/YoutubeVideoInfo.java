/*
 * Holds one video's displayed data and formats its duration, given in seconds, as minutes and
 * seconds.
 */
package com.ralretro.videocomment;

import android.graphics.Bitmap;

import java.math.BigInteger;

class YoutubeVideoInfo {
	public String id;
	public Bitmap bitmap;
	public String title;
	public String username;
	public BigInteger views;
	public String urlImage;
    public int duration;

    /**
     * For example, 125 gives "2:05" and 45 gives "0:45".
     */
    public String durationString() {
        int min = duration/60;
        int sec = duration%60;
        return (min>0)?min+":"+((sec<10)?"0"+sec:sec):"0:"+((sec<10)?"0"+sec:sec);
    }

}
