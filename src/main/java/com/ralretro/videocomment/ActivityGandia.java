/*
 * Base activity that the app's screens share: it restores the current Session from a private file
 * in onResume and writes it back in onPause, and keeps several flags in the "GANDIA" preferences
 * across the same pair of callbacks. onResume also registers a connectivity receiver, which calls
 * onInetConnected or onInetDisconnected; onPause unregisters it, so the two callbacks must stay
 * paired. For push messages, checkGCM_ID checks Play services and decides whether to register.
 * registerGCM then gets an id in the background, and sendGCM_ID passes it to the server through
 * ClientAPI once the device is online, the user is authenticated and the id has not yet been sent.
 */
package com.ralretro.videocomment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.ralretro.android.clientAPI.ClientAPI;
import com.ralretro.android.clientAPI.Result;
import com.ralretro.android.clientAPI.ServiceAPI;
import com.ralretro.android.clientAPI.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.List;

public class ActivityGandia extends YouTubeBaseActivity {

	/**
	 * Uses the runtime class, so each subclass logs under its own name.
	 */
	protected String mTAG = getClass().getName();
	protected Context mContext = null;
	protected String mLastActivity = null;
	protected String mYoutubeQuery = null;
	protected boolean mIsDownloading = false;
	protected boolean mIsUploading = false;
	protected NetworkStateReceiver mReceiver;
	protected boolean mConnected;
	protected Session mCurrentSession = null;
    protected ClientAPI mClientAPI = null;
    protected SharedPreferences mSharedPreferences;

	private static final String CURRENT_SESSION_FILENAME = "ralretro.currentSession";
    private GoogleCloudMessaging mGCM;
    private String mGCMRegID;
    private String mGCMSenderID = "YOUR_GCM_SENDER_ID";
    private boolean mGCMIDSent;
    protected int mAppVersion;
    protected static final String VIDEO_YOUTUBE_ID = "youtube";
    protected static final String VIDEO_RECORDED_ID = "recorded";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();

		// Every preference key used below equals the name of the field it restores.
		mSharedPreferences = getSharedPreferences("GANDIA", Context.MODE_PRIVATE);

		mClientAPI = new ClientAPI(this);
	
	}
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.d(mTAG, "onResume");
		try {
			// Reads only when no session is held, so a session kept in memory by this instance
			// wins over the file.
			if(mCurrentSession == null){
				Log.d(mTAG, "onResume: reading mCurrentSession");
				// try-with-resources closes both streams whether or not the read succeeds.
				try (FileInputStream fis = openFileInput(CURRENT_SESSION_FILENAME);
						ObjectInputStream is = new ObjectInputStream(fis)) {
					mCurrentSession = (Session) is.readObject();
				}
			}
		} catch (FileNotFoundException e1) {
			Log.d(mTAG, "onResume: "+e1);
		} catch (StreamCorruptedException e) {
			Log.d(mTAG, "onResume: "+e);
		} catch (IOException e) {
			Log.d(mTAG, "onResume: "+e);
		} catch (ClassNotFoundException e) {
			Log.d(mTAG, "onResume: "+e);
		}finally{
			if(mCurrentSession == null){
				mCurrentSession = new Session();
				
			}
		}
		
		mLastActivity = mSharedPreferences.getString("mLastActivity", "");
		mGCMRegID = mSharedPreferences.getString("mGCMRegID", "");
		mGCMIDSent = mSharedPreferences.getBoolean("mGCMIDSent", false);
		// Integer.MIN_VALUE marks "no version stored".
		mAppVersion = mSharedPreferences.getInt("mAppVersion", Integer.MIN_VALUE);
		mYoutubeQuery = mSharedPreferences.getString("mYoutubeQuery", "");
		mIsDownloading = mSharedPreferences.getBoolean("mIsDownloading", false);
		mIsUploading = mSharedPreferences.getBoolean("mIsUploading", false);
		// Registers a new receiver on every resume; onPause unregisters it, and unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		checkNetwork();
	}

	/**
	 * Reloads the sent flag from preferences because registerGCM writes false there from its
	 * background thread before calling this.
	 */
	protected void sendGCM_ID() {

		boolean is_connected = false;
		mGCMIDSent  = mSharedPreferences.getBoolean("mGCMIDSent", false);

		ConnectivityManager cm =(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()) { 
			is_connected = true;
		}
		// The id is sent only when there is an active network that is connected or connecting, the
		// user is authenticated and the flag is still false.
		if(is_connected == true && mClientAPI.isUserAuthenticated() && mGCMIDSent == false ){
			Log.d(mTAG, "sendGCM_ID: YES: "+mGCMIDSent);
			mClientAPI.userSetGCM_ID(mGCMRegID, new Result() {
				
				@Override
				public void progress(boolean complete, String message,
						long progress, long total, Session session) {
					// A null message means success; the flag is set only in the field and reaches
					// preferences at the next onPause.
					if(message == null){
						Log.d(mTAG, "GCM ID SENT!");
						mGCMIDSent = true;
					}
					else{
						Log.d(mTAG, "GCM ID SENT failed!");
						Context context = getApplicationContext();
				        CharSequence text = "Error sending GCM ID: "+message;
				        int duration = Toast.LENGTH_SHORT;

				        Toast toast = Toast.makeText(context, text, duration);
				        toast.show();
					}
				}
			});
		}
		else{
			Log.d(mTAG, "sendGCM_ID: NO");
		}
		
		
	}

	/**
	 * Empty hook for subclasses; the receiver calls it each time a connection is reported.
	 */
	protected void onInetConnected() {
	}
	protected void onInetDisconnected() {
		// Shows a modal dialog that cannot be cancelled and has one button, which only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Debe tener conexion a internet para poder usar esta aplicacion")
				.setTitle("Atencion!!")
				.setCancelable(false)
				.setNeutralButton("Aceptar",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(mTAG, "onPause: Last Activity: "+getClass().getName());
		try {		
			Log.d(mTAG, "onPause: writting mCurrentSession");
			// MODE_PRIVATE overwrites the previous session file instead of appending.
			FileOutputStream fos = openFileOutput(CURRENT_SESSION_FILENAME, Context.MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(mCurrentSession);
			os.close();
			// Opening with MODE_PRIVATE creates or truncates a separate file named
			// "currentSession", which is closed at once and so left empty.
			fos = openFileOutput("currentSession", Context.MODE_PRIVATE);
			fos.close();
			
		} catch (FileNotFoundException e){
			e.printStackTrace();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putString("mLastActivity", getClass().getName());
		ed.putString("mGCMRegID", mGCMRegID);
		ed.putBoolean("mGCMIDSent", mGCMIDSent);
		ed.putInt("mAppVersion", mAppVersion);
		ed.putString("mYoutubeQuery", mYoutubeQuery);
		ed.putBoolean("mIsDownloading", mIsDownloading);
		ed.putBoolean("mIsUploading", mIsUploading);
		// commit writes synchronously, so the values are stored before the activity goes further.
		ed.commit();
		unregisterReceiver(mReceiver);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Scans all running services and returns true as soon as one has ServiceAPI's class name.
	 */
	private boolean serviceAPIRunning() {
		Log.d(mTAG, "Is service running?");

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> myList = am.getRunningServices(Integer.MAX_VALUE);

		for(int index = 0; index < myList.size(); index++){
			ActivityManager.RunningServiceInfo rs = myList.get(index);

			if(rs.service.getClassName().equals(ServiceAPI.class.getName())){
				Log.d(mTAG, "Is service running? YES");
				return true;
			}

		}

		Log.d(mTAG, "Is service running? NO");

		return false;

	}

	
	
	/**
	 * The file is deleted first so that a later onResume cannot reload the old session; clear then
	 * deletes the videos' files before a new empty session takes its place.
	 */
	protected void removeProject() {
		File old_session = new File(getFilesDir(), CURRENT_SESSION_FILENAME);
		old_session.delete();
		mCurrentSession.clear();
		mCurrentSession = new Session();
		
	}

	/**
	 * If the error is recoverable, shows the Play services error dialog; otherwise finishes the
	 * activity. Both paths return false, so callers skip GCM setup.
	 */
	protected boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
	        } else {
	            Log.d(mTAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * Returns this package's versionCode; a failed lookup of its own package is rethrown
	 * unchecked.
	 */
	protected static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	/**
	 * A stored id counts only if it was saved under the current versionCode. For example, a stored
	 * version of 3 with a current versionCode of 4 clears the id, and registerGCM runs again.
	 */
	protected void checkGCM_ID() {

		if (checkPlayServices()) {
			mGCM = GoogleCloudMessaging.getInstance(this);

			mGCMRegID =  mSharedPreferences.getString("mGCMRegID", "");
			mAppVersion = mSharedPreferences.getInt("mAppVersion", Integer.MIN_VALUE);
			if(!mGCMRegID.isEmpty()){
				int currentVersion = getAppVersion(this);
				if (mAppVersion != currentVersion) {
					Log.d(mTAG, "App version changed.");
					mGCMRegID = ""; 
				}

			}
			
			if(mGCMRegID.isEmpty()){
				registerGCM();	
			}

		} 
	}
	protected void registerGCM() {
	
		// register() blocks on the network, so it runs off the main thread. The id and version are
		// then kept in fields and saved at once, with the new id not sent yet, so that neither a
		// resume nor a stored flag of the old id holds them back.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				try{
					mGCMRegID = mGCM.register(mGCMSenderID);
					mAppVersion = getAppVersion(mContext);
					mSharedPreferences.edit().putString("mGCMRegID", mGCMRegID).putInt("mAppVersion", mAppVersion)
							.putBoolean("mGCMIDSent", false).commit();
					sendGCM_ID(); 
				}catch (IOException e){
					Log.d(mTAG, "registerGCM: IOException: "+e);
				}
				return null;
			}
        }.execute(null,null,null);
	}
	/**
	 * onPause unregisters the receiver stored here, so the field must hold the one registered
	 * last.
	 */
	private void checkNetwork() {
		mReceiver = new NetworkStateReceiver();
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	public class NetworkStateReceiver extends BroadcastReceiver {
		
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Connected or connecting sets mConnected and calls the hook; a disconnect is acted on
        	// only when the broadcast carries EXTRA_NO_CONNECTIVITY as true, and any other case
        	// leaves mConnected unchanged.
        	if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo ni=connectivityManager.getActiveNetworkInfo();
                if(ni!=null && ni.isConnectedOrConnecting()){
                	Log.i(mTAG, "Network " + ni.getTypeName() + " connected");
                	mConnected = true;
                	onInetConnected();
                }
                else if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false))
                {
                	Log.d(mTAG, "There's no network connectivity");
                	mConnected = false;
                	onInetDisconnected();	
                }
            }
        }
    }





}
