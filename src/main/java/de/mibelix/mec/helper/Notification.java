/*
 * Registers or unregisters this device's stored push token with the backend for one user. Both
 * public entry points first check that Google Play services are available. They act only when a
 * token is stored under deviceToken in the mec_prefs preferences. The work then moves to an
 * AsyncTask that posts the username and token as a form to the pushdevice sync endpoint, adding
 * delete=1 to unregister. Nothing reports back to the caller: the task's result is an empty
 * string, and network or parse failures are only printed.
 */
package de.mibelix.mec.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonParser;

import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.sync.MecServerAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Notification {
	public Context applicationContext;
	String username;
	AtomicInteger msgId = new AtomicInteger();

	public Notification(Context pApplicationContext, String username) {
		this.applicationContext = pApplicationContext;
		this.username = username;
	}

	/**
	 * Only sends when a token is already stored; with none it logs and does nothing, so nothing is
	 * sent until a token exists under deviceToken.
	 */
	public void enableNotification() {
		// Check device for Play Services APK. If check succeeds, proceed with
		// registration.
		if (checkPlayServices()) {
			String regid = getRegistrationId(applicationContext);
			Log.d("mec", "Token present: " + !regid.isEmpty());
			if (!regid.isEmpty()) {
				// Already registered: resend token to backend
				registerInBackground();
			}
		} else {
			Log.i("mec", "No valid Google Play Services APK found.");
		}
	}

	public void disableNotification() {
		// Check device for Play Services APK. If check succeeds, proceed with
		// deregistration.
		if (checkPlayServices()) {
			String regid = getRegistrationId(applicationContext);
			if (!regid.isEmpty()) {
				deRegisterInBackground();
			}
		} else {
			Log.i("mec", "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Any result other than SUCCESS, including cases the user could resolve by updating Play
	 * services, counts as unavailable; no dialog is shown.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(applicationContext);
		if (resultCode != ConnectionResult.SUCCESS) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the empty string when no token is stored; callers test isEmpty on the result.
	 */
	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getFCMPreferences(context);
		String registrationId = prefs.getString("deviceToken", "");
		if (registrationId.isEmpty()) {
			Log.i("mec", "Registration not found.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The token shares the mec_prefs file with the login state that LogoutHelper resets, though
	 * that reset does not touch deviceToken.
	 */
	private SharedPreferences getFCMPreferences(Context context) {
		return context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
	}

	private void registerInBackground() {
		// doInBackground runs the blocking HTTP post off the main thread; onPostExecute is empty,
		// so completion is not observed.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				sendRegistrationIdToBackend();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
			}

		}.execute(null, null, null);
	}

	private void deRegisterInBackground() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				sendDeRegistrationIdToBackend();
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
			}

		}.execute(null, null, null);
	}

	// Sends the device token of this user to the backend.
	private void sendRegistrationIdToBackend() {

		final SharedPreferences prefs = applicationContext
				.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// The apiDevLoginServer preference, false by default, selects which base URL the request
		// goes to.
		boolean testserver = prefs.getBoolean("apiDevLoginServer", false);
		String url = MecServerAccessor.getBaseServerUrl(testserver)
				+ "/sync/pushdevice";

		HttpPost httppost = new HttpPost(url);

		new GPSLocation(applicationContext);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			httppost.addHeader(header);
		}

		List<BasicNameValuePair> pairs = new ArrayList<>();
		pairs.add(new BasicNameValuePair("username", username));
		// The token is read again from preferences here, so it is the value stored when the task
		// runs, not when enableNotification checked it.
		pairs.add(new BasicNameValuePair("uuid", getRegistrationId(applicationContext)));
		Log.d("mec/test", "Reg: " + username);

		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
			String responseString = EntityUtils.toString(response.getEntity());
			// The parsed value is not kept; a response that is not valid JSON throws and lands in
			// the catch like a network failure.
			new JsonParser().parse(responseString);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Tells the backend to delete the device token of this user.
	private void sendDeRegistrationIdToBackend() {

		final SharedPreferences prefs = applicationContext
				.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		boolean testserver = prefs.getBoolean("apiDevLoginServer", false);
		String url = MecServerAccessor.getBaseServerUrl(testserver)
				+ "/sync/pushdevice";

		HttpPost httppost = new HttpPost(url);

		new GPSLocation(applicationContext);

		for (Header header : ParseComServer.getAppParseComHeaders()) {
			httppost.addHeader(header);
		}

		List<BasicNameValuePair> pairs = new ArrayList<>();
		pairs.add(new BasicNameValuePair("username", username));
		pairs.add(new BasicNameValuePair("uuid", getRegistrationId(applicationContext)));
		// Same request as registration plus delete=1, which asks the backend to drop this user's
		// token.
		pairs.add(new BasicNameValuePair("delete", "1"));

		try {
			httppost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httppost);
			String responseString = EntityUtils.toString(response.getEntity());
			new JsonParser().parse(responseString);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
