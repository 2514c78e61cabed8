/*
 * Drives the settings screen of AppActivity after a login and checks where each choice ends up:
 * shared preferences, the account's user data, automatic sync flags, toasts, started and stopped
 * services and the push devices the server lists. settings() opens the screen from TAB_C and
 * returns the activity it was given, so it can wrap login(...). Robolectric records a runtime
 * permission request as an activity started for result instead of showing a dialog.
 * answerPermissionRequest feeds an answer back so the activity's permission callback runs.
 */
package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.mibelix.mec.gps.GPSTracker;

public class SettingsJobsTest extends AppTestBase {

    /**
     * Switches to TAB_C and taps btnOpenSettings; it returns the activity it was given, so a call
     * can wrap login(...) and pass the same activity on.
     */
    private AppActivity settings(AppActivity activity) {
        mainTab(activity, AppConstants.TAB_C);
        click(activity, R.id.btnOpenSettings);
        return activity;
    }

    /**
     * Writes the old password into txtPassword and the new one into both txtPassword2 and
     * txtPassword3, so the two new-password fields agree in every call and only the old password
     * decides the outcome.
     */
    private void changePassword(AppActivity activity, String oldPassword, String newPassword) {
        ((TextView) view(activity, R.id.txtPassword)).setText(oldPassword);
        ((TextView) view(activity, R.id.txtPassword2)).setText(newPassword);
        ((TextView) view(activity, R.id.txtPassword3)).setText(newPassword);
        click(activity, R.id.btnSubmitPassChange);
    }

    /** Answers the activity's permission request through its result, as the system's dialog does. */
    private void answerPermissionRequest(AppActivity activity, int answer) {
        // The activity's permission request shows up as an activity started for result; its intent
        // lists the requested permission names, and the result is sent back against that same
        // intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        // Every requested name gets the same answer; for the two location permissions answered
        // with PERMISSION_DENIED the array is {DENIED, DENIED}.
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // The returned fragment is dropped; the call follows the delivered result so the caller's
        // checks come after it.
        top(activity);
    }

    /**
     * Three attempts in order: a wrong old password fails; the right one succeeds and empties
     * txtPassword; repeating "kurier101" as the old password then fails, which shows the server
     * now holds "neu-101".
     */
    @Test
    public void passwordChangeAtTheStandInRefusesAWrongOldPassword() {
        AppActivity activity = settings(login("mec-101", "kurier101"));
        click(activity, R.id.btnOpenPassChange);
        assertEquals(View.VISIBLE, view(activity, R.id.changePass).getVisibility());

        changePassword(activity, "falsch", "neu-101");
        assertEquals("Fehler bei Passwortänderung", ShadowToast.getTextOfLatestToast());
        changePassword(activity, "kurier101", "neu-101");
        assertEquals("Password erfolgreich geändert", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) view(activity, R.id.txtPassword)).getText().toString());
        changePassword(activity, "kurier101", "neu-101");
        assertEquals("Fehler bei Passwortänderung", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bigFontGrowsTheMenuAndTheBlackWhiteThemeRestartsTheApp() {
        AppActivity activity = login("mec-101", "kurier101");
        mainTab(activity, AppConstants.TAB_C);
        // The logout button's text size is read on TAB_C before the switch and read again after
        // onBackPressed leaves settings.
        float normal = ((TextView) view(activity, R.id.btnLogout)).getTextSize();
        settings(activity);
        click(activity, R.id.switchFontsize);
        activity.onBackPressed();
        assertTrue(((TextView) view(activity, R.id.btnLogout)).getTextSize() > normal);

        settings(activity);
        click(activity, R.id.switchTheme);
        // The theme switch finishes the activity; the new activity is built from the intent it
        // started, its theme is read through getThemeResId by reflection, and its first screen
        // must be ListFragment.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        AppActivity again = Robolectric.buildActivity(AppActivity.class, restart).setup().get();
        assertEquals(R.style.AppTheme_BW, (int) ReflectionHelpers.callInstanceMethod(again, "getThemeResId"));
        assertTrue(top(again) instanceof ListFragment);
    }

    @Test
    public void workflowSwitchAndStoredChoicesUseTheKeysTheScreensRead() {
        AppActivity activity = settings(login("mec-101", "kurier101"));
        click(activity, R.id.switchOpenHideAddress);
        click(activity, R.id.switchInstantScan);
        click(activity, R.id.switchDateSwipe);
        ((Spinner) view(activity, R.id.selectPhotosDialog)).setSelection(2);
        // The spinner's selection index 2 is checked as an int under photosDialog, next to the
        // three boolean switch keys.
        top(activity);
        assertTrue(prefs().getBoolean("openHideAddress", false));
        assertTrue(prefs().getBoolean("instantScan", false));
        assertTrue(prefs().getBoolean("dateSwipe", false));
        assertEquals(2, prefs().getInt("photosDialog", 0));
        // The dev server is offered only to the mandants the screen names.
        assertNotEquals(View.VISIBLE, view(activity, R.id.switchApiServer).getVisibility());
        // Clicking the hidden switch anyway must not store apiDevServer.
        click(activity, R.id.switchApiServer);
        assertFalse(prefs().getBoolean("apiDevServer", false));

        // With the overnight workflow switched on, TAB_A opens OvernightFragment.
        click(activity, R.id.switchOvWorkflow);
        mainTab(activity, AppConstants.TAB_A);
        assertTrue(top(activity) instanceof OvernightFragment);
    }

    @Test
    public void devServerSwitchKeepsTheSyncMarkersWhenTheScreenOpensAndResetsThemWhenSwitched() {
        AppActivity activity = login("mec-101", "kurier101");
        AccountManager accounts = AccountManager.get(app);
        // The account gets a mandant name and apiDevServer is true before settings opens, so the
        // screen must show the switch checked while lastSync keeps its non-"0" value.
        accounts.setUserData(account(), "mandantName", "bamboo Test");
        prefs().edit().putBoolean("apiDevServer", true).commit();
        String lastSync = accounts.getUserData(account(), "lastSync");
        assertNotEquals("0", lastSync);
        settings(activity);
        assertTrue(((Switch) view(activity, R.id.switchApiServer)).isChecked());
        assertEquals(lastSync, accounts.getUserData(account(), "lastSync"));

        // Switching the dev server off stores false and resets the account's lastSync to "0".
        click(activity, R.id.switchApiServer);
        assertFalse(prefs().getBoolean("apiDevServer", true));
        assertEquals("0", accounts.getUserData(account(), "lastSync"));
    }

    @Test
    public void pushAndLocationSwitchesRegisterAtTheStandInAndAskForPermission() {
        // The device token is stored before login; the push switch is expected to be checked when
        // the screen opens.
        prefs().edit().putString("deviceToken", "token-101").commit();
        AppActivity activity = settings(login("mec-101", "kurier101"));
        Switch push = (Switch) view(activity, R.id.switchPush);
        assertTrue(push.isChecked());
        // Off, then on: the second click must register token-101 for mec-101, which waitUntil
        // polls for instead of checking at once; the third click below must empty that list.
        push.performClick();
        push.performClick();
        waitUntil(() -> server.pushDevices("mec-101").contains("token-101"));
        push.performClick();
        waitUntil(() -> server.pushDevices("mec-101").isEmpty());

        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // With both location permissions denied, the geo status switch asks for them under
        // PERMISSION_SETTINGS_STATUS_LOCATION.
        shadowOf(app).denyPermissions(location);
        click(activity, R.id.switchGeoStatus);
        assertEquals(AppConstants.PERMISSION_SETTINGS_STATUS_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Answering with a denial must leave both the switch and geo_status off.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(((Switch) view(activity, R.id.switchGeoStatus)).isChecked());
        assertFalse(prefs().getBoolean("geo_status", true));

        click(activity, R.id.switchGeoStatus);
        // Permissions are granted and the started services cleared before the answer, so the next
        // started service seen is the one the grant starts: GPSTracker, with automatic sync of the
        // geo provider turned on.
        shadowOf(app).grantPermissions(location);
        shadowOf(app).clearStartedServices();
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ContentResolver.getSyncAutomatically(account(), "de.mibelix.mec.provider.geo"));
        assertTrue(prefs().getBoolean("geo_status", false));

        // Tracking on stores geo_tracking; tracking off stops GPSTracker and turns automatic geo
        // sync off again.
        click(activity, R.id.switchGeoTracking);
        assertTrue(prefs().getBoolean("geo_tracking", false));
        click(activity, R.id.switchGeoTracking);
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(ContentResolver.getSyncAutomatically(account(), "de.mibelix.mec.provider.geo"));
    }
}
