/*
 * Drives the upload screen against the stub servers. Before each test, the setup leaves a session
 * holding a YouTube video and a clip path. The first test signs in through the login screen in the
 * middle of an upload and survives an expired token. It then checks the stored session and the
 * uploaded clip in the stub API's state. The second test covers the no-network alert, a failed
 * upload with no clip file, retry, and cancelling with back; the tests start every requested
 * service themselves from the intents the screen sent.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.ralretro.android.clientAPI.ClientAPI;
import com.ralretro.android.clientAPI.ServiceAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityUploadVideoTest {

	/**
	 * Path of the recorded clip. The file exists only after writeClip, so a test that skips
	 * writeClip gets a failing upload.
	 */
	private File mClip;

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	/** A session as the recording screen leaves it: the downloaded YouTube video and a clip path. */
	@Before
	public void sessionWithBothVideos() {
		ClientAPI.preproduction = true;
		// The session is filled through a search screen and handed on by pausing it. The preview
		// test shows the same thing: a newly built activity reads what a paused one held.
		ActivityController<ActivityYoutubeSearch> previous = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup();
		previous.get().mCurrentSession.addVideo("youtube", "c4tP1an0x01");
		previous.get().mCurrentSession.setVideoTitle("youtube", "Cat plays the piano");
		previous.get().mCurrentSession.addVideo("recorded");
		mClip = new File(previous.get().getExternalCacheDir(), "VID_20261216_101010.mp4");
		previous.get().mCurrentSession.setVideoFilePath("recorded", mClip.getPath());
		previous.pause();
	}

	@Test
	public void signingInStartsTheUploadByItselfAndPublishesBothVideos() throws Exception {
		writeClip();
		ActivityController<ActivityUploadVideo> controller = connected(Robolectric.buildActivity(ActivityUploadVideo.class).setup());
		final ActivityUploadVideo upload = controller.get();
		// nanoTime keeps the title unique, because the session is later found in the stub API's
		// state by this title alone.
		String title = "Comentario del piano, ¡qué gato! " + System.nanoTime();
		((EditText) upload.findViewById(R.id.editText_title)).setText(title);
		// One click turns the switch off; the stored session is checked as not public further
		// down.
		upload.findViewById(R.id.switchPublic).performClick();
		// The user is signed out, so the tap opens the login screen instead of starting the
		// service.
		upload.findViewById(R.id.button_upload).performClick();
		assertEquals(ActivityGoogleLogin.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop();

		// The sign-in service's part: the WebView is sent to the redirect with a code.
		final ActivityController<ActivityGoogleLogin> login = Robolectric.buildActivity(ActivityGoogleLogin.class).setup();
		WebView webView = login.get().mWebView;
		// Starting a page on the auth_google_ok redirect with a code is what makes the login
		// screen finish.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, ClientAPI.APIURL() + "1.0/user/auth_google_ok?code=alice&state=x", null);
		StubServers.idleUntil("the login", () -> login.get().isFinishing());
		assertTrue(new ClientAPI(upload).isUserAuthenticated());
		login.pause().stop().destroy();
		// Every token expires here, so the upload below completes only if the app refreshes its
		// token.
		StubServers.apiState(true); // the new token expires: the run goes on through a refresh

		// Coming back to the screen starts the upload with no second tap, as the session-create
		// intent shows.
		controller.restart().resume();
		Intent service = shadowOf(upload).getNextStartedService();
		assertEquals(ServiceAPI.SERVICE_ACTION_SESSION_CREATE, service.getAction());
		// Runs with flags 0 and start id 1. The service runs only because the test builds it.
		Robolectric.buildService(ServiceAPI.class, service).create().startCommand(0, 1);
		StubServers.idleUntil("the end", () -> ShadowToast.getLatestToast() != null);
		assertEquals("Your video is being published", ShadowToast.getTextOfLatestToast());
		assertEquals(100, ((ProgressBar) upload.findViewById(R.id.progressBar)).getProgress());
		assertEquals(ActivityYoutubeSearch.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
		// After publishing, the session no longer holds the YouTube video.
		assertEquals(null, upload.mCurrentSession.getVideoYoutubeID("youtube"));
		controller.pause();
		// A new upload screen built after the pause sees no running upload, so back finishes it
		// without the cancel dialog.
		ActivityUploadVideo nextUpload = Robolectric.buildActivity(ActivityUploadVideo.class).setup().get();
		nextUpload.onBackPressed();
		assertTrue(nextUpload.isFinishing()); // nothing is uploading: back does not ask

		JSONObject state = StubServers.apiState(false);
		JSONObject sessions = state.getJSONObject("sessions");
		JSONObject session = null;
		// The last session with this title wins. If none matches, session stays null and the test
		// fails with an exception on the next read.
		for (Iterator<String> ids = sessions.keys(); ids.hasNext();) {
			JSONObject candidate = sessions.getJSONObject(ids.next());
			session = title.equals(candidate.getString("title")) ? candidate : session;
		}
		assertEquals(false, session.getBoolean("public"));
		assertEquals("[\"c4tP1an0x01\"]", session.getJSONArray("youtube").toString());
		Set<String> named = new HashSet<String>();
		// The script names both videos by id. Removing the YouTube id leaves only the clip's id,
		// which keys the clip's entry in uploads.
		JSONArray inputs = session.getJSONObject("script").getJSONArray("input");
		for (int i = 0; i < inputs.length(); i++) {
			named.add(inputs.getJSONObject(i).getJSONObject("video").getString("id"));
		}
		named.remove("c4tP1an0x01");
		JSONObject clip = state.getJSONObject("uploads").getJSONObject(named.iterator().next());
		// 5000 is the byte count that writeClip writes.
		assertEquals(5000, clip.getLong("size"));
		assertTrue(clip.getBoolean("completed"));
	}

	@Test
	public void withoutNetworkItAlertsAFailedUploadCanBeRetriedAndBackCancels() throws Exception {
		// Signing in first means a tap goes straight to the connectivity check and the service.
		StubServers.signIn("bob");
		ActivityController<ActivityUploadVideo> controller = Robolectric.buildActivity(ActivityUploadVideo.class).setup();
		ActivityUploadVideo upload = controller.get();
		Button button = upload.findViewById(R.id.button_upload);
		button.performClick();
		// No connectivity broadcast has been sent yet, so the tap only shows the alert and starts
		// no service.
		assertEquals("No connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(null, shadowOf(upload).getNextStartedService());

		connected(controller);
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		// The title field was left empty, so the session gets a default title built from the
		// YouTube title, plus a description.
		assertEquals("Cat plays the piano by Clipnote Studio", upload.mCurrentSession.mTitle);
		assertTrue(upload.mCurrentSession.mDescription.startsWith("Created using"));
		// No clip file: the upload fails.
		Robolectric.buildService(ServiceAPI.class, shadowOf(upload).getNextStartedService()).create().startCommand(0, 1);
		StubServers.idleUntil("the error", () -> button.getVisibility() == View.VISIBLE);
		assertEquals("The video could not be published.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("Retry", button.getText().toString());
		assertTrue(upload.findViewById(R.id.editText_title).isEnabled());
		assertTrue(upload.findViewById(R.id.switchPublic).isEnabled());

		writeClip();
		button.performClick();
		assertEquals(ServiceAPI.SERVICE_ACTION_SESSION_CREATE, shadowOf(upload).getNextStartedService().getAction());
		upload.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel the upload?", shadowOf(ask).getMessage().toString());
		// Confirming sends the cancel action and finishes the screen. Idling the main looper lets
		// the click's posted work run before the checks.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceAPI.SERVICE_ACTION_SESSION_CREATE_CANCEL, shadowOf(upload).getNextStartedService().getAction());
		assertTrue(upload.isFinishing());
	}

	/**
	 * Overwrites the clip with 5000 zero bytes.
	 */
	private void writeClip() throws Exception {
		try (FileOutputStream out = new FileOutputStream(mClip)) {
			out.write(new byte[5000]);
		}
	}

	/** The host's part: a connectivity broadcast tells the screen the network is up. */
	private static ActivityController<ActivityUploadVideo> connected(ActivityController<ActivityUploadVideo> controller) {
		// Idling after the broadcast lets the screen's receiver run before the controller is
		// returned.
		controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}
}
