package com.ralretro.android.clientAPI;

/**
 * ServiceAPI treats a non-null error as final and end == false as upload progress.
 */
public interface Result {
	//Reports progress, completion or an error of an API operation
	public void progress(boolean end, String error, long current, long total, Session session);
}
