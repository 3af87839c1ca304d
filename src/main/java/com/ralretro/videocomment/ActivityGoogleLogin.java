/*
 * Runs Google's OAuth sign-in inside a WebView and passes the resulting authorization code to the
 * backend. Each time the screen resumes it first loads the Google logout page, whose continue
 * parameter leads back to the authorization page. When the WebView starts loading the backend's
 * auth_google_ok redirect, the code and state query parameters go to mClientAPI.authWithGoogle.
 * mAuthWithGoogleResult then either closes the activity or shows the error as a toast.
 */
package com.ralretro.videocomment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ralretro.android.clientAPI.ClientAPI;
import com.ralretro.android.clientAPI.Result;
import com.ralretro.android.clientAPI.Session;

public class ActivityGoogleLogin extends ActivityGandia {

	WebView mWebView;
    final String mTag = "ActivityGoogleLogin";
    
    
	/**
	 * Requests offline access with the profile, email and YouTube upload scopes; the redirect
	 * target is the same path that googleAuthOKURL matches, so the two must change together.
	 */
	final String googleAuthURL 		= "https://accounts.google.com/o/oauth2/auth?access_type=offline&response_type=code&redirect_uri=" +
				Uri.encode(ClientAPI.APIURL()) + "1.0%2Fuser%2Fauth_google_ok&scope=https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.profile%20" +
				"https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fuserinfo.email%20https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fyoutube.upload%20http%3A%2F%2Fgdata.youtube.com&" +
				"client_id=" + ClientAPI.GoogleClientID();
	
	final String googleAuthOKURL 	= ClientAPI.APIURL() + "1.0/user/auth_google_ok";
    
	/**
	 * The continue parameter holds the authorization URL encoded once more, which is why its own
	 * escapes appear as %25 sequences.
	 */
	final String googleLogoutURL	= "https://accounts.google.com/Logout?continue=https%3A%2F%2Faccounts.google.com%2Fo%2Foauth2%2Fauth%3Faccess_type%3Doffline%26response_type%3Dcode%26redirect_uri%3D" +
				Uri.encode(ClientAPI.APIURL()) + "1.0%252Fuser%252Fauth_google_ok%26scope%3Dhttps%253A%252F%252Fwww.googleapis.com%252Fauth%252Fuserinfo.profile%2520" +
				"https%253A%252F%252Fwww.googleapis.com%252Fauth%252Fuserinfo.email%2520https%253A%252F%252Fwww.googleapis.com%252Fauth%252Fyoutube.upload%2520http%253A%252F%252Fgdata.youtube.com%26" +
				"client_id%3D" + ClientAPI.GoogleClientID();


    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_PROGRESS);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
          @Override
          public void onProgressChanged(WebView view, int progress) {
            // Activities and WebViews measure progress with different scales.
            // The progress meter will automatically disappear when we reach 100%
            ActivityGoogleLogin.this.setProgress(progress * 100);
          }
        });
        
        mWebView.setWebViewClient(new WebViewClient() {
          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
          	// The query may carry the authorization code, so it is left out of the log
          	Log.d(mTag, "URL: " + Uri.parse(url).buildUpon().clearQuery().build());

          	// Matching at page start catches the redirect before its page finishes loading, and
          	// the prefix test accepts any query string appended to the ok URL.
          	if (url.startsWith( googleAuthOKURL)) {
          		Uri intentUri = Uri.parse(url);
          		String state = intentUri.getQueryParameter("state");
          		String code = intentUri.getQueryParameter("code");
          		Log.d(mTag, "Got state: " + state);
          		Log.d(mTag, "Got code:  " + (code != null ? "yes" : "no"));
          		
          		mClientAPI.authWithGoogle(code, state, mAuthWithGoogleResult);
          	}
          }
        });
    
        setContentView(mWebView);
    }
    
    
    Result mAuthWithGoogleResult = new Result() {
		
		// The end flag and counters are not consulted: the first call without an error sends the
		// GCM id and closes the screen, while an error leaves the WebView open for another try.
		@Override
		public void progress(boolean end, String error, long current, long total, Session session) {
			
			if (error == null) {
				// Send GCM_ID to auth
				sendGCM_ID();

				// Return from this activity
				finish();
			} else {
				Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
			}
		}
	};
    

    @Override
    protected void onResume() {
        super.onResume();
        // Clean the current session cookie
        mWebView.loadUrl(googleLogoutURL);
    }


	@Override
	protected void onPause() {
		super.onPause();
	}

}
