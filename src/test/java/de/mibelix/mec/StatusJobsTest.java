/*
 * Drives each status screen through its widgets by id and checks the outcome in two places: first
 * the local database rows (History, Delivery, Order, Photo) right after btnSaveStatus, then the
 * server's order, history and photo JSON after syncOrders runs OrderService. A test logs in and
 * reaches a screen through openOrder and tapAddress, through the address scan, or through tick and
 * btnSetStatus on the open pickups and deliveries lists. It then fills the screen with check,
 * type, the pickers, a drawn signature or camera results. Most helpers end with a call to
 * top(activity) whose result is dropped.
 */
package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.honeywell.aidc.AidcManager;

import java.time.Duration;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.RollkarteService;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Photo;

/**
 * The status screens as a courier uses them: reached from the order's address rows or from the
 * pickup scan, saved, and uploaded to the sync stand-in.
 */
public class StatusJobsTest extends AppTestBase {

    /**
     * Two scanned barcodes become two History rows under the pickup uuid "pu-100001"; the second
     * barcode is the podext of the server's second history entry, so the rows keep scan order.
     */
    @Test
    public void pickupOfScannedPackagesWritesARowPerPackageAndReachesTheServer() {
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, "100001");
        tapAddress(activity, 0, R.id.btnScan);
        scan(activity, "JJD000100001001");
        scan(activity, "JJD000100001002");
        view(activity, R.id.btnSubmitScan).performClick();
        assertTrue(top(activity) instanceof setPuStatus);
        // On this screen the time picker is hidden; after typing "99:99" and letting two seconds
        // of main-looper time pass, the field must hold something else.
        assertEquals(View.GONE, view(activity, R.id.btnTimePicker).getVisibility());
        type(activity, R.id.txtTime, "99:99");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotEquals("99:99", ((TextView) view(activity, R.id.txtTime)).getText().toString());
        // The order-provider sync request count is taken before saving, so the later comparison
        // shows that saving asked for a sync.
        int requests = syncRequests();

        check(activity, R.id.status10);
        save(activity);

        assertTrue(top(activity) instanceof DetailFragment);
        List<History> rows = db().getAllHistoriesByUuid("pu-100001");
        assertEquals(2, rows.size());
        for (History row : rows) {
            assertEquals("10", row.getCode());
            assertEquals(1, row.getScanned());
            assertEquals(1, row.getSync());
            assertTrue(row.getBoteZeit().startsWith(DateTime.now().toString("yyyy-MM-dd")));
        }
        // Besides the rows, the order itself carries pickup status 10 and is marked for sync.
        assertEquals(10, db().getOrderByOrder("100001").getOovpustatus());
        assertEquals(1, db().getOrderByOrder("100001").getSync());
        assertTrue(activity.getSync_number() > 0);
        assertTrue(syncRequests() > requests);

        syncOrders();
        assertEquals(2, server.history("100001").size());
        assertEquals("JJD000100001002", server.history("100001").get(1).get("podext").getAsString());
        assertEquals(10, server.order("100001").get("oovpustatus").getAsInt());
    }

    @Test
    public void addressScanSetsAddressReachedAtTheStopAndClearsTheStack() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        view(activity, R.id.btnOpenAddressScan).performClick();
        // Scanning "Tor 3" on the address scan screen makes the first address of order 100004 open
        // with status105 preselected; the scanned text is then stored as the row's podext.
        scan(activity, "Tor 3");
        openOrder(activity, "100004");
        tapAddress(activity, 0, R.id.btnSetStatus);
        assertTrue(top(activity) instanceof setAddressPuStatus);
        assertTrue(((RadioButton) view(activity, R.id.status105)).isChecked());

        save(activity);

        // Saving here returns to MyFragment, not to the order's DetailFragment.
        assertTrue(top(activity) instanceof MyFragment);
        History row = db().getHistoryByUuid("a-100004-3");
        assertEquals("105", row.getCode());
        assertEquals("Tor 3", row.getPodext());
        assertEquals(105, db().getDeliveryByUuid("a-100004-3").getStatus());
        syncOrders();
        assertEquals(105, stop(server.order("100004"), "a-100004-3").get("ooastatus").getAsInt());
    }

    @Test
    public void deliveryWithIdCheckStoresTheDocumentAndOffersTheConfiguredCodes() {
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, "100003");
        tapAddress(activity, 1, R.id.btnSetStatus);
        assertTrue(top(activity) instanceof setDlStatus);
        // For order 100003 the delivery screen shows the ID row and codes 85 and 94 but hides 93;
        // compare order 100008 below, where 94 is hidden.
        assertEquals(View.VISIBLE, view(activity, R.id.rowIdentText).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.status85).getVisibility());
        assertEquals(View.VISIBLE, view(activity, R.id.status94).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.status93).getVisibility());

        check(activity, R.id.status80);
        type(activity, R.id.txtName, "Hoffmann");
        ((Spinner) view(activity, R.id.selectIdentType)).setSelection(1);
        // Spinner index 1 is stored as extra1 "R" and the typed ID as extra2; the order's mdt
        // status becomes "deliveredc".
        type(activity, R.id.txtIdent, "T22000129");
        save(activity);

        History row = db().getHistoryByUuid("dl-100003");
        assertEquals("80", row.getCode());
        assertEquals("Hoffmann", row.getDeliveryName());
        assertEquals("R", row.getExtra1());
        assertEquals("T22000129", row.getExtra2());
        assertEquals("deliveredc", db().getOrderByOrder("100003").getMdtStatus());
        syncOrders();
        assertEquals(80, server.order("100003").get("oovdlstatus").getAsInt());
        assertEquals("R", server.history("100003").get(0).get("extra1").getAsString());
    }

    @Test
    public void cashOnDeliveryIsPreselectedAndNeedsTheRecipientsName() {
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, "100002");
        tapAddress(activity, 1, R.id.btnSetStatus);
        // Code 93 is preselected for this order; saving with txtName empty shows the name toast,
        // keeps setDlStatus on top and writes no History row.
        assertTrue(((RadioButton) view(activity, R.id.status93)).isChecked());

        save(activity);

        assertEquals("Bitte Namen eingeben", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof setDlStatus);
        assertTrue(db().getAllHistoriesByUuid("dl-100002").isEmpty());
    }

    @Test
    public void notDeliveredAtAStopGoesToTheServer() {
        AppActivity activity = login("mec-101", "kurier101");
        // The stop's delivery is set only after pickUp100004 has saved the order's pickup.
        pickUp100004(activity);
        tapAddress(activity, 1, R.id.btnSetStatus);
        assertTrue(top(activity) instanceof setAddressDlStatus);

        // Code 88 sits on the screen's second tab; the text typed into txtName reaches the server
        // as the stop's ooastatusname.
        tab(activity, 1);
        check(activity, R.id.status88);
        type(activity, R.id.txtName, "Zettel im Briefkasten");
        save(activity);

        assertEquals("88", db().getHistoryByUuid("a-100004-1").getCode());
        assertEquals(88, db().getDeliveryByUuid("a-100004-1").getStatus());
        syncOrders();
        JsonObject stop = stop(server.order("100004"), "a-100004-1");
        assertEquals(88, stop.get("ooastatus").getAsInt());
        assertEquals("Zettel im Briefkasten", stop.get("ooastatusname").getAsString());
    }

    @Test
    public void pickupOrDeliveryStopTakesOneCodeOfItsThreeGroups() {
        AppActivity activity = login("mec-101", "kurier101");
        pickUp100004(activity);
        tapAddress(activity, 4, R.id.btnSetStatus);
        assertTrue(top(activity) instanceof setAddressPuDlStatus);

        // Checking 80 after 10 unchecks 10, so a single code is kept across the three groups; the
        // saved row and the stop both carry 80.
        check(activity, R.id.status10);
        check(activity, R.id.status80);
        assertFalse(((RadioButton) view(activity, R.id.status10)).isChecked());
        type(activity, R.id.txtName, "Berg");
        save(activity);

        History row = db().getHistoryByUuid("a-100004-4");
        assertEquals("80", row.getCode());
        assertEquals("Berg", row.getDeliveryName());
        assertEquals(80, db().getDeliveryByUuid("a-100004-4").getStatus());
        assertEquals(3, db().getOrderByOrder("100004").getOovdlstatus());
        syncOrders();
        assertEquals(80, stop(server.order("100004"), "a-100004-4").get("ooastatus").getAsInt());
    }

    @Test
    public void pickupOrDeliveryStopTakesTheNeighbourWithoutIdDigitsAndOnlyAWellFormedDate() {
        AppActivity activity = login("mec-101", "kurier101");
        pickUp100004(activity);
        // The two products are inserted for order 100004 directly into posvk, and editstatusdate
        // is set to 2, before the screen opens; with code 81 the ID row stays hidden.
        for (int product : new int[] {2037, 2031}) // ID check, and the neighbour allowed
            db().getWritableDatabase().execSQL("insert into posvk (ordernr, uuid, num, product, txt, typ, addSub, value, mwst, faktor)"
                    + " values ('100004', ?, 1, ?, '', 0, '', 0, 0, 1)", new Object[] {"vk-" + product, product});
        prefs().edit().putInt("editstatusdate", 2).commit();
        tapAddress(activity, 4, R.id.btnSetStatus);
        check(activity, R.id.status81);
        assertEquals(View.GONE, view(activity, R.id.rowIdentText).getVisibility());
        // A date such as "5.3" is refused with the TT.MM.JJJJ toast and nothing is written.
        type(activity, R.id.txtDate, "5.3");
        save(activity);

        assertEquals("Bitte Datum als TT.MM.JJJJ eingeben", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getAllHistoriesByUuid("a-100004-4").isEmpty());
        view(activity, R.id.btnDatePicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date picker opens on today's day; updateDate takes a zero-based month, so (2026, 2,
        // 5) is 5 March and the row's time starts with "2026-03-05 ".
        assertEquals(DateTime.now().getDayOfMonth(), date.getDatePicker().getDayOfMonth());
        date.updateDate(2026, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(activity);

        History row = db().getHistoryByUuid("a-100004-4");
        assertEquals("81", row.getCode());
        assertTrue(row.getBoteZeit().startsWith("2026-03-05 "));
        // No ID type is stored for this code, so extra1 stays null.
        assertEquals(null, row.getExtra1());
        assertEquals(81, db().getDeliveryByUuid("a-100004-4").getStatus());
    }

    @Test
    public void statusScreensOfAnOrderNoLongerOnTheDeviceOpenEmpty() {
        AppActivity activity = login("mec-101", "kurier101");
        // Each screen gets a uuid that matches no stored order; it must still be pushed and become
        // the top fragment, and back removes it before the next one.
        for (BaseFragment screen : new BaseFragment[] {new setPuStatus(), new setDlStatus()}) {
            Bundle args = new Bundle();
            args.putString("uuid", "pu-gone");
            screen.setArguments(args);
            activity.pushFragments(screen, true, true);
            assertSame(screen, top(activity));
            activity.onBackPressed();
        }
    }

    @Test
    public void signatureComesBackToTheScreenAndIsStoredWithTheStatus() {
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, "100004");
        // Row 3 of order 100004 opens the address pickup screen; the first info row of the
        // signature screen shows that stop's address.
        tapAddress(activity, 3, R.id.btnSetStatus);
        view(activity, R.id.btnGetSignature).performClick();
        assertTrue(top(activity) instanceof SignatureFragment);
        assertEquals("Depot Dresden-Süd, Tor 3, Zwickauer Straße 80, 01187 Dresden",
                ((TextView) view(activity, R.id.infoRow1)).getText().toString());

        // A down, a move and an up on the pad's first child draw one stroke from (10, 10) to (60,
        // 40) before OK returns to the status screen.
        View pad = ((ViewGroup) view(activity, R.id.signaturePad)).getChildAt(0);
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 60, 40);
        touch(pad, MotionEvent.ACTION_UP, 60, 40);
        view(activity, R.id.btnSignatureOk).performClick();

        assertTrue(top(activity) instanceof setAddressPuStatus);
        assertEquals(View.VISIBLE, view(activity, R.id.signaturePreview).getVisibility());
        // Cancelling with a captured signature asks first; the negative button keeps the screen
        // open so the status can still be saved.
        view(activity, R.id.btnCancelStatus).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unterschrift erfasst! Wirklich verlassen?", shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Checking status10 on this address pickup screen is saved as code "20", the same as for
        // ticked stops in the open pickups list; the activity's signature is emptied after saving.
        check(activity, R.id.status10);
        save(activity);

        History row = db().getHistoryByUuid("a-100004-3");
        assertEquals("20", row.getCode());
        assertFalse(row.getSigning().isEmpty());
        assertEquals("", activity.getSignature());
        syncOrders();
        assertEquals(row.getSigning(), server.history("100004").get(0).get("signing").getAsString());
    }

    @Test
    public void photosOfAStatusAreShownRemovableLimitedAndUploadedWithIt() {
        AppActivity activity = login("mec-101", "kurier101");
        pickUp100004(activity);
        tapAddress(activity, 2, R.id.btnSetStatus);
        for (int i = 0; i < 3; i++)
            takePhoto(activity);
        // Three photos appear as three strip children; removing the first leaves two in both the
        // strip and the activity's photo list.
        RecyclerView strip = (RecyclerView) view(activity, R.id.photosRecyclerView);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(3, strip.getChildCount());
        View remove = strip.getChildAt(0).findViewById(R.id.removeIcon);
        remove.performClick();
        remove.performClick(); // a second tap before the strip refreshes removes nothing more
        top(activity);
        assertEquals(2, strip.getChildCount());
        assertEquals(2, activity.getPhotos().size());
        // Photos are taken up to 20; another tap on btnGetPhoto then shows the "Maximum erreicht"
        // dialog instead of the camera.
        while (activity.getPhotos().size() < 20)
            takePhoto(activity);
        view(activity, R.id.btnGetPhoto).performClick();
        assertEquals("Maximum erreicht", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        check(activity, R.id.status83);
        save(activity);

        // The database holds 20 photos, the last one linked to the stop's uuid, and the server
        // receives 20 for order 100004.
        List<Photo> photos = db().getAllPhotos();
        assertEquals(20, photos.size());
        assertEquals("a-100004-2", photos.get(19).status);
        syncOrders();
        assertEquals(20, server.photos("100004").size());
        assertEquals("a-100004-2", server.photos("100004").get(0).get("status_uuid").getAsString());
    }

    @Test
    public void pickersSetTheStatusTimeWhenTheCourierMayEditIt() {
        // Courier mec-102 may edit the status time, so dateRow is shown. The typed "5.1." is
        // replaced by the date picker's 5 January 2026 (month 0), and with the time picker's 7:45
        // this gives "2026-01-05 07:45:00" locally and "07:45" on the server.
        AppActivity activity = login("mec-102", "kurier102");
        openOrder(activity, "100008");
        tapAddress(activity, 0, R.id.btnSetStatus);
        assertEquals(View.VISIBLE, view(activity, R.id.dateRow).getVisibility());
        type(activity, R.id.txtDate, "5.1.");

        view(activity, R.id.btnDatePicker).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 0, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view(activity, R.id.btnTimePicker).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds of main-looper time pass before saving, as in the pickup scan test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        check(activity, R.id.status10);
        save(activity);

        assertEquals("2026-01-05 07:45:00", db().getHistoryByUuid("pu-100008").getBoteZeit());
        syncOrders();
        assertEquals("07:45", server.order("100008").get("oovpustatustime").getAsString());
        // The delivery of order 100008 shows 85 but hides 94, and an empty date is refused like a
        // malformed one.
        tapAddress(activity, 1, R.id.btnSetStatus);
        assertEquals(View.VISIBLE, view(activity, R.id.status85).getVisibility());
        assertEquals(View.GONE, view(activity, R.id.status94).getVisibility());
        check(activity, R.id.status83);
        type(activity, R.id.txtDate, "");
        save(activity);
        assertEquals("Bitte Datum als TT.MM.JJJJ eingeben", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getAllHistoriesByUuid("dl-100008").isEmpty());
    }

    // ---------------------------------------------------------------- open pickups and deliveries

    @Test
    public void openPickupsTickedGetTheirStatusAndLeaveTheDaysList() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        view(activity, R.id.btnOpenPickup).performClick();
        // The list holds four open pickups; pressing set status with none ticked shows the
        // none-marked alert and stays on the list.
        assertEquals(4, stops(activity).getCount());
        view(activity, R.id.btnSetStatus).performClick();
        assertEquals(activity.getString(R.string.alert_open_marked_none_message),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(top(activity) instanceof OpenPickupFragment);

        tick(activity, "pu-100001");
        tick(activity, "a-100004-3");
        view(activity, R.id.btnSetStatus).performClick();
        assertTrue(top(activity) instanceof setPuStatusOpen);
        check(activity, R.id.status10);
        // Saving both ticked stops at once returns to the list with two left; the order pickup
        // gets code 10 and the address stop status 20.
        save(activity);

        assertTrue(top(activity) instanceof OpenPickupFragment);
        assertEquals(2, stops(activity).getCount());
        assertEquals("10", db().getHistoryByUuid("pu-100001").getCode());
        assertEquals(20, db().getDeliveryByUuid("a-100004-3").getStatus());
        // btnDateNext shows the next day's list and btnToday returns to today's.
        view(activity, R.id.btnDateNext).performClick();
        assertEquals(1, stops(activity).getCount()); // 100014's pickup-and-delivery stop
        view(activity, R.id.btnToday).performClick();
        assertEquals(2, stops(activity).getCount());
        syncOrders();
        assertEquals(10, server.order("100001").get("oovpustatus").getAsInt());
        assertEquals(20, stop(server.order("100004"), "a-100004-3").get("ooastatus").getAsInt());
    }

    @Test
    public void openDeliveriesRefuseCashOnDeliveryAndSetTheTickedStops() {
        AppActivity activity = login("mec-101", "kurier101");
        menu(activity);
        view(activity, R.id.btnOpenDelivery).performClick();
        assertEquals(5, stops(activity).getCount());
        // Ticking the cash-on-delivery stop only shows the toast; it stays unticked, so no History
        // row appears for it after saving.
        tick(activity, "dl-100002");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aufträge mit Nachnahme"));

        tick(activity, "dl-100003");
        tick(activity, "a-100004-2");
        view(activity, R.id.btnSetStatus).performClick();
        assertTrue(top(activity) instanceof setPuDlStatusOpen);
        // Code 88 is on the second tab of the combined screen and is written to both the order
        // delivery and the address stop.
        tab(activity, 1);
        check(activity, R.id.status88);
        save(activity);

        assertTrue(top(activity) instanceof OpenDeliveryFragment);
        assertEquals(3, stops(activity).getCount());
        assertEquals("88", db().getHistoryByUuid("dl-100003").getCode());
        assertEquals(88, db().getDeliveryByUuid("a-100004-2").getStatus());
        assertTrue(db().getAllHistoriesByUuid("dl-100002").isEmpty());
        syncOrders();
        assertEquals(88, server.order("100003").get("oovdlstatus").getAsInt());
        assertEquals(88, stop(server.order("100004"), "a-100004-2").get("ooastatus").getAsInt());
    }

    @Test
    public void openPickupsAndDeliveriesListenToTheSyncOnlyWhileShown() {
        AppActivity activity = login("mec-101", "kurier101");
        // Each row pairs a menu button with the broadcast action its list listens for.
        Object[][] screens = {{R.id.btnOpenPickup, "mec_service_sync_open_abhol"}, {R.id.btnOpenDelivery, "mec_service_sync_open_delivery"}};
        for (Object[] screen : screens) {
            Intent sync = new Intent((String) screen[1]);
            menu(activity);
            click(activity, (Integer) screen[0]);
            // The receiver count goes to 1 when the list opens, 0 while the scan screen covers it,
            // 1 again after back, and 0 once the list is left.
            assertEquals(1, shadowOf(app).getReceiversForIntent(sync).size());
            click(activity, R.id.btnStartScan);
            assertEquals(0, shadowOf(app).getReceiversForIntent(sync).size());
            activity.onBackPressed();
            top(activity);
            assertEquals(1, shadowOf(app).getReceiversForIntent(sync).size());
            activity.onBackPressed();
            top(activity);
            assertEquals(0, shadowOf(app).getReceiversForIntent(sync).size());
        }
    }

    @Test
    public void openPickupRefusesAMalformedDateAndReturnsAWholeOrderToItsSender() {
        AppActivity activity = login("mec-101", "kurier101");
        prefs().edit().putInt("editstatusdate", 2).commit();
        menu(activity);
        view(activity, R.id.btnOpenPickup).performClick();
        tick(activity, "pu-100001");
        view(activity, R.id.btnSetStatus).performClick();
        check(activity, R.id.status40);
        // An eight-digit date without dots is refused; "05.03.2026" is then taken as 5 March 2026,
        // and code 40 becomes the order's pickup status.
        type(activity, R.id.txtDate, "05032026");
        save(activity);
        assertEquals("Bitte Datum als TT.MM.JJJJ eingeben", ShadowToast.getTextOfLatestToast());
        assertTrue(db().getAllHistoriesByUuid("pu-100001").isEmpty());

        type(activity, R.id.txtDate, "05.03.2026");
        save(activity);
        assertEquals("40", db().getHistoryByUuid("pu-100001").getCode());
        assertTrue(db().getHistoryByUuid("pu-100001").getBoteZeit().startsWith("2026-03-05 "));
        assertEquals(40, db().getOrderByOrder("100001").getOovpustatus());
    }

    @Test
    public void openDeliveriesReturnAWholeOrderToItsSenderAndTakeAPartialDelivery() {
        AppActivity activity = login("mec-101", "kurier101");
        prefs().edit().putInt("editstatusdate", 2).commit();
        menu(activity);
        view(activity, R.id.btnOpenDelivery).performClick();
        tick(activity, "dl-100003");
        view(activity, R.id.btnSetStatus).performClick();
        tab(activity, 1);
        check(activity, R.id.status40);
        // A single-digit day and month are refused as well; only "05.03.2026" is accepted.
        type(activity, R.id.txtDate, "5.3.2026");
        save(activity);
        assertEquals("Bitte Datum als TT.MM.JJJJ eingeben", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.txtDate, "05.03.2026");
        save(activity);
        assertEquals("40", db().getHistoryByUuid("dl-100003").getCode());
        assertEquals(40, db().getOrderByOrder("100003").getOovdlstatus());

        // A partial delivery with code 94 is set on the address stop straight away, without
        // switching tabs.
        tick(activity, "a-100004-2");
        view(activity, R.id.btnSetStatus).performClick();
        check(activity, R.id.status94);
        save(activity);
        assertEquals("94", db().getHistoryByUuid("a-100004-2").getCode());
        assertEquals(94, db().getDeliveryByUuid("a-100004-2").getStatus());
    }

    @Test
    public void overnightOpenDeliveriesComeInRollCardOrder() {
        // The overnight workflow is set before login and the roll card is synced before the list
        // opens; the list then puts 100002 before 100003.
        prefs().edit().putBoolean("overnightWorkflow", true).commit();
        AppActivity activity = login("mec-101", "kurier101");
        sync(RollkarteService.class, "de.mibelix.mec.provider.rollkarte");
        view(activity, R.id.btnOpenDelivery).performClick();

        ListView list = stops(activity);
        assertEquals("100002", ((Delivery) list.getItemAtPosition(0)).getOrder());
        assertEquals("100003", ((Delivery) list.getItemAtPosition(1)).getOrder());
    }

    private void syncOrders() {
        sync(OrderService.class, "de.mibelix.mec.provider.order");
    }

    private int syncRequests() {
        // The status is null until a sync has been requested for this account and authority, which
        // counts as zero.
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account(), "de.mibelix.mec.provider.order");
        return status == null ? 0 : status.syncRequests;
    }

    private void tab(Activity activity, int index) {
        ((TabHost) view(activity, R.id.tab_host)).getTabWidget().getChildTabViewAt(index).performClick();
    }

    private void openOrder(AppActivity activity, String number) {
        // Searches the new, in-progress and done lists in that order and clicks the first Order
        // whose number matches; the test fails when none does.
        for (int id : new int[] {R.id.myOrdersListViewNew, R.id.myOrdersListViewInProgress, R.id.myOrdersListViewDone}) {
            ListView list = (ListView) view(activity, id);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof Order && number.equals(((Order) item).getOovorder())) {
                    list.performItemClick(null, i, i);
                    top(activity);
                    return;
                }
            }
        }
        fail("no order " + number);
    }

    /** Taps a button of an address row of the order's detail screen. */
    private void tapAddress(AppActivity activity, int row, int button) {
        ListView rows = (ListView) view(activity, R.id.addressView);
        // A fresh row view is built through getView with no view to reuse, and its button is
        // clicked; this works only because the adapter attaches the listener there.
        rows.getAdapter().getView(row, null, rows).findViewById(button).performClick();
        top(activity);
    }

    private ListView stops(AppActivity activity) {
        return (ListView) view(activity, R.id.myOrdersListView);
    }

    /** Ticks the row of an open stop in the open pickups or deliveries list. */
    private void tick(AppActivity activity, String uuid) {
        ListView list = stops(activity);
        // Works like tapAddress, but clicks the checkOpen box of the row whose Delivery uuid
        // matches; the test fails if no row does.
        for (int i = 0; i < list.getCount(); i++)
            if (uuid.equals(((Delivery) list.getItemAtPosition(i)).getUuid())) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.checkOpen).performClick();
                return;
            }
        fail("no stop " + uuid);
    }

    /** Picks up order 100004 at its sender, as its delivery stops need. */
    private void pickUp100004(AppActivity activity) {
        openOrder(activity, "100004");
        tapAddress(activity, 0, R.id.btnSetStatus);
        check(activity, R.id.status10);
        save(activity);
    }

    private void scan(AppActivity activity, String barcode) {
        // The scanner beeps; Robolectric's player needs to be told the sound is playable.
        top(activity);
        AidcManager.getLastBarcodeReader().deliver(barcode, "j", "]C0");
        top(activity);
    }

    private void takePhoto(AppActivity activity) {
        view(activity, R.id.btnGetPhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An 8x8 bitmap under the "data" extra answers the camera intent with RESULT_OK.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        top(activity);
    }

    private void check(Activity activity, int id) {
        ((RadioButton) view(activity, id)).performClick();
    }

    private void type(Activity activity, int id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    private void save(Activity activity) {
        view(activity, R.id.btnSaveStatus).performClick();
        top(activity);
    }

    private static void touch(View pad, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the event goes straight to the pad view,
        // not through the activity.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static JsonObject stop(JsonObject order, String uuid) {
        // Finds the stop in the order's "delivers" array by ooauuid; a missing stop throws
        // AssertionError, so the test fails as it would with fail().
        for (com.google.gson.JsonElement e : order.getAsJsonArray("delivers"))
            if (uuid.equals(e.getAsJsonObject().get("ooauuid").getAsString()))
                return e.getAsJsonObject();
        throw new AssertionError("no stop " + uuid);
    }
}
