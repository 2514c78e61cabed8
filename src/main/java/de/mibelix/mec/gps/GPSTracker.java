/*
 * A bound service that, while it exists, listens for location fixes and posts each one to the
 * server. Creating it checks permissions and registers one listener with the network and GPS
 * providers on a private HandlerThread; destroying it unregisters the listener and stops that
 * thread. Every fix that reaches the listener is sent as a form POST to the "/sync/geo" endpoint
 * with the account's username, the coordinates and a local timestamp, and failures are only
 * printed. Binding returns a LocalBinder that hands out the service instance.
 */
package de.mibelix.mec.gps;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

import com.google.gson.JsonParser;

import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.sync.MecServerAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;

public class GPSTracker extends Service {

	private static final String tag = "GPSTracker";
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean isGPSGranted = false;
	boolean isNetworkGranted = false;

	protected LocationManager locationManager;

	private final IBinder mBinder = new LocalBinder();

	private Timer timer;

	protected LocationListener locationListener;

	/**
	 * The listener runs on this thread, so the post to the server stays off the main thread.
	 */
	private HandlerThread listenerThread;

	/**
	 * 1000*60*5 = 300000 ms; together with the 250 m distance below, the platform treats these as
	 * minimums between updates, not as a fixed schedule.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 5; // 5 minute

	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 250; // 250
																		// meters

	@Override
	public void onCreate() {
		super.onCreate();

		startLoggerService();
	}

	@Override
	public void onDestroy() {
		shutdownLoggerService();
		super.onDestroy();
	}

	private void shutdownLoggerService() {

		// Updates are removed before the thread quits so no further fixes are queued on a looper
		// that is shutting down.
		locationManager.removeUpdates(locationListener);
		listenerThread.quit();

	}

	private void startLoggerService() {

		// für API level 23 ist es notwendig, ausdrücklich zu prüfen, ob die Berechtigung erteilt wurde oder nicht
		isNetworkGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		// GPS needs fine location, whereas the network flag above accepts coarse or fine; below
		// API 23 both count as granted without a check.
		isGPSGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		locationListener = new MyLocationListener();
		listenerThread = new HandlerThread(tag);
		// The thread must be running before its looper is passed on, because
		// HandlerThread.getLooper returns null for a thread that has not started.
		listenerThread.start();

		// getting GPS status
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// request updates from the Network Provider
		if(isNetworkEnabled && isNetworkGranted) {
			// Both providers report to the same listener, so with both enabled and granted, fixes
			// from each provider are posted separately.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListener, listenerThread.getLooper());
		}

		// request updates from the GPS Provider as well
		if(isGPSEnabled && isGPSGranted) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListener, listenerThread.getLooper());
		}

	}

	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {

			makeUseOfNewLocation(loc);

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * Without an account the fix is dropped. The server URL depends on the "apiDevServer"
	 * preference and the username comes from the account's user data; the request runs
	 * synchronously on the calling thread.
	 */
	public void makeUseOfNewLocation(Location location) {
		Account account = AccountsHelper.getAccount(this.getBaseContext());
		
		if(account == null)
			return; // no account present - discard location
		
		SharedPreferences shared_prefs = getApplicationContext().getSharedPreferences(
				"mec_prefs",
				Context.MODE_PRIVATE
		);

		AccountManager accountManager = AccountManager.get(this.getBaseContext());
		String boteId = accountManager.getUserData(account, "username");

		DefaultHttpClient httpClient = new DefaultHttpClient();

		String apiUrl = MecServerAccessor.getBaseServerUrl(
				shared_prefs.getBoolean("apiDevServer", false)
		) + "/sync/geo";

		HttpPost httpPost = new HttpPost(apiUrl);
		for(Header header : ParseComServer.getAppParseComHeaders()) {
			httpPost.addHeader(header);
		}

		List<NameValuePair> pairs = new ArrayList<>();

		pairs.add(new BasicNameValuePair("username", boteId));
		pairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
		pairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
		// The timestamp is the device's current local time as year-month-day and 24-hour
		// hours:minutes:seconds.
		pairs.add(new BasicNameValuePair("created", DateTime.now().toString("YYYY-MM-dd HH:mm:ss")));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs));

			HttpResponse result;
			String response;

			result = httpClient.execute(httpPost);
			response = EntityUtils.toString(result.getEntity());

			// The parsed result is not kept; parsing only makes a non-JSON response raise an
			// exception, which, like network errors, is caught and printed.
			new JsonParser().parse(response);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public class LocalBinder extends Binder {
		/**
		 * Lets a client in the same process that binds to the service reach its instance.
		 */
		GPSTracker getService() {
			return GPSTracker.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
