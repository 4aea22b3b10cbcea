/*
 * Serves the settings screen: it loads the preference XML, keeps the language list's summary in
 * step with the chosen entry, uploads the app's log file with a device-info JSON from a background
 * thread, and opens the market page. The upload thread never touches views; it posts messages to
 * mHandler, which shows the progress dialog, sets the log preference summary and dismisses the
 * dialog on the UI thread. The language entry captured in onCreate is compared in onDestroy to
 * decide whether to reapply the locale and relaunch the app.
 */
package com.bellania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.bellania.WeddingFrames.R;
import com.bellania.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Listens for changes only on the "lang" list, which is the only preference onCreate registers it
 * on.
 */
public class Settings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private String currentLang;
	private static final String LOG_TAG = "Settings";
	
	/**
	 * Message codes for mHandler: the click handler posts SHOW, and the worker posts
	 * SET_LOG_SUMMARY and then DISMISS.
	 */
	public static final int SETTINGS_SHOW_DIALOG = 0;
	public static final int SETTINGS_DISMISS_DIALOG = 1;
	public static final int SETTINGS_SET_LOG_SUMMARY = 2;
	
	/**
	 * Created in a field initializer while the activity is built on the main thread, so it handles
	 * messages there; this is the only place the worker's results reach the dialog and preference
	 * views.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case SETTINGS_DISMISS_DIALOG:
					// null once onDestroy has closed the dialog
					if(progress != null)
						progress.dismiss();
					break;

				case SETTINGS_SHOW_DIALOG:
					// An older dialog is closed first, so a second tap does not leave an
					// unreferenced dialog on screen.
					if(progress != null)
					{
						progress.dismiss();
						progress = null;
					}
					progress = new ProgressDialog(Settings.this);
					progress.setMessage(getResources().getString(R.string.processing));
					progress.show();
					break;
					
				case SETTINGS_SET_LOG_SUMMARY:
					Preference sendLog = findPreference("sendLog");
					sendLog.setSummary((String)msg.obj);
					break;

				default:
					break;
			}
		}
	};
	
	
	ProgressDialog progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		ListPreference language = (ListPreference) findPreference("lang");
		language.setOnPreferenceChangeListener(this);
		// Holds the entry text shown at creation, for the comparison in onDestroy.
		currentLang = (String) language.getEntry();

		Preference sendLog = findPreference("sendLog");
		sendLog.setSummary(R.string.sendLogSummary);
		sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Posted before the thread starts, and the queue is FIFO, so SHOW is handled
				// before the worker's later DISMISS.
				mHandler.obtainMessage(SETTINGS_SHOW_DIALOG).sendToTarget();
				logThread = new Thread()
				{

					@Override
					public void run() {
						HttpClient httpClient;
						HttpPost postRequest;
						try {
							httpClient = new DefaultHttpClient();
							postRequest = new HttpPost(((BellaNiaFramesApp) getApplicationContext()).getApiUrl());
					        // Builds a multipart form with the fields apikey, do, date, deviceInfo
					        // (the JSON from getDeviceInfo) and file (the log file in the app's
					        // internal files directory).
					        MultipartEntity reqEntity = new MultipartEntity(
					                HttpMultipartMode.BROWSER_COMPATIBLE);
					        reqEntity.addPart("apikey", new StringBody("YOUR_API_KEY"));
					        reqEntity.addPart("do", new StringBody("receive_log"));
					        reqEntity.addPart("date", new StringBody(Logger.getFormatedDate()));
						    reqEntity.addPart("deviceInfo", new StringBody(getDeviceInfo(((BellaNiaFramesApp) getApplicationContext()))));
						    reqEntity.addPart("file", new FileBody(new File(getFilesDir(), Logger.LOG_FILE)));
					        
					        postRequest.setEntity(reqEntity);
					        HttpResponse response;

							// This call blocks the worker thread; the response body is read line
							// by line, joined without separators and used only for the debug log.
							response = httpClient.execute(postRequest);
							BufferedReader reader = new BufferedReader(new InputStreamReader(
							        response.getEntity().getContent(), "UTF-8"));
							String sResponse;
							StringBuilder s = new StringBuilder();

							while ((sResponse = reader.readLine()) != null) {
							    s = s.append(sResponse);
							}
							reader.close();
							httpClient.getConnectionManager().shutdown();
							String summaryMsg = getResources().getString(R.string.sendLogSucess);
							mHandler.obtainMessage(SETTINGS_SET_LOG_SUMMARY,-1,-1,summaryMsg).sendToTarget();
							Logger.debug(Settings.this, LOG_TAG, "responce: " + s.toString());
						} catch (Throwable e) {
							String summaryMsg = getResources().getString(R.string.sendLogFail);
							mHandler.obtainMessage(SETTINGS_SET_LOG_SUMMARY,-1,-1,summaryMsg).sendToTarget();
							Logger.error(Settings.this, LOG_TAG, "error sending log: ", e);
						}
						// Runs after both the success and the failure path, so the dialog is
						// closed either way.
						mHandler.obtainMessage(SETTINGS_DISMISS_DIALOG).sendToTarget();
					}
					
				};
				logThread.start();
				// Returning false leaves the click to the preference's default handling.
				return false;
			}
		});
		
		Preference rateApp = findPreference("rateApp");
	    rateApp.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market address comes from string resources, so it can differ per locale.
				intent.setData(Uri.parse( getResources().getString( R.string.app_market_url ) ));
				Settings.this.startActivity(intent);
				return false;
			}
		});
	    
	    Logger.debug(this, LOG_TAG, "created Settings");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is cleared here so a late DISMISS from the upload thread finds null and skips
		// it.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		// Reads the entry now shown and checks it against the one from onCreate; on a change it
		// applies the locale through the application object and starts the package's launch
		// activity with CLEAR_TOP.
		ListPreference language = (ListPreference) findPreference("lang");
		String newLang = (String) language.getEntry();
		if (newLang != currentLang) {
			BellaNiaFramesApp appState = ((BellaNiaFramesApp) getApplicationContext());
			appState.setLocale();
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage("com.bellania.WeddingFrames");
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			Logger.debug(this, LOG_TAG, "destroyed Settings");
		}
	}
	
	Thread logThread;

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Maps the new value to its position in the entry values and shows the entry at that
		// position as the summary; for example, a value at index 2 shows entries[2]. Returning
		// true lets the new value be stored.
		ListPreference p = (ListPreference) preference;
		int index = p.findIndexOfValue((String) newValue);
		CharSequence[] entriesValues = p.getEntries();
		preference.setSummary(entriesValues[index]);
		return true;
	}
	/**
	 * Returns "unknown" if the telephony lookup throws; otherwise it returns whatever
	 * getLine1Number gives.
	 */
	public String detectPhoneNumber(BellaNiaFramesApp appContext)
	{
		String phone = "unknown";
		try
		{
			TelephonyManager mTelephonyManager;
			mTelephonyManager = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			phone = mTelephonyManager.getLine1Number();
		}
		catch(Exception e)
		{
			Logger.error(this, LOG_TAG, "error detecting phone: ", e);
		}
		return phone;
	}
	/**
	 * Returns the fixed error JSON if any step throws. Version name and version code each fall
	 * back to "unknown" on their own, so one missing package lookup still lets the other fields be
	 * collected.
	 */
	public String getDeviceInfo(BellaNiaFramesApp app)
	{
		String s = "{\"error\":\"Error while collecting device info\"}";
		
		try
		{
			JSONObject deviceInfo = new JSONObject();
			TelephonyManager tMgr =(TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
			try
			{
				deviceInfo.put("appVersionName", app.getPackageManager().getPackageInfo(app.getPackageName(), 0 ).versionName);
			}
			catch (PackageManager.NameNotFoundException e1) 
			{
				deviceInfo.put("appVersionName", "unknown");
				e1.printStackTrace();
			}
			try
			{
				deviceInfo.put("appVersionCode", Integer.toString( app.getPackageManager().getPackageInfo(app.getPackageName(), 0 ).versionCode ));
			}
			catch (PackageManager.NameNotFoundException e1) 
			{
				deviceInfo.put("appVersionCode", "unknown");
				e1.printStackTrace();
			}
			// The SDK level is stored as a string, like the version code.
			deviceInfo.put("systemVersion", Integer.toString( Build.VERSION.SDK_INT ) );
			deviceInfo.put("phoneModel", Build.MODEL );
			deviceInfo.put("imei", tMgr.getDeviceId());
			deviceInfo.put("number", tMgr.getLine1Number() );
			
			s = deviceInfo.toString();
		}
		catch(Exception e)
		{
		}
		return s;
	}
}
