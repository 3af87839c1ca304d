/*
 * Every test class's @BeforeClass and Launch call start. It checks port 80 first and launches the
 * Python servers only when nothing answers. Tests then read the API stub's state and wait on the
 * main looper with idleUntil.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralretro.android.clientAPI.ClientAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test and launch support: starts the replacement servers of stubs/ unless they already answer
 * (.ci/run starts them), reads what the Ralretro API replacement keeps, and lets the main looper
 * run while the app waits on them.
 */
public final class StubServers {

	private StubServers() {
	}

	/**
	 * Synchronized so two callers in one JVM cannot both start the servers.
	 */
	public static synchronized void start() throws Exception {
		if (answers()) {
			return;
		}
		final Process servers = new ProcessBuilder("python3", "stubs/servers.py").redirectErrorStream(true)
				.redirectOutput(new File("target/stub-servers.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(servers::destroy));
		// Polls up to 100 times at 100 ms, about 10 s, and returns even if nothing ever answers.
		for (int i = 0; i < 100 && !answers(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		// Any listener that accepts on local port 80 counts as the servers.
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The Ralretro API replacement's users, sessions and uploads; with expireTokens, every token expires first. */
	public static JSONObject apiState(boolean expireTokens) throws Exception {
		// Uses expire_tokens or state; either reply is read as one JSON object.
		URL url = new URL("http://api.pre.example/_stub/" + (expireTokens ? "expire_tokens" : "state"));
		try (InputStream in = url.openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Signs in with the code the sign-in service would give for this account. */
	public static ClientAPI signIn(String code) throws Exception {
		// A one-element array lets the callback lambda set the flag.
		final boolean[] done = {false};
		ClientAPI.preproduction = true;
		ClientAPI api = new ClientAPI(RuntimeEnvironment.getApplication());
		// The callback sets done on any outcome; its error argument is not checked.
		api.authWithGoogle(code, null, (end, error, current, total, session) -> done[0] = true);
		idleUntil("the login", () -> done[0]);
		return api;
	}

	/** Lets the main looper run until the condition holds; fails after 15 s. */
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		// Every 20 ms the main looper is idled and then the condition is checked, until 15000 ms
		// from the start.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}
}
