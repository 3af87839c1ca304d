/*
 * Robolectric tests of behaviour the screens share. These cover a Session kept across activity
 * instances, a FlurryAgent session that follows start and stop, a dialog on losing the network,
 * and push id registration. The push test pauses AsyncTask's executor, and showUploadScreen runs
 * the queued background work and main-looper tasks while the upload screen is shown. The test then
 * reads the "GANDIA" preferences and the stub API's state to count registrations and posts.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ActivityGandiaTest {

	@Test
	public void sessionSurvivesPauseAndResumeAndLosingTheNetworkAlerts() {
		ActivityController<ActivityYoutubeSearch> first = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup();
		// The FlurryAgent session is open while the activity is started and closed once it stops.
		assertTrue(FlurryAgent.isSessionOpen(first.get()));
		first.get().mCurrentSession.addVideo("youtube", "c4tP1an0x01");
		first.get().mCurrentSession.mTitle = "my comment";
		first.pause().stop();
		assertFalse(FlurryAgent.isSessionOpen(first.get()));

		// A new instance sees the video and title added on the first one after that one paused and
		// stopped.
		ActivityYoutubeSearch second = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		assertEquals("c4tP1an0x01", second.mCurrentSession.getVideoYoutubeID("youtube"));
		assertEquals("my comment", second.mCurrentSession.mTitle);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ConnectivityManager connectivity = (ConnectivityManager) second.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the connectivity broadcast is delivered when the main looper
		// idles; then the alert shows and mConnected is false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		second.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertFalse(second.mConnected);
	}

	@Test
	public void thePushIdIsRegisteredOncePerVersionAndSentOnceWhileLoggedIn() throws Exception {
		StubServers.start();
		String account = "erin" + System.nanoTime();
		StubServers.signIn(account);
		// Registration takes the network's time: it ends after the screen has resumed.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		SharedPreferences state = RuntimeEnvironment.getApplication().getSharedPreferences("GANDIA", Context.MODE_PRIVATE);
		String registered = null;
		// The screen is shown twice: the second time must neither register a new id nor post the
		// id again.
		for (int screen = 0; screen < 2; screen++) {
			showUploadScreen(background);
			// The first run's id is kept for comparison with the second run.
			registered = (registered == null) ? state.getString("mGCMRegID", "") : registered;
			assertTrue(registered.startsWith("gcm-"));
			assertEquals(registered, state.getString("mGCMRegID", ""));
			assertEquals(1, state.getInt("mAppVersion", 0));
		}
		JSONObject erin = StubServers.apiState(false).getJSONObject("users").getJSONObject("google-" + account);
		assertEquals(registered, erin.getString("gcm_id"));
		// One post for two screens: the id is sent once while the user is logged in.
		assertEquals(1, erin.getInt("gcm_posts"));

		// After an update the id is registered again, and the new id is sent.
		state.edit().putInt("mAppVersion", 0).commit();
		showUploadScreen(background);
		erin = StubServers.apiState(false).getJSONObject("users").getJSONObject("google-" + account);
		assertNotEquals(registered, erin.getString("gcm_id"));
		assertEquals(state.getString("mGCMRegID", ""), erin.getString("gcm_id"));
		// The post with the new id is counted, bringing the total to 2.
		assertEquals(2, erin.getInt("gcm_posts"));
	}

	/** Opens and leaves the upload screen, letting its background work end while it is shown. */
	private static void showUploadScreen(PausedExecutorService background) throws Exception {
		ActivityController<ActivityUploadVideo> upload = Robolectric.buildActivity(ActivityUploadVideo.class).setup();
		// Twenty rounds, 20 ms apart, run the queued background tasks and then the main-thread
		// tasks, giving network replies time to arrive between rounds.
		for (int i = 0; i < 20; i++, Thread.sleep(20)) {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		}
		upload.pause().stop().destroy();
	}
}
