/*
 * Drives the main menu of AppActivity after a login, as a courier taps it, and checks both the
 * screens and the test server's records. Each test logs in through the base class, opens the menu,
 * clicks buttons by id and reads views, toasts and dialogs. Form posts to the server seed data
 * that a second device would have sent before the login. Server-side effects are read back through
 * accessors such as history, lastZip and boteStatus. Many of these checks come after an explicit
 * sync call for one provider authority, which is what carries locally stored rows to the server in
 * these tests.
 */
package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonObject;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.models.StopDistrict;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.StatusService;
import de.mibelix.mec.sync.db.dao.History;

/**
 * Uses two courier logins: mec-101 sees the postcode field and every menu button, while mec-102
 * gets the stop-district input and only the transfer buttons.
 */
public class MenuJobsTest extends AppTestBase {

    /** Each button {id, screen class, scan type or null} opens its screen on the tab's stack. */
    private void opensScreens(AppActivity activity, Object[][] screens) {
        // Each row is {button id, expected fragment class, expected scanType argument or null}. A
        // null third entry skips the argument check, so rows for screens that take no scan type
        // still pass.
        for (Object[] screen : screens) {
            click(activity, (Integer) screen[0]);
            assertEquals(screen[1], top(activity).getClass());
            if (screen[2] != null)
                assertEquals(screen[2], top(activity).getArguments().getSerializable("scanType"));
            // Clearing the stack after each row makes the next click start from the menu again.
            // Without it, the next button id would be looked up on the screen that was just
            // opened.
            activity.clearFragmentStack();
        }
    }

    /** A form post to the stand-in, as another device or an earlier login of the courier sent it. */
    protected void post(String path, String form) {
        try {
            // The URL is the server's base plus the path, so the path must begin with a slash, as
            // it does at every call here.
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
            connection.setDoOutput(true);
            // The form is written raw with no content type set. Callers URL-encode any JSON value
            // themselves, as the status posts do with URLEncoder.
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            // Any status other than 200 fails the test at once, so a test never runs on a seed the
            // server did not store.
            assertEquals(200, connection.getResponseCode());
        } catch (IOException e) {
            // Wrapped unchecked so that test methods can call post without declaring IOException.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void logoutSendsPendingChangesRemovesTheAccountAndReturnsToTheLogin() {
        // The device token must be in the preferences before login so the app knows which token to
        // unregister on logout. The post below registers the same value on the server.
        prefs().edit().putString("deviceToken", "token-101").commit();
        AppActivity activity = login("mec-101", "kurier101");
        Account account = account();
        // The token as an earlier login with push on registered it.
        post("/sync/pushdevice", "username=mec-101&uuid=token-101");
        // A history row with sync 1 is a change not yet sent. The logout must deliver it, which
        // server.history checks below.
        History pending = new History();
        pending.setOrder("100001");
        pending.setUuid("pu-100001");
        pending.setCode("10");
        pending.setText("abgeholt");
        pending.setTstamp(new DateTime());
        pending.setCurierTime("-1");
        pending.setBoteZeit("");
        pending.setSync(1);
        db().addHistory(pending);
        menu(activity);
        click(activity, R.id.btnLogout);
        // Logout finishes the activity; the checks below only make sense once that has happened.
        waitUntil(activity::isFinishing);

        // Polls the server instead of asserting once, because the device token disappears from the
        // server only some time after the activity finishes.
        waitUntil(() -> server.pushDevices("mec-101").isEmpty());
        assertEquals("10", server.history("100001").get(0).get("code").getAsString());
        assertEquals(0, AccountManager.get(app).getAccountsByType("de.mibelix.mec").length);
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        // Auto-sync must be off for each of the five authorities. The account object read before
        // logout still works for this query, although the account manager no longer lists it.
        for (String sync : new String[] {"order", "status", "offer", "rollkarte", "geo"})
            assertFalse(ContentResolver.getSyncAutomatically(account, "de.mibelix.mec.provider." + sync));
        // The GPS tracking service must be the next service that Robolectric's shadow application
        // recorded as stopped.
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Logout also queues a courier status row with code 85, waiting for the status sync.
        assertEquals("85", db().getBoteStatusForSync().get(0).getCode());
        // A fresh AppActivity after logout starts the login screen for a result, which shows that
        // the logged-in state was cleared.
        AppActivity again = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void reportFreeSendsThePostcodeAndRefusesATooShortOne() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        TextView plz = (TextView) view(activity, R.id.myTxtPlz);
        // Two digits are fewer than the three to five that the toast asks for, so the report is
        // refused before any request and lastZip stays null.
        plz.setText("01");
        click(activity, R.id.myBtnSetzen);
        assertEquals("Bitte PLZ eingeben (3-5 stellig)", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastZip());

        // A five-digit code passes. The server's last zip report carries both the code and the
        // logged-in username.
        plz.setText("01099");
        click(activity, R.id.myBtnSetzen);
        assertEquals("Freimeldung gespeichert", ShadowToast.getTextOfLatestToast());
        assertEquals("01099", server.lastZip().get("zip").getAsString());
        assertEquals("mec-101", server.lastZip().get("username").getAsString());
    }

    @Test
    public void reportFreeRefusedByTheServerShowsItsError() {
        AppActivity activity = login("mec-101", "kurier101");
        // A name the stand-in does not know: it answers 403 with an error body.
        AccountManager.get(app).setUserData(account(), "username", "mec-999");
        menu(activity);
        ((TextView) view(activity, R.id.myTxtPlz)).setText("01099");
        click(activity, R.id.myBtnSetzen);
        assertEquals("invalid session token", ShadowToast.getTextOfLatestToast());
        // A refused report leaves lastZip null: the server recorded nothing for it.
        assertNull(server.lastZip());
    }

    @Test
    public void stopDistrictCourierReportsADistrictAndSeesOnlyItsFlaggedButtons() {
        AppActivity activity = login("mec-102", "kurier102");
        menu(activity);
        // For mec-102 the postcode field is hidden. Only the two transfer wrappers stay visible,
        // and the self-dispo, address-scan and time-tracking wrappers are gone.
        assertEquals(View.GONE, view(activity, R.id.myTxtPlz).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.orderTransferBtnWrapper).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.simpleOrderTransferBtnWrapper).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.btnOpenSelfDispoScanWrapper).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.btnOpenAddressScanWrapper).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.courierTimeTrackingBtnWrapper).getVisibility());

        TextView district = (TextView) view(activity, R.id.selectStopDistrictDialog);
        // Four characters fail the five-character rule for a stop district. The same Setzen button
        // is used as for a postcode.
        district.setText("01EL");
        click(activity, R.id.myBtnSetzen);
        assertEquals("Bitte Haltebezirk eingeben (5 stellig)", ShadowToast.getTextOfLatestToast());
        // The reference of the first stop district stored on the device is a valid entry, 01ELB in
        // this data. It is sent in the same zip field as a postcode.
        district.setText(StopDistrict.getAll().get(0).getReference());
        click(activity, R.id.myBtnSetzen);
        assertEquals("01ELB", server.lastZip().get("zip").getAsString());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        AppActivity activity = login("mec-101", "kurier101");
        // One row per menu button of mec-101. For the ScanFragment rows, the expected scanType
        // argument is what tells the six scan buttons apart.
        Object[][] screens = {{R.id.btnOpenOrderTransfer, OrderTransferFragment.class, null},
                {R.id.btnSimpleOpenOrderTransfer, ScanFragment.class, ScanType.SIMPLE_TRANSFER},
                {R.id.btnOpenSelfDispoScan, ScanFragment.class, ScanType.SELF_DISPO},
                {R.id.btnOpenAddressScan, ScanFragment.class, ScanType.ADDRESS},
                {R.id.btnCourierTimeTracking, CourierTimeTrackingFragment.class, null},
                {R.id.btnOpenLoadingScan, ScanFragment.class, ScanType.LOAD},
                {R.id.btnOpenUnloadingScan, ScanFragment.class, ScanType.UNLOAD},
                {R.id.btnOpenSearchScan, ScanFragment.class, ScanType.SEARCH},
                {R.id.btnOpenPickup, OpenPickupFragment.class, null},
                {R.id.btnOpenDelivery, OpenDeliveryFragment.class, null},
                {R.id.btnOpenImprint, ImprintFragment.class, null},
                {R.id.btnOpenSettings, SettingsFragment.class, null},
                {R.id.btnOpenDebug, OpenDebugFragment.class, null}};
        menu(activity);
        opensScreens(activity, screens);
        // After the last clearFragmentStack, the menu fragment is on top again.
        assertTrue(top(activity) instanceof MyFragment);
    }

    @Test
    public void imprintShowsTheVersionDialsAndOpensThePrivacyPolicy() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        click(activity, R.id.btnOpenImprint);
        // The version text is compared as the view shows it, so a new version number or date
        // changes this expected string.
        assertEquals("App Version: 1.50.7 vom 29.10.2024", ((TextView) view(activity, R.id.app_version)).getText().toString());

        // While CALL_PHONE is granted, the dial button starts ACTION_DIAL with a tel: URI built
        // from the imprint telephone string.
        click(activity, R.id.btn_dial_tel_num);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + activity.getString(R.string.imprint_telephone), dial.getDataString());
        click(activity, R.id.btnPrivacyPolicy);
        assertEquals(activity.getString(R.string.imprint_privacy_policy_url), shadowOf(activity).getNextStartedActivity().getDataString());

        // Once the permission is denied, the same click requests it instead, using request code
        // PERMISSION_CALL_PHONE.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        click(activity, R.id.btn_dial_tel_num);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(AppConstants.PERMISSION_CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void timeTrackingOffersTheNextStepsAndSendsTheEventsWithTheStatusSync() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        click(activity, R.id.btnCourierTimeTracking);
        // A fresh day offers only button 76.
        assertEquals("76", shownStatusButtons(activity));
        // steps[i] is clicked and next[i] lists the buttons expected afterwards: 76 offers 78 and
        // 80, 80 offers 82, 82 offers 78 and 80 again, and 78 offers 76 again.
        int[] steps = {R.id.btnStatus76, R.id.btnStatus80, R.id.btnStatus82, R.id.btnStatus78};
        String[] next = {"78,80", "82", "78,80", "76"};
        for (int i = 0; i < steps.length; i++) {
            click(activity, steps[i]);
            // Right after a click all four buttons are hidden. The new set appears only after a
            // delay.
            assertEquals("", shownStatusButtons(activity));
            // Advancing the main looper clock by one second runs the delayed update; without it,
            // the next assertion would see no buttons.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(next[i], shownStatusButtons(activity));
        }
        // Four clicks give four rows in the status list.
        assertEquals(4, ((ListView) view(activity, R.id.statusList)).getAdapter().getCount());
        // Each event requests a status sync on the account. The request does not run the sync in
        // Robolectric, so the explicit sync below is what sends the events.
        assertTrue(ShadowContentResolver.getStatus(account(), "de.mibelix.mec.provider.status").syncRequests > 0);

        sync(StatusService.class, "de.mibelix.mec.provider.status");
        StringBuilder sent = new StringBuilder();
        for (JsonObject event : server.boteStatus("mec-101"))
            sent.append(event.get("code").getAsString()).append(' ');
        // The server keeps the events in the order they were clicked.
        assertEquals("76 80 82 78 ", sent.toString());
    }

    /**
     * Returns the codes of the visible status buttons, in the fixed order 76, 78, 80, 82, joined
     * with commas. substring(9) strips the nine letters of btnStatus from the resource entry name,
     * so btnStatus78 gives 78.
     */
    private String shownStatusButtons(AppActivity activity) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.btnStatus76, R.id.btnStatus78, R.id.btnStatus80, R.id.btnStatus82})
            if (view(activity, id).getVisibility() == View.VISIBLE)
                shown.append(shown.length() > 0 ? "," : "").append(activity.getResources().getResourceEntryName(id).substring(9));
        return shown.toString();
    }

    @Test
    public void timeTrackingEventsOfTheStandInComeBackAtLoginWithTheirTotals() {
        // Event times are today's midnight plus minutes times 60000: 480 is 08:00, 720 is 12:00,
        // 750 is 12:30 and 1020 is 17:00.
        long today = new DateTime().withTimeAtStartOfDay().getMillis();
        String event = "{\"bote\":\"mec-101\",\"code\":\"%s\",\"text\":\"%s\",\"time\":%d}";
        String day = "[" + String.format(event, "76", "Arbeitsbeginn", today + 480 * 60000)
                + "," + String.format(event, "80", "Pausenbeginn", today + 720 * 60000)
                + "," + String.format(event, "82", "Pausenende", today + 750 * 60000)
                + "," + String.format(event, "78", "Arbeitsende", today + 1020 * 60000) + "]";
        // The day as the courier's other device sent it.
        post("/sync/status", "username=mec-101&bote_statushistory=" + URLEncoder.encode(day, StandardCharsets.UTF_8));

        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        click(activity, R.id.btnCourierTimeTracking);
        // The newest event, code 78 with text Arbeitsende, becomes the last state, so only 76 is
        // offered next.
        assertTrue(((TextView) view(activity, R.id.lastStateTxt)).getText().toString().startsWith("Arbeitsende"));
        assertEquals("76", shownStatusButtons(activity));
        // 08:00 to 17:00 is nine hours. Minus the 30 minutes from 12:00 to 12:30, that gives 08:30
        // worked and 00:30 of break.
        assertEquals("08:30", ((TextView) view(activity, R.id.todayCalcWorktimeText)).getText().toString());
        assertEquals("00:30", ((TextView) view(activity, R.id.todayCalcBreakText)).getText().toString());
        assertEquals(4, ((ListView) view(activity, R.id.statusList)).getAdapter().getCount());
    }

    /**
     * Ticks the row whose txtOrder text equals the order number. A ListView creates its child rows
     * only during layout, so measure and layout into a 1000 by 3000 box come first; without them
     * getChildCount is zero. Rows that do not fit into that height are not created and cannot be
     * ticked.
     */
    private void tick(AppActivity activity, int list, String order) {
        ListView rows = (ListView) view(activity, list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (order.equals(((TextView) rows.getChildAt(i).findViewById(R.id.txtOrder)).getText().toString()))
                rows.getChildAt(i).performClick();
    }

    /**
     * Message of the newest alert dialog. Each refusal opens a new one, so each assertion sees
     * only the latest refusal.
     */
    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void handOverOffersTickedOrdersToAnotherCourierAndRefusesMistakes() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        click(activity, R.id.btnOpenOrderTransfer);
        TextView number = (TextView) view(activity, R.id.boteNrInput);
        // The refusals are checked in order: empty number, no ticked order, the courier's own
        // number, then a number too long.
        click(activity, R.id.btnOfferTransfer);
        assertEquals(activity.getString(R.string.enter_courier_nr), alert());
        number.setText("102");
        click(activity, R.id.btnOfferTransfer);
        assertEquals(activity.getString(R.string.no_orders_checked), alert());
        tick(activity, R.id.transferableOrdersList, "100002");
        number.setText("101");
        click(activity, R.id.btnOfferTransfer);
        assertEquals(activity.getString(R.string.cant_transfer_to_self), alert());
        number.setText("10200000000");
        // 10200000000 exceeds Java's int maximum of 2147483647 and is refused with the same
        // message as an empty field.
        click(activity, R.id.btnOfferTransfer);
        assertEquals(activity.getString(R.string.enter_courier_nr), alert());

        // Spaces around the number are accepted; the offer below names courier 102.
        number.setText(" 102 ");
        click(activity, R.id.btnOfferTransfer);
        // The offer is stored locally and reaches the server only with the order sync.
        sync(OrderService.class, "de.mibelix.mec.provider.order");
        // Only the offer to 102: the refused number stored no entry.
        assertEquals(1, server.history("100002").size());
        JsonObject offer = server.history("100002").get(0);
        assertEquals("50", offer.get("code").getAsString());
        assertEquals("Übergabe Angebot an Kurier 102", offer.get("text").getAsString());
        // The server also records the recipient on the order, as the number 102.
        assertEquals(102, server.order("100002").get("transfer_recipient").getAsInt());
    }

    @Test
    public void handOverRecipientRejectsOneOfferAndAcceptsTheOtherByScan() {
        // Two offers with code 50 to courier 102, posted under mec-101 as the history field of
        // /sync/status.
        String offer = "{\"order\":\"%s\",\"code\":\"50\",\"text\":\"Übergabe Angebot an Kurier 102\"}";
        String offers = "[" + String.format(offer, "100002") + "," + String.format(offer, "100003") + "]";
        // The offers as courier 101's device sent them.
        post("/sync/status", "username=mec-101&history=" + URLEncoder.encode(offers, StandardCharsets.UTF_8));
        // Logging in as mec-102 brings both offers into the receivable list on the second tab,
        // index 1.
        AppActivity activity = login("mec-102", "kurier102");
        menu(activity);
        click(activity, R.id.btnOpenOrderTransfer);
        ((TabHost) view(activity, R.id.orderTransferTabhost)).setCurrentTab(1);

        // Rejecting 100003 first leaves 100002 as the order to tick for acceptance.
        tick(activity, R.id.receivableOrdersList, "100003");
        click(activity, R.id.btnRejectTransfer);
        tick(activity, R.id.receivableOrdersList, "100002");
        // Accepting does not finish the hand-over. It opens the scan screen with scan type
        // ACCEPT_TANSFER, and the order moves only after the package barcode is scanned and
        // submitted.
        click(activity, R.id.btnAcceptTransfer);
        assertEquals(ScanType.ACCEPT_TANSFER, top(activity).getArguments().getSerializable("scanType"));
        // The scan is fed through the last barcode reader the app opened, as if it came from the
        // device's scanner.
        BarcodeReader reader = AidcManager.getLastBarcodeReader();
        assertTrue(reader.deliver("JJD000100002001", "j", "]C0"));
        top(activity);
        click(activity, R.id.btnSubmitScan);
        sync(OrderService.class, "de.mibelix.mec.provider.order");

        // After the order sync, 100002 belongs to mec-102. The rejected 100003 stays with mec-101,
        // and its transfer_status is 3.
        assertEquals("mec-102", server.courierOf("100002"));
        assertEquals("mec-101", server.courierOf("100003"));
        assertEquals(3, server.order("100003").get("transfer_status").getAsInt());
    }

    @Test
    public void overnightMenuCountsTheDayAndOpensItsScreens() {
        // Setting the overnight preference before login makes OvernightFragment the first screen
        // instead of the menu.
        prefs().edit().putBoolean("overnightWorkflow", true).commit();
        AppActivity activity = login("mec-101", "kurier101");
        assertTrue(top(activity) instanceof OvernightFragment);
        // Today's pickups 100001, 100004 and its stops -3, -4; deliveries 100002, 100003 and stops -1, -2, -4.
        assertEquals("Offene Abholungen (4)", ((TextView) view(activity, R.id.btnOpenPickup)).getText().toString());
        // The counts in the button texts add orders and stops: 2 pickup orders plus 2 stops give
        // 4, and 2 delivery orders plus 3 stops give 5.
        assertEquals("Offene Zustellungen (5)", ((TextView) view(activity, R.id.btnOpenDelivery)).getText().toString());
        assertEquals("Aufträge (2|2|0) (4)", ((TextView) view(activity, R.id.btnOpenOrdersList)).getText().toString());
        Object[][] screens = {{R.id.btnOpenLoadingScan, ScanFragment.class, ScanType.LOAD},
                {R.id.btnOpenUnloadingScan, ScanFragment.class, ScanType.UNLOAD},
                {R.id.btnOpenSearchScan, ScanFragment.class, ScanType.SEARCH},
                {R.id.btnOpenPickup, OpenPickupFragment.class, null},
                {R.id.btnOpenDelivery, OpenDeliveryFragment.class, null},
                {R.id.btnOpenOrdersList, ListFragment.class, null}};
        opensScreens(activity, screens);

        // The regular menu in overnight mode hides the loading scan and the whole wrapper around
        // btnOpenPickup, its parent view.
        menu(activity);
        assertEquals(View.GONE, view(activity, R.id.btnOpenLoadingScan).getVisibility());
        assertEquals(View.GONE, ((View) view(activity, R.id.btnOpenPickup).getParent()).getVisibility());
    }
}
