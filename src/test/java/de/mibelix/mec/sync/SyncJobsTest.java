/*
 * Runs each sync service through the sync framework after a courier login, then checks both the
 * rows the server recorded and what the local database holds afterwards. Every test calls login
 * first, because the seeded orders it reads or edits (such as 100001) are looked up right after it
 * and used without a null check. writeHistory queues status rows the way the app would, and codes
 * pulls the "code" field out of server rows. getAuthToken reaches the authenticator over its
 * binder with the system's calling uid and resets that uid before returning.
 */
package de.mibelix.mec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLocationManager;

import de.mibelix.mec.AppTestBase;
import de.mibelix.mec.auth.AuthenticatorService;
import de.mibelix.mec.helper.BoteStatusHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Rollkarte;
import de.mibelix.mec.sync.db.dao.ServiceResponse;

/**
 * Each sync job as the sync framework starts it, after a courier logged in, against the stand-in.
 */
public class SyncJobsTest extends AppTestBase {

    /** A status row as the status screens write it, queued for upload. */
    private void writeHistory(String order, String uuid, int type, String code, String text) {
        // Each call builds a new row with a fresh timestamp, so rows for different orders can be
        // queued one after another.
        History history = new History();
        history.setOrder(order);
        history.setUuid(uuid);
        history.setType(type);
        history.setCurierTime("-1");
        history.setTstamp(new DateTime());
        // The date part is today's date in the format yyyy-MM-dd, followed by a fixed time in the
        // form HH:mm:ss.
        history.setBoteZeit(new DateTime().toString("yyyy-MM-dd") + " 10:15:00");
        history.setCode(code);
        history.setText(text);
        // Sync flag 1 queues the row. After the order or status sync, the tests expect
        // getHistoriesForSync to be empty, so the services clear this flag.
        history.setSync(1);
        db().addHistory(history);
    }

    /**
     * Keeps the order of the server rows. A row without "code" makes Gson's get return null, so
     * getAsString throws.
     */
    private List<String> codes(List<JsonObject> rows) {
        List<String> codes = new ArrayList<String>();
        for (JsonObject row : rows) {
            codes.add(row.get("code").getAsString());
        }
        return codes;
    }

    @Test
    public void orderSyncSendsTheDevicesChangesAndAppliesTheServersOrders() {
        login("mec-101", "kurier101");
        // Read before the sync so that the final assert can show the sync stored a new lastSync
        // value.
        String lastSync = AccountManager.get(app).getUserData(account(), "lastSync");
        writeHistory("100001", "pu-100001", 1, "10", "abgeholt (Absender)");
        Order order = db().getOrderByOrder("100001", false);
        // Setting sync to 1 marks the edited order as changed on the device, so the sync uploads
        // it; the server is later expected to hold "4711".
        order.setOovscheck("4711");
        order.setSync(1);
        db().updateOnlyOrder(order);
        Delivery address = db().getDeliveryByUuid("a-100004-1");
        // A stop of order 100004 gets a new status. The server's first stop in "delivers" must
        // then carry 80 as ooastatus.
        address.setStatus(80);
        address.setStatusName("Sommer");
        address.setSync(1);
        db().updateOnlyDelivery(address);
        // The declined offer leaves the courier on the server; 100002 is missing on the device.
        writeHistory("100006", "pu-100006", 1, "7", "abgelehnt (Kurier)");
        // The server still has 100002, so the download must bring it back; this is checked by the
        // lookup below.
        db().deleteFromDatabase("100002");

        sync(OrderService.class, "de.mibelix.mec.provider.order");

        assertEquals(List.of("10"), codes(server.history("100001")));
        // The pickup row with code "10" must show up as the order's oovpustatus on the server, and
        // again locally after the download.
        assertEquals(10, server.order("100001").get("oovpustatus").getAsInt());
        assertEquals("4711", server.order("100001").get("oovscheck").getAsString());
        JsonObject stop = server.order("100004").getAsJsonArray("delivers").get(0).getAsJsonObject();
        assertEquals(80, stop.get("ooastatus").getAsInt());
        assertEquals(10, db().getOrderByOrder("100001", false).getOovpustatus());
        assertEquals("100002", db().getOrderByOrder("100002", false).getOovorder());
        // A missing order comes back from the lookup as an empty order, not null, so an oovorder
        // of "" means the declined offer's row was removed.
        assertEquals("", db().getOrderByOrder("100006", false).getOovorder());
        assertTrue(db().getHistoriesForSync().isEmpty());
        assertTrue(db().getOrdersForSync().isEmpty());
        assertTrue(db().getDeliverysForSync().isEmpty());
        assertNotEquals(lastSync, AccountManager.get(app).getUserData(account(), "lastSync"));
    }

    @Test
    public void offerSyncBringsOffersAndDropsWithdrawnOnes() {
        login("mec-101", "kurier101");
        // An offer the server no longer has, and the open offer 100006 missing on the device.
        Order withdrawn = db().getOrderByOrder("100006", false);
        // Copies 100006 under a number and uuid the server doesn't know, then removes the
        // original. The sync must drop the copy and fetch the original again.
        withdrawn.setOovorder("100099");
        withdrawn.setUuid("o-100099");
        db().addOrder(withdrawn);
        db().deleteFromDatabase("100006");

        sync(OfferService.class, "de.mibelix.mec.provider.offer");

        // Exactly one offer is left: 100006 downloaded again, with 100099 gone.
        assertEquals(1, db().getAllOffers().size());
        assertEquals("100006", db().getAllOffers().get(0).getOovorder());
        assertEquals("", db().getOrderByOrder("100099", false).getOovorder());
        assertNotEquals("0", AccountManager.get(app).getUserData(account(), "lastSyncOffer"));
    }

    @Test
    public void statusSyncPushesHistoryAndTimeTracking() {
        login("mec-101", "kurier101");
        writeHistory("100003", "dl-100003", 2, "80", "zugestellt");
        // Queues a courier status; after the sync, the server must list "76" for mec-101 and the
        // local pending list must be empty.
        new BoteStatusHelper(app).setBoteStatus(76);

        sync(StatusService.class, "de.mibelix.mec.provider.status");

        assertEquals(List.of("80"), codes(server.history("100003")));
        assertEquals(80, server.order("100003").get("oovdlstatus").getAsInt());
        assertEquals(List.of("76"), codes(server.boteStatus("mec-101")));
        assertTrue(db().getHistoriesForSync().isEmpty());
        assertTrue(db().getBoteStatusForSync().isEmpty());
    }

    @Test
    public void rollkarteSyncReplacesTheRollCards() {
        login("mec-101", "kurier101");
        // A roll card for 100001 dated today with number 4999. After the sync, 100001 has no
        // number at all, so the sync replaces the local roll cards rather than merging them.
        Rollkarte stale = new Rollkarte();
        stale.setNumber(4999);
        stale.setOrder("100001");
        stale.setPackageRef("JJD000100001001");
        stale.setDate(new DateTime().toString("yyyy-MM-dd"));
        stale.setRkDate(stale.getDate());
        stale.setTimeFrom("08:00:00");
        stale.setTimeTo("10:00:00");
        db().addRollkarte(stale);

        sync(RollkarteService.class, "de.mibelix.mec.provider.rollkarte");

        assertEquals(Integer.valueOf(5001), db().getRollkartenNumberByOrder("100002"));
        assertEquals(2, db().getRollkartenByOrder("100003").get(0).getPosition());
        assertNull(db().getRollkartenNumberByOrder("100001"));
        assertNotEquals("0", AccountManager.get(app).getUserData(account(), "lastSyncRollkarte"));
    }

    @Test
    public void geoSyncPostsTheLastKnownPosition() {
        login("mec-101", "kurier101");
        // The provider must be enabled as well as given a last known location.
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.05);
        location.setLongitude(13.74);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        sync(GeoService.class, "de.mibelix.mec.provider.geo");

        JsonObject geo = server.lastGeo("mec-101");
        // Compared as strings, so the posted latitude must read back as exactly "51.05".
        assertEquals("51.05", geo.get("lat").getAsString());
        assertEquals("13.74", geo.get("lng").getAsString());
    }

    @Test
    public void ordersOffersAndTransfersWithoutDeliveryTimesOrDateArrive() {
        // A different courier, whose seeded order 100201 must already be present after login.
        login("mec-103", "kurier103");
        assertEquals("100201", db().getOrderByOrder("100201", false).getOovorder());
        db().deleteFromDatabase("100202");

        sync(OfferService.class, "de.mibelix.mec.provider.offer");

        assertEquals("100202", db().getAllOffers().get(0).getOovorder());
        // Called directly, outside the sync framework, for mec-101 with a date three days ahead in
        // yyyy-MM-dd format.
        ServiceResponse transfer = new MecServerAccessor(app).getPackagesForTransfer("mec-101",
                new DateTime().plusDays(3).toString("yyyy-MM-dd"));
        assertTrue(transfer.finished);
        assertEquals("100201", transfer.getOrders().get(0).getOovorder());
    }

    /** Asks the authenticator for a token through its binder, as AccountManager does. */
    private Bundle getAuthToken(String type) throws Exception {
        // Builds and binds AuthenticatorService with the authenticator intent, and wraps the
        // returned binder the way AccountManager does.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-element array lets the anonymous callback hand its bundle back to this method.
        final Bundle[] result = new Bundle[1];
        // AccountManager calls from the system, which holds ACCOUNT_MANAGER.
        shadowOf(app).grantPermissions(Process.myPid(), Process.SYSTEM_UID, Manifest.permission.ACCOUNT_MANAGER);
        // Without the system uid and the granted permission, the authenticator's caller check
        // would see the test's own uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle bundle) {
                    result[0] = bundle;
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int code, String message) {
                    // Turns an error into a bundle with KEY_ERROR_MESSAGE, so callers read success
                    // and failure the same way.
                    result[0] = new Bundle();
                    result[0].putString(AccountManager.KEY_ERROR_MESSAGE, message);
                }
            }, account(), type, new Bundle());
        } finally {
            // Resets in finally, so a failing call doesn't leave later binder calls running as the
            // system uid.
            ShadowBinder.reset();
        }
        // Stays null if the authenticator answered only through onRequestContinued or didn't
        // answer synchronously.
        return result[0];
    }

    @Test
    public void authenticatorSignsInAgainWithTheStoredPasswordAndRefusesUnknownTypes() throws Exception {
        login("mec-101", "kurier101");
        AccountManager accounts = AccountManager.get(app);
        // Drops the cached token, so the next request has to reach the authenticator instead of
        // the cache.
        accounts.invalidateAuthToken(account().type, accounts.peekAuthToken(account(), "Full access"));
        assertNull(accounts.peekAuthToken(account(), "Full access"));

        Bundle token = getAuthToken("Full access");
        assertEquals(server.sessionToken("mec-101"), token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("mec-101", token.getString(AccountManager.KEY_ACCOUNT_NAME));

        // Any type other than "Full access" must be refused, with that message and no token.
        Bundle refused = getAuthToken("Write access");
        assertEquals("invalid authTokenType", refused.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertNull(refused.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
