/*
 * Robolectric tests of ClientAPI and HttpJsonRequest against StubServers, which is started once
 * for the whole class. Each API call goes through call(), which passes a Result callback and idles
 * until that callback reports an end or an error, then returns the error message or null.
 * session() builds a Session holding one "recorded" clip of 10000 bytes, and the upload test
 * checks its progress reports against that size.
 */
package com.ralretro.android.clientAPI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralretro.videocomment.StubServers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientAPITest {

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheCallRepeatedUnlessTheRefreshIsRefused() throws Exception {
		// The nanoTime suffix gives a fresh account, so this test's user entry in the stub's state
		// is its own.
		String account = "carol" + System.nanoTime();
		final ClientAPI api = StubServers.signIn(account);
		// apiState(true) is called right before each call that must pass through a token refresh;
		// apiState(false) returns the stub's state as JSON.
		StubServers.apiState(true);
		assertNull(call(result -> api.userSetGCM_ID("gcm-carol", result)));
		JSONObject carol = StubServers.apiState(false).getJSONObject("users").getJSONObject("google-" + account);
		assertEquals("gcm-carol", carol.getString("gcm_id"));
		// The stub stored the id from exactly one post.
		assertEquals(1, carol.getInt("gcm_posts"));
		final Session exported = session();
		assertNull(call(result -> api.sessionCreate(exported, result)));
		StubServers.apiState(true);
		assertNull(call(result -> api.sessionYoutubeExport(exported, result)));
		assertTrue(StubServers.apiState(false).getJSONObject("sessions").getJSONObject(exported.mSessionID).getBoolean("public"));

		// commit() writes synchronously, so the ClientAPI built next reads this refresh token from
		// the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("RalretroAPIClient", Context.MODE_PRIVATE).edit()
				.putString("RalretroRefreshToken", "not-issued").commit();
		final ClientAPI forged = new ClientAPI(RuntimeEnvironment.getApplication());
		StubServers.apiState(true);
		final Session session = session();
		String error = call(result -> forged.sessionCreate(session, result));
		// The refresh is refused here, so the create fails with this prefix and the session gets
		// no id.
		assertTrue(error, error.startsWith("Session could not be created:"));
		assertNull(session.mSessionID);
	}

	@Test
	public void anUploadReportsItsBytesAndSucceedsOnlyWith201() throws Exception {
		final ClientAPI api = StubServers.signIn("dave");
		final Session session = session();
		assertNull(call(result -> api.sessionCreate(session, result)));
		assertNull(call(result -> api.sessionUploadGetTicket(session, "recorded", result)));
		final List<long[]> progress = new ArrayList<long[]>();
		// The wrapper records each non-final progress report, then hands every report on to
		// call()'s callback, which waits for the end.
		assertNull(call(result -> api.sessionUploadVideo(session, "recorded", (end, error, current, total, s) -> {
			if (!end) {
				progress.add(new long[] {current, total});
			}
			result.progress(end, error, current, total, s);
		})));
		assertTrue(progress.size() > 1);
		for (int i = 0; i < progress.size(); i++) {
			// Every report's total is the clip's 10000 bytes, and current grows strictly from one
			// report to the next until it reaches the full size.
			assertEquals(10000, progress.get(i)[1]);
			assertTrue(i == 0 || progress.get(i)[0] > progress.get(i - 1)[0]);
		}
		assertEquals(10000, progress.get(progress.size() - 1)[0]);

		// A server that answers 200 instead of 201 has not stored the clip.
		session.setVideoEndPoint("recorded", "http://www.youtube.com/watch?v=c4tP1an0x01");
		assertEquals("Video upload failed: HTTP Response: HTTP/1.1 200 OK", call(result -> api.sessionUploadVideo(session, "recorded", result)));
	}

	@Test
	public void aReplyWithoutABodyIsAnError() throws Exception {
		// Port 0 lets the system pick a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A 204 with length -1 sends headers only, so the reply has no body to parse.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/1.0/user/GCM_ID";
			String error = call(result -> new HttpJsonRequest("POST", url, "{}", null, new HttpJsonResult() {
				@Override
				protected void success(HttpJsonRequest request, JSONObject jsonResponse) {
					result.progress(true, null, 1, 1, null);
				}

				@Override
				protected void error(String message) {
					result.progress(true, message, 1, 1, null);
				}
			}).execute());
			assertEquals("HttpJsonRequest ERROR: No JSON Response", error);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The clip is 10000 zero bytes; the upload test relies on that size.
	 */
	private static Session session() throws Exception {
		Session session = new Session();
		session.mTitle = "title";
		session.mDescription = "description";
		File clip = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			out.write(new byte[10000]);
		}
		session.addVideo("recorded");
		session.setVideoFilePath("recorded", clip.getPath());
		return session;
	}

	/** Runs an API call and returns its error message, null on success. */
	private static String call(Consumer<Result> call) throws Exception {
		// answer[1] marks that the call finished, since answer[0] stays null on success.
		final String[] answer = new String[2];
		call.accept((end, error, current, total, session) -> {
			// Reports without an end or an error are ignored, so call() returns only once the call
			// is over or has failed.
			if (end || error != null) {
				answer[0] = error;
				answer[1] = "answered";
			}
		});
		StubServers.idleUntil("the answer", () -> answer[1] != null);
		return answer[0];
	}
}
