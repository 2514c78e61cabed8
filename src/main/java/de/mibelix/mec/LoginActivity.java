/*
 * Runs the login screen that signs a courier into the app and into an Android account. A tap on
 * the login button first makes sure GET_ACCOUNTS is granted on API 23 and later, then checks that
 * both text fields are filled, then starts NetCheck, which probes the API base URL. Only when that
 * probe returns HTTP 200 does ProcessLogin call the sign-in service off the main thread and pack
 * the user's flags into an Intent. finishLogin then creates or updates the account, copies those
 * flags into the "mec_prefs" SharedPreferences, registers periodic syncs, reports login data and
 * ends the activity with RESULT_OK. onResume holds the user at a privacy-policy dialog until it is
 * accepted, and the static active flag keeps the async tasks from showing dialogs while the screen
 * is stopped.
 */
package de.mibelix.mec;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.auth.User;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.Notification;
import de.mibelix.mec.sync.MecServerAccessor;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.BoteStatus;
import de.mibelix.mec.utils.ThemeUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Plain Activity that plays the authenticator's login screen; its result reaches AccountManager
 * through mAccountAuthenticatorResponse and the caller through setResult.
 */
public class LoginActivity extends Activity {

    /**
     * Intent extra holding the account type; ProcessLogin copies it into the result so finishLogin
     * can build the Account.
     */
    public final static String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    /**
     * Intent extra for the auth token type; onCreate falls back to full access when it is absent.
     */
    public final static String ARG_AUTH_TYPE = "AUTH_TYPE";
    /**
     * Intent extra with an account name that onCreate pre-fills into the username field.
     */
    public final static String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    /**
     * When this extra is true, finishLogin creates the account and stores the token; otherwise it
     * only updates the password of an existing account.
     */
    public final static String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";
    /**
     * The presence of this key in the result Intent is what marks a failed login in
     * ProcessLogin.onPostExecute, even when its value is null.
     */
    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";
    /**
     * Carries the typed password from ProcessLogin to finishLogin, which stores it on the account
     * and, with remember me, in the preferences.
     */
    public static final String PARAM_USER_PASS = "USER_PASS";
    /**
     * Uses the runtime class name, so log lines read "<class>> ..." under the shared "mec" log
     * tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    Button btnLogin;
    Switch switchUserLocation;
    Switch switchRememberMe;
    Switch switchPush;
    Switch switchApiServer;
    EditText txtUsername;
    EditText txtPassword;
    /**
     * Keeps onResume from stacking a second privacy dialog, for example when the user comes back
     * from the browser that the dialog's policy button opened.
     */
    private boolean isPrivacyPolicyDialogOpen = false;
    private AccountManager mAccountManager;
    /**
     * Token type under which finishLogin stores the session token for a new account.
     */
    private String mAuthTokenType;
    TextView txtErrorMessage;
    /**
     * Shared by the button and by the remember-me auto-login in onCreate, so both paths run the
     * same permission and field checks.
     */
    View.OnClickListener loginHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Prüfen ob man die Kontaktprermission hat. Wenn nicht, dann Alertbox mit
            // Erklärung anzeigen und Nutzer nach Bestätigung um Systemdialog
            // bitten. Dann entscheidet er selbst ob er sie gibt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                // Explains the contacts permission first; the system prompt appears only after the
                // user taps next, and a grant is handled in onRequestPermissionsResult, which
                // clicks the button again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                alertDialog.setTitle(R.string.permission_explain_default_title);
                alertDialog.setMessage(R.string.permission_explain_contacts_message);
                alertDialog.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[] {Manifest.permission.GET_ACCOUNTS}, AppConstants.PERMISSION_GET_ACCOUNTS);
                    }
                });
                AlertDialog dialog = alertDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // Stops here so no login starts without the permission; the flow resumes only
                // through the permission callback.
                return;
            }

            // The fields are not trimmed, so a single space counts as filled. With username "" and
            // password "x" the first else branch shows the missing-courier toast; with both empty
            // the last branch asks for both.
            if (!txtUsername.getText().toString().equals("") && !txtPassword.getText().toString().equals("")) {
                NetAsync(v);
            } // EditText are empty
            else if (txtUsername.getText().toString().equals("") && !txtPassword.getText().toString().equals("")) {
                Toast error = Toast.makeText(getApplicationContext(), "Bote eingeben", Toast.LENGTH_LONG);
                error.setGravity(Gravity.TOP, 0, 0);
                error.show();
            } else if (txtPassword.getText().toString().equals("") && !txtUsername.getText().toString().equals("")) {
                Toast error = Toast.makeText(getApplicationContext(), "Passwort eingeben", Toast.LENGTH_LONG);
                error.setGravity(Gravity.TOP, 0, 0);
                error.show();
            } else {
                Toast error = Toast.makeText(getApplicationContext(), "Bote und Passwort eingeben", Toast.LENGTH_LONG);
                error.setGravity(Gravity.TOP, 0, 0);
                error.show();
            }
        }
    };
    /**
     * Non-null only when the starting Intent came from AccountManager with a response extra;
     * finishLogin reports the result bundle through it.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Set by setAccountAuthenticatorResult just before it is handed to the authenticator response.
     */
    private Bundle mResultBundle = null;
    /**
     * App Indexing client built in onCreate; onStart always runs after onCreate, so it is set
     * before connect is called here.
     */
    private GoogleApiClient client;

    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        // Marks the screen as visible for the async tasks, which show their progress dialogs only
        // while this is true.
        active = true;
        // The view action begun here is paired with the identical Action ended in onStop.
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Login Page", Uri.parse("http://host/path"), Uri.parse("android-app://de.mibelix.mec/http/host/path"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the indexing action before the client is disconnected below.
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Login Page", Uri.parse("http://host/path"), Uri.parse("android-app://de.mibelix.mec/http/host/path"));
        AppIndex.AppIndexApi.end(client, viewAction);
        active = false;
        client.disconnect();
    }

    /**
     * Stores the result bundle of the authenticator request.
     *
     * @param result the result bundle
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        // Only stores the bundle; finishLogin passes it to the authenticator response right after
        // calling this.
        mResultBundle = result;
    }

    /**
     * Static, so it belongs to the class rather than to one screen instance; NetCheck and
     * ProcessLogin read it before showing a dialog.
     */
    static boolean active;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The login reports to the server on the main thread. The authenticator's intents can open
        // this screen in a process where AppActivity never set this policy.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // Same preference file that finishLogin, the HTTP helpers and the privacy dialog read and
        // write.
        final SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // wenn theme = bw
        ThemeUtils.setcTheme((settings.getBoolean("themeBW", false) ? 1 : 0));
        // setcTheme receives 1 when themeBW is stored as true and 0 otherwise; both theme calls
        // run before setContentView inflates the layout.
        ThemeUtils.onLoginActivityCreateSetTheme(this);

        setContentView(R.layout.activity_login);

        switchUserLocation = (Switch) findViewById(R.id.switchUserLocation);
        switchRememberMe = (Switch) findViewById(R.id.switchRememberMe);
        switchPush = (Switch) findViewById(R.id.switchPush);

        txtUsername = (EditText) findViewById(R.id.txtUserName);
        txtPassword = (EditText) findViewById(R.id.txtUserPass);
        btnLogin = (Button) findViewById(R.id.btnLogin);

        txtErrorMessage = (TextView) findViewById(R.id.txtErrorMessage);

        // Click event on Sign in button
        btnLogin.setOnClickListener(loginHandler);

        // Account manager used by finishLogin to add the account or update it.
        mAccountManager = AccountManager.get(getBaseContext());
        // Null when the screen is opened directly rather than through AccountManager; finishLogin
        // then skips onResult.
        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        String accName = getIntent().getStringExtra(ARG_ACCOUNT_NAME);
        // Falls back to full access, so finishLogin always has a token type for setAuthToken.
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        if (mAuthTokenType == null)
            mAuthTokenType = AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS;

        // A name passed by the caller lands in the same field that txtUsername refers to.
        if (accName != null) {
            TextView accountName = (TextView) findViewById(R.id.txtUserName);
            accountName.setText(accName);
        }

        // Remember me = false ;)
        switchRememberMe.setChecked(false);

        // Prüfen ob GooglePlayServices vorhanden sind für Push
        Notification notification = new Notification(getApplicationContext(), "");
        // The Notification instance here only checks for Play Services; the push switch stays
        // disabled when the check fails, so switchPush.isChecked later is false.
        if (!notification.checkPlayServices())
            switchPush.setEnabled(false);
        else
            switchPush.setEnabled(true);

        // Probed once at startup; onRequestPermissionsResult probes again after a location
        // request.
        GPSLocation gps = new GPSLocation(getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();

        // With no location source, the switch is forced off and both geo preferences are committed
        // as false at once, before any login runs.
        if (!gps.canGetLocation()) {
            switchUserLocation.setChecked(false);
            editor.putBoolean("geo_status", false);
            editor.putBoolean("geo_tracking", false);
            editor.commit();
        }

        // Only the change to on matters. On API 23 and later a missing fine-location grant
        // triggers a request for both location permissions, and onRequestPermissionsResult turns
        // the switch back off if location is still unavailable.
        switchUserLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(LoginActivity.this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, AppConstants.PERMISSION_LOCATION);
                    }
                }
            }
        });

        // Runs on every creation, so every server URL built from apiDevServer on this screen
        // points at the non-dev server; the current version code is stored alongside.
        editor.putBoolean("apiDevServer", false);
        editor.putBoolean("apiDevLoginServer", false);
        editor.putInt("currentAppVersion", BuildConfig.VERSION_CODE);
        // Commits both this batch and nothing else; the earlier geo edits were already committed
        // above.
        editor.commit();

        // Client für die App Indexing API
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // In the black-and-white theme the logo is looked up by name and the switches and button
        // are recolored to match.
        if (settings.getBoolean("themeBW", false)) {
            ((ImageView) findViewById(R.id.imgBackButton)).setImageResource(getResources().getIdentifier("logo_bw", "drawable", getPackageName()));
            switchRememberMe.setTextColor(Color.BLACK);
            switchUserLocation.setTextColor(Color.BLACK);
            switchPush.setTextColor(Color.BLACK);
            btnLogin.setBackgroundResource(R.drawable.btn_gray);
        }

        // Prüfen ob remember me gewählt wurde
        if (settings.getBoolean("rememberMe", false)) {
            // Restores the stored credentials so the simulated click below can log in without
            // typing.
            txtUsername.setText(settings.getString("rememberName", ""));
            txtPassword.setText(settings.getString("rememberPw", ""));

            // wir können so tun als ob der nutzer rememberMe gecheckt hat
            switchRememberMe.setChecked(true);

            // callOnClick() gibt es erst ab API 15, deswegen so.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Starts the full login flow from onCreate, including the GET_ACCOUNTS check and
                // the NetCheck task.
                btnLogin.callOnClick();
            } else {
                loginHandler.onClick(btnLogin);
            }

            // Focus löschen damit die Password Suggestions nicht erscheinen wegen
            // automatischem Focus auf txtPassword
            View v = getCurrentFocus();
            // getCurrentFocus can be null, so the keyboard is hidden only when a view actually has
            // focus.
            if (v != null) {
                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * The view argument is ignored; a new NetCheck is created per call because an AsyncTask
     * instance can execute only once.
     */
    public void NetAsync(View view) {
        new NetCheck().execute();
    }

    /**
     * Called with the result of the ProcessLogin task. Creates the account or updates its password,
     * stores the user settings, sets up the syncs and sets the AccountAuthenticatorResult.
     *
     * @param intent the intent returned from the ProcessLogin AsyncTask
     */
    private void finishLogin(Intent intent) {
        // The typed username doubles as the account name.
        String username = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME); // accountName === username
        String password = intent.getStringExtra(PARAM_USER_PASS);
        // The type comes from ARG_ACCOUNT_TYPE of the starting Intent, passed through
        // ProcessLogin's result bundle.
        final Account account = new Account(username, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
        // Read from this activity's own starting Intent, not from the result Intent.
        if (getIntent().getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false)) {
            Log.d("mec", TAG + "> finishLogin > addAccountExplicitly");
            String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
            String authtokenType = mAuthTokenType;

            // Creating the account on the device and setting the auth token we got
            // (Not setting the auth token will cause another call to the server to authenticate the user)
            mAccountManager.addAccountExplicitly(account, password, intent.getBundleExtra(AccountManager.KEY_USERDATA));
            mAccountManager.setAuthToken(account, authtokenType, authtoken);
        } else {
            Log.d("mec", TAG + "> finishLogin > setPassword");
            // Existing accounts only get the new password; no auth token is stored in this branch.
            mAccountManager.setPassword(account, password);
        }
        // Every login, for a new or an existing account, resets the three lastSync entries to "0"
        // and refreshes the user data below from the sign-in result.
        mAccountManager.setUserData(account, "lastSync", "0");
        mAccountManager.setUserData(account, "lastSyncOffer", "0");
        mAccountManager.setUserData(account, "lastSyncRollkarte", "0");
        mAccountManager.setUserData(account, "id", intent.getStringExtra("id"));
        mAccountManager.setUserData(account, "name", intent.getStringExtra("name"));
        mAccountManager.setUserData(account, "username", intent.getStringExtra("username"));
        mAccountManager.setUserData(account, "mandantName", intent.getStringExtra("mandantName"));


        // Nutzereinstellungen & remember me Preferences setzen
        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        // Gson writes the Account object's fields into the preferences as JSON.
        editor.putString("accountJson", (new Gson()).toJson(account));
        // The default values apply only when an extra is missing; on a successful sign-in
        // ProcessLogin puts every one of these keys.
        editor.putBoolean("notices", intent.getBooleanExtra("notices", true));
        editor.putBoolean("showrgposkk", intent.getBooleanExtra("showrgposkk", true));
        editor.putBoolean("showrgposkk_sum", intent.getBooleanExtra("showrgposkk_sum", true));
        editor.putBoolean("showoffer", intent.getBooleanExtra("showoffer", true));
        editor.putInt("editstatusdate", intent.getIntExtra("editstatusdate", 0));
        editor.putBoolean("showoffertimeout", intent.getBooleanExtra("showoffertimeout", true));
        editor.putBoolean("showpusigning", intent.getBooleanExtra("showpusigning", true));
        editor.putBoolean("showsigning", intent.getBooleanExtra("showsigning", true));
        editor.putBoolean("showbatchstatus", intent.getBooleanExtra("showbatchstatus", true));
        editor.putBoolean("showeditscheck", intent.getBooleanExtra("showeditscheck", true));
        editor.putBoolean("showordertransfer", intent.getBooleanExtra("showordertransfer", false));
        editor.putBoolean("simple_order_transfer", intent.getBooleanExtra("simple_order_transfer", false));
        editor.putBoolean("display_no_price", intent.getBooleanExtra("display_no_price", false));
        editor.putBoolean("courier_time_tracking", intent.getBooleanExtra("courier_time_tracking", false));
        editor.putBoolean("pu_scan_dispo", intent.getBooleanExtra("pu_scan_dispo", false));
        editor.putBoolean("address_scan_status", intent.getBooleanExtra("address_scan_status", false));
        editor.putString("status_config", intent.getStringExtra("status_config"));
        editor.putBoolean("push", intent.getBooleanExtra("push", true));
        editor.putBoolean("dispo_map", intent.getBooleanExtra("dispo_map", false));
        // geo_status follows the switch alone, while geo_tracking also needs dispo_map: switch on
        // with dispo_map false stores true and false.
        editor.putBoolean("geo_status", switchUserLocation.isChecked());
        editor.putBoolean("geo_tracking", switchUserLocation.isChecked() && intent.getBooleanExtra("dispo_map", false));
        editor.putBoolean("show_stop_districts", intent.getBooleanExtra("show_stop_districts", false));
        // Defaults to 7 days when the extra is absent.
        editor.putInt("past_sync_days", intent.getIntExtra("past_sync_days", 7));

        // The stored name and password feed the auto-login in onCreate; when unchecked, putString
        // with null removes both keys.
        if (switchRememberMe.isChecked()) {
            editor.putBoolean("rememberMe", true);
            editor.putString("rememberName", username);
            editor.putString("rememberPw", password);
        } else {
            editor.putBoolean("rememberMe", false);
            editor.putString("rememberName", null);
            editor.putString("rememberPw", null);
        }
        // Marks the session as logged in for the rest of the app.
        editor.putBoolean("isLoggedIn", true);
        // Synchronous commit, so the settings.getBoolean read further down already sees the new
        // courier_time_tracking value.
        editor.commit();

        // Timer für Autosync am Account starten -> 1 h
        ContentResolver.setIsSyncable(account, "de.mibelix.mec.provider.order", 1);
        // The extras bundle is empty (3 is only its initial capacity); the order sync period is
        // 3600 seconds, one hour.
        Bundle extras = new Bundle(3);
        ContentResolver.addPeriodicSync(account, "de.mibelix.mec.provider.order", extras, 3600);
        ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.order", true);

        // Status sync every 300 seconds, five minutes.
        ContentResolver.setIsSyncable(account, "de.mibelix.mec.provider.status", 1);
        Bundle statusExtras = new Bundle(3);
        ContentResolver.addPeriodicSync(account, "de.mibelix.mec.provider.status", statusExtras, 300);
        ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.status", true);

        // Offer sync every 300 seconds as well.
        ContentResolver.setIsSyncable(account, "de.mibelix.mec.provider.offer", 1);
        Bundle offerExtras = new Bundle(3);
        ContentResolver.addPeriodicSync(account, "de.mibelix.mec.provider.offer", offerExtras, 300);
        ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.offer", true);

        ContentResolver.setIsSyncable(account, "de.mibelix.mec.provider.offer", 1);
        Bundle rkExtras = new Bundle(3);
        // Rollkarte sync every 300 seconds; it is marked syncable after the periodic sync is
        // added.
        ContentResolver.addPeriodicSync(account, "de.mibelix.mec.provider.rollkarte", rkExtras, 300);
        ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.rollkarte", true);
        ContentResolver.setIsSyncable(account, "de.mibelix.mec.provider.rollkarte", 1);

        // The geo periodic sync is registered for every login, but automatic geo sync is switched
        // on only when the location switch is checked.
        Bundle geoExtras = new Bundle(3);
        ContentResolver.addPeriodicSync(account, "de.mibelix.mec.provider.geo", geoExtras, 300);
        // Push is registered or unregistered under the username, following the switch, which stays
        // off when Play Services are missing.
        if (switchPush.isChecked()) {
            de.mibelix.mec.helper.Notification notificationNew = new Notification(getApplicationContext(), username);
            notificationNew.enableNotification();
        } else {
            de.mibelix.mec.helper.Notification notification = new Notification(getApplicationContext(), username);
            notification.disableNotification();
        }

        // With location enabled, the GPSTracker service is started alongside the geo sync.
        if (switchUserLocation.isChecked()) {
            ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", true);
            Intent mGPSServiceIntent = new Intent(this, GPSTracker.class);
            startService(mGPSServiceIntent);
        }


        // The login report runs on the main thread, which the StrictMode policy in onCreate
        // permits; a missing package entry is only logged and the login still completes.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Date d = new Date();
            Timestamp timestamp = new Timestamp(d.getTime());
            sendLoginData(pInfo.versionName, timestamp);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The result Intent's extras become the authenticator result and the activity result
        // alike.
        setAccountAuthenticatorResult(intent.getExtras());
        if (mAccountAuthenticatorResponse != null)
            mAccountAuthenticatorResponse.onResult(mResultBundle);
        setResult(RESULT_OK, intent);

        // Wenn der Nutzer auf Zeiterfassung ist, dann Events synchronisieren.
        if (settings.getBoolean("courier_time_tracking", false)) {
            getCourierTimeTracking();
        }

        // Closes the screen whether or not the login report or the time-tracking fetch succeeded.
        finish();
    }

    /**
     * Posts username, app version, login time, Android release and device name to the server's
     * /sync/loginData path; the response is not read and any failure is only logged.
     */
    private void sendLoginData(String version, Timestamp lastLogin) {
        // The account is looked up again rather than passed in, and the method returns quietly
        // when none is found.
        Account account = AccountsHelper.getAccount(getBaseContext());
        if (account == null)
            return;
        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        AccountManager am = AccountManager.get(getBaseContext());
        // Reads the "username" user data that finishLogin stored just before calling this.
        String username = am.getUserData(account, "username");
        DefaultHttpClient httpClient = new DefaultHttpClient();


        // apiDevServer was forced to false in onCreate, so this is the non-dev base URL.
        String url = MecServerAccessor.getBaseServerUrl(settings.getBoolean("apiDevServer", false)) + "/sync/loginData";
        HttpPost httpPost = new HttpPost(url);

        // Each request carries the app's fixed headers from ParseComServer.
        for (Header header : ParseComServer.getAppParseComHeaders())
            httpPost.addHeader(header);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("version", version));
        // Concatenation uses Timestamp.toString, giving the JDBC escape form yyyy-mm-dd
        // hh:mm:ss.fffffffff.
        nameValuePairs.add(new BasicNameValuePair("lastLogin", "" + lastLogin));
        nameValuePairs.add(new BasicNameValuePair("android_version", "" + Build.VERSION.RELEASE));
        nameValuePairs.add(new BasicNameValuePair("device", "" + getDeviceName()));
        try {
            // No charset is passed here, unlike getCourierTimeTracking, which encodes its form as
            // UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            httpClient.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the courier's time-tracking events and replaces the local BoteStatus table with
     * them; like sendLoginData it runs on the main thread and only logs failures.
     */
    private void getCourierTimeTracking() {
        Account account = AccountsHelper.getAccount(getBaseContext());
        if (account == null)
            return;
        MecDbHelper db = MecDbHelper.getInstance(this);
        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        AccountManager am = AccountManager.get(getBaseContext());
        String username = am.getUserData(account, "username");
        // A fresh client per call; nothing is shared with sendLoginData.
        DefaultHttpClient httpClient = new DefaultHttpClient();


        String url = MecServerAccessor.getBaseServerUrl(settings.getBoolean("apiDevServer", false)) + "/sync/getCourierTimeTracking";
        HttpPost httpPost = new HttpPost(url);

        for (Header header : ParseComServer.getAppParseComHeaders())
            httpPost.addHeader(header);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            // The body is read before the status check so that a non-200 answer can be logged; in
            // that case the database is left untouched.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Log.d("mec", result);
                return;
            }
            JsonParser parser = new JsonParser();
            JsonElement jsonTree = parser.parse(result);
            // Local data changes only for a JSON object whose "success" is true; a missing
            // "success" throws and lands in the catch below.
            if (jsonTree.isJsonObject()) {
                JsonObject dataobj = jsonTree.getAsJsonObject();
                if (dataobj.get("success").getAsBoolean()) {
                    // The table is cleared before the items are parsed, so a missing or null field
                    // in any item throws and leaves only the items inserted before it.
                    db.clearBoteStatus();
                    JsonArray packagelist = dataobj.getAsJsonArray("items");
                    for (int i = 0; i < packagelist.size(); i++) {
                        JsonObject obj = packagelist.get(i).getAsJsonObject();
                        BoteStatus boteStatus = new BoteStatus();
                        boteStatus.setBote(obj.get("oovbote").getAsString());
                        // The server sends seconds and BoteStatus keeps milliseconds: 90 becomes
                        // 90000.
                        boteStatus.setTime(obj.get("tstamp").getAsLong() * 1000);
                        boteStatus.setText(obj.get("statustext").getAsString());
                        boteStatus.setCode(obj.get("statuscode").getAsString());
                        boteStatus.setPlz(obj.get("plz").getAsString());
                        boteStatus.setLatitude(obj.get("latitude").getAsString());
                        boteStatus.setLongitude(obj.get("longitude").getAsString());
                        // Sync 0 marks each imported row the same way; only rows not already
                        // present, as judged by checkBoteStatusExists, are added.
                        boteStatus.setSync(0);
                        if (!db.checkBoteStatusExists(boteStatus)) {
                            db.addBoteStatus(boteStatus);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Avoids repeating the maker, e.g. manufacturer "acme" with model "acme X1" gives "Acme X1",
     * while model "Z5" gives "Acme Z5". startsWith is case-sensitive, so "Acme" and "acme X1"
     * would give "Acme acme X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    @SuppressLint("DefaultLocale")
    private String capitalize(String s) {
        // Null or empty input gives "", so the device field is never the text "null" for a missing
        // value.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // Only the first character changes; "x1" becomes "X1", and a string already starting in
        // upper case is returned as it is.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        // Shows the dialog on each resume until acceptance is stored, but never while one is
        // already open.
        if (!settings.getBoolean("privacyPolicyAccepted", false) && !isPrivacyPolicyDialogOpen) {
            isPrivacyPolicyDialogOpen = true;
            showAcceptPrivacyPoliceDialog();
        }
        return;
    }

    /**
     * Blocking privacy dialog: it cannot be canceled by back or by touching outside, so the user
     * must either accept or leave the app.
     */
    private void showAcceptPrivacyPoliceDialog(){

        // erstelle ein AlertBox mit der Frage, ob die Datenschutzbestimmungen akzeptiert werden wollen
        AlertDialog.Builder aBox = new AlertDialog.Builder(this);
        aBox.setTitle(R.string.dialog_accept_data_protection_title);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_accept_data_protection, null);

        // fügt auf der AlertBox einen Button ein, welcher ein URL zu den Datenschutzbestimmungen öffnet
        final Button buttonPrivacyPolicy = (Button) layout.findViewById(R.id.btnPrivacyPolicy);
        // Opens the policy URL from the string resources in a browser while the dialog stays open
        // behind it.
        buttonPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // öffne die Datenschutzbestimmungen im Browser
                String url = getResources().getString(R.string.imprint_privacy_policy_url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
        });

        final SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        aBox.setView(layout);

        // Accepting stores the flag, so later onResume calls skip the dialog.
        aBox.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                //speichert, dass die Datenschutzbestimmungen akzeptiert wurden
                SharedPreferences.Editor editorSettings = settings.edit();
                editorSettings.putBoolean("privacyPolicyAccepted", true);
                editorSettings.commit();
                isPrivacyPolicyDialogOpen = false;
                dialog.dismiss();
            }
        });
        // Rejecting closes every activity of this task, so the app cannot be used without
        // acceptance.
        aBox.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                isPrivacyPolicyDialogOpen = false;

                // für Android Version älter als JELLY_BEAN
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    ActivityCompat.finishAffinity(LoginActivity.this);
                } else {
                    LoginActivity.this.finishAffinity();
                }
            }
        });

        // setCancelable(false) also stops the back key from dismissing the dialog.
        AlertDialog dialog = aBox.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Button backgrounds are set only after show, because an AlertDialog's buttons are not
        // available before that.
        if(settings.getBoolean("themeBW", false)){
            Button btnPositiv = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositiv.setBackgroundResource(R.drawable.btn_white);
            Button btnNegativ = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegativ.setBackgroundResource(R.drawable.btn_gray);
        } else {
            Button btnPositiv = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btnPositiv.setBackgroundResource(R.drawable.btn_green);
            Button btnNegativ = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNegativ.setBackgroundResource(R.drawable.btn_red);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case AppConstants.PERMISSION_GET_ACCOUNTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    btnLogin.callOnClick();
                }
                break;
            case AppConstants.PERMISSION_LOCATION:
                // Runs whatever the grant result, re-probing location and unchecking the switch if
                // location is still unavailable.
                GPSLocation gps = new GPSLocation(getApplicationContext());
                if (!gps.canGetLocation())
                    switchUserLocation.setChecked(false);
        }
    }

    // überschreibt die onBackPressed Methode, um die Interaktion dessen zu verhindern
    @Override
    public void onBackPressed() {
    }


    /**
     * First stage of the login: probes the server and starts ProcessLogin only when it answers
     * with HTTP 200.
     */
    private class NetCheck extends AsyncTask<String, String, Boolean> {
        /**
         * Holds the connecting dialog first and, on failure, the separate not-available dialog.
         */
        private ProgressDialog nDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            nDialog = new ProgressDialog(LoginActivity.this);
            nDialog.setTitle("Netzwerk");
            nDialog.setMessage("Verbindungsversuch..");
            nDialog.setIndeterminate(false);
            // The dialog can be canceled, but canceling does not stop the probe itself.
            nDialog.setCancelable(true);
            nDialog.show();
        }

        /**
         * Checks the device's network state and whether the API server answers with HTTP 200.
         */
        @Override
        protected Boolean doInBackground(String... args) {

            // No active connected network means false right away, without any request being made.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                try {
                    SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                    URL url = new URL(MecServerAccessor.getBaseServerUrl(settings.getBoolean("apiDevServer", false)));
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    // Only the connect phase is limited to 3000 ms; any other status code than
                    // 200, such as 301 or 500, also returns false.
                    urlc.setConnectTimeout(3000);
                    urlc.connect();

                    if (urlc.getResponseCode() == 200) {
                        return true;
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Reached whenever the probe did not return 200, including after any exception.
            return false;

        }

        @Override
        protected void onPostExecute(Boolean serverReachable) {
            // Dismissing can throw once the activity's window is gone, so errors are only logged
            // and the field is always nulled.
            try {
                if (nDialog != null) {
                    if (nDialog.isShowing()) {
                        nDialog.dismiss();
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                nDialog = null;
            }

            // Server erreichbar: Login starten
            if (serverReachable == true) {
                // Reached only after a 200 answer; ProcessLogin then reads the fields and signs
                // in.
                new ProcessLogin().execute();
            } else {
                // On failure a new cancelable dialog tells the user the network is unavailable; it
                // is shown only while the screen is active.
                nDialog = new ProgressDialog(LoginActivity.this);
                nDialog.setTitle("Netzwerk");
                nDialog.setMessage("Nicht verfügbar..");
                nDialog.setIndeterminate(false);
                nDialog.setCancelable(true);
                if (LoginActivity.active)
                    nDialog.show();
            }
        }
    }


    /**
     * Second stage of the login: signs in on a background thread and returns an Intent that holds
     * either every user setting or KEY_ERROR_MESSAGE.
     */
    private class ProcessLogin extends AsyncTask<String, Void, Intent> {

        private ProgressDialog pDialog;
        /**
         * Copied from the fields on the UI thread in onPreExecute, so doInBackground never touches
         * views.
         */
        String password;
        String username;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same view IDs as in onCreate, so these are the same widgets.
            txtUsername = (EditText) findViewById(R.id.txtUserName);
            txtPassword = (EditText) findViewById(R.id.txtUserPass);

            username = txtUsername.getText().toString();
            password = txtPassword.getText().toString();

            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setTitle("Contacting Servers");
            pDialog.setMessage("Logging in ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            // Shown only while the screen is active; a BadTokenException from a window that is
            // already gone is only logged.
            if (LoginActivity.active)
                try {
                    pDialog.show();
                } catch (WindowManager.BadTokenException e){
                    e.printStackTrace();
                }
        }

        @Override
        protected Intent doInBackground(String... args) {
            Log.d("mec", TAG + "> Started authenticating");

            Bundle data = new Bundle();
            // Null when the screen was not opened with ARG_ACCOUNT_TYPE; the value then reaches
            // new Account in finishLogin.
            final String accountType = getIntent().getStringExtra(ARG_ACCOUNT_TYPE); // holt sich den Accounttyp aus dem Intent

            try {
                // Any exception from the sign-in ends up as an error message in the result instead
                // of escaping the task.
                User user = AccountGeneral.sServerAuthenticate.userSignIn(username, password, getApplicationContext());
                // On success every user flag is copied into the bundle, and finishLogin later
                // stores each one in the preferences.
                if (user.getSuccess()) {
                    data.putString(AccountManager.KEY_ACCOUNT_NAME, username);
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    data.putString(AccountManager.KEY_AUTHTOKEN, user.getSessionToken());
                    data.putString("id", user.getObjectId());
                    data.putString("name", user.getName());
                    data.putString("username", user.getUsername());
                    data.putString("mandantName", user.getMandant_name());
                    data.putBoolean("notices", user.getNotices());
                    data.putBoolean("showrgposkk", user.getShowrgposkk());
                    data.putBoolean("showrgposkk_sum", user.getShowrgposkk_sum());
                    data.putBoolean("showoffer", user.getShowoffer());
                    data.putInt("editstatusdate", user.getEditstatusdate());
                    data.putBoolean("showoffertimeout", user.getShowoffertimeout());
                    data.putBoolean("showpusigning", user.getShowpusigning());
                    data.putBoolean("showsigning", user.getShowsigning());
                    data.putBoolean("showbatchstatus", user.getShowbatchstatus());
                    data.putBoolean("showeditscheck", user.getShoweditscheck());
                    data.putBoolean("showordertransfer", user.getShowordertransfer());
                    data.putBoolean("simple_order_transfer", user.getSimple_order_transfer());
                    data.putBoolean("display_no_price", user.getDisplay_no_price());
                    data.putBoolean("courier_time_tracking", user.getCourier_time_tracking());
                    data.putBoolean("pu_scan_dispo", user.getPu_scan_dispo());
                    data.putBoolean("address_scan_status", user.getAddress_scan_status());
                    data.putString("status_config", user.getStatus_config());
                    data.putBoolean("push", user.getPush());
                    data.putBoolean("dispo_map", user.getDispo_map());
                    data.putBoolean("show_stop_districts", user.getShow_stop_districts());
                    data.putInt("past_sync_days", user.getPast_sync_days());
                    data.putString(PARAM_USER_PASS, password);
                } else {
                    // A sign-in that fails without an exception gets a fixed message for wrong
                    // credentials.
                    data.putString(KEY_ERROR_MESSAGE, "Benutzerdaten falsch");
                }
            } catch (Exception e) {
                // getMessage may be null; the key is still present, so onPostExecute still treats
                // the login as failed.
                data.putString(KEY_ERROR_MESSAGE, e.getMessage());
            }

            final Intent res = new Intent();
            res.putExtras(data);
            return res;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            try {
                // Dismissed first so the progress dialog does not stay over the toast or over the
                // finishing activity.
                pDialog.hide();
                pDialog.dismiss();
                // Errors only show a toast and leave the screen open for another try; otherwise
                // finishLogin runs inside this try, so an IllegalArgumentException thrown there is
                // caught and logged below.
                if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
                    Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
                } else
                    finishLogin(intent);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
}
