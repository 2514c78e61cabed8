/*
 * Sync adapter that reports the device's last known position to the server. Each run of
 * onPerformSync first obtains an auth token for the account, then reads the last fix from GPS or,
 * when GPS is off, from the network provider. It passes that fix to makeUseOfNewLocation when
 * there is no earlier fix, no new fix, or different coordinates. makeUseOfNewLocation records the
 * fix in the location field and posts username, coordinates and a timestamp as a form to the
 * /sync/geo endpoint. The location field is the adapter's only memory of what was sent, and it
 * lasts only as long as this instance.
 */
package de.mibelix.mec.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.gson.JsonParser;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.sync.db.MecDbHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;

public class GeoAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "GeoSyncAdapter";
    private final AccountManager mAccountManager;
    private final MecDbHelper dbHelper;
    protected LocationManager locationManager;
    protected Context context;
    /**
     * Last fix handed to makeUseOfNewLocation; null until the first non-null fix, and set before
     * the post is attempted.
     */
    protected Location location;
    /**
     * Fix read in the current run; it is assigned only inside the provider checks, so it keeps its
     * previous value when neither provider is enabled.
     */
    protected Location newLocation;

    // flag for GPS status
    protected boolean isGPSEnabled = false;

    // flag for network status
    protected boolean isNetworkEnabled = false;


    /**
     * Caches the account manager, the database helper and the location service from the given
     * context for use on every sync run.
     */
    public GeoAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
        dbHelper = MecDbHelper.getInstance(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient provider, SyncResult syncResult) {

        try {
            // The token value is discarded, but the call must succeed: a cancellation or
            // AuthenticatorException here ends the run before any location is read. Passing true
            // lets the account manager notify the user when credentials are needed.
            mAccountManager.blockingGetAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // GPS is preferred; the network provider is asked only when GPS is disabled, so an
            // enabled GPS with no fix yields null even if the network provider has one.
            if(isGPSEnabled) {
                newLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                if(isNetworkEnabled) {
                    newLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            // location is null until the first post, so the first run always posts. The doubles
            // are compared exactly, so any change in either coordinate triggers a new post. A
            // missing fix goes to makeUseOfNewLocation, which skips it.
            if(location == null || newLocation == null || (location.getLongitude() != newLocation.getLongitude() || location.getLatitude() != newLocation.getLatitude())) {
                makeUseOfNewLocation(newLocation, account);
            }
        } catch (final OperationCanceledException e) {
            // A cancelled token request ends the run without touching the syncResult counters.
            e.printStackTrace();
        } catch (final IOException e) {
            // Counting the IOException marks the run as a soft error for the sync framework, which
            // may then retry it.
            syncResult.stats.numIoExceptions++;
            e.printStackTrace();
        } catch (final AuthenticatorException e) {
            // Counted separately from I/O errors, so the framework treats an auth failure as a
            // hard error rather than a retryable one.
            syncResult.stats.numAuthExceptions++;
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts the Location of the Driver to the Server
     */
    public void makeUseOfNewLocation(Location location, Account account) {
        // A run without a fix posts nothing and leaves the previously recorded location unchanged.
        if (location == null) {
            return;
        }
        AccountManager am = AccountManager.get(context);
        // Read from the account's user data under "username"; it is null if that key was never
        // stored.
        String username = am.getUserData(account, "username");
        // Recorded before the request, so a failed post still counts as sent, and the same
        // coordinates are not posted again until they change.
        this.location = location;
        SharedPreferences settings = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        HttpClient httpClient = new DefaultHttpClient();
        // The apiDevServer preference, false when unset, selects which base URL MecServerAccessor
        // returns.
        String url = MecServerAccessor.getBaseServerUrl(settings.getBoolean("apiDevServer", false)) + "/sync/geo";
        HttpPost httpPost = new HttpPost(url);
        // Every header returned by ParseComServer.getAppParseComHeaders is attached to the
        // request.
        for(Header header : ParseComServer.getAppParseComHeaders()) {
            httpPost.addHeader(header);
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(location.getLatitude())));
        nameValuePairs.add(new BasicNameValuePair("lng", String.valueOf(location.getLongitude())));
        // The device's current local time in the default zone, formatted by Joda-Time as
        // year-month-day hours:minutes:seconds.
        nameValuePairs.add(new BasicNameValuePair("created", DateTime.now().toString("YYYY-MM-dd HH:mm:ss")));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse httpResponse = httpClient.execute(httpPost);
            String response = EntityUtils.toString(httpResponse.getEntity());
            // The parsed tree is not kept; a body that is not JSON throws and lands in the catch
            // below, which only prints it and leaves syncResult unchanged.
            JsonParser p = new JsonParser();
            p.parse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
