/*
 * Follows a search result into the preview screen and through the download service. It then checks
 * that the downloaded file and the video's title land in the session used for recording. The
 * second test feeds an unknown id and checks the download error dialog, then reuses the same
 * service for a known id. Both tests start the download service themselves through startService.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityYoutubePreviewTest {

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	@Test
	public void aTappedResultDownloadsAndGoesIntoTheSessionForRecording() throws Exception {
		ActivityYoutubeSearch search = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		// Idling lets the options menu be created before the search view is fetched from it.
		shadowOf(Looper.getMainLooper()).idle();
		((SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("piano", true);
		final ListView list = search.findViewById(R.id.listView1);
		// The query is typed and submitted, and the test waits until the list shows the one match.
		StubServers.idleUntil("the result", () -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);

		// The preview is built from the intent that the row tap started, so its extras come from
		// the search result.
		ActivityController<ActivityYoutubePreview> controller = Robolectric.buildActivity(ActivityYoutubePreview.class, shadowOf(search).getNextStartedActivity()).setup();
		ActivityYoutubePreview preview = controller.get();
		assertEquals("Cat plays the piano", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		assertEquals("purrfectmusic", ((TextView) preview.findViewById(R.id.user_name)).getText().toString());
		assertEquals("1,234,567 views", ((TextView) preview.findViewById(R.id.views)).getText().toString());
		final Button comment = preview.findViewById(R.id.button_comment);
		// The comment button stays disabled until the download has finished.
		assertFalse(comment.isEnabled());

		startService(shadowOf(preview).getNextStartedService());
		final TextView size = preview.findViewById(R.id.size_video_downloaded);
		StubServers.idleUntil("the download", () -> comment.isEnabled());
		// 307200 bytes is 300 × 1024, which is shown as 300 KB.
		assertEquals("Downloading: 300 KB", size.getText().toString());
		// The download is stored in the external cache under the video id.
		File file = new File(preview.getExternalCacheDir(), "c4tP1an0x01");
		assertEquals(307200, file.length());

		comment.performClick();
		assertEquals(ActivityRecording.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
		// Pausing lets a newly built search screen read the session that the preview wrote.
		controller.pause();
		ActivityYoutubeSearch next = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		assertEquals("c4tP1an0x01", next.mCurrentSession.getVideoYoutubeID("youtube"));
		assertEquals("Cat plays the piano", next.mCurrentSession.getVideoTitle("youtube"));
		assertEquals(file.getAbsolutePath(), next.mCurrentSession.getVideoFilePath("youtube"));
	}

	@Test
	public void anIdTheServerDoesNotKnowShowsTheDownloadError() throws Exception {
		// The views extra is passed as a BigInteger.
		Intent intent = new Intent().putExtra(ActivityYoutubePreview.EXTRA_ID, "unknownId00")
				.putExtra(ActivityYoutubePreview.EXTRA_TITLE, "Gone").putExtra(ActivityYoutubePreview.EXTRA_VIEWS, java.math.BigInteger.ONE);
		final ActivityYoutubePreview preview = Robolectric.buildActivity(ActivityYoutubePreview.class, intent).setup().get();
		// The controller is kept so the same service instance can take a second command.
		ServiceController<ServiceYoutubeDownload> service = startService(shadowOf(preview).getNextStartedService());
		StubServers.idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The video could not be downloaded.", shadowOf(dialog).getMessage().toString());
		assertFalse(preview.findViewById(R.id.button_comment).isEnabled());

		// The service goes on with the next video it is asked for.
		service.withIntent(new Intent().putExtra("id_video", "c4tP1an0x01")).startCommand(0, 2);
		StubServers.idleUntil("the next download", () -> preview.findViewById(R.id.button_comment).isEnabled());
	}

	/** The host's part: the started service gets its intent. */
	private static ServiceController<ServiceYoutubeDownload> startService(Intent intent) {
		// Calls create, then startCommand with flags 0 and start id 1.
		return Robolectric.buildService(ServiceYoutubeDownload.class, intent).create().startCommand(0, 1);
	}
}
