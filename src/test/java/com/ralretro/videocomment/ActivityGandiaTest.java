package com.ralretro.videocomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityGandiaTest {

	@Test
	public void sessionSurvivesPauseAndResumeAndLosingTheNetworkAlerts() {
		ActivityController<ActivityYoutubeSearch> first = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup();
		assertTrue(FlurryAgent.isSessionOpen(first.get()));
		first.get().mCurrentSession.addVideo("youtube", "c4tP1an0x01");
		first.get().mCurrentSession.mTitle = "my comment";
		first.pause().stop();
		assertFalse(FlurryAgent.isSessionOpen(first.get()));

		ActivityYoutubeSearch second = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		assertEquals("c4tP1an0x01", second.mCurrentSession.getVideoYoutubeID("youtube"));
		assertEquals("my comment", second.mCurrentSession.mTitle);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		ConnectivityManager connectivity = (ConnectivityManager) second.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		second.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertFalse(second.mConnected);
	}
}
