/*
 * Sends no analytics, unlike Flurry's SDK; it only tracks which contexts have a session open.
 */
package com.flurry.android;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Flurry analytics SDK, which is not served for this build: it sends nothing and
 * only keeps which contexts have an analytics session open.
 */
public final class FlurryAgent {

	private static final Set<Context> sOpenSessions = new HashSet<Context>();

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sOpenSessions.add(context);
	}

	public static synchronized void onEndSession(Context context) {
		sOpenSessions.remove(context);
	}

	public static synchronized boolean isSessionOpen(Context context) {
		return sOpenSessions.contains(context);
	}
}
