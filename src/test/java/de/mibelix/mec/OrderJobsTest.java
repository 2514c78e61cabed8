/*
 * Runs the order screens of AppActivity after a login: the day list with its three tabs and sums,
 * the detail with its sections and address rows, offers, the dashboard, notes, photos and the
 * debug list. Tests open rows through performItemClick on adapter-built views, so no layout pass
 * is needed, then read the top fragment's arguments or views. Changes made on screen are checked
 * first in the local database, often with sync set to 1. They are then checked on the server after
 * sync runs OrderService or OfferService for that authority. The orders used here, such as 100001,
 * 100004, 100006 and 100014, arrive with the login of mec-101.
 */
package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.sync.OfferService;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Item;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.Section;

/**
 * The order jobs (list, detail, offers, dashboard, notes, debug list), run as a courier runs them:
 * from AppActivity after a login, on the orders the order sync brought from the stand-in.
 */
public class OrderJobsTest extends AppTestBase {

    /**
     * Authority of the order sync, used both to count sync requests and to run the sync.
     */
    private static final String ORDER = "de.mibelix.mec.provider.order";

    /**
     * Counts the rows the list's adapter holds, whether or not they are laid out.
     */
    private int count(AppActivity activity, int listId) {
        return ((ListView) view(activity, listId)).getAdapter().getCount();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The order's position in the list. */
    private int indexOf(ListView list, String number) {
        // Looks the number up among the adapter items, each of which must be an Order or the cast
        // throws. An absent order fails the test, and the return after fail is never reached but
        // is needed to compile.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (number.equals(((Order) list.getAdapter().getItem(i)).getOovorder()))
                return i;
        fail("order " + number + " not listed");
        return -1;
    }

    /** Taps the order in the list, as the courier does. */
    private void tapOrder(AppActivity activity, int listId, String number) {
        ListView list = (ListView) view(activity, listId);
        int i = indexOf(list, number);
        // A freshly built row view is passed to performItemClick, which calls the list's item
        // click listener as a tap would, without needing layout. Position and id are both i.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /** The detail's address row at that position, with its buttons. */
    private View addressRow(AppActivity activity, int position) {
        ListView list = (ListView) view(activity, R.id.addressView);
        // Builds the row from the adapter on each call, so its buttons carry the adapter's
        // handlers and a click on them acts as on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private String tabTitle(AppActivity activity, int index) {
        // Reads the title TextView of the tab at that index in the activity's TabHost with the
        // platform tabhost id.
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        return text(tabs.getTabWidget().getChildTabViewAt(index), android.R.id.title);
    }

    private void touch(View view) {
        // Sends only ACTION_DOWN. The views tested with it act on the press, as the assertions
        // after each touch show, so no ACTION_UP is needed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void anOrderComesBackFromABundleAndListSearchesPassSumRows() {
        Order order = new Order("100001");
        order.setUuid("o-100001");
        Pks pk = new Pks();
        pk.uuid = "p-100001-1";
        // As the hand-over screen gives the checked orders to the scan screen, saved and restored.
        Bundle args = new Bundle();
        args.putParcelableArrayList("orders", new ArrayList<Order>(Arrays.asList(order)));
        // Writing the bundle to a parcel and reading it back from position 0 runs Order's
        // Parcelable code, as a saved fragment state does. Order's class loader lets the bundle
        // rebuild Order objects.
        Parcel parcel = Parcel.obtain();
        args.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Order read = parcel.readBundle(Order.class.getClassLoader()).<Order>getParcelableArrayList("orders").get(0);
        parcel.recycle();
        assertEquals("100001", read.getOovorder());
        // equals holds between the original and the copy read back, so the fields equals compares
        // survive the round trip.
        assertEquals(order, read);
        // A list of items mixes sum rows (Section) with orders and packages.
        List<Item> rows = Arrays.asList(new Section(5, 0), order, pk);
        // indexOf uses equals across Item types. The Section at index 0 must not equal the order,
        // or the result would be 0.
        assertEquals(1, rows.indexOf(order));
        assertEquals(2, rows.indexOf(pk));
    }

    @Test
    public void theListShowsTheDayInThreeTabsAndOpensAnOrder() {
        AppActivity activity = login("mec-101", "kurier101");
        // As on a device that has not fetched the order yet.
        db().deleteFromDatabase("100001");
        view(activity, R.id.btnHeute).performClick();
        assertEquals(1, count(activity, R.id.myOrdersListViewNew));
        // The next order sync brings it back; the list reloads when the sync has finished.
        sync(OrderService.class, ORDER);
        // Both new orders are listed without another tap, so the list reloads itself once the sync
        // completes.
        assertEquals(2, count(activity, R.id.myOrdersListViewNew));
        assertEquals(2, count(activity, R.id.myOrdersListViewInProgress));
        assertEquals(0, count(activity, R.id.myOrdersListViewDone));
        ListView sums = (ListView) view(activity, R.id.myOrdersListViewPrices);
        // Row 0 holds the net revenue and row 1 the gross cash sum, both with German decimal
        // commas.
        assertTrue(text(sums.getAdapter().getView(0, null, sums), R.id.textView).startsWith("Umsatz (netto): 20,00"));
        assertTrue(text(sums.getAdapter().getView(1, null, sums), R.id.textView).startsWith("Barsumme (brutto): 23,80"));

        // One day back shows one done order and no new ones. Heute returns to today before
        // stepping forward a day.
        view(activity, R.id.dateBackButton).performClick();
        assertEquals(1, count(activity, R.id.myOrdersListViewDone));
        assertEquals(0, count(activity, R.id.myOrdersListViewNew));
        view(activity, R.id.btnHeute).performClick();
        view(activity, R.id.dateNextButton).performClick();
        assertEquals(1, count(activity, R.id.myOrdersListViewInProgress));
        // Stepping back from tomorrow returns to today, where 100001 is listed again among the new
        // orders.
        view(activity, R.id.dateBackButton).performClick();
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        assertEquals(db().getOrderByOrder("100001").getUuid(), top(activity).getArguments().getString("uuid"));
        // Opening from the list passes the order's uuid and mode 5, the same mode the dashboard
        // header opens later, showing every section.
        assertEquals(5, top(activity).getArguments().getInt("mode"));
    }

    @Test
    public void anAddressScanListsTheOrdersOfThatAddress() {
        AppActivity activity = login("mec-101", "kurier101");
        // The scan's beep plays on Robolectric's media player, which needs to know the sound.
        mainTab(activity, 2);
        view(activity, R.id.btnOpenAddressScan).performClick();
        ((TextView) view(activity, R.id.txtBarcodeEdit)).setText("Empfang");
        // The manual scan button submits the typed text as a scan. Empfang matches one address of
        // 100001.
        view(activity, R.id.btnManualScan).performClick();

        assertTrue(top(activity) instanceof ListFragment);
        // For an address scan, the list hides its first tab and shows the match in the in-progress
        // tab.
        assertEquals(View.GONE, ((TabHost) view(activity, R.id.listTabHost)).getTabWidget().getChildAt(0).getVisibility());
        assertEquals(1, count(activity, R.id.myOrdersListViewInProgress));
        tapOrder(activity, R.id.myOrdersListViewInProgress, "100001");
        // The scanned text travels on to the detail, which then shows only the one matching
        // address row instead of the two that 100001 has.
        assertEquals("Empfang", top(activity).getArguments().getString("address_scan_data"));
        assertEquals(1, count(activity, R.id.addressView));
    }

    @Test
    public void theDetailShowsTheOrderAndItsSectionsOpenAndClose() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        View detail = top(activity).getView();
        // The general section shows the customer with its number and the contact person.
        assertEquals("Blumenhaus Rosenrot K1001", text(detail, R.id.txtGeneralCustomer));
        assertEquals("Fr. Rosenrot, Anna", text(detail, R.id.txtGeneralAnsprech));
        assertEquals(2, count(activity, R.id.addressView));
        assertEquals("PACKST\u00dcCKE (2 / 3,5KG)", text(detail, R.id.txtPksTitleLine));
        assertEquals(2, count(activity, R.id.pksListView));
        // The two price position lists are checked separately. Row 0 of the first shows a price
        // starting with 14,00, and row 1 of each is checked by its name.
        ListView kk = (ListView) view(activity, R.id.rgPosKKList);
        assertTrue(text(kk.getAdapter().getView(0, null, kk), R.id.rgPosPrice).startsWith("14,00"));
        assertEquals("Fahrerlohn Direktfahrt:", text(kk.getAdapter().getView(1, null, kk), R.id.rgPosName));
        ListView vk = (ListView) view(activity, R.id.rgPosVKList);
        assertEquals("Stadtkurier Direktfahrt", text(vk.getAdapter().getView(1, null, vk), R.id.rgPosName));

        // Each pair is {bar that toggles, section it toggles}. Each section starts visible, and
        // two clicks must hide it and show it again.
        int[][] sections = { { R.id.GeneralBarRight, R.id.generalView }, { R.id.AddressBar, R.id.addressView },
                { R.id.PksBar, R.id.pksListView }, { R.id.PricesBar, R.id.priceView } };
        for (int[] section : sections) {
            assertEquals(View.VISIBLE, view(activity, section[1]).getVisibility());
            view(activity, section[0]).performClick();
            assertEquals(View.GONE, view(activity, section[1]).getVisibility());
            view(activity, section[0]).performClick();
            assertEquals(View.VISIBLE, view(activity, section[1]).getVisibility());
        }
    }

    @Test
    public void theOfferSyncFillsTheOfferListAndAnOfferOpens() {
        AppActivity activity = login("mec-101", "kurier101");
        // As on a device that has not fetched the offer yet.
        db().deleteFromDatabase("100006");
        // Tab 1 of the main tabs is the offer list, empty after the delete.
        mainTab(activity, 1);
        assertEquals(0, count(activity, R.id.myOffersListView));
        // The offer sync alone refills the list; no other action is taken before the count.
        sync(OfferService.class, "de.mibelix.mec.provider.offer");
        assertEquals(1, count(activity, R.id.myOffersListView));
        tapOrder(activity, R.id.myOffersListView, "100006");
        assertEquals(db().getOrderByOrder("100006").getUuid(), top(activity).getArguments().getString("uuid"));
        // An offer opens in the detail with the offer bar shown.
        assertEquals(View.VISIBLE, view(activity, R.id.offerBar).getVisibility());
    }

    @Test
    public void anOfferAcceptedInTheDetailReachesTheServer() {
        AppActivity activity = login("mec-101", "kurier101");
        // Sync requests made before the save, used to check that saving an offer asks for exactly
        // one more.
        int requests = ShadowContentResolver.getStatus(account(), ORDER).syncRequests;
        mainTab(activity, 1);
        tapOrder(activity, R.id.myOffersListView, "100006");
        ((TextView) view(activity, R.id.txtAngenommen)).setText("10:30");
        // Saving with the accepted time 10:30 turns the offer into an order: pre_dispo becomes 0,
        // sync becomes 1, and a history row with code 5 holds the time.
        view(activity, R.id.saveOffer).performClick();

        assertEquals(0, count(activity, R.id.myOffersListView));
        // The tab title reads a plain Angebote once the list is empty.
        assertEquals("Angebote", tabTitle(activity, 1));
        Order order = db().getOrderByOrder("100006");
        assertEquals(0, order.getPreDispo());
        assertEquals(1, order.getSync());
        // The history row is found through the order's oovdluuid.
        History history = db().getHistoryByUuid(order.getOovdluuid());
        assertEquals("5", history.getCode());
        assertEquals("10:30", history.getCurierTime());
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account(), ORDER).syncRequests);
        sync(OrderService.class, ORDER);
        assertEquals("5", server.history("100006").get(0).get("code").getAsString());
        assertEquals(0, server.order("100006").get("pre_dispo").getAsInt());
    }

    @Test
    public void anOfferDeclinedOnTheDashboardLeavesTheCourier() {
        AppActivity activity = login("mec-101", "kurier101");
        mainTab(activity, 1);
        tapOrder(activity, R.id.myOffersListView, "100006");
        view(activity, R.id.dashboardButton).performClick();
        // Discarding from the dashboard goes back to the detail, sets pre_dispo to 3 and writes
        // history code 7.
        view(activity, R.id.discardOffer).performClick();

        assertTrue(top(activity) instanceof DetailFragment);
        Order order = db().getOrderByOrder("100006");
        assertEquals(3, order.getPreDispo());
        assertEquals(1, order.getSync());
        assertEquals("7", db().getHistoryByUuid(order.getOovdluuid()).getCode());
        // The sync request carries the manual_sync extra; its status is looked up with a null
        // account.
        assertTrue(ShadowContentResolver.getStatus(null, ORDER).syncExtras.getBoolean("manual_sync"));
        sync(OrderService.class, ORDER);
        assertEquals("7", server.history("100006").get(0).get("code").getAsString());
        // After the sync, the server lists no courier for 100006.
        assertNull(server.courierOf("100006"));
        // The sync took the order off the device: its detail, shown again, goes back.
        mainTab(activity, 2);
        assertTrue(top(activity) instanceof MyFragment);
        // Back on tab 1, the offer screen is on top instead of the detail, and its list is empty.
        mainTab(activity, 1);
        assertTrue(top(activity) instanceof OfferFragment);
        assertEquals(0, count(activity, R.id.myOffersListView));
    }

    @Test
    public void aReceiptNumberIsSavedOnTheOrderAndReachesTheServer() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        // The receipt info row stays hidden until a number is saved.
        assertEquals(View.GONE, view(activity, R.id.infoBelegNummer).getVisibility());
        ((TextView) view(activity, R.id.txtCheck)).setText("B-4711");
        // Saving stores B-4711 in oovscheck, marks the order for sync and shows the number in the
        // detail.
        view(activity, R.id.btnSaveScheck).performClick();

        assertEquals(View.VISIBLE, view(activity, R.id.infoBelegNummer).getVisibility());
        assertEquals("B-4711", text(top(activity).getView(), R.id.infoBelegNummerText));
        Order order = db().getOrderByOrder("100001");
        assertEquals("B-4711", order.getOovscheck());
        assertEquals(1, order.getSync());
        sync(OrderService.class, ORDER);
        assertEquals("B-4711", server.order("100001").get("oovscheck").getAsString());
    }

    @Test
    public void anAddressRowRefusesADeliveryBeforeThePickupAndCallsAndShowsTheMap() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        // Row 1 is a delivery of 100001. Setting its status while the pickup at row 0 has none is
        // refused with an alert, and the detail stays on top.
        addressRow(activity, 1).findViewById(R.id.btnSetStatus).performClick();
        assertEquals(app.getString(R.string.no_pu_status_alert_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(top(activity) instanceof DetailFragment);

        View pickup = addressRow(activity, 0);
        // adrType2 on the pickup row opens an ACTION_VIEW geo: intent with coordinates 0,0 and the
        // street, postcode and city as query.
        pickup.findViewById(R.id.adrType2).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:0,0?q=Hauptstra\u00dfe 12, 01097 Dresden", map.getDataString());
        // A touch on the phone icon dials the stop's number while CALL_PHONE is granted.
        touch(pickup.findViewById(R.id.imgTel));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0351 200300", dial.getDataString());
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        touch(pickup.findViewById(R.id.imgTel));
        // Idling the main looper runs the pending work before the last permission request is read;
        // its request code is 5.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void eachAddressRowOpensTheStatusScreenAndTheScanForItsStop() {
        AppActivity activity = login("mec-101", "kurier101");
        // 100014 is listed in the in-progress tab of the next day, with a pickup and two further
        // stops.
        view(activity, R.id.dateNextButton).performClick();
        tapOrder(activity, R.id.myOrdersListViewInProgress, "100014");
        // The status screen class differs by row kind, and each screen gets its row's uuid in
        // adr_uuid. Back returns to the detail before the next row is tried.
        Class<?>[] screens = { setPuStatus.class, setAddressDlStatus.class, setAddressPuDlStatus.class };
        String[] stops = { "pu-100014", "a-100014-1", "a-100014-2" };
        for (int i = 0; i < 3; i++) {
            addressRow(activity, i).findViewById(R.id.btnSetStatus).performClick();
            assertEquals(screens[i], top(activity).getClass());
            assertEquals(stops[i], top(activity).getArguments().getString("adr_uuid"));
            activity.onBackPressed();
        }
        // The scan button of row 2 opens a PICKUP_OR_DELIVERY scan, with the whole order and that
        // address as serializable arguments.
        addressRow(activity, 2).findViewById(R.id.btnScan).performClick();
        Bundle args = top(activity).getArguments();
        assertEquals(ScanType.PICKUP_OR_DELIVERY, args.getSerializable("scanType"));
        assertEquals("100014", ((Order) args.getSerializable("order")).getOovorder());
        assertEquals("a-100014-2", ((Delivery) args.getSerializable("address")).getUuid());
    }

    @Test
    public void anOrderPhotoFromTheDetailReachesTheServer() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        // Tapping the image starts the camera for a result. The data extra of the result carries
        // an 8 by 8 bitmap, received as the camera's answer.
        view(activity, R.id.ivImage).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

        // The photo is stored for 100001 with sync 1, and the order sync uploads it.
        Photo photo = db().getAllPhotos().get(0);
        assertEquals("100001", photo.order);
        assertEquals(1, photo.sync);
        sync(OrderService.class, ORDER);
        assertEquals(1, server.photos("100001").size());
    }

    @Test
    public void theDashboardTilesOpenOneSectionEachAndItsHeaderGoesBack() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        view(activity, R.id.dashboardButton).performClick();
        // tiles[i] and sections[i] pair up by index. Mode m shows only sections[m-1] and hides the
        // other three.
        int[] tiles = { R.id.dashboardGeneralBtn, R.id.dashboardAddressBtn, R.id.dashboardPriceBtn, R.id.dashboardPksBtn };
        int[] sections = { R.id.generalView, R.id.addressView, R.id.priceView, R.id.pksListView };
        for (int mode = 1; mode <= 4; mode++) {
            view(activity, tiles[mode - 1]).performClick();
            assertEquals(mode, top(activity).getArguments().getInt("mode"));
            for (int i = 0; i < 4; i++)
                assertEquals(i == mode - 1 ? View.VISIBLE : View.GONE, view(activity, sections[i]).getVisibility());
            // Back returns to the dashboard before the next tile.
            activity.onBackPressed();
        }
        // Touching the dashboard header opens the detail in mode 5 again.
        touch(view(activity, R.id.dashboardTopBar));
        assertEquals(5, top(activity).getArguments().getInt("mode"));
    }

    @Test
    public void theBlackWhiteDashboardMarksOnlyCashOrdersAsCash() {
        // The black and white theme, set before login, gives cash order 100001 the bw cash marker
        // and 100004 the non-cash marker.
        prefs().edit().putBoolean("themeBW", true).commit();
        AppActivity activity = login("mec-101", "kurier101");
        int[][] orders = {{100001, R.drawable.dashboard_price_marker_bar_bw}, {100004, R.drawable.dashboard_price_marker_unbar}};
        for (int[] order : orders) {
            tapOrder(activity, R.id.myOrdersListViewNew, String.valueOf(order[0]));
            view(activity, R.id.dashboardButton).performClick();
            // The drawable is compared by the resource id it was created from.
            assertEquals(order[1], shadowOf(((ImageView) view(activity, R.id.priceMarker)).getDrawable()).getCreatedFromResId());
            // Clearing the stack returns to the list for the next order.
            activity.clearFragmentStack();
        }
    }

    @Test
    public void aNoteIsSavedOnTheOrderAndReachesTheServerButAnEmptyOneIsRefused() {
        AppActivity activity = login("mec-101", "kurier101");
        tapOrder(activity, R.id.myOrdersListViewNew, "100001");
        // A touch on the note icon opens the note screen. Row 0 there is the order's existing open
        // note, shown in yellow.
        touch(view(activity, R.id.generalImageNotice));
        ListView notes = (ListView) view(activity, R.id.noticeListView);
        TextView note = (TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.noticeText);
        assertEquals("Offen: Empf\u00e4nger ist nur bis 16 Uhr da.", note.getText().toString());
        assertEquals(app.getColor(R.color.yellow), note.getCurrentTextColor());
        // Saving with an empty text shows a toast and keeps the note screen on top.
        view(activity, R.id.btnSaveStatus).performClick();
        assertEquals("Bitte Notiz eintragen", ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof NoticeFragment);

        ((TextView) view(activity, R.id.txtNotice)).setText("Bitte zweimal klingeln");
        view(activity, R.id.btnSaveStatus).performClick();
        assertTrue(top(activity) instanceof DetailFragment);
        // The new note is stored with art mec_notice and status 10. On the server it becomes the
        // second note, index 1, after the existing one.
        Notice notice = db().getNoticesForSync().get(0);
        assertEquals("mec_notice", notice.getArt());
        assertEquals(10, notice.getStatus());
        sync(OrderService.class, ORDER);
        JsonArray onServer = server.order("100001").getAsJsonArray("notices");
        assertEquals("Bitte zweimal klingeln", onServer.get(1).getAsJsonObject().get("ornntxt").getAsString());
    }

    @Test
    public void theDebugListShowsEveryOrderWithItsHistoryNewestFirst() {
        AppActivity activity = login("mec-101", "kurier101");
        mainTab(activity, 1);
        tapOrder(activity, R.id.myOffersListView, "100006");
        view(activity, R.id.saveOffer).performClick(); // History 5 on the delivery
        mainTab(activity, 0);
        view(activity, R.id.dateNextButton).performClick();
        // After acceptance, 100006 appears as a new order on the next day.
        tapOrder(activity, R.id.myOrdersListViewNew, "100006");
        addressRow(activity, 0).findViewById(R.id.btnSetStatus).performClick();
        ((RadioButton) view(activity, R.id.status9)).setChecked(true);
        view(activity, R.id.btnSaveStatus).performClick(); // History 9 on the pickup

        mainTab(activity, 2);
        view(activity, R.id.btnOpenDebug).performClick();
        ListView list = (ListView) view(activity, R.id.myOrdersListView);
        // The debug list holds every order in the database, offers included.
        assertEquals(db().getAllOrders().size(), list.getAdapter().getCount());
        View row = list.getAdapter().getView(indexOf(list, "100006"), null, list);
        assertEquals("Status: failavenue", text(row, R.id.txtStatus));
        assertEquals("PreDispo: 0", text(row, R.id.txtKurier));
        // The history line lists the newest status first: 9 from the pickup, then 5 from the
        // acceptance.
        assertTrue(text(row, R.id.histStatus).matches("Status History:\n.*: Status 9\n.*: Status 5"));
    }
}
