/*
 * Client for a JSON web API that signs in with a Google code, keeps the returned tokens in private
 * shared preferences, and runs a session workflow. sessionCreate stores the server id on the
 * Session, and sessionUploadGetTicket stores a remote video id and upload end point for a local
 * video. sessionUploadVideo then PUTs the file to that end point, sessionUploadCompleted reports
 * the outcome and sessionProcess sends the script, so later calls depend on values that earlier
 * ones stored. Tokens, nickname and the header list passed to each JSON request are static, so all
 * instances share them and each constructor reloads them from preferences. Most JSON calls go
 * through HttpJsonResultCheckErrors, which refreshes the token and replays the request when the
 * body reports code 405. Callers learn the outcome through Result.progress, where a null error
 * message means success.
 */
package com.ralretro.android.clientAPI;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.ralretro.videocomment.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientAPI
{
	private static final String mTAG = "RalretroAPIClient";
	
	private Context mContext;
	private SharedPreferences mSharedPreferences;
	/**
	 * Name of the private preferences file; the keys below are stored inside it.
	 */
	final private static String mPreferencesFile				= "RalretroAPIClient";
	final private static String mPreferencesAuthToken			= "RalretroAuthToken";
	final private static String mPreferencesRefreshToken		= "RalretroRefreshToken";
	final private static String mPreferencesGoogleAccessToken	= "GoogleAccessToken";
	final private static String mPreferencesGoogleRefreshToken	= "GoogleRefreshToken";
	final private static String mPreferencesNickname			= "RalretroNickname";
	
	/**
	 * Static, so every instance shares these values and each constructor overwrites them; they
	 * hold an empty string when the preference is missing.
	 */
	private static String mRalretroAuthToken;
	private static String mRalretroRefreshToken;
	private static String mRalretroNickname;

	private static String mGoogleAccessToken;
	private static String mGoogleRefreshToken;

	/**
	 * Chooses between the two base URLs and client ids below. It is read on each call to APIURL(),
	 * so a change affects only requests built afterwards.
	 */
	public static boolean preproduction = false;
	
	public static String APIURL()
	{
		return (preproduction == true) ? "http://api.pre.example/" : "https://api.example:10443/";
	}

	public static String GoogleClientID()
	{
		return ( preproduction == true ) ? 
				"YOUR_PREPRODUCTION_GOOGLE_CLIENT_ID"	:
				"YOUR_GOOGLE_CLIENT_ID"					;
	}
	
	/**
	 * Headers handed to every HttpJsonRequest built here. Each add is preceded by a clear, so the
	 * list holds at most the one auth-token header, and unAuthUser empties it.
	 */
	private static List<Pair<String,String>> mHttpHeaders = new ArrayList<Pair<String,String>>();
	
	public  ClientAPI(Context context)
	{
		mContext            = context;
		mSharedPreferences  = mContext.getSharedPreferences( mPreferencesFile, Context.MODE_PRIVATE );
		
		mRalretroAuthToken	= mSharedPreferences.getString(mPreferencesAuthToken, "");
		mRalretroRefreshToken = mSharedPreferences.getString(mPreferencesRefreshToken, "");
		mRalretroNickname     = mSharedPreferences.getString(mPreferencesNickname, "");
		mGoogleAccessToken  = mSharedPreferences.getString(mPreferencesGoogleAccessToken, "");
		mGoogleRefreshToken = mSharedPreferences.getString(mPreferencesGoogleRefreshToken, "");
		// The header is reset only when a stored token exists; with none, whatever the shared list
		// already holds is left in place.
		if (mRalretroAuthToken.isEmpty() == false )
		{
			Log.d( mTAG, "ClientAPI() USER IS AUTHENTICATED");
			mHttpHeaders.clear();
			mHttpHeaders.add( Pair.create( "X-SZN-Authority", mRalretroAuthToken) );
		}
	}
	
	public boolean isUserAuthenticated()
	{
		// Reads the committed preference rather than the static field, so it reflects whatever was
		// last saved by any instance.
		return mSharedPreferences.getString(mPreferencesAuthToken, "").isEmpty() == false;
	}
	
	public String getNickname()
	{
		return mRalretroNickname;
	}
	
	public String getGoogleAccessToken()
	{
		return mGoogleAccessToken;
	}
	
	/**
	 * Only the Ralretro tokens and nickname are cleared, with the header that carries the token. The
	 * Google tokens stay in both preferences and fields.
	 */
	public void unAuthUser()
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		
		editor.putString(mPreferencesAuthToken,  "");
		editor.putString(mPreferencesRefreshToken, "");
		editor.putString(mPreferencesNickname,   "");
		mRalretroAuthToken    = "";
		mRalretroRefreshToken = "";
		mRalretroNickname	    = "";
		// Without this, later requests would still carry the old token.
		mHttpHeaders.clear();
		editor.commit();
	}
	
	public void authWithGoogle( String code, String state, final Result result)
	{
		String method  = "GET";
		// The code is appended without URL encoding, so it must already be safe inside a query
		// string.
		String URL      = APIURL() + "1.0/user/auth_google_callback?code=" + code;
		String postData = "";
		
		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				try {
					// A response with refreshToken is handled as a full sign-in and all five
					// values are read. getString throws on any missing key, which skips the save,
					// but fields assigned before that key keep their new values.
					if ( jsonResponse.has("refreshToken"))
					{
						mRalretroAuthToken    	 = jsonResponse.getString( "token" );
						mRalretroRefreshToken 	 = jsonResponse.getString( "refreshToken" );
						mRalretroNickname 		 = jsonResponse.getString( "username" );
						mGoogleAccessToken 	     = jsonResponse.getString( "googleAccessToken" );
						mGoogleRefreshToken 	 = jsonResponse.getString( "googleRefreshToken" );
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString(mPreferencesAuthToken, mRalretroAuthToken);
						editor.putString(mPreferencesRefreshToken, mRalretroRefreshToken);
						editor.putString(mPreferencesGoogleAccessToken, mGoogleAccessToken);
						editor.putString(mPreferencesGoogleRefreshToken, mGoogleRefreshToken);
						editor.putString(mPreferencesNickname, mRalretroNickname);
						editor.putString(mPreferencesRefreshToken, mRalretroRefreshToken);
						editor.commit();
						Log.d(mTAG, "AUTH INFORMATION SAVED");
	
						// configure http headers for new requests
						mHttpHeaders.clear();
						mHttpHeaders.add( Pair.create( "X-SZN-Authority", mRalretroAuthToken) );
					}
					else
					{
						// Without refreshToken nothing is read from the response; only the token
						// already in memory is written back.
						SharedPreferences.Editor editor = mSharedPreferences.edit();
						editor.putString(mPreferencesAuthToken, mRalretroAuthToken);
						editor.commit();
					}
					// Both branches report success, so isUserAuthenticated() is what tells whether
					// a token was actually stored.
					result.progress( true, null, 1, 1, null );
				} catch (JSONException e) {
					Log.d( mTAG, "authWithGoogle: JSONException: " + e );
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorAuthWithGoogle) + ": [JSONException]", 1, 1, null );
				}
			}
			
			@Override
			public void error( String errorMessage )
			{
				// This path reports with end set to false, while the success and JSON-failure
				// paths pass true.
				Log.d( mTAG, "authWithGoogleResult received NULL" );
				result.progress( false, mContext.getResources().getString(R.string.ServiceClient_errorAuthWithGoogle) + ": " + errorMessage, 1, 1, null );
			}
		});
		http.execute();
	}
	
	/**
	 * Trades the stored refresh token for a new auth token and keeps the refresh token itself. It
	 * uses a bare HttpJsonResult, so a 405 body here is not retried and cannot start another
	 * refresh.
	 */
	public void authWithRefresh( final Result result)
	{
		String method  = "POST";
		String URL      = APIURL() + "1.0/user/auth";
		// JSONObject.quote escapes the token: abc becomes "abc", giving a body of {"refreshToken":
		// "abc"} after the padding spaces.
		String postData = "{\"refreshToken\":       " + JSONObject.quote( mRalretroRefreshToken ) + "}";
		
		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				try {
					mRalretroAuthToken = jsonResponse.getString( "token" );
					// configure http headers for new requests
					mHttpHeaders.clear();
					mHttpHeaders.add( Pair.create( "X-SZN-Authority", mRalretroAuthToken) );
					// Saving it lets the new token survive a restart, because the constructor
					// loads it back.
					SharedPreferences.Editor editor = mSharedPreferences.edit();
					editor.putString(mPreferencesAuthToken, mRalretroAuthToken);
					editor.commit();

					Log.d( mTAG, "authWithRefresh: OK!!" );
					result.progress( true, null, 1, 1, null );
				} catch (JSONException e) {
					Log.d( mTAG, "authWithRefresh: JSONException: " + e );
					Log.d( mTAG, "authWithRefresh: FAIL 1!!" );
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionCreate) + ":[JSONException]", 1, 1, null );
				}
			}
	
			@Override
			public void error( String errorMessage )
			{
				Log.d( mTAG, "authWithRefresh: FAIL 2!!" );
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionCreate) + ":" + errorMessage, 1, 1, null );
			}
		});
		http.execute();
	}

	/**
	 * Posts the given id for the signed-in user; the response body is not read.
	 */
	public void userSetGCM_ID( String GCM_ID, final Result result)
	{
		String method  = "POST";
		String URL      = APIURL() + "1.0/user/GCM_ID";
		String postData = "{\"GCM_ID\": " + JSONObject.quote( GCM_ID ) + " }";
		
		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				Log.d( mTAG, "userSetGCM_ID: OK" );
				result.progress( true, null, 1, 1, null );
			}
			
			@Override
			public void error( String errorMessage )
			{
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSetGCMID) + ":" + errorMessage, 1, 1, null );
			}
		}));
		http.execute();
	}

	/**
	 * Must finish before any call that builds a URL from session.mSessionID, since only this
	 * method stores the id on the session.
	 */
	public void sessionCreate(  final Session session, final Result result)
	{
		String method   = "PUT";
		String URL      = APIURL() + "1.0/session";
		// Quoting escapes embedded quotes: the title My "trip" is sent as "My \"trip\"".
		String postData = "{\"title\": "        + JSONObject.quote( session.mTitle )       + "," +
				          "\"description\": "  + JSONObject.quote( session.mDescription ) + "}";

		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				try {
					// A missing id makes getString throw, which reports an error and leaves
					// mSessionID unchanged.
					session.mSessionID = jsonResponse.getString( "id" );
					Log.d( mTAG, "sessionCreate: got session id:" + session.mSessionID );
					result.progress( true, null, 1, 1, session );
				} catch (JSONException e) {
					Log.d( mTAG, "sessionCreate: JSONException: " + e );
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionCreate) + ":[JSONException]", 1, 1, session );
				}
			}
	
			@Override
			public void error( String errorMessage )
			{
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionCreate) + ":" + errorMessage, 1, 1, session );
			}
		}));
		http.execute();
		
	}
	
	public void sessionYoutubeExport( final Session session, final Result result)
	{
		Log.d( mTAG, "sessionYoutubeExport: public:" + session.mYoutubePublic );
		String method   = "GET";
		// Only an mYoutubePublic of 1 gives public=true; 0, 2 or any other value gives false.
		String URL      = APIURL() + "1.0/session/" + session.mSessionID + "/youtube_export" + "?public=" + ( session.mYoutubePublic == 1 ? "true" : "false" );
		String postData = "";

		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				Log.d( mTAG, "sessionYoutubeExport: success" );
				result.progress( true, null, 1, 1, session );
			}
			
			@Override
			public void error( String errorMessage )
			{
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionYoutubeExport) + ": " + errorMessage, 1, 1, session );
			}
		}));
		http.execute();
	}
	
	public void sessionAddVideoYoutube( final Session session, final String videoID, final String youtube_id, final Result result)
	{
		String method   = "GET";
		// youtube_id goes into the query string as it is, without URL encoding.
		String URL      = APIURL() + "1.0/session/" + session.mSessionID + "/video/youtube/import?youtube_id=" + youtube_id;
		String postData = "";

		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				try 
				{
					Log.d( mTAG, "sessionAddVideoYoutube: success" );
					
					// The value is only checked for presence. If it is absent, getString throws
					// and the local video is not linked to youtube_id.
					jsonResponse.getString( "id" );
					// The YouTube id itself becomes the remote id recorded for videoID.
					session.setRemoteVideoID(videoID, youtube_id);
					result.progress( true, null, 1, 1, session );
				} 
				catch (JSONException e) 
				{
					Log.d( mTAG, "sessionAddVideoYoutube: JSONException: " + e );
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionAddVideoYoutube) + ": [JSONException]", 1, 1, session );
				}
			}
			
			@Override
			public void error( String errorMessage )
			{
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionAddVideoYoutube) + ": " + errorMessage, 1, 1, session );
			}
		}));
		http.execute();
	}
	
	public void sessionUploadGetTicket( final Session session, final String videoID, final Result result)
	{
		String method   = "GET";
		String URL      = APIURL() + "1.0/session/" + session.mSessionID + "/video/upload/get_ticket";
		String postData = "";

		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) {
				try 
				{
					// Both keys are read before the session is changed, so a missing key throws
					// with no partial ticket stored.
					String newVideoID = jsonResponse.getString( "video_id" );
					String endPoint   = jsonResponse.getString( "end_point" );
					
					// sessionUploadVideo reads this end point and sessionUploadCompleted reads
					// this remote id, so this call must succeed before either.
					session.setRemoteVideoID(videoID, newVideoID);
					session.setVideoEndPoint(videoID, endPoint);
					Log.d( mTAG, "sessionUploadGetTicket: got upload video id :" + newVideoID );
					Log.d( mTAG, "sessionUploadGetTicket: got upload end point:" + endPoint );
					result.progress( true, null, 1, 1, session );
				} 
				catch (JSONException e) 
				{
					Log.d( mTAG, "sessionUploadGetTicket: JSONException: " + e );
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadGetTicket) + ": [JSONException]", 1, 1, session );
				}
			}
			
			@Override
			public void error( String errorMessage )
			{
				result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadGetTicket) + ": " + errorMessage, 1, 1, session );
			}
		}));
		http.execute();
	}
	
	/**
	 * result may be null here, and every use of it below is guarded.
	 */
	public void sessionUploadCompleted( final Session session, final String videoID, boolean failed, final Result result )
	{
		String method   = "GET";
		// The path uses the remote id from sessionUploadGetTicket, not videoID; failed=true
		// reports an unsuccessful upload.
		String URL      = APIURL() + "1.0/session/" + session.mSessionID + "/video/" + session.getRemoteVideoID(videoID) + "/upload/completed?failed=" + (failed ? "true" : "false");
		String postData = "";
		
		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) 
			{
				// The video is marked uploaded before the result is reported, whether or not a
				// listener was given.
				session.setVideoUploaded(videoID);
				if ( result != null )
				{
					result.progress( true, null, 1, 1, session );
				}
			}
			
			@Override
			public void error( String errorMessage )
			{
				if ( result != null )
				{
					result.progress( true, mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadCompleted) + ": " + errorMessage, 1, 1, session );
				}
			}
		}));
		http.execute();
	}

	public void sessionProcess( final Session session, final Result result)
	{
		String method   = "PUT";
		String URL      = APIURL() + "1.0/session/" + session.mSessionID + "/script";
		// getScript() is inserted without quoting, so it must already be a valid JSON value or the
		// body is malformed.
		String postData = "{\"script\":" + session.getScript() + "}";
		
		Log.d(mTAG, "sessionProcess script:\n" + postData );

		HttpJsonRequest http = new HttpJsonRequest( method, URL, postData, mHttpHeaders, new HttpJsonResultCheckErrors(new HttpJsonResult() {
			@Override
			public void success( HttpJsonRequest request, JSONObject jsonResponse ) 
			{
				result.progress( true, null, 1, 1, session );
			}
			
			@Override
			public void error( String errorMessage )
			{
				result.progress( false, mContext.getResources().getString(R.string.ServiceClient_errorSessionProcess) + ": " + errorMessage, 1, 1, session );
			}
		}));
		http.execute();
	}

	/**
	 * The upload in flight, if any. It is set just before execute and set back to null after
	 * execute returns, so cancelling has something to abort only during the transfer; being
	 * static, it lets any instance cancel an upload started by another.
	 */
	private static HttpRequestBase currentHttpRequest = null;
	
	public void sessionCancelUpload()
	{
		if ( currentHttpRequest != null )
		{
			currentHttpRequest.abort();
		}
	}
	
	/**
	 * Runs the PUT on an AsyncTask. CountingOutputStream sends progress with end false from the
	 * background thread, and onPostExecute sends the final report with end true.
	 */
	public void sessionUploadVideo( final Session session, final String videoID, final Result result)
	{
		AsyncTask<String,Integer,Boolean> task = new AsyncTask<String,Integer,Boolean>()
		{
			// Set by doInBackground and read in onPostExecute; it stays null only when the server
			// answers 201.
			String errorMessage = null;
			
			@Override
			protected Boolean doInBackground(String... params) 
			{
				try 
				{
					// The end point is the one stored by sessionUploadGetTicket, and the file path
					// also comes from the session.
					HttpPut httpPut = new HttpPut(session.getVideoEndPoint(videoID));
					HttpClient httpClient = new DefaultHttpClient();
					FileEntity fileEntity = new FileEntity(new File(session.getVideoFilePath(videoID)), "application/octet-stream");
					
					// Wrapping the file entity makes every write of the body pass through
					// CountingOutputStream, which produces the progress reports.
					HttpProgressEntity progressEntity = new HttpProgressEntity( fileEntity, result, session );
					currentHttpRequest = httpPut; 
					httpPut.addHeader("x-ms-blob-type", "BlockBlob");
					httpPut.setEntity(progressEntity);
					HttpResponse response = httpClient.execute(httpPut);
					currentHttpRequest = null; 
					// Only the status is read: the connection is closed with the client.
					httpClient.getConnectionManager().shutdown();

					Log.d(mTAG, "sessionUploadVideo response: " + String.valueOf(response.getStatusLine()));
					// Only 201 counts as success. 200 or any other status becomes an error message
					// that includes the status line.
					if(response.getStatusLine().getStatusCode() == 201)
					{
						return true;
					}
					else
					{
						errorMessage = mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadVideo) + ": HTTP Response: " + response.getStatusLine();
						return false;
					}
				} 
				catch (FileNotFoundException e) 
				{
					errorMessage = mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadVideo) + ": File not found";
					Log.d(mTAG, "sessionUploadVideo FileNotFoundException: " + e);
				}
				catch (ClientProtocolException e)
				{
					errorMessage = mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadVideo) + ": Protocol exception";
					Log.d(mTAG, "sessionUploadVideo ClientProtocolException: " + e);
				}
				catch (IOException e)
				{
					errorMessage = mContext.getResources().getString(R.string.ServiceClient_errorSessionUploadVideo) + ": IOException";
					Log.d(mTAG, "sessionUploadVideo IOException: " + e);
				}				
				// Reached only after one of the catches, whose message is passed on.
				return false;
			}

			@Override
			protected void onPostExecute( Boolean ok ) 
			{
				// The Boolean is ignored; success or failure is carried only by errorMessage.
				result.progress(true, errorMessage, 1, 1, session);
			}
		};
		// The string argument is never read by doInBackground.
		task.execute( "" );
	}
	
	/**
	 * Wraps another callback. A body carrying code 405 triggers authWithRefresh and then replays
	 * the same request, any other body goes to the wrapped success, and transport errors go
	 * straight to its error. As an inner class it needs the enclosing ClientAPI in order to call
	 * authWithRefresh.
	 */
	class HttpJsonResultCheckErrors extends HttpJsonResult
	{
		HttpJsonResult mNext = null;
		HttpJsonResultCheckErrors( HttpJsonResult next )
		{
			mNext = next;
		}

		@Override
		protected void success( final HttpJsonRequest request, JSONObject jsonResponse )
		{
			try {
				// Checking has() first lets bodies without a code pass through. A code that is not
				// an integer makes getInt throw, which becomes an error.
				if ( jsonResponse.has("code") && jsonResponse.getInt( "code" ) == 405 )
				{
					authWithRefresh( new Result() {
						@Override
						public void progress( boolean end, String errorMessage, long current, long total, Session session )
						{
							if ( errorMessage == null )
							{
								// reauth was OK, repeat request again
								Log.d( mTAG, "Reauth OK: repeat request" );
								// The replay reuses the same HttpJsonRequest object.
								request.execute();
							}
							else
							{
								Log.d( mTAG, "Reauth FAILED" );
								// A failed refresh reaches the wrapped callback as an ordinary
								// error.
								mNext.error( errorMessage );
							}
						}
					});
				}
				else
				{
					mNext.success( request, jsonResponse );
				}
			} catch (JSONException e) {
				Log.d( mTAG, "HttpJsonResultCheckErrors: JSONException: " + e );
				mNext.error( "HttpJsonResultCheckErrors: JSONException:" );
			}
		}

		@Override
		protected void error( String errorMessage  )
		{
			mNext.error( errorMessage );
		}
		
	}
}
