/*
 * Runs YouTube searches from the action bar's SearchView and lists the results; tapping one opens
 * ActivityYoutubePreview with its id, title, uploader and view count. search() stores the query
 * and empties mVideos, which is the adapter's backing list. It then sends a GET whose JSON-C reply
 * is parsed into YoutubeVideoInfo entries. After the list is redrawn, loadThumbnails downloads
 * each thumbnail in one background task and redraws once more at the end. onResume re-runs the
 * stored query when this instance has no results yet, and refreshes the menu so the logout item
 * follows the login state.
 */
package com.ralretro.videocomment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralretro.android.clientAPI.HttpJsonRequest;
import com.ralretro.android.clientAPI.HttpJsonResult;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start screen: the query typed in the action bar's SearchView goes to YouTube's search feed
 * and the results are listed; a tap on one opens its preview. The menu logs out while logged in.
 */
public class ActivityYoutubeSearch extends ActivityGandia {

	/**
	 * The URL-encoded query is appended directly after "q=".
	 */
	private static final String SEARCH_URL = "http://gdata.youtube.com/feeds/api/videos?v=2&alt=jsonc&q=";

	/**
	 * The adapter draws straight from this list, so every change to it is followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<YoutubeVideoInfo> mVideos = new ArrayList<YoutubeVideoInfo>();
	private YoutubeAdapter mAdapter;
	private TextView mMessageStart;
	private TextView mNoResults;
	private ProgressBar mProgressSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_youtube_search);

		mMessageStart = (TextView) findViewById(R.id.message_start);
		mNoResults = (TextView) findViewById(R.id.noResultsSearch);
		mProgressSearch = (ProgressBar) findViewById(R.id.progressSearch);

		mAdapter = new YoutubeAdapter(this, R.layout.activity_youtube_search_item, mVideos) {
			@Override
			public void onDraw(YoutubeVideoInfo video, View view) {
				((ImageView) view.findViewById(R.id.image_youtube)).setImageBitmap(video.bitmap);
				((TextView) view.findViewById(R.id.title_search_youtube)).setText(video.title);
				((TextView) view.findViewById(R.id.username_search_youtube)).setText(video.username);
				((TextView) view.findViewById(R.id.views_search_youtube)).setText(getString(R.string.activityYoutubeSearch_views, video.views));
				((TextView) view.findViewById(R.id.duration)).setText(video.durationString());
			}
		};
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position indexes mVideos, which is the list the adapter shows.
				YoutubeVideoInfo video = mVideos.get(position);
				Intent intent = new Intent(ActivityYoutubeSearch.this, ActivityYoutubePreview.class);
				intent.putExtra(ActivityYoutubePreview.EXTRA_ID, video.id);
				intent.putExtra(ActivityYoutubePreview.EXTRA_TITLE, video.title);
				intent.putExtra(ActivityYoutubePreview.EXTRA_USERNAME, video.username);
				// views is a BigInteger, so it travels as a Serializable extra and the preview
				// reads it back with getSerializableExtra.
				intent.putExtra(ActivityYoutubePreview.EXTRA_VIEWS, video.views);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The login state may have changed on another screen.
		invalidateOptionsMenu();
		// The last query is kept in preferences: a new instance of this screen searches it again.
		if (mVideos.isEmpty() && !mYoutubeQuery.isEmpty()) {
			search(mYoutubeQuery);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_youtube_search_menu, menu);
		final SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling; only a
				// submit searches.
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs again after each invalidateOptionsMenu, so the logout item is shown only while
		// mClientAPI reports an authenticated user.
		menu.findItem(R.id.menu_logout).setVisible(mClientAPI.isUserAuthenticated());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_logout) {
			mClientAPI.unAuthUser();
			// Rebuilding the menu after the logout hides the logout item.
			invalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void search(String query) {
		// Kept in the shared field so that onResume of a later instance can repeat the search.
		mYoutubeQuery = query;
		mVideos.clear();
		// Old results vanish and the progress bar shows before the request is sent, so a slow
		// reply leaves an empty list with a spinner.
		mAdapter.notifyDataSetChanged();
		mMessageStart.setVisibility(View.GONE);
		mNoResults.setVisibility(View.GONE);
		mProgressSearch.setVisibility(View.VISIBLE);

		// No Ralretro headers: the token is not sent to YouTube.
		new HttpJsonRequest("GET", SEARCH_URL + Uri.encode(query), "", null, new HttpJsonResult() {
			@Override
			protected void success(HttpJsonRequest request, JSONObject jsonResponse) {
				mProgressSearch.setVisibility(View.GONE);
				// JSON-C leaves "items" out when nothing is found.
				JSONObject data = jsonResponse.optJSONObject("data");
				// A missing "data" object or "items" array ends the loop at once, leaving mVideos
				// empty so the no-results text shows.
				JSONArray items = (data == null) ? null : data.optJSONArray("items");
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					YoutubeVideoInfo video = new YoutubeVideoInfo();
					video.id = item.optString("id");
					video.title = item.optString("title");
					video.username = item.optString("uploader");
					// viewCount is read as a string into a BigInteger; a missing count becomes 0.
					video.views = new BigInteger(item.optString("viewCount", "0"));
					// A missing duration reads as 0.
					video.duration = item.optInt("duration");
					JSONObject thumbnail = item.optJSONObject("thumbnail");
					// A missing thumbnail object or sqDefault key leaves urlImage null, and
					// loadThumbnails skips that video.
					video.urlImage = (thumbnail == null) ? null : thumbnail.optString("sqDefault", null);
					mVideos.add(video);
				}
				mNoResults.setVisibility(mVideos.isEmpty() ? View.VISIBLE : View.GONE);
				mAdapter.notifyDataSetChanged();
				// A copy is iterated in the background so that a new search clearing mVideos does
				// not change the loop's list. The entries themselves are shared, so bitmaps set on
				// them show up in the adapter.
				loadThumbnails(new ArrayList<YoutubeVideoInfo>(mVideos));
			}

			@Override
			protected void error(String error) {
				// mVideos was cleared at the start, so after an error the list stays empty and
				// only the toast explains.
				mProgressSearch.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			}
		}).execute();
	}

	/**
	 * Downloads the thumbnails one after another on a background thread; nothing is redrawn until
	 * all of them have been tried.
	 */
	private void loadThumbnails(final ArrayList<YoutubeVideoInfo> videos) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				for (YoutubeVideoInfo video : videos) {
					if (video.urlImage == null) {
						continue;
					}
					try {
						InputStream in = new URL(video.urlImage).openStream();
						// decodeStream returns null for data it cannot decode, so such a video is
						// drawn without an image.
						video.bitmap = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						// A failed thumbnail is only logged; the loop goes on with the next video.
						Log.d(mTAG, "thumbnail " + video.urlImage + ": " + e);
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// onPostExecute runs on the main thread, where the adapter can be notified.
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
