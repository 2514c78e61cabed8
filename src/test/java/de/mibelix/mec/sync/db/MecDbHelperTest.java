/*
 * Checks MecDbHelper against the Robolectric app's SQLite database. The first test stores an order
 * with a delivery, a package, a notice and two position rows, plus a queued history row, then
 * reads them back through the single-order, sync and by-date queries. The second test writes bare
 * old-version schemas straight to mec.db and lets the helper's upgrade run on them, checking
 * whether photo rows come through.
 */
package de.mibelix.mec.sync.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.Poskk;
import de.mibelix.mec.sync.db.dao.Posvk;

@RunWith(RobolectricTestRunner.class)
public class MecDbHelperTest {

    @Test
    public void addOrderStoresItsChildrenAndTheListsReadThemBack() {
        MecDbHelper db = new MecDbHelper(RuntimeEnvironment.getApplication());
        // The same instant is used for the pickup, delivery, stop and notice dates, so both
        // by-date queries at the end find the order.
        DateTime today = DateTime.now().withTime(10, 0, 0, 0);
        Order order = new Order("A-1");
        order.setUuid("o1");
        order.setMdtStatus("new");
        order.setOovpudate(today);
        order.setOovdldate(today);
        order.setKdpafunk("");
        order.setOovrkinfo("");
        order.setOovnachnwarew("");
        order.setOovnachntransw("");
        Delivery stop = new Delivery();
        stop.setUuid("d1");
        stop.setOrder("A-1");
        stop.setDate(today);
        order.addDelivery(stop);
        Pks pk = new Pks();
        pk.uuid = "p1";
        pk.order = "A-1";
        order.addPks(pk);
        Notice notice = new Notice();
        notice.setUuid("n1");
        notice.setOrder("A-1");
        notice.setDate(today);
        // The test relies on notice status 10 counting as open for hasOpenNotices.
        notice.setStatus(10);
        order.addNotice(notice);
        Posvk vk = new Posvk();
        vk.setOrder("A-1");
        vk.setUuid("v1");
        vk.setText("Kurierfahrt");
        vk.setAddSub("+");
        vk.setTextLg("");
        order.addPosVK(vk);
        Poskk kk = new Poskk();
        kk.setOrder("A-1");
        kk.setUuid("k1");
        kk.setText("Kurierfahrt");
        kk.setAddSub("+");
        kk.setTextLg("");
        order.addPosKK(kk);
        // The children are attached to the order before addOrder, so this single call must write
        // them all; the size checks after the read-back confirm it.
        db.addOrder(order);
        History history = new History();
        history.setOrder("A-1");
        // Uses the stop's uuid "d1", which getHistoryByUuid looks up later.
        history.setUuid("d1");
        history.setCode("9");
        history.setText("Abgeholt");
        history.setCurierTime("10:00");
        history.setBoteZeit("10:00");
        history.setTstamp(today);
        // Sync 1 puts this row into getHistoriesForSync, which is expected to return exactly one
        // row.
        history.setSync(1);
        db.addHistory(history);

        Order read = db.getOrderByOrder("A-1");
        assertEquals("o1", read.getUuid());
        assertEquals(1, read.getDeliverys().size());
        assertEquals(1, read.getPks().size());
        assertEquals(1, read.getPosvk().size());
        assertEquals(1, read.getPoskk().size());
        assertTrue(read.hasOpenNotices());
        assertEquals("9", db.getHistoryByUuid("d1").getCode());
        assertEquals(1, db.getHistoriesForSync().size());
        assertEquals(1, db.getAllNewOrdersByDate(today).size());
        assertEquals(1, db.getAllOrdersByDate(today).size());
    }

    @Test
    public void aDatabaseFromVersion23Or24IsUpgradedAndKeepsItsPhotos() {
        Context app = RuntimeEnvironment.getApplication();
        for (int version : new int[] {23, 24}) {
            // Deletes the file first, so each pass starts from an empty database rather than from
            // the previous pass's upgrade.
            app.deleteDatabase("mec.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mec.db"), null);
            // The tables the steps from version 23 on alter, with the columns they need.
            for (String table : new String[] {"orders", "history", "pks", "delivery", "posvk", "poskk"})
                old.execSQL("create table " + table + " (_id integer primary key autoincrement)");
            // Only the version-24 schema has a photos table, holding one pending row. The helper
            // must keep that row (1 pending) and, when upgrading from 23, must end with no pending
            // photos (0).
            if (version == 24) {
                old.execSQL("create table photos (_id integer primary key autoincrement, order_uuid text not null, "
                        + "status_uuid text not null, photo blob null, sync integer null)");
                old.execSQL("insert into photos (order_uuid, status_uuid, photo, sync) values ('o1', 'h1', 'jpg', 1)");
            }
            // The stored version tells the helper's upgrade which step to start from.
            old.setVersion(version);
            // Closed so the helper opens the file fresh with the version just set.
            old.close();

            MecDbHelper db = new MecDbHelper(app);
            assertEquals(version == 24 ? 1 : 0, db.getPhotosForSync().size());
            // Closed before the next pass deletes the same file.
            db.close();
        }
    }
}
