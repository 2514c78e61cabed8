package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.Switch;
import android.widget.TabHost;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.messaging.RemoteMessage;

import de.mibelix.mec.auth.AuthenticatorService;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.sync.MecServerAccessor;

public class LoginAndBackgroundTest extends AppTestBase {

    @Test
    public void loginRefusesWrongCredentialsAndAnUnreachableServer() throws Exception {
        // Only the login screen is needed here, so the AppActivity controller is not kept.
        LoginActivity login = startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        typeLogin(login, "mec-101", "falsch");
        waitUntil(() -> "Benutzerdaten falsch".equals(ShadowToast.getTextOfLatestToast()));

        // Binding port 0 takes a free port. Closing the socket at the end of the try leaves that
        // port with no listener, so the next login's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            MecServerAccessor.MEC_SERVER_URL_PROD = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // Correct credentials now fail only because the server cannot be reached. Only the PROD
        // URL was moved, so this step relies on the app using that URL.
        typeLogin(login, "mec-101", "kurier101");
        waitUntil(() -> showsDialog("Nicht verfügbar.."));
        // No account is added, and the login screen stays open for another try.
        assertNull(account());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rememberMeStoresTheLoginAndLogsInByItselfAtTheNextStart() {
        // Remember-me on, so name and password are written to the preferences as typed.
        loginWith(R.id.switchRememberMe);
        assertEquals("mec-101", prefs().getString("rememberName", null));
        assertEquals("kurier101", prefs().getString("rememberPw", null));

        // The theme switch's restart keeps the courier logged in.
        ActivityController<AppActivity> app1 = Robolectric.buildActivity(AppActivity.class).setup();
        openMenu(app1.get());
        view(app1.get(), R.id.btnOpenSettings).performClick();
        view(app1.get(), R.id.switchTheme).performClick();
        // The theme switch finishes the activity and starts it again, as
        // ThemeUtils.changeToAppTheme does. The next started intent is therefore the new
        // AppActivity.
        ActivityController<AppActivity> app2 = Robolectric.buildActivity(AppActivity.class, shadowOf(app1.get()).getNextStartedActivity()).setup();
        // The old instance is destroyed only after the new one exists. The asserts below check
        // that this destroy did not log the courier out.
        app1.pause().stop().destroy();
        // The default here is true, so the assert passes only if noLogout was actually stored as
        // false.
        assertFalse(prefs().getBoolean("noLogout", true));
        // The default is false, so isLoggedIn must have been stored as true.
        assertTrue(prefs().getBoolean("isLoggedIn", false));
        assertTrue(top(app2.get()) instanceof ListFragment);

        // Closing the app logs out; the next start logs in without typing.
        app2.get().finish();
        app2.pause().stop().destroy();
        // Logout on close finishes asynchronously. The true default means the wait ends only once
        // isLoggedIn has been written false and the account is gone.
        waitUntil(() -> account() == null && !prefs().getBoolean("isLoggedIn", true));
        // Nothing is typed: the stored rememberName and rememberPw alone must complete the login.
        LoginActivity login = startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        waitUntil(login::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(account());
    }

    @Test
    public void privacyPolicyAcceptIsStoredAndRejectClosesTheApp() {
        // AppTestBase stores the acceptance before each test. Removing it makes the prompt show
        // again.
        prefs().edit().remove("privacyPolicyAccepted").commit();
        startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("privacyPolicyAccepted", false));
        // Counts the dialogs shown so far. The second start, with acceptance stored, must add
        // none.
        int shown = ShadowDialog.getShownDialogs().size();
        startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        prefs().edit().remove("privacyPolicyAccepted").commit();
        LoginActivity login = startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        // Rejecting closes the login screen, and the false default shows the flag was never
        // written.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        assertFalse(prefs().getBoolean("privacyPolicyAccepted", false));
    }

    @Test
    public void addingAnAccountOpensTheLoginWhichAnswersTheCallerAndCachesTheToken() throws Exception {
        // Binding with the authenticator action yields the authenticator's binder, which the test
        // calls as AccountManager would.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(AuthenticatorService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Collects every callback in order. An error is recorded as null, so the indices 0, 1 and
        // 2 used below still line up.
        List<Bundle> answers = new ArrayList<Bundle>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { answers.add(value); }
            public void onRequestContinued() { }
            public void onError(int errorCode, String errorMessage) { answers.add(null); }
        };
        // AccountManager calls from the system, which holds ACCOUNT_MANAGER.
        shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
        // The binder calls below look as if they come from the system UID until the reset.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        authenticator.addAccount(response, "de.mibelix.mec", "Full access", null, new Bundle());
        // The first answer carries no account yet, only the intent that opens LoginActivity.
        Intent intent = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        typeLogin(login, "mec-101", "kurier101");
        waitUntil(login::isFinishing);
        // The second answer arrives when the login finishes and names the new account.
        assertEquals("mec-101", answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("de.mibelix.mec", answers.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));

        // The token is served from the cache, with the server gone.
        server.stop();
        authenticator.getAuthToken(response, account(), "Full access", new Bundle());
        // Restores the calling UID so that later binder calls in the test run are not treated as
        // system calls.
        ShadowBinder.reset();
        assertEquals(server.sessionToken("mec-101"), answers.get(2).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void gpsStartedAtLoginPostsEachFixAndStopsAtLogout() {
        // The location switch at login turns geo tracking on and starts the tracker service.
        AppActivity activity = loginWith(R.id.switchUserLocation);
        assertTrue(prefs().getBoolean("geo_status", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), started.getComponent().getClassName());

        // The tracker is created from the same intent the app started, so it gets the same extras.
        ServiceController<GPSTracker> gps = Robolectric.buildService(GPSTracker.class, started).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Robolectric delivers the fix to the listeners the tracker registered in onCreate.
        locations.simulateLocation(fix);
        waitUntil(() -> server.lastGeo("mec-101") != null);
        assertEquals("52.52", server.lastGeo("mec-101").get("lat").getAsString());
        assertEquals("13.405", server.lastGeo("mec-101").get("lng").getAsString());

        openMenu(activity);
        // Logging out must stop the tracker service the login started.
        view(activity, R.id.btnLogout).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        gps.destroy();
        // Destroying the tracker must leave no location listener registered.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withCoarseLocationOnlyTheNetworkFixIsReadAndPostedOffTheMainThread() throws Exception {
        // No switches here, so the tracker is started by hand below, not by the login.
        loginWith();
        // As after the courier set the app to approximate location and the system restarted the tracker alone.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is enabled and holds a last known fix. With only coarse permission,
        // GPSLocation must read this fix instead of GPS.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // A delta of 0 asks for exactly 52.52, the value set on the fix.
        assertEquals(52.52, new GPSLocation(app).getLatitude(), 0);

        // Built without a start intent, like a service the system restarts on its own.
        ServiceController<GPSTracker> gps = Robolectric.buildService(GPSTracker.class).create();
        locations.simulateLocation(fix);
        // The main looper is not run here, so the fix must reach the server from another thread.
        for (long end = System.currentTimeMillis() + 15000; server.lastGeo("mec-101") == null; Thread.sleep(10))
            assertTrue("timed out", System.currentTimeMillis() < end);
        // Only the longitude is checked once the post has arrived from the other thread.
        assertEquals("13.405", server.lastGeo("mec-101").get("lng").getAsString());
        gps.destroy();
    }

    @Test
    public void theLoginLocationSwitchAsksForLocationAndTurnsOffWithout() {
        // Both location permissions are denied, so the switch has to ask for them.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginActivity login = startAtLogin(Robolectric.buildActivity(AppActivity.class).setup());
        Switch location = (Switch) login.findViewById(R.id.switchUserLocation);
        location.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The switch asks with request code 6, and the denial below is answered with the same
        // code.
        assertEquals(6, request.requestCode);
        login.onRequestPermissionsResult(6, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the denial the switch turns itself back off.
        assertFalse(location.isChecked());

        typeLogin(login, "mec-101", "kurier101");
        waitUntil(login::isFinishing);
        // The true default means geo_status must have been stored as false.
        assertFalse(prefs().getBoolean("geo_status", true));
        // With geo off, the login starts no tracker service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theSettingsLocationSwitchStartsAndStopsGps() {
        AppActivity activity = loginWith();
        openMenu(activity);
        view(activity, R.id.btnOpenSettings).performClick();
        // The first tap turns geo on and starts the tracker. The second tap stops it again.
        view(activity, R.id.switchGeoStatus).performClick();
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        view(activity, R.id.switchGeoStatus).performClick();
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aNewPushTokenIsStoredAndRegisteredAtLoginWithPushOn() {
        // The token is stored before any login, so only a later login can register it.
        Robolectric.buildService(FcmService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", prefs().getString("deviceToken", null));
        loginWith(R.id.switchPush);
        waitUntil(() -> server.pushDevices("mec-101").contains("fcm-token-1"));
    }

    @Test
    public void aPushMessageNotifiesOpensTheOrderAndSyncsAtMostOnceAMinute() throws Exception {
        loginWith();
        // Orders are synced first, so the local database holds the orders the messages name.
        sync(de.mibelix.mec.sync.OrderService.class, "de.mibelix.mec.provider.order");
        FcmService fcm = Robolectric.buildService(FcmService.class).create().get();
        // Two messages, with ids 7 and 8, arrive within the same minute.
        fcm.onMessageReceived(message("7", "Neuer Auftrag", "Auftrag 100001 wurde geändert"));
        fcm.onMessageReceived(message("8", "Neuer Auftrag", "Auftrag 100004 wurde geändert"));

        // The notification is posted under the message's id, 7.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("bamboo_mec_notifications", notification.getChannelId());
        // Two messages lead to one order sync request and one offer sync request, because the
        // second falls within the minute limit.
        assertEquals(1, ShadowContentResolver.getStatus(null, "de.mibelix.mec.provider.order").syncRequests);
        assertEquals(1, ShadowContentResolver.getStatus(null, "de.mibelix.mec.provider.offer").syncRequests);
        assertTrue(ShadowContentResolver.getStatus(null, "de.mibelix.mec.provider.order").syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));
        // lastNoticeSync holds seconds. Setting it 61 seconds back puts the next message past the
        // one-minute limit, so order sync requests rise from 1 to 2.
        prefs().edit().putLong("lastNoticeSync", System.currentTimeMillis() / 1000 - 61).commit();
        fcm.onMessageReceived(message("9", "Neuer Auftrag", "Auftrag 100002 wurde geändert"));
        assertEquals(2, ShadowContentResolver.getStatus(null, "de.mibelix.mec.provider.order").syncRequests);

        // The notification's intent starts AppActivity, which opens the detail screen of the order
        // from message 7.
        notification.contentIntent.send();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(DetailFragment.class, top(activity).getClass());
        assertEquals("o-100001", top(activity).getArguments().getString("uuid"));

        // A recreated service counts its request codes from 0 again; its notification still opens its own order.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(message("10", "Neuer Auftrag", "Auftrag 100004 wurde geändert"));
        // Notification 10, posted by the recreated service, must still open order 100004 and not
        // an earlier one.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10).contentIntent.send();
        activity = Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("o-100004", top(activity).getArguments().getString("uuid"));
    }

    /** Starts the app and logs mec-101 in through the login screen, with the given switches turned on. */
    private AppActivity loginWith(int... switches) {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        // Only peeks, so the request stays in place for startAtLogin, which takes it.
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        LoginActivity login = startAtLogin(controller);
        // Switches are clicked in the given order before the credentials are typed.
        for (int id : switches)
            login.findViewById(id).performClick();
        typeLogin(login, "mec-101", "kurier101");
        waitUntil(login::isFinishing);
        // Hands the login's result to AppActivity as the answer to its own request, as Android
        // would.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return activity;
    }

    private void openMenu(AppActivity activity) {
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // The menu is the last tab, found from the tab count rather than by a constant.
        tabs.getTabWidget().getChildTabViewAt(tabs.getTabWidget().getTabCount() - 1).performClick();
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work that the button's handler posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<View>();
        // Only a showing dialog is searched. FIND_VIEWS_WITH_TEXT matches views whose text
        // contains the given text, ignoring case.
        if (dialog != null && dialog.isShowing())
            dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /**
     * Builds a data-only message with the keys id, title and message, the three the service is fed
     * in these tests.
     */
    private static RemoteMessage message(String id, String title, String text) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("id", id);
        data.put("title", title);
        data.put("message", text);
        return new RemoteMessage(data);
    }
}
