package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.honeywell.aidc.AidcManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.helper.EMDKWrapper;
import de.mibelix.mec.sync.MecServerAccessor;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

/**
 * Every scan type as a courier runs it: started from its screen, fed by hand entry, the camera
 * view's callback, or the Honeywell and Zebra scanner stand-ins.
 */
public class ScanJobsTest extends AppTestBase {

    @Test
    public void searchRejectsAnUnknownBarcodeAndOpensTheFoundPackagesOrderForAScan() {
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenSearchScan);
        // An unknown barcode is rejected with a message naming it, and the search stays open for
        // the next read.
        honeywell("JJD999");
        assertEquals("Der Barcode JJD999 ist unbekannt.", message(activity));

        // A known package leaves the search: the screen switches to tab 0 with scan type
        // PICKUP_OR_DELIVERY, and the searched package is not stored yet.
        honeywell("JJD000100001002");
        assertEquals(0, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
        assertEquals(ScanType.PICKUP_OR_DELIVERY, scanType(activity));
        // The next read only asks for pickup or delivery, so package 1 keeps status 0 even though
        // it was just scanned.
        honeywell("JJD000100001001");
        assertEquals("Bitte Abholung oder Zustellung wählen.", message(activity));
        assertEquals(0, pk("100001", 1).getPuScanStatus());
        ((RadioButton) view(activity, R.id.radioButtonPickup)).performClick();
        // After choosing pickup, the message and status 1 belong to package 2 (JJD000100001002,
        // the one found by the search), not to package 1 read afterwards.
        click(activity, R.id.btnSubmitPreScanDialog);
        assertEquals("Paket JJD000100001002 gescannt.", message(activity));
        assertEquals(1, pk("100001", 2).getPuScanStatus());
        activity.onBackPressed();
        assertTrue(top(activity) instanceof DetailFragment);
    }

    @Test
    public void addressScanAsksForTheCameraAndListsTheOrdersAtThatAddress() {
        // Denied before login, so opening the address scan has to ask for the camera, and the test
        // checks that request's code 3.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenAddressScan);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(activity, R.id.btnToggleScan);
        assertEquals(View.VISIBLE, view(activity, R.id.scanWrapper).getVisibility());
        // The decoded text "Empfang" is treated as an address, which narrows the in-progress list
        // to the single order 100001.
        camera(activity, "Empfang");
        ListView list = (ListView) view(activity, R.id.myOrdersListViewInProgress);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("100001", ((Order) list.getAdapter().getItem(0)).getOovorder());
    }

    @Test
    public void pickupScanTicksPackagesUndoesARowAndOpensThePickupStatus() {
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, R.id.myOrdersListViewNew, "100001");
        scanAddress(activity, 0);
        type(activity, "XYZ123");
        assertEquals("Der Barcode XYZ123 ist unbekannt.", message(activity));
        // JJD000100002001 is a real package of order 100002, so it gets the other-order message
        // instead of the unknown one.
        type(activity, "JJD000100002001");
        assertEquals("Dieser Barcode gehört zu einem anderen Auftrag.", message(activity));
        type(activity, "JJD000100001001");
        assertEquals("Paket JJD000100001001 gescannt.", message(activity));
        assertEquals(1, pk("100001", 1).getPuScanStatus());

        // The row is built fresh by the adapter, and its delete button resets package 1 to status
        // 0, so it must be scanned again before submitting.
        row(activity, R.id.unscannedList, 0).findViewById(R.id.listPksDeleteBtn).performClick();
        assertEquals(0, pk("100001", 1).getPuScanStatus());
        type(activity, "JJD000100001001");
        type(activity, "JJD000100001002");
        click(activity, R.id.btnSubmitScan);
        assertTrue(top(activity) instanceof setPuStatus);
    }

    @Test
    public void unknownBarcodesAreAttachedToThePackagesWithoutOne() {
        // Set before login so that the app's later readers are made on a Zebra device; zebra()
        // needs the scanner the app created.
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppActivity activity = login("mec-101", "kurier101");
        // Two steps forward on the date bar bring order 100013 into the new-orders list.
        click(activity, R.id.dateNextButton);
        click(activity, R.id.dateNextButton);
        openOrder(activity, R.id.myOrdersListViewNew, "100013");
        scanAddress(activity, 0);
        zebra("NEU0000001");
        assertEquals("Barcode NEU0000001 einem Paket zugeordnet.", message(activity));
        zebra("NEU0000002");
        // The first unknown barcode is also written to the order as oovpodextern.
        assertEquals("NEU0000001", db().getOrderByOrder("100013").getOovpodextern());
        // Expected History: the first unknown barcode writes a 102 row and then a 101 row, and the
        // second writes only a 102 row.
        assertEquals(Arrays.asList("102 NEU0000001", "101 NEU0000001", "102 NEU0000002"), history("100013"));
        assertEquals(1, pk("100013", 2).getPuScanStatus());

        // The code edit button on the first unscanned row clears package 1's barcode to "" and
        // resets its status to 0.
        row(activity, R.id.unscannedList, 0).findViewById(R.id.listPksCodeEditBtn).performClick();
        assertEquals("", pk("100013", 1).getSubPodExt());
        assertEquals(0, pk("100013", 1).getPuScanStatus());
    }

    @Test
    public void theZebraScannerReadsAgainAfterItWasReleasedAndResumed() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, R.id.myOrdersListViewNew, "100001");
        scanAddress(activity, 0);
        // emdkWrapper is a private field of the ScanFragment; after release then resume, zebra()
        // must still find a scanner that delivers.
        EMDKWrapper wrapper = ReflectionHelpers.getField(top(activity), "emdkWrapper");
        wrapper.release();
        wrapper.resume();
        zebra("JJD000100001001");
        assertEquals("Paket JJD000100001001 gescannt.", message(activity));
    }

    @Test
    public void aZebraDeviceWithoutBarcodeScanningSaysSoAndScansByHand() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        EMDKManager.barcodeSupported = false;
        try {
            AppActivity activity = login("mec-101", "kurier101");
            openOrder(activity, R.id.myOrdersListViewNew, "100001");
            scanAddress(activity, 0);
            // The unsupported notice is only a toast, and hand entry still scans normally
            // afterwards.
            assertEquals("Barcode scanning is not supported.", ShadowToast.getTextOfLatestToast());
            type(activity, "JJD000100001001");
            assertEquals("Paket JJD000100001001 gescannt.", message(activity));
        } finally {
            EMDKManager.barcodeSupported = true;
        }
    }

    @Test
    public void deliveryScanByTheContinuousCameraOpensTheDeliveryStatus() {
        // The package manager reports a camera flash before login, when the scan screen is built
        // with its flashlight toggle.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        AppActivity activity = login("mec-101", "kurier101");
        openOrder(activity, R.id.myOrdersListViewInProgress, "100003");
        // On this order detail, address row 1 starts the delivery scan, while row 0 starts the
        // pickup scan as in the other tests.
        scanAddress(activity, 1);
        click(activity, R.id.btnToggleScan);
        click(activity, R.id.btnToggleContinuousScan);
        click(activity, R.id.btnToggleFlashlight);
        camera(activity, "JJD000100003001");
        // With continuous scan on, the result is checked as a toast, and the package gets delivery
        // scan status 1.
        assertEquals("Paket JJD000100003001 gescannt.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pk("100003", 1).getDlScanStatus());
        click(activity, R.id.btnSubmitScan);
        assertTrue(top(activity) instanceof setDlStatus);
    }

    @Test
    public void loadAndUnloadStoreTheirStatusPerScannedPackage() {
        // Written with commit(), so the overnightWorkflow flag is on disk before login reads the
        // preferences.
        prefs().edit().putBoolean("overnightWorkflow", true).commit();
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenLoadingScan);
        camera(activity, "JJD000100012001");
        // Loading confirms with "erfasst" rather than "gescannt".
        assertEquals("Paket JJD000100012001 erfasst.", message(activity));
        camera(activity, "JJD000100012002");
        click(activity, R.id.btnSubmitScan);
        assertTrue(top(activity) instanceof MyFragment);
        // Each loaded package writes a code 25 History row; the order's pickup status becomes 25
        // and the package's pickup scan status becomes 2, not 1.
        assertEquals(Arrays.asList("25 JJD000100012001", "25 JJD000100012002"), history("100012"));
        assertEquals(25, db().getOrderByOrder("100012").getOovpustatus());
        assertEquals(2, pk("100012", 2).getPuScanStatus());
        // The load also requested a sync against the order provider for the test account.
        assertTrue(ShadowContentResolver.getStatus(account(), "de.mibelix.mec.provider.order").syncRequests > 0);

        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        click(activity, R.id.btnOpenUnloadingScan);
        type(activity, "JJD000100012002");
        click(activity, R.id.btnSubmitScan);
        // Only package 2 is unloaded; the positive button of the dialog shown on submit is pressed
        // before the OvernightFragment appears.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top(activity) instanceof OvernightFragment);
        // Index 2 is the unload row, after the two load rows: code 92 for package 2, while package
        // 1's delivery scan status stays 0.
        assertEquals("92 JJD000100012002", history("100012").get(2));
        assertEquals(92, db().getOrderByOrder("100012").getOovdlstatus());
        assertEquals(2, pk("100012", 2).getDlScanStatus());
        assertEquals(0, pk("100012", 1).getDlScanStatus());
    }

    @Test
    public void openPickupScanHandsTheScannedStopsToTheOpenPickupStatus() {
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenPickup);
        ((CompoundButton) row(activity, R.id.myOrdersListView, "100001").findViewById(R.id.checkOpen)).performClick();
        click(activity, R.id.btnStartScan);
        honeywell("JJD000100001001");
        honeywell("JJD000100001002");
        assertEquals(1, pk("100001", 2).getPuScanStatus());
        click(activity, R.id.btnSubmitScan);
        assertTrue(top(activity) instanceof setPuStatusOpen);
        assertTrue(top(activity).getArguments().getBoolean("isScanStatus"));
        // Each Delivery handed to the open-pickup status is marked exactly when its order is the
        // ticked 100001.
        for (Delivery stop : top(activity).getArguments().<Delivery>getParcelableArrayList("deliveries"))
            assertEquals(stop.getOrder().equals("100001"), stop.isMarked());
    }

    @Test
    public void openDeliveryScanOfAChosenAddressOpensTheOpenDeliveryStatus() {
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenDelivery);
        click(activity, R.id.btnStartScan);
        RadioGroup addresses = (RadioGroup) view(activity, R.id.radioGroupScanAddress);
        // Chooses the address whose radio label starts with "Am Elbufer 18", which holds order
        // 100003.
        for (int i = 0; i < addresses.getChildCount(); i++)
            if (((RadioButton) addresses.getChildAt(i)).getText().toString().startsWith("Am Elbufer 18"))
                addresses.getChildAt(i).performClick();
        click(activity, R.id.btnSubmitPreScanDialog);
        zebra("JJD000100003001");
        assertEquals(1, pk("100003", 1).getDlScanStatus());
        click(activity, R.id.btnSubmitScan);
        assertTrue(top(activity) instanceof setPuDlStatusOpen);
    }

    @Test
    public void selfDispoFetchesTheCustomersPackagesAndTakesTheScannedOnes() {
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenSelfDispoScan);
        View client = view(activity, R.id.scanDispoDialogClientText);
        // The client number is typed as key events from the virtual keyboard map, so it reaches
        // the field through key input rather than setText.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("K4711".toCharArray()))
            client.dispatchKeyEvent(key);
        click(activity, R.id.btnSubmitPreScanDialog);
        honeywell("JJD000100010001");
        honeywell("JJD000100010002");
        click(activity, R.id.btnSubmitScan);
        // Taking packages by self dispo writes a code 104 History row per scanned package.
        assertEquals(Arrays.asList("104 JJD000100010001", "104 JJD000100010002"), history("100010"));
        // Uploading through OrderService makes the server record mec-101 as the courier of 100010.
        sync(de.mibelix.mec.sync.OrderService.class, "de.mibelix.mec.provider.order");
        assertEquals("mec-101", server.courierOf("100010"));
    }

    @Test
    public void simpleTransferTakesOverTheScannedOrdersOfTheDay() {
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnSimpleOpenOrderTransfer);
        TextView date = (TextView) view(activity, R.id.scanDispoDialogDateText);
        String lastWeekday = date.getText().toString();
        date.setText("13.1");
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opened by the touch shows the day from the field's original text, not from
        // the 13.1 written just before it.
        assertEquals(Integer.parseInt(lastWeekday.substring(0, 2)), picker.getDatePicker().getDayOfMonth());
        picker.dismiss();
        // The date is then set to today as dd.MM.yyyy, so the transfer takes the orders of the
        // current day.
        date.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
        click(activity, R.id.btnSubmitPreScanDialog);
        type(activity, "JJD000100008001");
        click(activity, R.id.btnSubmitScan);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("53 JJD000100008001"), history("100008"));
        sync(de.mibelix.mec.sync.OrderService.class, "de.mibelix.mec.provider.order");
        assertEquals("mec-101", server.courierOf("100008"));
        // Order 100007 was not scanned and stays with mec-102; only the scanned 100008 moves.
        assertEquals("mec-102", server.courierOf("100007"));
    }

    @Test
    public void acceptTransferScansTheOfferedPackages() throws Exception {
        List<History> offers = new ArrayList<>();
        // Each offer is a History row with code 50, in the same shape a transfer offer by another
        // courier takes.
        for (String order : new String[] {"100007", "100009"}) { // 100009 has no packages to scan
            History offer = new History();
            offer.setOrder(order);
            offer.setCode("50");
            offer.setText("Übergabe Angebot an Kurier 101");
            offers.add(offer);
        }
        // The offers are pushed to the server in mec-102's session; the other status lists are
        // sent empty.
        new MecServerAccessor(app).pushStatus(server.sessionToken("mec-102"), new ArrayList<>(), offers,
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        ShadowBuild.setManufacturer("Zebra Technologies");
        AppActivity activity = login("mec-101", "kurier101");
        openFromMenu(activity, R.id.btnOpenOrderTransfer);
        // Both offered orders are selected before accepting, including 100009, which has no
        // packages.
        row(activity, R.id.receivableOrdersList, 0).performClick();
        row(activity, R.id.receivableOrdersList, 1).performClick();
        click(activity, R.id.btnAcceptTransfer);
        zebra("JJD000100007001");
        zebra("JJD000100007002");
        click(activity, R.id.btnSubmitScan);
        assertEquals(Arrays.asList("51 JJD000100007001", "51 JJD000100007002"), history("100007"));
        // 100009 still gets one code 51 row; its package barcode is null and prints as "null".
        assertEquals(Arrays.asList("51 null"), history("100009"));
        // Accepting clears the order's transfer offer flag to 0.
        assertEquals(0, db().getOrderByOrder("100007").getTransferOffer());
        sync(de.mibelix.mec.sync.OrderService.class, "de.mibelix.mec.provider.order");
        assertEquals("mec-101", server.courierOf("100007"));
    }

    private void openFromMenu(AppActivity activity, int button) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        click(activity, button);
    }

    private void openOrder(AppActivity activity, int list, String order) {
        // Skips adapter items that are not an Order and clicks each matching row with no view; if
        // none matches, the assertion below fails.
        ListView listView = (ListView) view(activity, list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++)
            if (listView.getAdapter().getItem(i) instanceof Order && ((Order) listView.getAdapter().getItem(i)).getOovorder().equals(order))
                listView.performItemClick(null, i, 0);
        assertTrue(top(activity) instanceof DetailFragment);
    }

    /** Presses the scan button of the order detail's address row. */
    private void scanAddress(AppActivity activity, int position) {
        row(activity, R.id.addressView, position).findViewById(R.id.btnScan).performClick();
        assertTrue(top(activity) instanceof ScanFragment);
    }

    private View row(Activity activity, int list, int position) {
        // Builds a fresh row through the adapter's getView with no recycled view, so the buttons
        // it sets up can be clicked without laying out the list.
        ListView listView = (ListView) view(activity, list);
        return listView.getAdapter().getView(position, null, listView);
    }

    private View row(Activity activity, int list, String order) {
        // Looks up the row whose Delivery has the given order, and fails with an AssertionError if
        // there is none.
        ListView listView = (ListView) view(activity, list);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            if (((Delivery) listView.getAdapter().getItem(i)).getOrder().equals(order))
                return row;
        }
        throw new AssertionError("no row of " + order);
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the barcode into the manual entry and searches. */
    private void type(Activity activity, String barcode) {
        // Closes a confirmation still showing and opens hand entry only when it is hidden, so it
        // can be called repeatedly in one scan.
        if (view(activity, R.id.confirmWrapper).getVisibility() == View.VISIBLE)
            click(activity, R.id.btnCloseConfirm);
        if (view(activity, R.id.manualScanWrapper).getVisibility() != View.VISIBLE)
            click(activity, R.id.btnToggleManualScan);
        ((TextView) view(activity, R.id.txtBarcodeEdit)).setText(barcode);
        click(activity, R.id.btnManualScan);
    }

    /** The camera view decodes a Code 128 barcode. */
    private void camera(Activity activity, String barcode) {
        // Calls the top fragment's private onScan callback directly with a CODE_128 result and no
        // raw bytes, bypassing the camera.
        BarcodeCallback callback = ReflectionHelpers.getField(top(activity), "onScan");
        callback.barcodeResult(new BarcodeResult(new Result(barcode, null, null, BarcodeFormat.CODE_128), null));
        top(activity);
    }

    /** The Honeywell reader reads a Code 128 barcode. */
    private void honeywell(String barcode) {
        // Idles first so pending work has created the reader; deliver must return true, and the
        // second idle runs the handlers posted by the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AidcManager.getLastBarcodeReader().deliver(barcode, "j", "]C0"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Zebra scanner reads a Code 128 barcode. */
    private void zebra(String barcode) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BarcodeManager.getLastScanner().deliver(barcode, ScanDataCollection.LabelType.CODE128));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(Activity activity) {
        // The confirmation text of the scan screen, which most tests compare exactly.
        return ((TextView) view(activity, R.id.txtConfirmMessage)).getText().toString();
    }

    private ScanType scanType(Activity activity) {
        // scanType is a private field of the fragment on top, read by reflection.
        return ReflectionHelpers.getField(top(activity), "scanType");
    }

    private Pks pk(String order, int subkey) {
        // Finds the order's package by subkey (1 for the first package), and fails with an
        // AssertionError if the order has no such package.
        for (Pks pk : db().getOrderByOrder(order).getPks())
            if (pk.getSubkey() == subkey)
                return pk;
        throw new AssertionError("no package " + subkey + " of " + order);
    }

    /** Code and package of the order's History rows waiting for upload. */
    private List<String> history(String order) {
        // Keeps the database order of getHistoriesForSync; order.equals tolerates rows with no
        // order, and a null package barcode prints as "null".
        List<String> rows = new ArrayList<>();
        for (History h : db().getHistoriesForSync())
            if (order.equals(h.getOrder()))
                rows.add(h.getCode() + " " + h.getPodext());
        return rows;
    }
}
