/*
 * Defines only INVALID_DEVELOPER_KEY, unlike the YouTube API's enum.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's initialization result.
 */
public enum YouTubeInitializationResult {
	INVALID_DEVELOPER_KEY
}
