/*
 * The only test in its class. Its output is the console text and the PNG, and it asserts nothing
 * beyond the waits, which fail after 15 s.
 */
package com.ralretro.videocomment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralretro.android.clientAPI.ClientAPI;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the replacement servers, launches the app's start screen
 * under Robolectric, prints its visible texts and writes target/screenshot.png. With -Dquery=WORDS
 * the words are first typed into the search box and submitted, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		StubServers.start();
		ClientAPI.preproduction = true;
		final ActivityYoutubeSearch activity = Robolectric.buildActivity(ActivityYoutubeSearch.class).setup().get();
		// An empty or unset query skips the search and captures the start screen as first shown.
		String query = System.getProperty("query", "");
		if (!query.isEmpty()) {
			// The search view lives in the options menu, which may not exist yet.
			StubServers.idleUntil("the menu", () -> shadowOf(activity).getOptionsMenu() != null);
			((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
			final ProgressBar progress = activity.findViewById(R.id.progressSearch);
			final ListView list = activity.findViewById(R.id.listView1);
			// Done once the search progress is hidden and every listed row has its thumbnail. An
			// empty list counts as done as soon as the progress is gone.
			StubServers.idleUntil("the results and their thumbnails", () -> {
				boolean shown = progress.getVisibility() == View.GONE;
				for (int i = 0; i < list.getCount(); i++) {
					shown &= ((YoutubeVideoInfo) list.getItemAtPosition(i)).bitmap != null;
				}
				return shown;
			});
		}
		View screen = activity.getWindow().getDecorView();
		System.out.println("---- " + activity.getClass().getSimpleName() + " ----");
		print(screen);
		// The bitmap takes the decor view's laid-out size. Drawing real pixels needs the NATIVE
		// graphics mode set on the class.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so a target folder must exist there.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("---- screenshot: target/screenshot.png ----");
	}

	/**
	 * Walks the tree depth first and skips any view that is not shown, together with its whole
	 * subtree. It prints every TextView subclass that has text, buttons included.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
