/*
 * Checks the search screen. A query fills the list with rows and thumbnails and hides the start
 * message, while a query with no match shows the no-results view. Logging out from the menu drops
 * the saved login, so later API calls are refused and create no session.
 */
package com.ralretro.videocomment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralretro.android.clientAPI.ClientAPI;
import com.ralretro.android.clientAPI.Session;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityYoutubeSearchTest {

	@BeforeClass
	public static void startServers() throws Exception {
		StubServers.start();
	}

	@Test
	public void searchListsMatchingVideosAndSaysWhenNoneMatch() throws Exception {
		ActivityYoutubeSearch activity = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.message_start).getVisibility());
		// Idling creates the options menu that holds the search view.
		shadowOf(Looper.getMainLooper()).idle();
		SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView();
		final ListView list = activity.findViewById(R.id.listView1);

		searchView.setQuery("cat", true);
		// Thumbnails load after the rows, so the wait also needs the second row's bitmap.
		StubServers.idleUntil("thumbnails", () -> list.getCount() == 2 && ((YoutubeVideoInfo) list.getItemAtPosition(1)).bitmap != null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Cat plays the piano", text(row, R.id.title_search_youtube));
		assertEquals("purrfectmusic", text(row, R.id.username_search_youtube));
		assertEquals("1,234,567 views", text(row, R.id.views_search_youtube));
		// Durations show minutes and two-digit seconds, as in 0:07 below.
		assertEquals("2:05", text(row, R.id.duration));
		assertNotNull(((android.widget.ImageView) row.findViewById(R.id.image_youtube)).getDrawable());
		assertEquals("0:07", text(list.getAdapter().getView(1, null, list), R.id.duration));
		assertEquals(View.GONE, activity.findViewById(R.id.message_start).getVisibility());

		searchView.setQuery("zebra", true);
		// A query with no match empties the list and shows the no-results view.
		StubServers.idleUntil("no results", () -> activity.findViewById(R.id.noResultsSearch).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getCount());
	}

	@Test
	public void logOutFromTheMenuClearsTheLogin() throws Exception {
		// Signing in first makes the logout item visible from the start.
		StubServers.signIn("frank");
		ActivityYoutubeSearch activity = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem logout = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_logout);
		assertTrue(logout.isVisible());

		// clickMenuItem returns true when the item was handled.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_logout));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new ClientAPI(activity).isUserAuthenticated());
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_logout).isVisible());

		// The API is no longer called as the user who logged out.
		final Session session = new Session();
		final String[] error = {null};
		// A fresh ClientAPI on the same context must get an error message back and leave the
		// session without an id.
		new ClientAPI(activity).sessionCreate(session, (end, message, current, total, s) -> error[0] = message);
		StubServers.idleUntil("the refusal", () -> error[0] != null);
		assertNull(session.mSessionID);
	}

	/**
	 * Returns the text of a row's TextView, looked up by id.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
