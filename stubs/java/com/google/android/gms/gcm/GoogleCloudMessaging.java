/*
 * register never contacts a server, unlike GCM; registration ids are made locally.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Google Cloud Messaging (a push service of the device): register() issues a new
 * registration id for the sender, as the GCM service does, without a network call.
 */
public class GoogleCloudMessaging {

	private static final AtomicInteger sIssued = new AtomicInteger();

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) throws IOException {
		return "gcm-" + senderIds[0] + "-" + sIssued.incrementAndGet();
	}
}
