/*
 * Checks the JSON script that a Session builds from two videos: a "youtube" one, and a "recorded"
 * one with volume 80 and zIndex 1. Each video appears under its remote id with five events at time
 * 0 in a fixed order, and the volume set only on the recorded video appears only there.
 */
package com.ralretro.android.clientAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	@Test
	public void theScriptNamesEachVideoByItsRemoteIdWithItsEvents() throws Exception {
		Session session = new Session();
		session.addVideo("youtube", "c4tP1an0x01");
		session.setRemoteVideoID("youtube", "c4tP1an0x01");
		session.addVideo("recorded");
		session.setRemoteVideoID("recorded", "v7");
		session.setVideoVolume("recorded", 80);
		session.setVideoZIndex("recorded", 1);

		JSONObject script = new JSONObject(session.getScript());
		assertEquals(2, script.getInt("version"));
		JSONArray inputs = script.getJSONArray("input");
		assertEquals(2, inputs.length());
		for (int i = 0; i < inputs.length(); i++) {
			JSONObject video = inputs.getJSONObject(i).getJSONObject("video");
			JSONArray events = video.getJSONArray("events");
			// The events are looked up by position, so the script must keep this order.
			String[] types = {"videoFormat", "audioVolume", "play", "videoBorder", "zIndex"};
			for (int e = 0; e < types.length; e++) {
				assertEquals(types[e], events.getJSONObject(e).getString("type"));
				assertEquals(0, events.getJSONObject(e).getInt("time"));
			}
			boolean recorded = video.getString("id").equals("v7");
			// The recorded clip was given zIndex 1; the YouTube video, given none, reads 0.
			assertEquals(recorded ? 1 : 0, events.getJSONObject(4).getInt("zIndex"));
			if (recorded) {
				// The integer 80 passed to setVideoVolume comes back as the number 80.0.
				assertEquals(80.0, events.getJSONObject(1).getDouble("volume"), 0);
			} else {
				assertEquals("c4tP1an0x01", video.getString("id"));
				// No volume was set: the key is left out.
				assertFalse(events.getJSONObject(1).has("volume"));
			}
		}
	}
}
