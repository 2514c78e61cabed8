/*
 * Keeps a local SQLite store of orders together with their notices, delivery stops, two position
 * lists (poskk, posvk), package rows (pks) and status history, plus photos, Rollkarte rows and
 * Bote status rows. SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade to build or migrate
 * the schema. Most public methods then call openDB so the shared db handle is open before they
 * query. Reads turn cursor rows into dao objects through the populate...Object helpers, and writes
 * turn dao objects into ContentValues through the populateX helpers, so a new column needs a
 * constant, a create or alter statement and both mappings. Child tables point at an order by its
 * order number, the ...ForSync queries select rows with sync = 1, and the update...Sync methods
 * rewrite that flag.
 */
package de.mibelix.mec.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.mibelix.mec.sync.db.dao.BoteStatus;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.Poskk;
import de.mibelix.mec.sync.db.dao.Posvk;
import de.mibelix.mec.sync.db.dao.Rollkarte;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * All methods work through the single db field, so closeDB only lasts until the next method that
 * calls openDB reopens it. Methods that skip openDB work only after some other call has opened the
 * handle.
 */
public class MecDbHelper extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; Android resolves it inside the app's databases
     * directory.
     */
    private static final String DATABASE_NAME = "mec.db";
    /**
     * Compared by SQLiteOpenHelper with the version stored in the file. A higher value here runs
     * onUpgrade with the stored value as oldVersion, and a lower one runs onDowngrade, which wipes
     * every table. A new version needs a matching case in onUpgrade.
     */
    private static final int DATABASE_VERSION = 36;
    /**
     * Table names are also listed in the DROP statements of cleanUp, so a table added here must be
     * added there and to onCreate, or a rebuild would leave it stale or missing.
     */
    public static final String ORDERS_TABLE_NAME = "orders";
    public static final String NOTICES_TABLE_NAME = "notices";
    public static final String DELIVERY_TABLE_NAME = "delivery";
    public static final String POSKK_TABLE_NAME = "poskk";
    public static final String POSVK_TABLE_NAME = "posvk";
    public static final String HISTORY_TABLE_NAME = "history";
    public static final String PKS_TABLE_NAME = "pks";
    public static final String PHOTOS_TABLE_NAME = "photos";
    public static final String ROLLKARTEN_TABLE_NAME = "rollkarten";
    public static final String BOTE_STATUS_TABLE_NAME = "bote_status";
    /**
     * Autoincrement row id of an order; no child table refers to it, they use the order number
     * instead.
     */
    public static final String ORDERS_COL_ID = "_id";
    /**
     * Order number. Notices, delivery, poskk, posvk, pks and history store this value in their
     * ordernr column, and removeOldData and deleteFromDatabase delete child rows by it, so it is
     * what ties an order to its rows.
     */
    public static final String ORDERS_COL_OOVORDER = "oovorder";
    /**
     * Key used by updateOrder, updateOnlyOrder, getOrderByUuid and isOrderInDatabase to find one
     * order row.
     */
    public static final String ORDERS_COL_UUID = "uuid";
    public static final String ORDERS_COL_OOVPUUUID = "oovpuuuid";
    public static final String ORDERS_COL_OOVBAR = "oovbar";
    /**
     * Offer flag: most list queries require 0, while getAllReceivableOrders selects rows where it
     * is 1.
     */
    public static final String ORDERS_COL_TRANSFER_OFFER = "transfer_offer";
    /**
     * Transfer state: 2 makes an order count as finished in getAllFinishedOrdersByDate and removes
     * it from the transferable and in-progress lists; getAllTransferableOrders also sorts by it.
     */
    public static final String ORDERS_COL_TRANSFER_STATUS = "transfer_status";
    public static final String ORDERS_COL_TRANSFER_RECIPIENT = "transfer_recipient";
    /**
     * getAllOpenDeliveries only turns an order's own delivery address into a stop when this column
     * is 0.
     */
    public static final String ORDERS_COL_OOVDLMADR = "oovdlmadr";
    /**
     * The stored column name is deliverCount even though the constant says DELIVERYCOUNT; SQL and
     * cursor lookups use the string.
     */
    public static final String ORDERS_COL_DELIVERYCOUNT = "deliverCount";
    /**
     * Pickup date, written as epoch milliseconds by populateOrder; the day filters compare it with
     * the millisecond bounds of a local day, and removeOldData deletes orders whose value is older
     * than its cutoff.
     */
    public static final String ORDERS_COL_OOVPUDATE = "oovpudate";
    public static final String ORDERS_COL_OOVRGNAME1 = "oovrgname1";
    public static final String ORDERS_COL_OOVRGKDNR = "oovrgkdnr";
    public static final String ORDERS_COL_KDPATEL = "kdpatel";
    public static final String ORDERS_COL_KDPAFUNK = "kdpafunk";
    public static final String ORDERS_COL_OOVPARTTEXT = "oovparttext";
    public static final String ORDERS_COL_OOVREFKST = "oovrefkst";
    public static final String ORDERS_COL_OOVSTRECKE = "oovstrecke";
    public static final String ORDERS_COL_KDPANNAME = "kdpanname";
    public static final String ORDERS_COL_KDPAVNAME = "kdpavname";
    public static final String ORDERS_COL_KDPASEX = "kdpasex";




    public static final String ORDERS_COL_OOVPUNAME1 = "oovpuname1";
    public static final String ORDERS_COL_OOVPUNAME2 = "oovpuname2";
    public static final String ORDERS_COL_OOVPUSTRASSE = "oovpustrasse";
    public static final String ORDERS_COL_OOVPUHAUS = "oovpuhaus";
    public static final String ORDERS_COL_OOVPUPLZ = "oovpuplz";
    public static final String ORDERS_COL_OOVPUORT = "oovpuort";
    public static final String ORDERS_COL_OOVPUTEL = "oovputel";
    public static final String ORDERS_COL_OOVPUTIMEV = "oovputimev";
    public static final String ORDERS_COL_OOVPUTIMEB = "oovputimeb";
    public static final String ORDERS_COL_OOVPUZUSATZ = "oovpuzusatz";
    public static final String ORDERS_COL_OOVPUHINWEISS = "oovpuhinweiss";

    /**
     * Upload flag: rows with 1 are returned by getOrdersForSync and counted by getAllOpenSyncData,
     * and updateOrderSync rewrites it.
     */
    public static final String ORDERS_COL_SYNC = "sync";

    /**
     * poskk and posvk share this layout, with ordernr holding the order number; posvk adds the
     * show column.
     */
    public static final String POSKK_COL_ID = "_id";
    public static final String POSKK_COL_ORDER = "ordernr";
    public static final String POSKK_COL_UUID = "uuid";
    /**
     * Position number; getPosKKByOrder sorts by it.
     */
    public static final String POSKK_COL_NUM = "num";
    public static final String POSKK_COL_PRODUCT = "product";
    public static final String POSKK_COL_TEXT = "txt";
    public static final String POSKK_COL_TEXT_LG = "txt_lg";
    public static final String POSKK_COL_TYP = "typ";
    public static final String POSKK_COL_ADDSUB = "addSub";
    public static final String POSKK_COL_VALUE = "value";
    public static final String POSKK_COL_MWST = "mwst";
    public static final String POSKK_COL_FAKTOR = "faktor";
    public static final String POSKK_COL_SYNC = "sync";

    public static final String POSVK_COL_ID = "_id";
    public static final String POSVK_COL_ORDER = "ordernr";
    public static final String POSVK_COL_UUID = "uuid";
    public static final String POSVK_COL_NUM = "num";
    public static final String POSVK_COL_PRODUCT = "product";
    public static final String POSVK_COL_TEXT = "txt";
    public static final String POSVK_COL_TEXT_LG = "txt_lg";
    public static final String POSVK_COL_TYP = "typ";
    public static final String POSVK_COL_ADDSUB = "addSub";
    public static final String POSVK_COL_VALUE = "value";
    public static final String POSVK_COL_MWST = "mwst";
    public static final String POSVK_COL_FAKTOR = "faktor";
    public static final String POSVK_COL_SYNC = "sync";
    /**
     * Visibility flag read by orderHasVisiblePosVK and getAllVisiblePosVk, which both require the
     * value 1.
     */
    public static final String POSVK_COL_SHOW = "show";

    public static final String PKS_COL_ID = "_id";
    public static final String PKS_COL_ORDER = "ordernr";
    public static final String PKS_COL_UUID = "uuid";
    /**
     * Sort key within one order; getPksByOrder returns packages in ascending subkey order.
     */
    public static final String PKS_COL_SUBKEY = "subkey";
    public static final String PKS_COL_GEWICHT = "gewicht";
    public static final String PKS_COL_VERPACKUNG = "verpackung";
    public static final String PKS_COL_INHALT = "inhalt";
    public static final String PKS_COL_WERT = "wert";
    public static final String PKS_COL_WERTC = "wertc";
    public static final String PKS_COL_LANG = "lang";
    public static final String PKS_COL_BREIT = "breit";
    public static final String PKS_COL_HOCH = "hoch";
    public static final String PKS_COL_VOLUMENGEWICHT = "volumenGewicht";
    /**
     * Package barcode: getPkByBarcode needs an exact match, getPksByRawBarcode a substring match
     * inside the scanned text.
     */
    public static final String PKS_COL_SUBPODEXT = "subPodExt";
    public static final String PKS_COL_GOODS = "goods";
    public static final String PKS_COL_GURTMASS = "gurtmass";
    public static final String PKS_COL_STDARTIKEL = "stdArtikel";
    public static final String PKS_COL_KVOLUMENGEWICHT = "kVolumenGewicht";
    public static final String PKS_COL_VERPACKUNGLANG = "verpackungLang";
    /**
     * Address keys compared as plain strings by getPuScannedPks and getDlScannedPks.
     */
    public static final String PKS_COL_PUADDRESS = "puAddress";
    public static final String PKS_COL_DLADDRESS = "dlAddress";
    /**
     * Scan states: getPuScannedPks and getDlScannedPks select 1, and getOrdersForLoadScan treats a
     * pickup state below 2 as still open.
     */
    public static final String PKS_COL_PUSCANSTATUS = "puScanStatus";
    public static final String PKS_COL_DLSCANSTATUS = "dlScanStatus";
    public static final String PKS_COL_SCANSUBPODEXT = "scanSubPodExt";
    public static final String PKS_COL_SYNC = "sync";

    public static final String HISTORY_COL_ID = "_id";
    public static final String HISTORY_COL_UUID = "uuid";
    public static final String HISTORY_COL_ORDER = "ordernr";
    public static final String HISTORY_COL_CODE = "code";
    public static final String HISTORY_COL_TEXT = "txt";
    /**
     * Declared text although populateHistory writes epoch milliseconds, so SQLite stores the
     * number as text and ORDER BY on it compares strings.
     */
    public static final String HISTORY_COL_TSTAMP = "tstamp";
    public static final String HISTORY_COL_CURIERTIME = "curierTime";
    public static final String HISTORY_COL_TYPE = "type";
    public static final String HISTORY_COL_RANK = "rank";
    public static final String HISTORY_COL_DELIVERYNAME = "deliveryName";
    public static final String HISTORY_COL_BOTEZEIT = "boteZeit";
    public static final String HISTORY_COL_SIGNING = "signing";
    public static final String HISTORY_COL_PHOTO = "photo";
    public static final String HISTORY_COL_PODEXT = "podext";
    public static final String HISTORY_COL_LONGITUDE = "longitude";
    public static final String HISTORY_COL_LATITUDE = "latitude";
    public static final String HISTORY_COL_SCANNED = "scanned";
    public static final String HISTORY_COL_EXTRA1 = "extra1";
    public static final String HISTORY_COL_EXTRA2 = "extra2";
    public static final String HISTORY_COL_SYNC = "sync";


    /**
     * Photos are linked by order uuid and status uuid, not by order number, so removeOldData and
     * deleteFromDatabase leave them in place.
     */
    public static final String PHOTOS_COL_ID = "_id";
    public static final String PHOTOS_COL_UUID = "uuid";
    public static final String PHOTOS_COL_ORDER_UUID = "order_uuid";
    public static final String PHOTOS_COL_STATUS_UUID = "status_uuid";
    public static final String PHOTOS_COL_PHOTO = "photo";
    public static final String PHOTOS_COL_SYNC = "sync";


    public static final String ROLLKARTEN_COL_ID = "_id";
    public static final String ROLLKARTEN_COL_NUMBER = "number";
    /**
     * Holds the order number like the other tables' ordernr, but under the name ordernum;
     * getAllOpenDeliveries collects it to widen its day filter.
     */
    public static final String ROLLKARTEN_COL_ORDER = "ordernum";
    public static final String ROLLKARTEN_COL_PACKAGE_ID = "packageID";
    public static final String ROLLKARTEN_COL_PACKAGE_REF = "packageRef";
    public static final String ROLLKARTEN_COL_COURIER = "courier";
    public static final String ROLLKARTEN_COL_TOUR = "tour";
    public static final String ROLLKARTEN_COL_POSITION = "position";
    /**
     * Stored as a yyyy-MM-dd string; removeOldData and getAllOpenDeliveries compare it with
     * strings in the same format.
     */
    public static final String ROLLKARTEN_COL_DATE = "date";
    public static final String ROLLKARTEN_COL_TIME_FROM = "timeFrom";
    public static final String ROLLKARTEN_COL_TIME_TO = "timeTo";
    public static final String ROLLKARTEN_COL_RK_DATE = "rkDate";


    /**
     * Read into Order as preDispo. Driver lists require 0, while getAllOffers and
     * getAllOffersOnlyNumbers select 1; getAllOpenDeliveries and getAllOpenPickups also drop
     * delivery rows whose order has a nonzero value.
     */
    public static final String ORDERS_COL_DISPO = "dispo";
    public static final String ORDERS_COL_FAHRZEUG = "fahrzeug";
    public static final String ORDERS_COL_SCHECK = "oovscheck";
    public static final String ORDERS_COL_INHALT = "oovinhalt";
    public static final String ORDERS_COL_MMKURIER = "oovmmkurier";
    public static final String ORDERS_COL_OMKSUMKK = "omksumkk";
    public static final String ORDERS_COL_OMKHDBARPRICE = "omkhdbarprice";
    public static final String ORDERS_COL_OMKMWSTKK = "omkmwstkk";

    public static final String ORDERS_COL_OMKBAR = "omkbar";
    public static final String ORDERS_COL_OOVPODEXTERN = "oovpodextern";
    /**
     * getOrdersForLoadScan needs oovbotepic = 3 and the first query of getOrdersForUnloadScan
     * needs oovbotedel = 3.
     */
    public static final String ORDERS_COL_OOVBOTEPIC = "oovbotepic";
    public static final String ORDERS_COL_OOVBOTEDEL = "oovbotedel";



    /**
     * Pickup state used as a range: transferable orders need at least 2, open pickups 0 or 1, and
     * order-based open deliveries more than 9.
     */
    public static final String ORDERS_COL_OOVPUSTATUS = "oovpustatus";
    public static final String ORDERS_COL_OOVPUSTATUSTIME = "oovpustatustime";
    public static final String ORDERS_COL_OOVPUSTATUSDATETIME = "oovpustatusdatetime";
    public static final String ORDERS_COL_OOVPUSTATUSNAME = "oovpustatusname";

    public static final String ORDERS_COL_OOVDLUUID = "oovdluuid";
    public static final String ORDERS_COL_OOVDLDATE = "oovdldate";
    public static final String ORDERS_COL_OOVDLNAME1 = "oovdlname1";
    public static final String ORDERS_COL_OOVDLNAME2 = "oovdlname2";
    public static final String ORDERS_COL_OOVDLSTRASSE = "oovdlstrasse";
    public static final String ORDERS_COL_OOVDLHAUS = "oovdlhaus";
    public static final String ORDERS_COL_OOVDLPLZ = "oovdlplz";
    public static final String ORDERS_COL_OOVDLORT = "oovdlort";
    public static final String ORDERS_COL_OOVDLTEL = "oovdltel";
    public static final String ORDERS_COL_OOVDLTIMEV = "oovdltimev";
    public static final String ORDERS_COL_OOVDLTIMEB = "oovdltimeb";
    public static final String ORDERS_COL_OOVDLSTATUS = "oovdlstatus";
    public static final String ORDERS_COL_OOVDLSTATUSTIME = "oovdlstatustime";
    public static final String ORDERS_COL_OOVDLSTATUSDATETIME = "oovdlstatusdatetime";
    public static final String ORDERS_COL_OOVDLSTATUSNAME = "oovdlstatusname";
    public static final String ORDERS_COL_OOVDLZUSATZ = "oovdlzusatz";
    public static final String ORDERS_COL_OOVDLHINWEISS = "oovdlhinweiss";
    /**
     * Text state compared with literals such as 'new', 'failavenue', 'delivered', 'declined',
     * 'deliveredd' and 'deliveredc' in the list queries.
     */
    public static final String ORDERS_COL_MDTSTATUS = "mdt_status";
    public static final String ORDERS_COL_OOVCARRIER = "oovcarrier";
    public static final String ORDERS_COL_OOVNACHNWARE = "oovnachnware";
    public static final String ORDERS_COL_OOVNACHNWAREW = "oovnachnwarew";
    public static final String ORDERS_COL_OOVNACHNTRANS = "oovnachntrans";
    public static final String ORDERS_COL_OOVNACHNTRANSW = "oovnachntransw";
    public static final String ORDERS_COL_OOVNACHNZART = "oovnachnzart";
    public static final String ORDERS_COL_OOVRKINFO = "oovrkinfo";


    public static final String NOTICES_COL_ID = "_id";
    public static final String NOTICES_COL_ORDER = "ordernr";
    public static final String NOTICES_COL_UUID = "uuid";
    /**
     * Column name is datef; it holds epoch milliseconds written by populateNotice.
     */
    public static final String NOTICES_COL_DATE = "datef";
    public static final String NOTICES_COL_ART = "art";
    public static final String NOTICES_COL_USER = "user";
    public static final String NOTICES_COL_PARTNER = "partner";
    public static final String NOTICES_COL_TXT = "txt";
    public static final String NOTICES_COL_STATUS = "status";
    public static final String NOTICES_COL_SYNC = "sync";


    public static final String DELIVERY_COL_ID = "_id";
    public static final String DELIVERY_COL_UUID = "uuid";
    public static final String DELIVERY_COL_ORDER = "ordernr";
    /**
     * Stop date in epoch milliseconds; populateDelivery writes 0 when the Delivery has no date,
     * which falls outside every day window of the current era.
     */
    public static final String DELIVERY_COL_DATE = "date";
    public static final String DELIVERY_COL_HAUS = "haus";
    public static final String DELIVERY_COL_HINWEIS = "hinweis";
    public static final String DELIVERY_COL_KEY = "key";
    public static final String DELIVERY_COL_NAME1 = "name1";
    public static final String DELIVERY_COL_NAME2 = "name2";
    public static final String DELIVERY_COL_ORT = "ort";
    public static final String DELIVERY_COL_PLZ = "plz";
    public static final String DELIVERY_COL_STRASSE = "strasse";
    public static final String DELIVERY_COL_TEL = "tel";
    public static final String DELIVERY_COL_TIMEB = "timeb";
    public static final String DELIVERY_COL_TIMEV = "timev";
    public static final String DELIVERY_COL_ZUSATZ = "zusatz";
    public static final String DELIVERY_COL_TYPE = "type";
    /**
     * Stop kind filter: getAllOpenPickups takes values 1 and 3, getAllOpenDeliveries takes 2 and
     * 3, so a row with 3 shows up in both lists.
     */
    public static final String DELIVERY_COL_TYPE2 = "type2";
    public static final String DELIVERY_COL_MDTSTATUS = "mdtStatus";
    public static final String DELIVERY_COL_MDTVORLAUFZEIT = "mdtVorlaufZeit";
    public static final String DELIVERY_COL_RANK = "rank";


    /**
     * Both open-stop queries require status 1.
     */
    public static final String DELIVERY_COL_STATUS = "status";
    public static final String DELIVERY_COL_STATUSTIME = "statusTime";
    public static final String DELIVERY_COL_STATUSDATETIME = "statusDateTime";
    public static final String DELIVERY_COL_STATUSNAME = "statusName";
    public static final String DELIVERY_COL_STATION = "station";

    public static final String DELIVERY_COL_SYNC = "sync";


    /**
     * Unlike every other table the key column is named id, not _id, so BoteStatus lookups by id
     * must use this constant.
     */
    public static final String BOTE_STATUS_COL_ID = "id";
    public static final String BOTE_STATUS_COL_BOTE = "bote";
    public static final String BOTE_STATUS_COL_TIME = "time";
    public static final String BOTE_STATUS_COL_TEXT = "text";
    public static final String BOTE_STATUS_COL_CODE = "code";
    public static final String BOTE_STATUS_COL_PLZ = "plz";
    public static final String BOTE_STATUS_COL_LATITUDE = "latitude";
    public static final String BOTE_STATUS_COL_LONGITUDE = "longitude";
    /**
     * Defaults to 1, so a row inserted without a sync value is picked up by getBoteStatusForSync;
     * clearBoteStatus deletes rows whose value is 0.
     */
    public static final String BOTE_STATUS_COL_SYNC = "sync";


    /**
     * Shared handle set lazily by openDB and reused by every query; it is package-private and may
     * be null until the first openDB.
     */
    SQLiteDatabase db;

    private Context mCxt;

    /**
     * Cached instance for getInstance; stays null until the first call.
     */
    private static MecDbHelper mInstance = null;

    /**
     * Opens nothing yet: SQLiteOpenHelper creates or migrates the file on the first
     * getWritableDatabase, which happens in openDB. Calling this constructor directly gives an
     * instance with its own db field, separate from the one getInstance hands out.
     */
    public MecDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the helper on the first call and returns the same object afterwards; the context of
     * that first call is the one kept, and contexts passed later are ignored.
     */
    public static MecDbHelper getInstance(Context context){

        if(mInstance == null) {
            mInstance = new MecDbHelper(context);
        }

        return mInstance;
    }

    /**
     * Reads look columns up by name through getColumnIndex, so the column order here need not
     * match upgraded databases, where ALTER TABLE adds columns at the end. oovorder, mdt_status,
     * kdpafunk, oovrkinfo and uuid are not null: a null value from the Order makes insert return
     * -1, since Android's insert catches the constraint error, while update throws it.
     */
    public static final String ORDER_CREATE =
            "create table " + ORDERS_TABLE_NAME + "("
                    + ORDERS_COL_ID + " integer primary key autoincrement, "
                    + ORDERS_COL_OOVORDER + " text not null, "
                    + ORDERS_COL_MDTSTATUS + " text not null, "
                    + ORDERS_COL_OOVBAR + " integer null, "
                    + ORDERS_COL_DISPO + " integer null, "
                    + ORDERS_COL_SYNC + " integer null, "
                    + ORDERS_COL_OOVDLMADR + " integer null, "
                    + ORDERS_COL_DELIVERYCOUNT + " integer null, "
                    + ORDERS_COL_OOVPUDATE + " integer null, "
                    + ORDERS_COL_OOVRGNAME1 + " text null, "
                    + ORDERS_COL_OOVRGKDNR + " text null, "
                    + ORDERS_COL_KDPATEL + " text null, "
                    + ORDERS_COL_KDPAFUNK + " text not null default '', "
                    + ORDERS_COL_OOVPARTTEXT + " text null, "
                    + ORDERS_COL_OOVREFKST + " text null, "
                    + ORDERS_COL_OOVSTRECKE +" text null, "
                    + ORDERS_COL_KDPANNAME +" text null, "
                    + ORDERS_COL_KDPAVNAME +" text null, "
                    + ORDERS_COL_KDPASEX +" integer null,"

                    + ORDERS_COL_OMKSUMKK +" real null,"
                    + ORDERS_COL_OMKHDBARPRICE +" real null,"
                    + ORDERS_COL_OMKMWSTKK +" real null,"

                    + ORDERS_COL_OOVPODEXTERN +" text null, "
                    + ORDERS_COL_OMKBAR +" integer null, "

                    + ORDERS_COL_OOVPUUUID + " text null, "
                    + ORDERS_COL_OOVPUNAME1 + " text null, "
                    + ORDERS_COL_OOVPUNAME2 + " text null, "
                    + ORDERS_COL_OOVPUSTRASSE + " text null, "
                    + ORDERS_COL_OOVPUHAUS + " text null, "
                    + ORDERS_COL_OOVPUPLZ + " text null, "
                    + ORDERS_COL_OOVPUORT + " text null, "
                    + ORDERS_COL_OOVPUTEL + " text null, "
                    + ORDERS_COL_OOVPUZUSATZ + " text null, "
                    + ORDERS_COL_OOVPUHINWEISS + " text null, "
                    + ORDERS_COL_OOVPUTIMEV + " integer null, "
                    + ORDERS_COL_OOVPUTIMEB + " integer null, "
                    + ORDERS_COL_OOVPUSTATUS + " integer null, "
                    + ORDERS_COL_OOVPUSTATUSTIME + " text null, "
                    + ORDERS_COL_OOVPUSTATUSDATETIME + " integer null, "
                    + ORDERS_COL_OOVPUSTATUSNAME + " text null, "
                    + ORDERS_COL_OOVBOTEPIC + " tinyint(4) not null default 0, "

                    + ORDERS_COL_OOVDLUUID + " text null, "
                    + ORDERS_COL_OOVDLDATE + " integer null, "
                    + ORDERS_COL_OOVDLNAME1 + " text null, "
                    + ORDERS_COL_OOVDLNAME2 + " text null, "
                    + ORDERS_COL_OOVDLSTRASSE + " text null, "
                    + ORDERS_COL_OOVDLHAUS + " text null, "
                    + ORDERS_COL_OOVDLPLZ + " text null, "
                    + ORDERS_COL_OOVDLORT + " text null, "
                    + ORDERS_COL_OOVDLTEL + " text null, "
                    + ORDERS_COL_OOVDLZUSATZ + " text null, "
                    + ORDERS_COL_OOVDLHINWEISS + " text null, "
                    + ORDERS_COL_OOVDLTIMEV + " integer null, "
                    + ORDERS_COL_OOVDLTIMEB + " integer null, "
                    + ORDERS_COL_OOVDLSTATUS + " integer null, "
                    + ORDERS_COL_OOVDLSTATUSTIME + " text null, "
                    + ORDERS_COL_OOVDLSTATUSDATETIME + " integer null, "
                    + ORDERS_COL_OOVDLSTATUSNAME + " text null, "
                    + ORDERS_COL_OOVBOTEDEL + " tinyint(4) not null default 0, "
                    + ORDERS_COL_OOVRKINFO + " text not null default '', "
                    + ORDERS_COL_FAHRZEUG + " text null, "
                    + ORDERS_COL_SCHECK + " text null, "
                    + ORDERS_COL_INHALT + " text null, "
                    + ORDERS_COL_MMKURIER + " text null, "
                    + ORDERS_COL_UUID + " text not null, "
                    + ORDERS_COL_OOVCARRIER + " int(11) not null default 0,"
                    + ORDERS_COL_OOVNACHNWARE + " double(8,2) not null default 0.00,"
                    + ORDERS_COL_OOVNACHNWAREW + " char(4) not null default '',"
                    + ORDERS_COL_OOVNACHNTRANS + " double(8,2) not null default 0.00,"
                    + ORDERS_COL_OOVNACHNTRANSW + " char(4) not null default '',"
                    + ORDERS_COL_OOVNACHNZART + " tinyint(4) not null default 0,"
                    + ORDERS_COL_TRANSFER_OFFER + " tinyint(1) not null default 0,"
                    + ORDERS_COL_TRANSFER_STATUS + " tinyint(4) not null default 0,"
                    + ORDERS_COL_TRANSFER_RECIPIENT + " int(11) not null default 0"
                    + ");";

    /**
     * datef is not null and populateNotice always writes notice.getDate().getMillis(), so every
     * stored Notice needs a date.
     */
    public static final String NOTICE_CREATE =
            "create table " + NOTICES_TABLE_NAME + "("
                    + NOTICES_COL_ID + " integer primary key autoincrement, "
                    + NOTICES_COL_ORDER + " text not null, "
                    + NOTICES_COL_UUID + " text not null, "
                    + NOTICES_COL_DATE + " integer not null, "
                    + NOTICES_COL_ART + " text null, "
                    + NOTICES_COL_USER + " text null, "
                    + NOTICES_COL_PARTNER + " text null, "
                    + NOTICES_COL_TXT + " text null, "
                    + NOTICES_COL_STATUS + " integer null, "
                    + NOTICES_COL_SYNC + " integer null "
                    + ");";

    /**
     * gewicht, gurtmass and similar columns are declared text, yet populatePksObject reads gewicht
     * with getFloat; SQLite converts stored numeric text when a number is requested.
     */
    public static final String PKS_CREATE =
            "create table " + PKS_TABLE_NAME + "("
                    + PKS_COL_ID + " integer primary key autoincrement, "
                    + PKS_COL_ORDER + " text not null, "
                    + PKS_COL_UUID + " text not null, "
                    + PKS_COL_SUBKEY + " integer not null, "
                    + PKS_COL_GEWICHT + " text null, "
                    + PKS_COL_VERPACKUNG + " text null, "
                    + PKS_COL_INHALT + " text null, "
                    + PKS_COL_WERT + " text null, "
                    + PKS_COL_WERTC + " text null, "
                    + PKS_COL_LANG + " real null, "
                    + PKS_COL_BREIT + " real null, "
                    + PKS_COL_HOCH + " real null, "
                    + PKS_COL_VOLUMENGEWICHT + " integer null, "
                    + PKS_COL_SUBPODEXT + " text null, "
                    + PKS_COL_GOODS + " text null, "
                    + PKS_COL_GURTMASS + " text null, "
                    + PKS_COL_STDARTIKEL + " text null, "
                    + PKS_COL_KVOLUMENGEWICHT + " text null, "
                    + PKS_COL_VERPACKUNGLANG + " text null, "
                    + PKS_COL_SYNC + " integer null, "
                    + PKS_COL_PUADDRESS + " varchar(40), "
                    + PKS_COL_DLADDRESS + " varchar(40), "
                    + PKS_COL_PUSCANSTATUS + " tinyint(1) default 0, "
                    + PKS_COL_DLSCANSTATUS + " tinyint(1) default 0, "
                    + PKS_COL_SCANSUBPODEXT + " tinyint(1) default 0 "
                    + ");";


    /**
     * Same layout as posvk except for the show column; both keep num, txt, typ, addSub, value,
     * mwst and faktor not null.
     */
    public static final String POSKK_CREATE =
            "create table " + POSKK_TABLE_NAME + "("
                    + POSKK_COL_ID + " integer primary key autoincrement, "
                    + POSKK_COL_ORDER + " text not null, "
                    + POSKK_COL_UUID + " text not null, "
                    + POSKK_COL_NUM + " integer not null, "
                    + POSKK_COL_PRODUCT + " integer not null default 0, "
                    + POSKK_COL_TEXT + " text not null, "
                    + POSKK_COL_TEXT_LG + " text not null default '', "
                    + POSKK_COL_TYP + " integer not null, "
                    + POSKK_COL_ADDSUB + " text not null, "
                    + POSKK_COL_VALUE + " real not null, "
                    + POSKK_COL_MWST + " real not null, "
                    + POSKK_COL_FAKTOR + " real not null, "
                    + POSKK_COL_SYNC + " integer null "
                    + ");";

    /**
     * show defaults to 0, so rows written by upgraded databases start hidden for
     * orderHasVisiblePosVK and getAllVisiblePosVk.
     */
    public static final String POSVK_CREATE =
            "create table " + POSVK_TABLE_NAME + "("
                    + POSVK_COL_ID + " integer primary key autoincrement, "
                    + POSVK_COL_ORDER + " text not null, "
                    + POSVK_COL_UUID + " text not null, "
                    + POSVK_COL_NUM + " integer not null, "
                    + POSVK_COL_PRODUCT + " integer not null default 0, "
                    + POSVK_COL_TEXT + " text not null, "
                    + POSVK_COL_TEXT_LG + " text not null default '', "
                    + POSVK_COL_TYP + " integer not null, "
                    + POSVK_COL_ADDSUB + " text not null, "
                    + POSVK_COL_VALUE + " real not null, "
                    + POSVK_COL_MWST + " real not null, "
                    + POSVK_COL_FAKTOR + " real not null, "
                    + POSVK_COL_SYNC + " integer null, "
                    + POSVK_COL_SHOW + " tinyint(1) not null default 0 "
                    + ");";

    /**
     * Most columns are not null, so a History missing code, text, tstamp, curierTime or boteZeit
     * cannot be inserted: populateHistory puts null and insert returns -1.
     */
    public static final String HISTORY_CREATE =
            "create table " + HISTORY_TABLE_NAME + "("
                    + HISTORY_COL_ID + " integer primary key autoincrement, "
                    + HISTORY_COL_ORDER + " text not null, "
                    + HISTORY_COL_UUID + " text not null, "
                    + HISTORY_COL_CODE + " text not null, "
                    + HISTORY_COL_TEXT + " text not null, "
                    + HISTORY_COL_TSTAMP + " text not null, "
                    + HISTORY_COL_CURIERTIME + " text not null, "
                    + HISTORY_COL_TYPE + " integer not null, "
                    + HISTORY_COL_RANK + " integer not null, "
                    + HISTORY_COL_DELIVERYNAME + " text null, "
                    + HISTORY_COL_BOTEZEIT + " text not null, "
                    + HISTORY_COL_SIGNING + " blob null, "
                    + HISTORY_COL_PODEXT + " varchar(30) null, "
                    + HISTORY_COL_LONGITUDE + " text null, "
                    + HISTORY_COL_LATITUDE + " text null, "
                    + HISTORY_COL_SCANNED + " tinyint(1) not null default 0, "
                    + HISTORY_COL_EXTRA1 + " text null, "
                    + HISTORY_COL_EXTRA2 + " text null, "
                    + HISTORY_COL_SYNC + " integer null "
                    + ");";

    /**
     * Apart from ordernr and uuid, every delivery column accepts null; station defaults to 0.
     */
    public static final String DELIVERY_CREATE =
            "create table " + DELIVERY_TABLE_NAME + "("
                    + DELIVERY_COL_ID + " integer primary key autoincrement, "
                    + DELIVERY_COL_ORDER + " text not null, "
                    + DELIVERY_COL_UUID + " text not null, "
                    + DELIVERY_COL_DATE + " integer null, "
                    + DELIVERY_COL_HAUS + " text null, "
                    + DELIVERY_COL_HINWEIS + " text null, "
                    + DELIVERY_COL_KEY + " text null, "
                    + DELIVERY_COL_NAME1 + " text null, "
                    + DELIVERY_COL_NAME2 + " text null, "
                    + DELIVERY_COL_ORT + " text null, "
                    + DELIVERY_COL_PLZ + " text null, "
                    + DELIVERY_COL_STRASSE + " text null, "
                    + DELIVERY_COL_TEL + " text null, "
                    + DELIVERY_COL_TIMEB + " integer null, "
                    + DELIVERY_COL_TIMEV + " integer null, "
                    + DELIVERY_COL_ZUSATZ + " text null, "
                    + DELIVERY_COL_MDTSTATUS + " text null, "
                    + DELIVERY_COL_MDTVORLAUFZEIT + " text null, "
                    + DELIVERY_COL_TYPE + " integer null, "
                    + DELIVERY_COL_RANK + " integer null, "
                    + DELIVERY_COL_TYPE2 + " integer null, "
                    + DELIVERY_COL_STATUS + " integer null, "
                    + DELIVERY_COL_STATUSNAME + " text null, "
                    + DELIVERY_COL_STATUSTIME + " text null, "
                    + DELIVERY_COL_STATUSDATETIME + " integer null, "
                    + DELIVERY_COL_STATION + " tinyint(1) not null default 0, "
                    + DELIVERY_COL_SYNC + " integer null "
                    + ");";

    /**
     * uuid is the last column; the rebuild in onUpgrade names each column explicitly, so the order
     * here does not affect the copy.
     */
    public static final String PHOTOS_CREATE =
            "create table " + PHOTOS_TABLE_NAME + "("
                    + PHOTOS_COL_ID + " integer primary key autoincrement, "
                    + PHOTOS_COL_ORDER_UUID + " text null, "
                    + PHOTOS_COL_STATUS_UUID + " text null, "
                    + PHOTOS_COL_PHOTO + " blob null, "
                    + PHOTOS_COL_UUID + " text not null, "
                    + PHOTOS_COL_SYNC + " integer null "
                    + ");";

    /**
     * The declared types date and time give these columns numeric affinity, but yyyy-MM-dd strings
     * are not well-formed numbers and stay text, which is what the string comparisons in
     * removeOldData and getAllOpenDeliveries rely on.
     */
    public static final String ROLLKARTEN_CREATE =
            "create table " + ROLLKARTEN_TABLE_NAME + "("
                    + ROLLKARTEN_COL_ID + " integer primary key autoincrement, "
                    + ROLLKARTEN_COL_NUMBER + " integer not null, "
                    + ROLLKARTEN_COL_ORDER + " text not null, "
                    + ROLLKARTEN_COL_PACKAGE_ID + " integer not null, "
                    + ROLLKARTEN_COL_PACKAGE_REF + " text not null, "
                    + ROLLKARTEN_COL_COURIER + " integer not null, "
                    + ROLLKARTEN_COL_TOUR + " integer not null, "
                    + ROLLKARTEN_COL_POSITION + " integer not null, "
                    + ROLLKARTEN_COL_DATE + " date not null, "
                    + ROLLKARTEN_COL_TIME_FROM + " time not null, "
                    + ROLLKARTEN_COL_TIME_TO + " time not null, "
                    + ROLLKARTEN_COL_RK_DATE + " date not null "
                    + ");";

    /**
     * Every column except latitude and longitude has a default, so a status can be inserted with
     * only some fields set.
     */
    public static final String BOTE_STATUS_CREATE =
            "create table " + BOTE_STATUS_TABLE_NAME + "("
                    + BOTE_STATUS_COL_ID + " integer primary key autoincrement, "
                    + BOTE_STATUS_COL_BOTE + " varchar(25) not null default '', "
                    + BOTE_STATUS_COL_TIME + " integer not null default 0, "
                    + BOTE_STATUS_COL_TEXT + " varchar(100) not null default '', "
                    + BOTE_STATUS_COL_CODE + " varchar(10) not null default '', "
                    + BOTE_STATUS_COL_PLZ + " varchar(12) not null default '', "
                    + BOTE_STATUS_COL_LATITUDE + " text null, "
                    + BOTE_STATUS_COL_LONGITUDE + " text null, "
                    + BOTE_STATUS_COL_SYNC + " tinyint(1) not null default 1 "
                    + ");";

    /**
     * Runs when the file has no schema yet and again from cleanUp after all tables are dropped.
     * The tables have no foreign keys, so the order of these statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ORDER_CREATE);
        db.execSQL(NOTICE_CREATE);
        db.execSQL(PKS_CREATE);
        db.execSQL(POSVK_CREATE);
        db.execSQL(POSKK_CREATE);
        db.execSQL(HISTORY_CREATE);
        db.execSQL(DELIVERY_CREATE);
        db.execSQL(PHOTOS_CREATE);
        db.execSQL(ROLLKARTEN_CREATE);
        db.execSQL(BOTE_STATUS_CREATE);
    }

    /**
     * Runs once when the stored version is below DATABASE_VERSION. The switch enters at the stored
     * version and falls through every later case, so each ALTER runs exactly once per upgrade
     * path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MecDbHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");


        // A stored version of exactly 999 runs no step and leaves the schema as it is.
        if (oldVersion != 999) {
            // each step falls through to the following ones
            switch (oldVersion) {
                // Example: a stored version of 30 enters at case 30, adds the transfer columns,
                // then runs cases 31 to 35 in turn and stops at the break after case 35.
                case 17:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVPARTTEXT + " text null");
                case 18:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OMKSUMKK + " real null");
                case 19:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OMKHDBARPRICE + " real null");
                case 20:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVPODEXTERN + " text null");
                case 21:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OMKBAR + " integer null");
                case 22:
                    db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN " + HISTORY_COL_PHOTO + " blob null");
                case 23:
                    // A database at version 23 has no photos table, so it is created here before
                    // the rebuild below runs on it.
                    db.execSQL(PHOTOS_CREATE);
                case 24:
                case 25:
                    // SQLite has no ALTER COLUMN: the table is rebuilt in its current form and the
                    // rows are copied with an empty uuid. After case 23 it is in that form already.
                    db.execSQL("ALTER TABLE " + PHOTOS_TABLE_NAME + " RENAME TO " + PHOTOS_TABLE_NAME + "_old");
                    db.execSQL(PHOTOS_CREATE);
                    db.execSQL("INSERT INTO " + PHOTOS_TABLE_NAME + " (" + PHOTOS_COL_ID + ", " + PHOTOS_COL_ORDER_UUID + ", " + PHOTOS_COL_STATUS_UUID + ", " + PHOTOS_COL_PHOTO + ", " + PHOTOS_COL_UUID + ", " + PHOTOS_COL_SYNC + ") SELECT " + PHOTOS_COL_ID + ", " + PHOTOS_COL_ORDER_UUID + ", " + PHOTOS_COL_STATUS_UUID + ", " + PHOTOS_COL_PHOTO + ", '', " + PHOTOS_COL_SYNC + " FROM " + PHOTOS_TABLE_NAME + "_old");
                    db.execSQL("DROP TABLE " + PHOTOS_TABLE_NAME + "_old");
                case 26:
                    // Both columns are added with a default because SQLite refuses ADD COLUMN ...
                    // NOT NULL without a default on a table that may hold rows.
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVBOTEPIC + " tinyint(4) not null default 0");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVBOTEDEL + " tinyint(4) not null default 0");
                case 27:
                    db.execSQL("ALTER TABLE " + PKS_TABLE_NAME + " ADD COLUMN " + PKS_COL_PUADDRESS + " varchar(40)");
                    db.execSQL("ALTER TABLE " + PKS_TABLE_NAME + " ADD COLUMN " + PKS_COL_DLADDRESS + " varchar(40)");
                    db.execSQL("ALTER TABLE " + PKS_TABLE_NAME + " ADD COLUMN " + PKS_COL_PUSCANSTATUS + " tinyint(1) default 0");
                    db.execSQL("ALTER TABLE " + PKS_TABLE_NAME + " ADD COLUMN " + PKS_COL_DLSCANSTATUS + " tinyint(1) default 0");
                    db.execSQL("ALTER TABLE " + PKS_TABLE_NAME + " ADD COLUMN " + PKS_COL_SCANSUBPODEXT + " tinyint(1) default 0");
                    db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN " + HISTORY_COL_PODEXT + " varchar(30) null");
                case 28:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVCARRIER + " int(11) not null default 0");
                case 29:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVNACHNWARE + " double(8,2) not null default 0.00");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVNACHNWAREW + " char(4) not null default ''");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVNACHNTRANS + " double(8,2) not null default 0.00");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVNACHNTRANSW + " char(4) not null default ''");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVNACHNZART + " tinyint(4) not null default 0");
                case 30:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_TRANSFER_OFFER + " tinyint(1) not null default 0");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_TRANSFER_STATUS + " tinyint(4) not null default 0");
                case 31:
                    // The rollkarten table first appears at this step; databases built by onCreate
                    // already have it.
                    db.execSQL(ROLLKARTEN_CREATE);
                    db.execSQL("ALTER TABLE "+DELIVERY_TABLE_NAME+" ADD COLUMN "+DELIVERY_COL_STATION+" tinyint(1) not null default 0");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OOVRKINFO + " text not null default ''");
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_KDPAFUNK + " text not null default ''");
                    db.execSQL("ALTER TABLE " + POSVK_TABLE_NAME + " ADD COLUMN " + POSVK_COL_SHOW + " tinyint(1) not null default 0");
                    db.execSQL("ALTER TABLE " + POSVK_TABLE_NAME + " ADD COLUMN " + POSVK_COL_TEXT_LG + " text not null default ''");
                    db.execSQL("ALTER TABLE " + POSKK_TABLE_NAME + " ADD COLUMN " + POSKK_COL_TEXT_LG + " text not null default ''");
                case 32:
                    db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN " + HISTORY_COL_SCANNED + " tinyint(1) not null default 0");
                    // Creates bote_status for databases that predate it; later steps add no
                    // columns to it.
                    db.execSQL(BOTE_STATUS_CREATE);
                case 33:
                    db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN " + HISTORY_COL_EXTRA1 + " text null");
                    db.execSQL("ALTER TABLE " + HISTORY_TABLE_NAME + " ADD COLUMN " + HISTORY_COL_EXTRA2 + " text null");
                    db.execSQL("ALTER TABLE " + POSVK_TABLE_NAME + " ADD COLUMN " + POSVK_COL_PRODUCT + " integer not null default 0");
                    db.execSQL("ALTER TABLE " + POSKK_TABLE_NAME + " ADD COLUMN " + POSKK_COL_PRODUCT + " integer not null default 0");
                case 34:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_TRANSFER_RECIPIENT + " int(11) not null default 0");
                case 35:
                    db.execSQL("ALTER TABLE " + ORDERS_TABLE_NAME + " ADD COLUMN " + ORDERS_COL_OMKMWSTKK + " real null");
                    // This break ends the chain. A step for a later version has to go before it,
                    // since case 35 would otherwise never reach the new statements.
                    break;
                // With DATABASE_VERSION at 36 onUpgrade only sees stored versions below 36, so
                // this branch takes databases older than 17.
                default:
                    // unknown old versions are rebuilt from scratch
                    cleanUp(db);
                    break;
            }
        }

    }

    /**
     * Overrides SQLiteOpenHelper's default, which would throw, and instead drops and recreates
     * every table, losing all stored rows.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        cleanUp(db);
    }

    /**
     * Public variant: opens the shared handle first, then drops and recreates every table.
     */
    public void cleanUp() {
        openDB();
        cleanUp(db);
    }

    /**
     * IF EXISTS lets this run on a database where some tables were never created; onCreate then
     * rebuilds every table in the current schema.
     */
    private void cleanUp(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + ORDERS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + NOTICES_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PKS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + POSVK_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + POSKK_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DELIVERY_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + PHOTOS_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ROLLKARTEN_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + BOTE_STATUS_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Deletes orders whose pickup date lies before local midnight `days` days ago, together with
     * their notices, deliveries, history, poskk, posvk and pks, then drops Rollkarte rows dated
     * before that day. Photos and Bote status rows are not touched.
     */
    public void removeOldData(int days){
        this.openDB();

        // Example: called with days = 7 at any time on the 10th, the cutoff is 00:00 on the 3rd in
        // the default time zone, so orders with a pickup date on the 3rd are kept.
        DateTime date = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), 0, 0, 0, 0).minusDays(days);

        // The millisecond value is quoted, but because oovpudate has integer affinity SQLite
        // converts the literal and compares numbers; rows with a NULL pickup date never match.
        String checkQ = "SELECT * FROM " + ORDERS_TABLE_NAME + " WHERE " + ORDERS_COL_OOVPUDATE + " < '" + date.getMillis() + "'";
        Cursor cursor = db.rawQuery(checkQ, null);

        if (cursor.moveToFirst()) {
            do {
                // Each stale order is removed by its number from every child table, so a child row
                // whose ordernr is shared by a newer order with the same number would go too.
                String orderNumber = cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVORDER));
                Object[] args = new Object[] { orderNumber };
                db.execSQL("DELETE FROM " + ORDERS_TABLE_NAME + " WHERE " + ORDERS_COL_OOVORDER + " = ?", args);
                db.execSQL("DELETE FROM " + NOTICES_TABLE_NAME + " WHERE " + NOTICES_COL_ORDER + " = ?", args);
                db.execSQL("DELETE FROM " + DELIVERY_TABLE_NAME + " WHERE " + DELIVERY_COL_ORDER + " = ?", args);
                db.execSQL("DELETE FROM " + HISTORY_TABLE_NAME + " WHERE " + HISTORY_COL_ORDER + " = ?", args);
                db.execSQL("DELETE FROM " + POSKK_TABLE_NAME + " WHERE " + POSKK_COL_ORDER + " = ?", args);
                db.execSQL("DELETE FROM " + POSVK_TABLE_NAME + " WHERE " + POSVK_COL_ORDER + " = ?", args);
                db.execSQL("DELETE FROM " + PKS_TABLE_NAME + " WHERE " + PKS_COL_ORDER + " = ?", args);
            } while (cursor.moveToNext());
        }

        // yyyy-MM-dd strings sort in date order, for example 2024-01-09 before 2024-01-10, so this
        // comparison removes Rollkarte rows from earlier days.
        db.execSQL("DELETE FROM " + ROLLKARTEN_TABLE_NAME + " WHERE " + ROLLKARTEN_COL_DATE + " < ?", new Object[] { date.toString("yyyy-MM-dd") });

        cursor.close();
    }

    /**
     * LIMIT 1 keeps the count at 0 or 1. String.valueOf turns a null uuid into the text null,
     * which is then searched for like any other value.
     */
    public boolean isOrderInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + ORDERS_TABLE_NAME + " WHERE " + ORDERS_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }

    /**
     * Used by updateOrder to choose between insert and update for each notice; same pattern as
     * isOrderInDatabase.
     */
    private boolean isNoticeInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + NOTICES_TABLE_NAME + " WHERE " + NOTICES_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }

    /**
     * Used by updateOrder after it has already deleted the deliveries of that order number, so
     * this finds only uuids still stored under a different number.
     */
    private boolean isDeliveryInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + DELIVERY_TABLE_NAME + " WHERE " + DELIVERY_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }

    private boolean isPosKKInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + POSKK_TABLE_NAME + " WHERE " + POSKK_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }

    private boolean isPosVKInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + POSVK_TABLE_NAME + " WHERE " + POSVK_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }


    private boolean isPksInDatabase(String uuid){
        this.openDB();

        String checkQ = "SELECT * FROM " + PKS_TABLE_NAME + " WHERE " + PKS_COL_UUID + " = ? LIMIT 1";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(uuid) });

        int cnt = cursor.getCount();

        cursor.close();

        return (cnt > 0);
    }

    /**
     * Returns today's orders that can be handed on: pickup state at least 2, dispo 0, not offered,
     * transfer state not 2 and delivery state 0 or 1. Sorting by transfer_status puts state 0
     * ahead of state 1. Each order is loaded with its child lists.
     */
    public List<Order> getAllTransferableOrders() {
        List<Order> orders = new ArrayList<Order>();

        this.openDB();

        // Bounds of the current local day, from 00:00:00.000 to 23:59:59.000, compared against the
        // stored millisecond values.
        DateTime start = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(DateTime.now().getYear(), DateTime.now().getMonthOfYear(), DateTime.now().getDayOfMonth(), 23, 59, 59, 0);

        String checkQ = "SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE " +
                ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'" + " AND " +
                ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'" + " AND " +
                ORDERS_COL_OOVPUSTATUS + " >= 2" + " AND " +
                ORDERS_COL_DISPO + " = 0" + " AND " +
                ORDERS_COL_TRANSFER_OFFER + " = 0" + " AND " +
                ORDERS_COL_TRANSFER_STATUS + " <> 2" + " AND " +
                ORDERS_COL_OOVDLSTATUS + " IN (0,1)" +
                " ORDER BY " + ORDERS_COL_TRANSFER_STATUS + " ASC";

        Cursor cursor = db.rawQuery(checkQ, null);

        if (cursor.moveToFirst()) {
            do {
                Order order = populateOrderObject(cursor, true);

                orders.add(order);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return orders;
    }

    /**
     * Lists every order whose offer flag is 1, with no date or dispo filter. It does not call
     * openDB, so db must already be open from an earlier call.
     */
    public List<Order> getAllReceivableOrders() {
        List<Order> orders = new ArrayList<Order>();

        String checkQ = "SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE " +
                ORDERS_COL_TRANSFER_OFFER + " = 1 ";

        Cursor cursor = db.rawQuery(checkQ, null);

        if (cursor.moveToFirst()) {
            do {
                Order order = populateOrderObject(cursor, true);

                orders.add(order);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return orders;
    }

    /**
     * Builds the open delivery stops for one day from two sources: delivery-table rows and the
     * delivery addresses of orders. Both use the same date window, which Rollkarte rows for that
     * day widen with their order numbers, so an order on that day's Rollkarte is included whatever
     * its stored date.
     */
    public List<Delivery> getAllOpenDeliveries(DateTime date) {
        List<Delivery> deliverys = new ArrayList<Delivery>();

        this.openDB();

        DateTime start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // DISTINCT keeps each order number once even if several packages of the order sit on the
        // same Rollkarte.
        String rkQuery = "SELECT DISTINCT " + ROLLKARTEN_COL_ORDER + " FROM " + ROLLKARTEN_TABLE_NAME + " WHERE " +
                ROLLKARTEN_COL_DATE + " = '" + simpleDateFormat.format(start.toDate()) + "'";

        Cursor rkCursor = db.rawQuery(rkQuery, null);

        StringBuilder orders = new StringBuilder();

        if (rkCursor.moveToFirst()) {
            do {
                // Builds the inside of a quoted IN list; example: order numbers A1 and B'2 become
                // A1','B''2, which the condition below wraps as IN('A1','B''2').
                if(orders.length() > 0) {
                    orders.append("','");
                }
                // quotes are doubled for use inside the IN list
                orders.append(String.valueOf(rkCursor.getString(0)).replace("'", "''"));
            } while (rkCursor.moveToNext());
        }

        rkCursor.close();

        // An empty list would give IN(''), which matches rows whose order number is empty, so
        // without Rollkarte entries only the date window is used.
        String condition = orders.length() > 0 ?
                "((" + DELIVERY_COL_DATE + " >= '" + start.getMillis() + "' AND " +
                DELIVERY_COL_DATE + " <= '" + end.getMillis() + "') OR " +
                DELIVERY_COL_ORDER + " IN('" + orders.toString() + "'))" :
                DELIVERY_COL_DATE + " >= '" + start.getMillis() + "' AND " +
                DELIVERY_COL_DATE + " <= '" + end.getMillis() + "'";

        // On top of the date or Rollkarte condition a stop must be open (status 1) and of type2 2
        // or 3.
        String checkQ = "SELECT * FROM " + DELIVERY_TABLE_NAME + " WHERE " + condition + " AND " +
                DELIVERY_COL_STATUS + " = 1 AND " +
                DELIVERY_COL_TYPE2 + " IN (2,3)";

        Cursor cursor = db.rawQuery(checkQ, null);

        if (cursor.moveToFirst()) {
            do {
                Delivery delivery = populateDeliveryObject(cursor);

                // Loaded without child lists; a number with no order row yields the placeholder
                // Order("") instead of null.
                Order ord = this.getOrderByOrder(delivery.getOrder(), false);

                // Each delivery-table stop carries its order's pickup address as its next stop,
                // and isorder false marks it as coming from the delivery table.
                delivery.setNextDelivery(ord.getPuAddress());

                delivery.setIsorder(false);

                // Stops whose order has a nonzero dispo value are dropped.
                if (ord.getPreDispo() == 0) {
                    deliverys.add(delivery);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();

        // Same widening as above, now matched against the order number of the orders table.
        condition = orders.length() > 0 ?
                "((" + ORDERS_COL_OOVDLDATE + " >= '" + start.getMillis() + "' AND " +
                ORDERS_COL_OOVDLDATE + " <= '" + end.getMillis() + "') OR " +
                ORDERS_COL_OOVORDER + " IN('" + orders.toString() + "'))" :
                ORDERS_COL_OOVDLDATE + " >= '" + start.getMillis() + "' AND " +
                ORDERS_COL_OOVDLDATE + " <= '" + end.getMillis() + "'";

        // An order contributes its delivery address only when oovdlmadr is 0, pickup state is
        // above 9, dispo is 0, it is not offered and its delivery state is 0 or 1.
        String checkQ2 = "SELECT * FROM " + ORDERS_TABLE_NAME + " WHERE " + condition + " AND " +
                ORDERS_COL_OOVDLMADR + " = 0 AND " +
                ORDERS_COL_OOVPUSTATUS + " > 9 AND " +
                ORDERS_COL_DISPO + " = 0 AND " +
                ORDERS_COL_TRANSFER_OFFER + " = 0 AND " +
                ORDERS_COL_OOVDLSTATUS + " IN (0,1)";

        cursor = db.rawQuery(checkQ2, null);

        if (cursor.moveToFirst()) {
            do {
                Order ord = this.populateOrderObject(cursor, false);

                // The order's own delivery address becomes the stop with isorder true, unlike the
                // delivery-table stops above; its next stop is the order's pickup address.
                Delivery delivery = ord.getDlAddress();
                delivery.setIsorder(true);

                delivery.setNextDelivery(ord.getPuAddress());

                deliverys.add(delivery);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return deliverys;
    }

    /**
     * Same two-source layout as getAllOpenDeliveries but for pickups and without the Rollkarte
     * widening: delivery rows of type2 1 or 3 dated that day, then orders with a pickup date that
     * day whose pickup state is 0 or 1.
     */
    public List<Delivery> getAllOpenPickups(DateTime date) {
        List<Delivery> pickups = new ArrayList<Delivery>();

        this.openDB();

        DateTime start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        String checkQ = "SELECT * FROM " + DELIVERY_TABLE_NAME + " WHERE " +
                DELIVERY_COL_DATE + " >= '" + start.getMillis() + "'" + " AND " +
                DELIVERY_COL_DATE + " <= '" + end.getMillis() + "'" + " AND " +
                DELIVERY_COL_STATUS + " = 1 AND " +
                DELIVERY_COL_TYPE2 + " IN (1,3)";

        Cursor cursor = db.rawQuery(checkQ, null);

        if (cursor.moveToFirst()) {
            do {
               Delivery delivery = populateDeliveryObject(cursor);

                Order ord = this.getOrderByOrder(delivery.getOrder(), false);

               // A pickup stop points at its order's delivery address as the next stop, the
               // reverse of getAllOpenDeliveries.
               delivery.setNextDelivery(ord.getDlAddress());

               delivery.setIsorder(false);

                if (ord.getPreDispo() == 0) {
                    pickups.add(delivery);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        this.openDB();

        // Orders with a pickup that day qualify only while not offered and with dispo 0.
        String checkQ2 = "SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+
                ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'" + " AND " +
                ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'" + " AND " +
                ORDERS_COL_OOVPUSTATUS + " IN (0,1)" + " AND " +
                ORDERS_COL_TRANSFER_OFFER + " = 0" + " AND " +
                ORDERS_COL_DISPO + " = 0";

        cursor = db.rawQuery(checkQ2, null);

        if (cursor.moveToFirst()) {
            do {
                Order ord = this.populateOrderObject(cursor, false);

                Delivery delivery = ord.getPuAddress();
                delivery.setIsorder(true);

                delivery.setNextDelivery(ord.getDlAddress());

                pickups.add(delivery);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return pickups;
    }

    /**
     * Returns every Rollkarte row of one order, sorted by position and then package id.
     */
    public List<Rollkarte> getRollkartenByOrder(String ordernumber) {
        List<Rollkarte> rks = new ArrayList<Rollkarte>();

        this.openDB();

        String checkQ = "SELECT * FROM " + ROLLKARTEN_TABLE_NAME + " WHERE " +
                ROLLKARTEN_COL_ORDER + " = ?" + " ORDER BY " +
                ROLLKARTEN_COL_POSITION + " ASC, " +
                ROLLKARTEN_COL_PACKAGE_ID + " ASC";

        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(ordernumber) });

        if (cursor.moveToFirst()) {
            do {
                // populateRollkarteObjects already walks the cursor to its end, so this outer loop
                // body runs once and its moveToNext then returns false.
                rks = this.populateRollkarteObjects(rks, cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return rks;
    }

    /**
     * Returns the Rollkarte number of the first package of an order by position and package id, or
     * null when the order has none.
     */
    public Integer getRollkartenNumberByOrder(String ordernumber) {
        List<Rollkarte> rks = new ArrayList<Rollkarte>();

        this.openDB();

        String checkQ = "SELECT " + ROLLKARTEN_COL_NUMBER + " FROM " + ROLLKARTEN_TABLE_NAME + " WHERE " +
                ROLLKARTEN_COL_ORDER + " = ?" + " ORDER BY " +
                ROLLKARTEN_COL_POSITION + " ASC, " +
                ROLLKARTEN_COL_PACKAGE_ID + " ASC LIMIT 1";

        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(ordernumber) });

        int number = -1;

        if (cursor.moveToFirst()) {
            number = cursor.getInt(0);
        }

        cursor.close();

        // -1 marks no row, so a stored number below zero is also reported as null.
        return number > -1 ? number : null;
    }

    /**
     * Returns the order with that uuid including its child lists, or null when no row matches.
     */
    public Order getOrderByUuid(String uuid) {
        List<Order> orders = new ArrayList<Order>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+ORDERS_COL_UUID+" = ? LIMIT 1", new String[] { String.valueOf(uuid) });
        if (cursor.moveToFirst()) {
            orders = this.populateOrderObjects(orders, cursor);

            cursor.close();

            return orders.get(0);
        }

        cursor.close();

        return null;
    }

    /**
     * Looks up an order by number; details decides whether notices, deliveries, positions and
     * packages are loaded as well. It never returns null: a missing number yields Order(""), so
     * callers test the result's fields instead.
     */
    public Order getOrderByOrder(String orderNumber, boolean details){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+ORDERS_COL_OOVORDER+" = ? LIMIT 1", new String[] { String.valueOf(orderNumber) });

        Order order = new Order("");

       if (cursor.moveToFirst()) {
             order = this.populateOrderObject(cursor, details);
       }
        cursor.close();

        return order;
    }

    /**
     * Same lookup as above but always loads the child lists, because the one-argument
     * populateOrderObject passes details = true.
     */
    public Order getOrderByOrder(String orderNumber){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+ORDERS_COL_OOVORDER+" = ? LIMIT 1", new String[] { String.valueOf(orderNumber) });

        Order order = new Order("");

        if (cursor.moveToFirst()) {
            order = this.populateOrderObject(cursor);
        }

        cursor.close();

        return order;
    }

    /**
     * Finds an order by its oovpodextern value, with child lists; a missing value yields the
     * placeholder Order("").
     */
    public Order getOrderByOovpodextern(String podextern){

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+ORDERS_COL_OOVPODEXTERN+" = ? LIMIT 1", new String[] { String.valueOf(podextern) });

        Order order = new Order("");

        if (cursor.moveToFirst()) {
            order = this.populateOrderObject(cursor);
        }

        cursor.close();

        return order;
    }



    /**
     * Returns the delivery row with that uuid. The uuid must be stored: with no match the list
     * stays empty and get(0) throws IndexOutOfBoundsException.
     */
    public Delivery getDeliveryByUuid(String uuid){
        List<Delivery> deliverys = new ArrayList<Delivery>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+DELIVERY_TABLE_NAME + " WHERE "+DELIVERY_COL_UUID+" = ? LIMIT 1", new String[] { String.valueOf(uuid) });

        if (cursor.moveToFirst()) {
            deliverys = this.populateDeliveryObjects(deliverys, cursor);
        }
        cursor.close();

        return deliverys.get(0);
    }

    /**
     * Returns every order whose pickup date lies in the local day of `date`, using a half-open
     * range: a date of 14:30 gives 00:00 that day up to, but not including, 00:00 the next day.
     */
    public List<Order> getAllOrdersByDate(DateTime date) {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME + " WHERE "+ORDERS_COL_OOVPUDATE + " >= ? AND "+ORDERS_COL_OOVPUDATE + " < ?",
                new String[] { String.valueOf(date.withTimeAtStartOfDay().getMillis()), String.valueOf(date.withTimeAtStartOfDay().plusDays(1).getMillis()) });
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Offers are orders with mdt_status 'new', dispo 1 and no transfer offer; dispo is compared
     * with the text '1', which integer affinity turns into 1.
     */
    public List<Order> getAllOffers() {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " = 'new' AND "
                + ORDERS_COL_TRANSFER_OFFER + " = 0"
                + " AND "+ORDERS_COL_DISPO + " = '1'", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }


    /**
     * Every photo in _id order, whatever its sync state.
     */
    public List<Photo> getAllPhotos() {
        ArrayList<Photo> photos = new ArrayList<Photo>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+PHOTOS_TABLE_NAME + " ORDER BY "+PHOTOS_COL_ID, null);
        if (cursor.moveToFirst()) {
            photos = this.populatePhotoObjects(photos, cursor);
        }
        cursor.close();

        return photos;
    }

    /**
     * Counts rows waiting with sync = 1 in history, orders, delivery, notices and photos; pks and
     * bote_status are not counted. Example: 2 history rows, 1 order and 3 notices give 6.
     */
    public int getAllOpenSyncData() {
        this.openDB();

        int total = 0;

        Cursor cursor = db.rawQuery("SELECT * FROM "+HISTORY_TABLE_NAME+" WHERE "+HISTORY_COL_SYNC + " = 1", null);
        total+= cursor.getCount();
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME+" WHERE "+ORDERS_COL_SYNC + " = 1", null);
        total+= cursor.getCount();
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM "+DELIVERY_TABLE_NAME+" WHERE "+DELIVERY_COL_SYNC + " = 1", null);
        total+= cursor.getCount();
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM "+NOTICES_TABLE_NAME+" WHERE "+NOTICES_COL_SYNC+" = 1", null);
        total+= cursor.getCount();
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM "+PHOTOS_TABLE_NAME+" WHERE "+PHOTOS_COL_SYNC+" = 1", null);
        total+= cursor.getCount();
        cursor.close();

        return total;
    }

    /**
     * All 'new' orders with dispo 0 and no transfer offer, regardless of date.
     */
    public List<Order> getAllNewOrders() {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " = 'new' AND "
                + ORDERS_COL_TRANSFER_OFFER + " = 0"
                + " AND "+ORDERS_COL_DISPO + " = '0'", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Orders for the load scan: new, or with at least one package whose pickup scan state is below
     * 2, plus dispo 0, no offer, a non-empty oovpodextern and oovbotepic = 3.
     */
    public List<Order> getOrdersForLoadScan() {

        this.openDB();

        // The LEFT JOIN keeps orders without packages, but for them puScanStatus is NULL and NULL
        // < 2 is not true, so such an order qualifies only while 'new'. DISTINCT over the order
        // columns lists an order once even when several packages match.
        Cursor cursor = db.rawQuery("SELECT DISTINCT "+ORDERS_TABLE_NAME+".* FROM "+ORDERS_TABLE_NAME+" LEFT JOIN "+PKS_TABLE_NAME + " ON "+ORDERS_COL_OOVORDER+" = "+PKS_COL_ORDER
                + " WHERE ("+ORDERS_COL_MDTSTATUS + " = 'new'"+ " OR "+PKS_COL_PUSCANSTATUS+" < 2) AND "
                + ORDERS_COL_DISPO + " = '0'"
                + " AND "+ORDERS_COL_TRANSFER_OFFER+" = 0 AND " + ORDERS_COL_OOVPODEXTERN + " != '' AND "
                + ORDERS_COL_OOVBOTEPIC + " = 3"
             , null);

        ArrayList<Order> orders = new ArrayList<Order>();

        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Orders for the unload scan: those in an active state with oovbotedel = 3, followed by every
     * 'failavenue' order, each with dispo 0, no offer and a non-empty oovpodextern.
     */
    public List<Order> getOrdersForUnloadScan() {

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT DISTINCT "+ORDERS_TABLE_NAME+".* FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " NOT IN ('new', 'failavenue', 'delivered', 'declined', 'deliveredd', 'deliveredc') AND "
                + ORDERS_COL_DISPO + " = '0'"
                + " AND "+ORDERS_COL_TRANSFER_OFFER+" = 0 AND " + ORDERS_COL_OOVPODEXTERN + " != '' AND "
                + ORDERS_COL_OOVBOTEDEL + " = 3 "
                , null);

        ArrayList<Order> orders = new ArrayList<Order>();

        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }

        cursor.close();

        // The first query excludes 'failavenue', so this second set cannot repeat an order, and it
        // skips the oovbotedel condition.
        cursor = db.rawQuery("SELECT DISTINCT "+ORDERS_TABLE_NAME+".* FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " = 'failavenue' AND "
                + ORDERS_COL_DISPO + " = '0'"
                + " AND "+ORDERS_COL_TRANSFER_OFFER+" = 0 AND " + ORDERS_COL_OOVPODEXTERN + " != '' "

                , null);

        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }

        cursor.close();

        return orders;
    }

    /**
     * oovorder is a text column, so DESC sorts the numbers as strings: '9' comes before '10'.
     */
    public List<Order> getAllOrders() {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME+" ORDER BY "+ORDERS_COL_OOVORDER+" DESC", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Collects the orders of one day whose pickup or delivery name2 matches, then adds orders
     * reached through delivery-table rows with that name2 on the same day. Orders already found
     * are skipped, and those added this way must have dispo 0.
     */
    public List<Order> getOrdersByName2(String name2, DateTime date) {
        DateTime start =  new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        List<Order> orders = new ArrayList<Order>();

        Order deliveryOrder;

        this.openDB();

        // The same name2 is bound twice, once for the pickup side and once for the delivery side;
        // each side uses its own date column for the day check.
        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_DISPO + " = '0' "
                + " AND ("+
                    "("+ORDERS_COL_OOVPUNAME2 + " = ? "
                    + " AND "+ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'"
                    + " AND "+ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'"
                + ") OR ("+
                    "" + ORDERS_COL_OOVDLNAME2 + " = ? "
                    + " AND "+ORDERS_COL_OOVDLDATE + " >= '" + start.getMillis() + "'"
                    + " AND "+ORDERS_COL_OOVDLDATE + " <= '" + end.getMillis() + "'"
                +"))"
                + " ORDER BY "+ORDERS_COL_OOVORDER+" DESC", new String[] { String.valueOf(name2), String.valueOf(name2) });

        if (cursor.moveToFirst()) {
            orders = this.populateOrderObjects(orders, cursor);
        }

        cursor.close();

        List<Order> deliveryOrders = new ArrayList<Order>();

        cursor = db.rawQuery("SELECT * FROM "+DELIVERY_TABLE_NAME
                + " WHERE "+DELIVERY_COL_NAME2 + " = ? "
                + " AND "+DELIVERY_COL_DATE + " >= '" + start.getMillis() + "'"
                + " AND "+DELIVERY_COL_DATE + " <= '" + end.getMillis() + "'", new String[] { String.valueOf(name2) });

        if (cursor.moveToFirst()) {
            do {
                try {
                    String order = cursor.getString(cursor.getColumnIndex(DELIVERY_COL_ORDER));
                    // isOrderInOrders keeps an order that matched through both its own columns and
                    // a delivery row from appearing twice.
                    if (!this.isOrderInOrders(order, orders)) {
                        deliveryOrder = this.getOrderByOrder(order);
                        if (deliveryOrder.getPreDispo() == 0) {
                            orders.add(deliveryOrder);
                        }
                    }

                } catch (Exception e) {
                    Log.d("mec", e.getMessage());
                }
            } while (cursor.moveToNext());
        }


        cursor.close();

        return orders;
    }

    /**
     * Linear scan by order number; a null argument matches nothing.
     */
    private boolean isOrderInOrders(String order, List<Order> orders){
        for(Order o : orders){
            if(o.getOovorder().equals(order)){
                return true;
            }
        }

        return false;
    }

    /**
     * New orders with a pickup date on the given day, sorted by pickup start time and then by
     * delivery end time.
     */
    public List<Order> getAllNewOrdersByDate(DateTime date) {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        DateTime start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " = 'new' AND "
                + ORDERS_COL_DISPO + " = '0'"
                + " AND "+ORDERS_COL_TRANSFER_OFFER+" = 0"
                + " AND "+ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'"
                + " AND "+ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'"
                + " ORDER BY "+ORDERS_COL_OOVPUTIMEV+", "+ORDERS_COL_OOVDLTIMEB+" ASC", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Orders of the day that are neither new nor in one of the end states listed, excluding
     * offers, dispo orders and transfer state 2; sorted by delivery end time.
     */
    public List<Order> getAllInProgressOrdersByDate(DateTime date) {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        DateTime start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE "+ORDERS_COL_MDTSTATUS + " NOT IN ('new', 'failavenue', 'delivered', 'declined', 'deliveredd', 'deliveredc') AND "
                + ORDERS_COL_DISPO + " = '0'"
                + " AND "+ORDERS_COL_TRANSFER_OFFER+" = 0 AND "+ORDERS_COL_TRANSFER_STATUS+" <> 2"
                + " AND "+ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'"
                + " AND "+ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'"
                + " ORDER BY "+ORDERS_COL_OOVDLTIMEB+" ASC", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }

    /**
     * Orders of the day in state 'deliveredd', 'deliveredc' or 'failavenue', or with transfer
     * state 2, limited to dispo 0 without a transfer offer.
     */
    public List<Order> getAllFinishedOrdersByDate(DateTime date) {
        ArrayList<Order> orders = new ArrayList<Order>();

        this.openDB();

        DateTime start = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 0, 0, 0, 0);
        DateTime end = new DateTime(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(), 23, 59, 59, 0);

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME
                + " WHERE ("+ORDERS_COL_MDTSTATUS + " IN ('deliveredd', 'deliveredc', 'failavenue') OR "+ORDERS_COL_TRANSFER_STATUS+" = 2 ) AND "
                + ORDERS_COL_OOVPUDATE + " >= '" + start.getMillis() + "'"
                + " AND "+ORDERS_COL_DISPO + " = '0' AND "+ORDERS_COL_TRANSFER_OFFER+" = 0"
                + " AND "+ORDERS_COL_OOVPUDATE + " <= '" + end.getMillis() + "'"
                + " ORDER BY "+ORDERS_COL_OOVPUTIMEV+", "+ORDERS_COL_OOVDLTIMEB+" ASC", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(orders, cursor);
        }
        cursor.close();

        return orders;
    }


    /**
     * Reads from the cursor's current row to its end, so the caller must have called moveToFirst
     * and gotten true. A row that throws is logged and left out. The list passed in is filled and
     * returned, so callers that ignore the return value still see the rows.
     */
    private List<Order> populateOrderObjects(List<Order> orders, Cursor cursor){
        do {
            try {
                Order order = this.populateOrderObject(cursor);
                orders.add(order);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return orders;
    }

    /**
     * Same row loop as populateOrderObjects, for Rollkarte rows.
     */
    private List<Rollkarte> populateRollkarteObjects(List<Rollkarte> rks, Cursor cursor){
        do {
            try {
                Rollkarte rk = this.populateRollkarteObject(cursor);
                rks.add(rk);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return rks;
    }

    /**
     * Default mapping loads the child lists, so each order built this way costs five more queries.
     */
    private Order populateOrderObject(Cursor cursor){
        return populateOrderObject(cursor, true);
    }

    /**
     * Copies every order column into a new Order and, when details is true, loads its notices,
     * deliveries, poskk, posvk and pks by order number. A failure after construction is logged and
     * returns the order with only the fields set before it.
     */
    private Order populateOrderObject(Cursor cursor, boolean details){
        // Id and order number are read outside the try, so an error here reaches the caller's
        // catch and the row is dropped.
        Order order = new Order(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_ID)), cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVORDER)));

        try {


            order.setUuid(cursor.getString(cursor.getColumnIndex(ORDERS_COL_UUID)));
            order.setOovbar(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVBAR)));
            order.setPreDispo(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_DISPO)));

            order.setTransferOffer(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_TRANSFER_OFFER)));
            order.setTransferStatus(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_TRANSFER_STATUS)));
            order.setTransferRecipient(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_TRANSFER_RECIPIENT)));

            order.setOovdlmadr(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVDLMADR)));
            order.setDeliverCount(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_DELIVERYCOUNT)));
            order.setMdtStatus(cursor.getString(cursor.getColumnIndex(ORDERS_COL_MDTSTATUS)));
            order.setSync(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_SYNC)));
            order.setOovfahrzg(cursor.getString(cursor.getColumnIndex(ORDERS_COL_FAHRZEUG)));
            order.setOovscheck(cursor.getString(cursor.getColumnIndex(ORDERS_COL_SCHECK)));
            order.setOovinhalt(cursor.getString(cursor.getColumnIndex(ORDERS_COL_INHALT)));
            order.setOovmmkurier(cursor.getString(cursor.getColumnIndex(ORDERS_COL_MMKURIER)));

            // new BigDecimal(double) keeps the exact binary value, so a stored 0.1 becomes
            // 0.1000000000000000055511151231257827…
            order.setOmksumkk(new BigDecimal(cursor.getDouble(cursor.getColumnIndex(ORDERS_COL_OMKSUMKK))));
            order.setOmkhdbarprice(new BigDecimal(cursor.getDouble(cursor.getColumnIndex(ORDERS_COL_OMKHDBARPRICE))));
            order.setOmkmwstkk(cursor.getFloat(cursor.getColumnIndex(ORDERS_COL_OMKMWSTKK)));

            order.setOovpodextern(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPODEXTERN)));
            order.setOmkbar(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OMKBAR)));

            order.setOovcarrier(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVCARRIER)));
            order.setOovnachnware(cursor.getFloat(cursor.getColumnIndex(ORDERS_COL_OOVNACHNWARE)));
            order.setOovnachnwarew(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVNACHNWAREW)));
            order.setOovnachntrans(cursor.getFloat(cursor.getColumnIndex(ORDERS_COL_OOVNACHNTRANS)));
            order.setOovnachntransw(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVNACHNTRANSW)));
            order.setOovnachnzart(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVNACHNZART)));

            order.setOovrgname1(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVRGNAME1)));
            order.setOovrgkdnr(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVRGKDNR)));
            order.setOovrefkst(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVREFKST)));
            order.setKdpatel(cursor.getString(cursor.getColumnIndex(ORDERS_COL_KDPATEL)));
            order.setKdpafunk(cursor.getString(cursor.getColumnIndex(ORDERS_COL_KDPAFUNK)));

            order.setOovparttext(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPARTTEXT)));

            order.setOovstrecke(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVSTRECKE)));
            order.setKdpanname(cursor.getString(cursor.getColumnIndex(ORDERS_COL_KDPANNAME)));
            order.setKdpavname(cursor.getString(cursor.getColumnIndex(ORDERS_COL_KDPAVNAME)));
            order.setKdpasex(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_KDPASEX)));

            order.setOovpuuuid(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUUUID)));
            // Stored milliseconds become a DateTime in the default time zone; a pickup date
            // written as 1700000000000 reads back as that same instant.
            order.setOovpudate(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVPUDATE))));
            order.setOovpuname1(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUNAME1)));
            order.setOovpuname2(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUNAME2)));
            order.setOovpustrasse(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUSTRASSE)));
            order.setOovpuhaus(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUHAUS)));
            order.setOovpuplz(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUPLZ)));
            order.setOovpuort(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUORT)));
            order.setOovputel(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUTEL)));
            order.setOovpuzusatz(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUZUSATZ)));
            order.setOovpuhinweis(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUHINWEISS)));
            order.setOovputimev(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVPUTIMEV))));
            order.setOovputimeb(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVPUTIMEB))));


            order.setOovpustatus(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVPUSTATUS)));
            order.setOovpustatusname(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUSTATUSNAME)));
            order.setOovpustatustime(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVPUSTATUSTIME)));
            order.setOovpustatusdatetime(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVPUSTATUSDATETIME))));
            order.setOovbotepic(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVBOTEPIC)));


            order.setOovdluuid(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLUUID)));
            order.setOovdldate(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVDLDATE))));
            order.setOovdlname1(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLNAME1)));
            order.setOovdlname2(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLNAME2)));
            order.setOovdlstrasse(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLSTRASSE)));
            order.setOovdlhaus(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLHAUS)));
            order.setOovdlplz(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLPLZ)));
            order.setOovdlort(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLORT)));
            order.setOovdltel(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLTEL)));
            order.setOovdlzusatz(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLZUSATZ)));
            order.setOovdlhinweis(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLHINWEISS)));
            order.setOovdltimev(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVDLTIMEV))));
            order.setOovdltimeb(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVDLTIMEB))));

            order.setOovdlstatus(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVDLSTATUS)));
            order.setOovdlstatusname(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLSTATUSNAME)));
            order.setOovdlstatustime(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVDLSTATUSTIME)));
            order.setOovdlstatusdatetime(new DateTime(cursor.getLong(cursor.getColumnIndex(ORDERS_COL_OOVDLSTATUSDATETIME))));
            order.setOovbotedel(cursor.getInt(cursor.getColumnIndex(ORDERS_COL_OOVBOTEDEL)));

            order.setOovrkinfo(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVRKINFO)));

            // These five lookups each call openDB and run their own query while the outer cursor
            // is still open; with details false the lists keep the Order's defaults.
            if(details) {
                order.setNotices(this.getNoticesByOrder(order.getOovorder()));

                order.setDeliverys(this.getDeliverysByOrder(order.getOovorder()));

                order.setPoskk(this.getPosKKByOrder(order.getOovorder()));

                order.setPosvk(this.getPosVKByOrder(order.getOovorder()));

                order.setPks(this.getPksByOrder(order.getOovorder()));
            }

        } catch (Exception e) {
            Log.d("mec", e.getMessage());
        }
        return order;
    }



    /**
     * Every history row with sync = 1.
     */
    public ArrayList<History> getHistoriesForSync(){
        ArrayList<History> list = new ArrayList<History>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+HISTORY_TABLE_NAME+" WHERE "+HISTORY_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            list = this.populateHistoryObjects(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * True when a row already has the same bote, code and time; the time is inlined as a quoted
     * literal, which the integer affinity of the time column turns back into a number.
     */
    public boolean checkBoteStatusExists(BoteStatus status){
        this.openDB();

        String checkQ = "SELECT * FROM " + BOTE_STATUS_TABLE_NAME + " WHERE "
                + BOTE_STATUS_COL_BOTE + " = ? "
                + " AND " + BOTE_STATUS_COL_CODE + " = ? "
                + " AND " + BOTE_STATUS_COL_TIME + " = '" + status.getTime() + "' ";
        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(status.getBote()), String.valueOf(status.getCode()) });

        boolean exists = cursor.moveToFirst();

        cursor.close();

        return exists;
    }

    /**
     * Deletes Bote status rows whose sync flag is 0 and keeps those still marked 1.
     */
    public void clearBoteStatus(){
        this.openDB();
        db.delete(BOTE_STATUS_TABLE_NAME, BOTE_STATUS_COL_SYNC + " = ?", new String[]{String.valueOf(0)});
    }

    /**
     * Every Bote status row with sync = 1.
     */
    public ArrayList<BoteStatus> getBoteStatusForSync(){
        ArrayList<BoteStatus> list = new ArrayList<BoteStatus>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+BOTE_STATUS_TABLE_NAME+" WHERE "+BOTE_STATUS_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            list = this.populateBoteStatusObjects(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Statuses of one bote since local midnight, restricted to the listed codes and sorted by
     * time; time must be strictly greater, so a status stamped exactly at midnight is not
     * returned.
     */
    public ArrayList<BoteStatus> getBoteStatusForToday(String bote){
        ArrayList<BoteStatus> list = new ArrayList<BoteStatus>();

        DateTime todayFrom = (new DateTime()).withTimeAtStartOfDay();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM " + BOTE_STATUS_TABLE_NAME + " WHERE "
                + BOTE_STATUS_COL_CODE + " IN ('76','78','80','82')"
                + " AND " + BOTE_STATUS_COL_BOTE + " = ? "
                + " AND " + BOTE_STATUS_COL_TIME + " > " + todayFrom.getMillis() + " "
                + " ORDER BY " + BOTE_STATUS_COL_TIME + " ASC", new String[] { String.valueOf(bote) });
        if (cursor.moveToFirst()) {
            list = this.populateBoteStatusObjects(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Latest status of one bote with one of the listed codes, on any day, or null when there is
     * none.
     */
    public BoteStatus getLastBoteStatus(String bote){
        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM " + BOTE_STATUS_TABLE_NAME + " WHERE "
                + BOTE_STATUS_COL_CODE + " IN ('76','78','80','82')"
                + " AND " + BOTE_STATUS_COL_BOTE + " = ? "
                + " ORDER BY " + BOTE_STATUS_COL_TIME + " desc LIMIT 1", new String[] { String.valueOf(bote) });
        if (cursor.moveToFirst()) {
            BoteStatus boteStatus = new BoteStatus();
            boteStatus = this.populateBoteStatusObject(boteStatus, cursor);

            cursor.close();

            return  boteStatus;
        }
        cursor.close();

        return null;
    }

    /**
     * Every photo row with sync = 1.
     */
    public ArrayList<Photo> getPhotosForSync(){
        ArrayList<Photo> list = new ArrayList<Photo>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+PHOTOS_TABLE_NAME+" WHERE "+PHOTOS_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            list = this.populatePhotoObjects(list, cursor);
        }
        cursor.close();

        return list;
    }


    /**
     * Latest history row for a uuid, or an empty History when none exists. tstamp is text, so the
     * string order matches the time order only while the stored millisecond values have the same
     * number of digits.
     */
    public History getHistoryByUuid(String uuid){
        History history = new History();
        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+HISTORY_TABLE_NAME+" WHERE "+HISTORY_COL_UUID+" = ? ORDER BY "+HISTORY_COL_TSTAMP+" DESC LIMIT 1", new String[] { String.valueOf(uuid) });
        if (cursor.moveToFirst()) {
            history = this.populateHistoryObject(history, cursor);
        }
        cursor.close();

        return history;
    }

    /**
     * All history rows for a uuid, newest first, with the same string ordering on tstamp.
     */
    public ArrayList<History> getAllHistoriesByUuid(String uuid){
        ArrayList<History> list = new ArrayList<History>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+HISTORY_TABLE_NAME+" WHERE "+HISTORY_COL_UUID+" = ? ORDER BY "+HISTORY_COL_TSTAMP+" DESC", new String[] { String.valueOf(uuid) });
        if (cursor.moveToFirst()) {
            list = this.populateHistoryObjects(list, cursor);
        }
        cursor.close();

        return list;
    }



    /**
     * Orders with sync = 1, each loaded with its child lists.
     */
    public ArrayList<Order> getOrdersForSync(){
        ArrayList<Order> list = new ArrayList<Order>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME+" WHERE "+ORDERS_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            this.populateOrderObjects(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Order numbers of every stored order, offers included, without loading any other field.
     */
    public ArrayList<Ordernumber> getAllOrdersOnlyNumbers(){
        ArrayList<Ordernumber> list = new ArrayList<Ordernumber>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME, null);
        if (cursor.moveToFirst()) {
            do {
                Ordernumber order = new Ordernumber(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVORDER)));
                list.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Every package row with sync = 1.
     */
    public ArrayList<Pks> getPksForSync(){
        ArrayList<Pks> list = new ArrayList<Pks>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+PKS_TABLE_NAME+" WHERE "+PKS_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            list = this.populatePksObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Order numbers of the orders with dispo 1.
     */
    public ArrayList<Ordernumber> getAllOffersOnlyNumbers(){
        ArrayList<Ordernumber> list = new ArrayList<Ordernumber>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+ORDERS_TABLE_NAME+" WHERE "+ORDERS_COL_DISPO+" = 1", null);
        if (cursor.moveToFirst()) {
            do {
                Ordernumber order = new Ordernumber(cursor.getString(cursor.getColumnIndex(ORDERS_COL_OOVORDER)));
                list.add(order);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }

    /**
     * Distinct Rollkarte numbers across all rows; WHERE 1 is always true and filters nothing.
     */
    public ArrayList<Integer> getAllRollkartenOnlyNumbers(){
        ArrayList<Integer> list = new ArrayList<Integer>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT DISTINCT "+ROLLKARTEN_COL_NUMBER+" FROM "+ROLLKARTEN_TABLE_NAME+" WHERE 1", null);
        if (cursor.moveToFirst()) {
            do {
                list.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return list;
    }



    /**
     * Every delivery row with sync = 1.
     */
    public ArrayList<Delivery> getDeliverysForSync(){
        ArrayList<Delivery> list = new ArrayList<Delivery>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+DELIVERY_TABLE_NAME+" WHERE "+DELIVERY_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            this.populateDeliveryObjects(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Every notice row with sync = 1.
     */
    public ArrayList<Notice> getNoticesForSync(){
        ArrayList<Notice> list = new ArrayList<Notice>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+NOTICES_TABLE_NAME+" WHERE "+NOTICES_COL_SYNC+" = 1", null);
        if (cursor.moveToFirst()) {
            list = this.populateNoticeObject(list, cursor);
        }
        cursor.close();

        return list;
    }


    /**
     * Notices of one order, used by populateOrderObject when details is true.
     */
    private ArrayList<Notice> getNoticesByOrder(String orderNumber){
        ArrayList<Notice> list = new ArrayList<Notice>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+NOTICES_TABLE_NAME+" WHERE "+NOTICES_COL_ORDER+" = ?", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            list = this.populateNoticeObject(list, cursor);
        }

        cursor.close();

        return list;
    }

    /**
     * Cost positions (poskk) of one order, sorted by num.
     */
    private ArrayList<Poskk> getPosKKByOrder(String orderNumber){
        ArrayList<Poskk> list = new ArrayList<Poskk>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+POSKK_TABLE_NAME+" WHERE "+POSKK_COL_ORDER+" = ? ORDER BY "+POSKK_COL_NUM+" ASC", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            list = this.populatePosKKObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * posvk rows of one order; without ORDER BY they come back in whatever order SQLite returns.
     */
    private ArrayList<Posvk> getPosVKByOrder(String orderNumber){
        ArrayList<Posvk> list = new ArrayList<Posvk>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+POSVK_TABLE_NAME+" WHERE "+POSVK_COL_ORDER+" = ?", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            list = this.populatePosVKObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * True when the order has at least one posvk row with show = 1.
     */
    public boolean orderHasVisiblePosVK(String orderNumber){
        int result = 0;

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+POSVK_TABLE_NAME+" WHERE "+POSVK_COL_ORDER+" = ? AND "+POSVK_COL_SHOW+" = 1", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
        }
        cursor.close();

        return result > 0;
    }

    /**
     * True when a posvk row of the order carries one of the two product codes listed in the query.
     */
    public boolean orderHasDlIdentPosVK(String orderNumber){
        int result = 0;

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+POSVK_TABLE_NAME+" WHERE "+POSVK_COL_ORDER+" = ? AND "+POSVK_COL_PRODUCT+" IN (2037, 2038)", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result > 0;
    }

    /**
     * The product is bound as text; the integer affinity of the product column converts a value
     * such as "2037" before comparing.
     */
    public boolean orderHasVkProduct(String orderNumber, String product){
        int result = 0;

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT count(*) FROM "+POSVK_TABLE_NAME+" WHERE "+POSVK_COL_ORDER+" = ? AND "+POSVK_COL_PRODUCT+" = ?", new String[] { String.valueOf(orderNumber), String.valueOf(product) });
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();

        return result > 0;
    }

    /**
     * posvk rows of the order that have show = 1.
     */
    public ArrayList<Posvk> getAllVisiblePosVk(String orderNumber){
        ArrayList<Posvk> list = new ArrayList<Posvk>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+POSVK_TABLE_NAME+" WHERE "+POSVK_COL_ORDER+" = ? AND "+POSVK_COL_SHOW+" = 1", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            list = this.populatePosVKObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Packages of one order, sorted by subkey.
     */
    private ArrayList<Pks> getPksByOrder(String orderNumber){
        ArrayList<Pks> list = new ArrayList<Pks>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+PKS_TABLE_NAME+" WHERE "+PKS_COL_ORDER+" = ? ORDER BY "+PKS_COL_SUBKEY+" ASC", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            list = this.populatePksObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * First package with that uuid, or null when none exists.
     */
    public Pks getPkByUuid(String uuid){
        this.openDB();

        Pks pk = null;

        Cursor cursor = db.rawQuery("SELECT * FROM "+PKS_TABLE_NAME+" WHERE "+PKS_COL_UUID+" = ?", new String[] { String.valueOf(uuid) });
        if (cursor.moveToFirst()) {
            ArrayList<Pks> list = new ArrayList<Pks>();
            list = this.populatePksObject(list, cursor);

            if(list.size() > 0){
                pk = list.get(0);
            }
        }
        cursor.close();

        return pk;
    }

    /**
     * First package whose subPodExt equals the code and whose order has dispo 0 and no transfer
     * offer; null when nothing matches.
     */
    public Pks getPkByBarcode(String code){
        this.openDB();

        Pks pk = null;

        Cursor cursor = db.rawQuery("SELECT pk.* FROM " + PKS_TABLE_NAME + " as pk JOIN " + ORDERS_TABLE_NAME + " as o ON " + ORDERS_COL_OOVORDER + "=" + PKS_COL_ORDER + " WHERE "
                + "pk."+PKS_COL_SUBPODEXT + " = ?"
                + " AND " + ORDERS_COL_DISPO + " = 0 AND "+ORDERS_COL_TRANSFER_OFFER+" = 0", new String[] { String.valueOf(code) });
        if (cursor.moveToFirst()) {
            ArrayList<Pks> list = new ArrayList<Pks>();
            list = this.populatePksObject(list, cursor);

            if(list.size() > 0){
                pk = list.get(0);
            }
        }
        cursor.close();

        return pk;
    }

    /**
     * Packages whose subPodExt appears anywhere inside the scanned text, for example "12345"
     * inside "XX12345YY". INSTR returns 1 for an empty needle, so empty values are excluded or
     * they would match every scan; NULL values fail the != '' test as well.
     */
    public ArrayList<Pks> getPksByRawBarcode(String rawBarcode){
        ArrayList<Pks> list = new ArrayList<Pks>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+PKS_TABLE_NAME+" WHERE "+PKS_COL_SUBPODEXT+" != ''"
                +" AND INSTR(?, "+PKS_COL_SUBPODEXT+")", new String[] { String.valueOf(rawBarcode) });
        if (cursor.moveToFirst()) {
            list = this.populatePksObject(list, cursor);
        }
        cursor.close();

        return list;
    }

    /**
     * Packages of one order with pickup scan state 1 at the given pickup address. It does not call
     * openDB, so db must already be open.
     */
    public ArrayList<Pks> getPuScannedPks(String order, String address){
        ArrayList<Pks> list = new ArrayList<Pks>();

        String checkQ = "SELECT * FROM " + PKS_TABLE_NAME + " WHERE "
                + PKS_COL_ORDER + " = ?"
                + " AND "+ PKS_COL_PUSCANSTATUS +" = 1"
                + " AND "+ PKS_COL_PUADDRESS +" = ?";

        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(order), String.valueOf(address) });

        if (cursor.moveToFirst()) {
            do {
                // populatePksObject walks the cursor to its end, so the loop body runs once.
                list = this.populatePksObject(list, cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Delivery-side twin of getPuScannedPks: scan state 1 at the given delivery address; it also
     * relies on an already open db.
     */
    public ArrayList<Pks> getDlScannedPks(String order, String address){
        ArrayList<Pks> list = new ArrayList<Pks>();

        String checkQ = "SELECT * FROM "+PKS_TABLE_NAME + " WHERE "
                + PKS_COL_ORDER + " = ?"
                + " AND "+ PKS_COL_DLSCANSTATUS +" = 1"
                + " AND "+ PKS_COL_DLADDRESS +" = ?";

        Cursor cursor = db.rawQuery(checkQ, new String[] { String.valueOf(order), String.valueOf(address) });
        if (cursor.moveToFirst()) {
            do {
                list = this.populatePksObject(list, cursor);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Fills the given History from the current row. Only OutOfMemoryError is caught here; other
     * exceptions reach populateHistoryObjects, which drops the row, or leave getHistoryByUuid
     * uncaught.
     */
    private History populateHistoryObject(History history, Cursor cursor){
        try {
            history.setId(cursor.getInt(cursor.getColumnIndex(HISTORY_COL_ID)));
            history.setUuid(cursor.getString(cursor.getColumnIndex(HISTORY_COL_UUID)));
            history.setOrder(cursor.getString(cursor.getColumnIndex(HISTORY_COL_ORDER)));
            history.setCode(cursor.getString(cursor.getColumnIndex(HISTORY_COL_CODE)));
            history.setText(cursor.getString(cursor.getColumnIndex(HISTORY_COL_TEXT)));
            history.setCurierTime(cursor.getString(cursor.getColumnIndex(HISTORY_COL_CURIERTIME)));
            history.setTstamp(new DateTime(cursor.getLong(cursor.getColumnIndex(HISTORY_COL_TSTAMP))));
            history.setType(cursor.getInt(cursor.getColumnIndex(HISTORY_COL_TYPE)));
            history.setRank(cursor.getInt(cursor.getColumnIndex(HISTORY_COL_RANK)));
            history.setDeliveryName(cursor.getString(cursor.getColumnIndex(HISTORY_COL_DELIVERYNAME)));
            history.setBoteZeit(cursor.getString(cursor.getColumnIndex(HISTORY_COL_BOTEZEIT)));
            history.setSigning(cursor.getString(cursor.getColumnIndex(HISTORY_COL_SIGNING)));
            history.setPodext(cursor.getString(cursor.getColumnIndex(HISTORY_COL_PODEXT)));
            history.setLongitude(cursor.getString(cursor.getColumnIndex(HISTORY_COL_LONGITUDE)));
            history.setLatitude(cursor.getString(cursor.getColumnIndex(HISTORY_COL_LATITUDE)));
            history.setScanned(cursor.getInt(cursor.getColumnIndex(HISTORY_COL_SCANNED)));
            history.setExtra1(cursor.getString(cursor.getColumnIndex(HISTORY_COL_EXTRA1)));
            history.setExtra2(cursor.getString(cursor.getColumnIndex(HISTORY_COL_EXTRA2)));
            history.setSync(cursor.getInt(cursor.getColumnIndex(HISTORY_COL_SYNC)));
        }
        catch(OutOfMemoryError ex) {
            // the partly filled object is returned
        }

        return history;
    }

    /**
     * Fills the given BoteStatus from the current row; apart from OutOfMemoryError, errors go to
     * the caller.
     */
    private BoteStatus populateBoteStatusObject(BoteStatus boteStatus, Cursor cursor){
        try {
            boteStatus.setId(cursor.getInt(cursor.getColumnIndex(BOTE_STATUS_COL_ID)));
            boteStatus.setBote(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_BOTE)));
            boteStatus.setTime(cursor.getLong(cursor.getColumnIndex(BOTE_STATUS_COL_TIME)));
            boteStatus.setText(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_TEXT)));
            boteStatus.setCode(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_CODE)));
            boteStatus.setPlz(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_PLZ)));
            boteStatus.setLongitude(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_LONGITUDE)));
            boteStatus.setLatitude(cursor.getString(cursor.getColumnIndex(BOTE_STATUS_COL_LATITUDE)));
            boteStatus.setSync(cursor.getInt(cursor.getColumnIndex(BOTE_STATUS_COL_SYNC)));
        }
        catch(OutOfMemoryError ex) {
            // the partly filled object is returned
        }

        return boteStatus;
    }

    /**
     * Builds one Rollkarte from the current row; date and time columns are read as their stored
     * strings.
     */
    private Rollkarte populateRollkarteObject(Cursor cursor){
        Rollkarte rollkarte = new Rollkarte();
        try {
            rollkarte.setId(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_ID)));
            rollkarte.setNumber(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_NUMBER)));
            rollkarte.setOrder(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_ORDER)));
            rollkarte.setPackageId(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_PACKAGE_ID)));
            rollkarte.setPackageRef(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_PACKAGE_REF)));
            rollkarte.setCourier(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_COURIER)));
            rollkarte.setTour(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_TOUR)));
            rollkarte.setPosition(cursor.getInt(cursor.getColumnIndex(ROLLKARTEN_COL_POSITION)));
            rollkarte.setDate(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_DATE)));
            rollkarte.setTimeFrom(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_TIME_FROM)));
            rollkarte.setTimeTo(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_TIME_TO)));
            rollkarte.setRkDate(cursor.getString(cursor.getColumnIndex(ROLLKARTEN_COL_RK_DATE)));
        }
        catch(OutOfMemoryError ex) {
            // the partly filled object is returned
        }

        return rollkarte;
    }

    /**
     * Fills the given Photo's public fields from the current row; the photo column is read as a
     * string.
     */
    private Photo populatePhotoObject(Photo photo, Cursor cursor){
        try {
            photo.uid = cursor.getInt(cursor.getColumnIndex(PHOTOS_COL_ID));
            photo.order = cursor.getString(cursor.getColumnIndex(PHOTOS_COL_ORDER_UUID));
            photo.uuid = cursor.getString(cursor.getColumnIndex(PHOTOS_COL_UUID));
            photo.status = cursor.getString(cursor.getColumnIndex(PHOTOS_COL_STATUS_UUID));
            photo.sync = cursor.getInt(cursor.getColumnIndex(PHOTOS_COL_SYNC));
            photo.photo = cursor.getString(cursor.getColumnIndex(PHOTOS_COL_PHOTO));
        }
        catch(OutOfMemoryError ex) {
            // the partly filled object is returned
        }

        return photo;
    }

    /**
     * Turns every row from the current one onward into a History; a row that throws is logged and
     * skipped.
     */
    private ArrayList<History> populateHistoryObjects(ArrayList<History> historys, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                History history = new History();
                history = this.populateHistoryObject(history, cursor);
                historys.add(history);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return historys;
    }

    /**
     * Same row loop for Bote status rows.
     */
    private ArrayList<BoteStatus> populateBoteStatusObjects(ArrayList<BoteStatus> list, Cursor cursor){
        do {
            try {
                BoteStatus boteStatus = new BoteStatus();
                boteStatus = this.populateBoteStatusObject(boteStatus, cursor);
                list.add(boteStatus);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return list;
    }

    /**
     * Same row loop for photos.
     */
    private ArrayList<Photo> populatePhotoObjects(ArrayList<Photo> photos, Cursor cursor){
        do {
            try {
                Photo photo = new Photo();
                photo = this.populatePhotoObject(photo, cursor);
                photos.add(photo);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return photos;
    }

    /**
     * Builds a Notice for each row from the current one onward; datef is read as milliseconds, and
     * a failing row is logged and skipped.
     */
    private ArrayList<Notice> populateNoticeObject(ArrayList<Notice> notices, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                Notice notice = new Notice();
                notice.setUuid(cursor.getString(cursor.getColumnIndex(NOTICES_COL_UUID)));
                notice.setId(cursor.getInt(cursor.getColumnIndex(NOTICES_COL_ID)));
                notice.setOrder(cursor.getString(cursor.getColumnIndex(NOTICES_COL_ORDER)));
                notice.setDate(new DateTime(cursor.getLong(cursor.getColumnIndex(NOTICES_COL_DATE))));
                notice.setArt(cursor.getString(cursor.getColumnIndex(NOTICES_COL_ART)));
                notice.setUser(cursor.getString(cursor.getColumnIndex(NOTICES_COL_USER)));
                notice.setPartner(cursor.getString(cursor.getColumnIndex(NOTICES_COL_PARTNER)));
                notice.setTxt(cursor.getString(cursor.getColumnIndex(NOTICES_COL_TXT)));
                notice.setStatus(cursor.getInt(cursor.getColumnIndex(NOTICES_COL_STATUS)));

                notice.setSync(cursor.getInt(cursor.getColumnIndex(NOTICES_COL_SYNC)));

                notices.add(notice);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return notices;
    }






    /**
     * Builds a Poskk for each row from the current one onward; value, mwst and faktor are read as
     * floats.
     */
    private ArrayList<Poskk> populatePosKKObject(ArrayList<Poskk> posKKs, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                Poskk posk = new Poskk();
                posk.setUuid(cursor.getString(cursor.getColumnIndex(POSKK_COL_UUID)));
                posk.setId(cursor.getInt(cursor.getColumnIndex(POSKK_COL_ID)));
                posk.setOrder(cursor.getString(cursor.getColumnIndex(POSKK_COL_ORDER)));
                posk.setNum(cursor.getInt(cursor.getColumnIndex(POSKK_COL_NUM)));
                posk.setProduct(cursor.getInt(cursor.getColumnIndex(POSKK_COL_PRODUCT)));
                posk.setText(cursor.getString(cursor.getColumnIndex(POSKK_COL_TEXT)));
                posk.setTextLg(cursor.getString(cursor.getColumnIndex(POSKK_COL_TEXT_LG)));
                posk.setTyp(cursor.getInt(cursor.getColumnIndex(POSKK_COL_TYP)));
                posk.setAddSub(cursor.getString(cursor.getColumnIndex(POSKK_COL_ADDSUB)));
                posk.setValue(cursor.getFloat(cursor.getColumnIndex(POSKK_COL_VALUE)));
                posk.setMwst(cursor.getFloat(cursor.getColumnIndex(POSKK_COL_MWST)));
                posk.setFaktor(cursor.getFloat(cursor.getColumnIndex(POSKK_COL_FAKTOR)));

                posk.setSync(cursor.getInt(cursor.getColumnIndex(POSKK_COL_SYNC)));

                posKKs.add(posk);
            } catch (Exception e) {
                Log.d("mecdb", e.getMessage());
            }
        } while (cursor.moveToNext());


        return posKKs;
    }

    /**
     * Same as populatePosKKObject for posvk rows, plus the show flag.
     */
    private ArrayList<Posvk> populatePosVKObject(ArrayList<Posvk> posVKs, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                Posvk posk = new Posvk();
                posk.setUuid(cursor.getString(cursor.getColumnIndex(POSVK_COL_UUID)));
                posk.setId(cursor.getInt(cursor.getColumnIndex(POSVK_COL_ID)));
                posk.setOrder(cursor.getString(cursor.getColumnIndex(POSVK_COL_ORDER)));
                posk.setNum(cursor.getInt(cursor.getColumnIndex(POSVK_COL_NUM)));
                posk.setProduct(cursor.getInt(cursor.getColumnIndex(POSVK_COL_PRODUCT)));
                posk.setText(cursor.getString(cursor.getColumnIndex(POSVK_COL_TEXT)));
                posk.setTextLg(cursor.getString(cursor.getColumnIndex(POSVK_COL_TEXT_LG)));
                posk.setTyp(cursor.getInt(cursor.getColumnIndex(POSVK_COL_TYP)));
                posk.setAddSub(cursor.getString(cursor.getColumnIndex(POSVK_COL_ADDSUB)));
                posk.setValue(cursor.getFloat(cursor.getColumnIndex(POSVK_COL_VALUE)));
                posk.setMwst(cursor.getFloat(cursor.getColumnIndex(POSVK_COL_MWST)));
                posk.setFaktor(cursor.getFloat(cursor.getColumnIndex(POSVK_COL_FAKTOR)));
                posk.setSync(cursor.getInt(cursor.getColumnIndex(POSVK_COL_SYNC)));
                posk.setShow(cursor.getInt(cursor.getColumnIndex(POSVK_COL_SHOW)));

                posVKs.add(posk);
            } catch (Exception e) {
                Log.d("mecdb", e.getMessage());
            }
        } while (cursor.moveToNext());


        return posVKs;
    }

    /**
     * Builds a Pks for each row from the current one onward; a failing row is logged under the
     * mecdb tag and skipped.
     */
    private ArrayList<Pks> populatePksObject(ArrayList<Pks> pkses, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                Pks pks = new Pks();
                pks.setUuid(cursor.getString(cursor.getColumnIndex(PKS_COL_UUID)));
                pks.setId(cursor.getInt(cursor.getColumnIndex(PKS_COL_ID)));
                pks.setOrder(cursor.getString(cursor.getColumnIndex(PKS_COL_ORDER)));
                pks.setSubkey(cursor.getInt(cursor.getColumnIndex(PKS_COL_SUBKEY)));
                // gewicht is a text column, and getFloat converts the stored text to a number.
                pks.setGewicht(cursor.getFloat(cursor.getColumnIndex(PKS_COL_GEWICHT)));
                pks.setVerpackung(cursor.getString(cursor.getColumnIndex(PKS_COL_VERPACKUNG)));
                pks.setInhalt(cursor.getString(cursor.getColumnIndex(PKS_COL_INHALT)));
                pks.setWert(cursor.getString(cursor.getColumnIndex(PKS_COL_WERT)));
                pks.setWertc(cursor.getString(cursor.getColumnIndex(PKS_COL_WERTC)));
                pks.setLang(cursor.getFloat(cursor.getColumnIndex(PKS_COL_LANG)));
                pks.setBreit(cursor.getFloat(cursor.getColumnIndex(PKS_COL_BREIT)));
                pks.setHoch(cursor.getFloat(cursor.getColumnIndex(PKS_COL_HOCH)));
                pks.setVolumenGewicht(cursor.getFloat(cursor.getColumnIndex(PKS_COL_VOLUMENGEWICHT)));
                pks.setSubPodExt(cursor.getString(cursor.getColumnIndex(PKS_COL_SUBPODEXT)));
                pks.setGoods(cursor.getString(cursor.getColumnIndex(PKS_COL_GOODS)));
                pks.setGurtmass(cursor.getString(cursor.getColumnIndex(PKS_COL_GURTMASS)));
                pks.setStdArtikel(cursor.getString(cursor.getColumnIndex(PKS_COL_STDARTIKEL)));
                pks.setkVolumenGewicht(cursor.getString(cursor.getColumnIndex(PKS_COL_KVOLUMENGEWICHT)));
                pks.setVerpackungLang(cursor.getString(cursor.getColumnIndex(PKS_COL_VERPACKUNGLANG)));

                pks.setSync(cursor.getInt(cursor.getColumnIndex(PKS_COL_SYNC)));
                pks.setPuAddress(cursor.getString(cursor.getColumnIndex(PKS_COL_PUADDRESS)));
                pks.setDlAddress(cursor.getString(cursor.getColumnIndex(PKS_COL_DLADDRESS)));
                pks.setPuScanStatus(cursor.getInt(cursor.getColumnIndex(PKS_COL_PUSCANSTATUS)));
                pks.setDlScanStatus(cursor.getInt(cursor.getColumnIndex(PKS_COL_DLSCANSTATUS)));
                pks.setScanSubPodExt(cursor.getInt(cursor.getColumnIndex(PKS_COL_SCANSUBPODEXT)));

                pkses.add(pks);
            } catch (Exception e) {
                Log.d("mecdb", e.getMessage());
            }
        } while (cursor.moveToNext());


        return pkses;
    }

    /**
     * Deliveries of one order sorted by rank and then by type.
     */
    private ArrayList<Delivery> getDeliverysByOrder(String orderNumber){
        ArrayList<Delivery> deliverys = new ArrayList<Delivery>();

        this.openDB();

        Cursor cursor = db.rawQuery("SELECT * FROM "+DELIVERY_TABLE_NAME+" WHERE "+DELIVERY_COL_ORDER+" = ? ORDER BY "+DELIVERY_COL_RANK+","+DELIVERY_COL_TYPE+" ASC", new String[] { String.valueOf(orderNumber) });
        if (cursor.moveToFirst()) {
            this.populateDeliveryObjects(deliverys, cursor);
        }
        cursor.close();

        return deliverys;
    }

    /**
     * Row loop over populateDeliveryObject; that method already catches its own errors, so rows
     * are rarely dropped here.
     */
    private List<Delivery> populateDeliveryObjects(List<Delivery> deliverys, Cursor cursor){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        do {
            try {
                Delivery delivery = this.populateDeliveryObject(cursor);

                deliverys.add(delivery);
            } catch (Exception e) {
                Log.d("mec", e.getMessage());
            }
        } while (cursor.moveToNext());


        return deliverys;
    }

    /**
     * Builds one Delivery from the current row; a failure partway is logged and the Delivery is
     * returned with the fields set so far.
     */
    private Delivery populateDeliveryObject(Cursor cursor){
        Delivery delivery = new Delivery();

        try {
            delivery.setUuid(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_UUID)));
            delivery.setId(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_ID)));
            delivery.setOrder(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_ORDER)));
            delivery.setDate(new DateTime(cursor.getLong(cursor.getColumnIndex(DELIVERY_COL_DATE))));
            delivery.setHaus(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_HAUS)));
            delivery.setHinweis(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_HINWEIS)));
            delivery.setKey(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_KEY)));
            delivery.setName1(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_NAME1)));
            delivery.setName2(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_NAME2)));
            delivery.setOrt(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_ORT)));
            delivery.setPlz(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_PLZ)));
            delivery.setStrasse(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_STRASSE)));
            delivery.setTel(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_TEL)));
            delivery.setTimeb(new DateTime(cursor.getLong(cursor.getColumnIndex(DELIVERY_COL_TIMEB))));
            delivery.setTimev(new DateTime(cursor.getLong(cursor.getColumnIndex(DELIVERY_COL_TIMEV))));
            delivery.setZusatz(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_ZUSATZ)));
            delivery.setMdtStatus(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_MDTSTATUS)));
            delivery.setMdtVorlaufZeit(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_MDTVORLAUFZEIT)));

            delivery.setType(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_TYPE)));

            delivery.setRank(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_RANK)));

            delivery.setType2(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_TYPE2)));

            delivery.setStatus(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_STATUS)));
            delivery.setStatusName(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_STATUSNAME)));
            delivery.setStatusTime(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_STATUSTIME)));
            // When the column holds NULL the second check stops the branch, so statusDateTime
            // keeps the new Delivery's default; populateDelivery leaves the column out for a null
            // value.
            if(cursor.getString(cursor.getColumnIndex(DELIVERY_COL_STATUSDATETIME)) != "" && cursor.getString(cursor.getColumnIndex(DELIVERY_COL_STATUSDATETIME)) != null){
                delivery.setStatusDateTime(new DateTime(cursor.getLong(cursor.getColumnIndex(DELIVERY_COL_STATUSDATETIME))));
            }


            delivery.setStation(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_STATION)));

            delivery.setSync(cursor.getInt(cursor.getColumnIndex(DELIVERY_COL_SYNC)));
        } catch (Exception e) {
            Log.d("mec", e.getMessage());
        }

        return delivery;
    }

    /**
     * Inserts the order row and then every notice, delivery, poskk, posvk and pks row it carries.
     * Each insert is separate: a row that breaks a constraint makes insert return -1 and the rest
     * are still written.
     */
    public void addOrder(Order order){
        this.openDB();

        ContentValues ordervals = this.populateOrder(order);

        db.insert(ORDERS_TABLE_NAME, null, ordervals);

        for(Notice notice : order.getNotices()){
            ContentValues noticevals = this.populateNotice(notice);

            db.insert(NOTICES_TABLE_NAME, null, noticevals);
        }

        for(Delivery delivery : order.getDeliverys()){
            ContentValues deliveryvals = this.populateDelivery(delivery);

            db.insert(DELIVERY_TABLE_NAME, null, deliveryvals);
        }

        for(Poskk posk : order.getPoskk()){
            ContentValues poskkvals = this.populatePosKK(posk);

            db.insert(POSKK_TABLE_NAME, null, poskkvals);
        }

        for(Posvk posk : order.getPosvk()){
            ContentValues posvkvals = this.populatePosVK(posk);
            db.insert(POSVK_TABLE_NAME, null, posvkvals);
        }

        for(Pks pks : order.getPks()){
            ContentValues pkvals = this.populatePks(pks);
            db.insert(PKS_TABLE_NAME, null, pkvals);
        }
    }

    /**
     * Inserts one history row as mapped by populateHistory.
     */
    public void addHistory(History history){
        this.openDB();

        ContentValues historyvals = this.populateHistory(history);

        db.insert(HISTORY_TABLE_NAME, null, historyvals);
    }

    /**
     * Inserts one Bote status row; the id column is left to autoincrement.
     */
    public void addBoteStatus(BoteStatus boteStatus){
        this.openDB();

        ContentValues boteStatusVals = this.populateBoteStatus(boteStatus);

        db.insert(BOTE_STATUS_TABLE_NAME, null, boteStatusVals);
    }

    /**
     * Inserts one Rollkarte row; its date and time fields go in as strings.
     */
    public void addRollkarte(Rollkarte rollkarte){
        this.openDB();

        ContentValues rollkartenvals = this.populateRollkarte(rollkarte);

        db.insert(ROLLKARTEN_TABLE_NAME, null, rollkartenvals);
    }

    /**
     * Inserts one photo; its _id comes from autoincrement and is later used by deletePhoto and
     * updatePhotoSync.
     */
    public void addPhoto(Photo photo){
        this.openDB();

        ContentValues photoVals = this.populatePhoto(photo);

        db.insert(PHOTOS_TABLE_NAME, null, photoVals);
    }

    /**
     * Inserts one notice on its own, outside addOrder.
     */
    public void addNotice(Notice notice){
        this.openDB();

        ContentValues noticevals = this.populateNotice(notice);

        db.insert(NOTICES_TABLE_NAME, null, noticevals);
    }

    /**
     * Rewrites the order row matched by uuid and leaves its child rows unchanged.
     */
    public void updateOnlyOrder(Order order){
        this.openDB();

        ContentValues ordervals = this.populateOrder(order);

        db.update(ORDERS_TABLE_NAME, ordervals, ORDERS_COL_UUID + " = ?",
                new String[] { order.getUuid() });
    }

    /**
     * Rewrites the delivery row matched by uuid.
     */
    public void updateOnlyDelivery(Delivery delivery){
        this.openDB();

        ContentValues delivvals = this.populateDelivery(delivery);

        db.update(DELIVERY_TABLE_NAME, delivvals, DELIVERY_COL_UUID + " = ?",
                new String[] { delivery.getUuid() });
    }



    /**
     * Rewrites an order and replaces its child rows. The order must already be stored under its
     * uuid, since dbOrder is dereferenced without a null check. Notices are inserted or updated by
     * uuid and never deleted; deliveries, poskk, posvk and pks of the order number are deleted and
     * written again from the Order.
     */
    public void updateOrder(Order order){
        Order dbOrder = this.getOrderByUuid(order.getUuid());

        this.openDB();

        ContentValues ordervals = this.populateOrder(order);

        db.update(ORDERS_TABLE_NAME, ordervals, ORDERS_COL_UUID + " = ?",
                new String[] { dbOrder.getUuid() });

        // A notice present in the table but absent from the Order stays stored.
        for(Notice notice : order.getNotices()){
            if(!this.isNoticeInDatabase(notice.getUuid())){
                ContentValues noticevals = this.populateNotice(notice);

                db.insert(NOTICES_TABLE_NAME, null, noticevals);
            } else {
                ContentValues noticevals = this.populateNotice(notice);

                db.update(NOTICES_TABLE_NAME, noticevals, NOTICES_COL_UUID + " = ?",
                        new String[] { notice.getUuid() });

            }
        }

        // After this delete, isDeliveryInDatabase below finds only uuids stored under a different
        // order number; every other delivery is inserted fresh.
        db.delete(DELIVERY_TABLE_NAME, DELIVERY_COL_ORDER + " = ?",
                new String[] { order.getOovorder() });
        for(Delivery delivery : order.getDeliverys()){
            if(!this.isDeliveryInDatabase(delivery.getUuid())){
                ContentValues deliveryvals = this.populateDelivery(delivery);


                db.insert(DELIVERY_TABLE_NAME, null, deliveryvals);
            } else {
                ContentValues delivvals = this.populateDelivery(delivery);

                db.update(DELIVERY_TABLE_NAME, delivvals, DELIVERY_COL_UUID + " = ?",
                        new String[] { delivery.getUuid() });

            }
        }

        // poskk, posvk and pks are replaced wholesale: delete by order number, then insert the
        // Order's list, so rows missing from the Order disappear.
        db.delete(POSKK_TABLE_NAME, POSKK_COL_ORDER + " = ?",
                new String[] { order.getOovorder() });

        for(Poskk posk : order.getPoskk()){
            ContentValues poskkvals = this.populatePosKK(posk);

            db.insert(POSKK_TABLE_NAME, null, poskkvals);
        }

        db.delete(POSVK_TABLE_NAME, POSVK_COL_ORDER + " = ?",
                new String[] { order.getOovorder() });

        for(Posvk posk : order.getPosvk()){
            ContentValues posvkvals = this.populatePosVK(posk);
            db.insert(POSVK_TABLE_NAME, null, posvkvals);
        }

        db.delete(PKS_TABLE_NAME, PKS_COL_ORDER + " = ?",
                new String[] { order.getOovorder() });

        for(Pks pks : order.getPks()){
            ContentValues pkvals = this.populatePks(pks);
            db.insert(PKS_TABLE_NAME, null, pkvals);
        }


    }

    /**
     * Rewrites one package row by uuid with every mapped column.
     */
    public void updatePks(Pks pk){
        this.openDB();

        ContentValues pkvals = this.populatePks(pk);

        db.update(PKS_TABLE_NAME, pkvals, PKS_COL_UUID + " = ?",
                new String[] { String.valueOf(pk.getUuid()) });
    }

    /**
     * Removes an order and every row of its number from poskk, posvk, pks, delivery, notices and
     * history; photos and Rollkarte rows remain. It does not call openDB, so db must already be
     * open.
     */
    public void deleteFromDatabase(String orderNumber){
        db.delete(POSKK_TABLE_NAME, POSKK_COL_ORDER + " = ?",
                new String[] { orderNumber });
        db.delete(POSVK_TABLE_NAME, POSVK_COL_ORDER + " = ?",
                new String[] { orderNumber });
        db.delete(PKS_TABLE_NAME, PKS_COL_ORDER + " = ?",
                new String[] { orderNumber });
        db.delete(ORDERS_TABLE_NAME, ORDERS_COL_OOVORDER + " = ?",
                new String[] { orderNumber });
        db.delete(DELIVERY_TABLE_NAME, DELIVERY_COL_ORDER + " = ?",
                new String[] { orderNumber });
        db.delete(NOTICES_TABLE_NAME, NOTICES_COL_ORDER + " = ?",
                new String[] { orderNumber });

        db.delete(HISTORY_TABLE_NAME, HISTORY_COL_ORDER + " = ?",
                new String[] { orderNumber });
    }

    /**
     * The number is concatenated into the clause; a null Integer gives number = null, which
     * matches no row. It relies on an open db as well.
     */
    public void deleteRollkarteFromDatabase(Integer number){
        db.delete(ROLLKARTEN_TABLE_NAME, ROLLKARTEN_COL_NUMBER + " = " + number,
                new String[] { });
    }

    /**
     * Deletes by _id (photo.uid); also relies on db already being open.
     */
    public void deletePhoto(Photo photo){
        db.delete(PHOTOS_TABLE_NAME, PHOTOS_COL_ID + " = ?",
                new String[] { String.valueOf(photo.uid) });
    }

    /**
     * Sets the sync flag of one history row, matched by its _id.
     */
    public void updateHistorySync(History history, int value){
        this.openDB();

        ContentValues hval = new ContentValues();
        hval.put(HISTORY_COL_SYNC, value);

        db.update(HISTORY_TABLE_NAME, hval, HISTORY_COL_ID + " = ?",
                new String[] { String.valueOf(history.getId()) });
    }

    /**
     * Sets the sync flag of one Bote status row, matched by its id column.
     */
    public void updateBoteStatusSync(BoteStatus boteStatus, int value){
        this.openDB();

        ContentValues hval = new ContentValues();
        hval.put(BOTE_STATUS_COL_SYNC, value);

        db.update(BOTE_STATUS_TABLE_NAME, hval, BOTE_STATUS_COL_ID + " = ?",
                new String[] { String.valueOf(boteStatus.getId()) });
    }

    /**
     * Sets the sync flag of one photo, matched by _id.
     */
    public void updatePhotoSync(Photo photo, int value){
        this.openDB();

        ContentValues ptval = new ContentValues();
        ptval.put(PHOTOS_COL_SYNC, value);

        db.update(PHOTOS_TABLE_NAME, ptval, PHOTOS_COL_ID + " = ?",
                new String[] { String.valueOf(photo.uid) });
    }



    /**
     * Matches by order number rather than uuid, so every row with that number gets the flag.
     */
    public void updateOrderSync(Order order, int value){
        this.openDB();

        ContentValues oval = new ContentValues();
        oval.put(ORDERS_COL_SYNC, value);

        db.update(ORDERS_TABLE_NAME, oval, ORDERS_COL_OOVORDER + " = ?",
                new String[] { order.getOovorder() });
    }

    /**
     * Sets the sync flag of one notice, matched by uuid.
     */
    public void updateNoticeSync(Notice notice, int value){
        this.openDB();

        ContentValues nval = new ContentValues();
        nval.put(NOTICES_COL_SYNC, value);

        db.update(NOTICES_TABLE_NAME, nval, NOTICES_COL_UUID + " = ?",
                new String[] { notice.getUuid() });
    }

    /**
     * Sets the sync flag of one delivery, matched by uuid.
     */
    public void updateDeliverySync(Delivery delivery, int value){
        this.openDB();

        ContentValues dval = new ContentValues();
        dval.put(DELIVERY_COL_SYNC, value);

        db.update(DELIVERY_TABLE_NAME, dval, DELIVERY_COL_UUID + " = ?",
                new String[] { delivery.getUuid() });
    }

    /**
     * Sets the sync flag of one package, matched by uuid.
     */
    public void updatePksSync(Pks pks, int value){
        this.openDB();

        ContentValues pval = new ContentValues();
        pval.put(PKS_COL_SYNC, value);

        db.update(PKS_TABLE_NAME, pval, PKS_COL_UUID + " = ?",
                new String[] { pks.getUuid() });
    }



    /**
     * Maps an Order to the orders columns without _id, so insert gets a new autoincrement id and
     * update leaves the id alone. Null values are handled per column: some are left out, some
     * written as 0.
     */
    private ContentValues populateOrder(Order order){
        ContentValues vals = new ContentValues();

        vals.put(ORDERS_COL_OOVORDER, order.getOovorder());
        vals.put(ORDERS_COL_UUID, order.getUuid());
        vals.put(ORDERS_COL_OOVBAR, order.getOovbar());
        vals.put(ORDERS_COL_DISPO, order.getPreDispo());
        vals.put(ORDERS_COL_TRANSFER_OFFER, order.getTransferOffer());
        vals.put(ORDERS_COL_TRANSFER_STATUS, order.getTransferStatus());
        vals.put(ORDERS_COL_TRANSFER_RECIPIENT, order.getTransferRecipient());
        vals.put(ORDERS_COL_OOVDLMADR, order.getOovdlmadr());
        vals.put(ORDERS_COL_DELIVERYCOUNT, order.getDeliverCount());
        vals.put(ORDERS_COL_MDTSTATUS, order.getMdtStatus());
        vals.put(ORDERS_COL_SYNC, order.getSync());
        vals.put(ORDERS_COL_FAHRZEUG, order.getOovfahrzg());
        vals.put(ORDERS_COL_SCHECK, order.getOovscheck());
        vals.put(ORDERS_COL_INHALT, order.getOovinhalt());
        vals.put(ORDERS_COL_MMKURIER, order.getOovmmkurier());
        // Left out when null: on insert the column stays NULL, on update the old value is kept.
        if(order.getOmksumkk() != null){
            vals.put(ORDERS_COL_OMKSUMKK, order.getOmksumkk().doubleValue());
        }
        if(order.getOmkhdbarprice() != null){
            vals.put(ORDERS_COL_OMKHDBARPRICE, order.getOmkhdbarprice().doubleValue());
        }
        // Written as it comes from getOmkmwstkk, without a null check.
        vals.put(ORDERS_COL_OMKMWSTKK, order.getOmkmwstkk());

        vals.put(ORDERS_COL_OOVPODEXTERN, order.getOovpodextern());
        vals.put(ORDERS_COL_OMKBAR, order.getOmkbar());

        vals.put(ORDERS_COL_OOVRGNAME1, order.getOovrgname1());
        vals.put(ORDERS_COL_OOVRGKDNR, order.getOovrgkdnr());
        vals.put(ORDERS_COL_OOVREFKST, order.getOovrefkst());
        vals.put(ORDERS_COL_KDPATEL, order.getKdpatel());
        vals.put(ORDERS_COL_KDPAFUNK, order.getKdpafunk());
        vals.put(ORDERS_COL_OOVPARTTEXT, order.getOovparttext());

        vals.put(ORDERS_COL_OOVSTRECKE, order.getOovstrecke());
        vals.put(ORDERS_COL_KDPANNAME, order.getKdpanname());
        vals.put(ORDERS_COL_KDPAVNAME, order.getKdpavname());
        vals.put(ORDERS_COL_KDPASEX, order.getKdpasex());

        vals.put(ORDERS_COL_OOVPUUUID, order.getOovpuuuid());
        // A null pickup date leaves the column out, so a new row keeps NULL there and no day query
        // or removeOldData ever selects it.
        if(order.getOovpudate() != null){
            vals.put(ORDERS_COL_OOVPUDATE, order.getOovpudate().getMillis());
        }
        vals.put(ORDERS_COL_OOVPUNAME1, order.getOovpuname1());
        vals.put(ORDERS_COL_OOVPUNAME2, order.getOovpuname2());
        vals.put(ORDERS_COL_OOVPUSTRASSE, order.getOovpustrasse());
        vals.put(ORDERS_COL_OOVPUHAUS, order.getOovpuhaus());
        vals.put(ORDERS_COL_OOVPUPLZ, order.getOovpuplz());
        vals.put(ORDERS_COL_OOVPUORT, order.getOovpuort());
        vals.put(ORDERS_COL_OOVPUTEL, order.getOovputel());
        // Start time falls back to 0 when null, while the end time below is simply left out.
        vals.put(ORDERS_COL_OOVPUTIMEV, order.getOovputimev() != null ? order.getOovputimev().getMillis() : 0L);
        if(order.getOovputimeb() != null) {
            vals.put(ORDERS_COL_OOVPUTIMEB, order.getOovputimeb().getMillis());
        }
        vals.put(ORDERS_COL_OOVPUHINWEISS, order.getOovpuhinweis());
        vals.put(ORDERS_COL_OOVPUZUSATZ, order.getOovpuzusatz());

        vals.put(ORDERS_COL_OOVPUSTATUS, order.getOovpustatus());
        vals.put(ORDERS_COL_OOVPUSTATUSNAME, order.getOovpustatusname());
        vals.put(ORDERS_COL_OOVPUSTATUSTIME, order.getOovpustatustime());
        if(order.getOovpustatusdatetime() != null) {
            vals.put(ORDERS_COL_OOVPUSTATUSDATETIME, order.getOovpustatusdatetime().getMillis());
        }
        vals.put(ORDERS_COL_OOVBOTEPIC, order.getOovbotepic());
        vals.put(ORDERS_COL_OOVDLUUID, order.getOovdluuid());
        // A null delivery date is written as 0, which is 1970-01-01 and so outside every day
        // window used for delivery lists.
        vals.put(ORDERS_COL_OOVDLDATE, order.getOovdldate() != null ? order.getOovdldate().getMillis() : 0L);
        vals.put(ORDERS_COL_OOVDLNAME1, order.getOovdlname1());
        vals.put(ORDERS_COL_OOVDLNAME2, order.getOovdlname2());
        vals.put(ORDERS_COL_OOVDLSTRASSE, order.getOovdlstrasse());
        vals.put(ORDERS_COL_OOVDLHAUS, order.getOovdlhaus());
        vals.put(ORDERS_COL_OOVDLPLZ, order.getOovdlplz());
        vals.put(ORDERS_COL_OOVDLORT, order.getOovdlort());
        vals.put(ORDERS_COL_OOVDLTEL, order.getOovdltel());
        vals.put(ORDERS_COL_OOVDLTIMEV, order.getOovdltimev() != null ? order.getOovdltimev().getMillis() : 0L);

        if(order.getOovdltimeb() != null) {
            vals.put(ORDERS_COL_OOVDLTIMEB, order.getOovdltimeb().getMillis());
        }
        vals.put(ORDERS_COL_OOVDLHINWEISS, order.getOovdlhinweis());
        vals.put(ORDERS_COL_OOVDLZUSATZ, order.getOovdlzusatz());

        vals.put(ORDERS_COL_OOVDLSTATUS, order.getOovdlstatus());
        vals.put(ORDERS_COL_OOVDLSTATUSNAME, order.getOovdlstatusname());
        vals.put(ORDERS_COL_OOVDLSTATUSTIME, order.getOovdlstatustime());
        if(order.getOovdlstatusdatetime() != null) {
            vals.put(ORDERS_COL_OOVDLSTATUSDATETIME, order.getOovdlstatusdatetime().getMillis());
        }

        vals.put(ORDERS_COL_OOVBOTEDEL, order.getOovbotedel());

        vals.put(ORDERS_COL_OOVCARRIER, order.getOovcarrier());
        vals.put(ORDERS_COL_OOVNACHNWARE, order.getOovnachnware());
        vals.put(ORDERS_COL_OOVNACHNWAREW, order.getOovnachnwarew());
        vals.put(ORDERS_COL_OOVNACHNTRANS, order.getOovnachntrans());
        vals.put(ORDERS_COL_OOVNACHNTRANSW, order.getOovnachntransw());
        vals.put(ORDERS_COL_OOVNACHNZART, order.getOovnachnzart());
        vals.put(ORDERS_COL_OOVRKINFO, order.getOovrkinfo());

        return  vals;
    }

    /**
     * Maps a Delivery without _id; null date, timeb and timev become 0, a null statusDateTime
     * leaves its column out.
     */
    private ContentValues populateDelivery(Delivery delivery){
        ContentValues delivvals = new ContentValues();

        delivvals.put(DELIVERY_COL_KEY, delivery.getKey());
        delivvals.put(DELIVERY_COL_HAUS, delivery.getHaus());
        delivvals.put(DELIVERY_COL_DATE, delivery.getDate() != null ? delivery.getDate().getMillis() : 0L);
        delivvals.put(DELIVERY_COL_HINWEIS, delivery.getHinweis());
        delivvals.put(DELIVERY_COL_MDTSTATUS, delivery.getMdtStatus());
        delivvals.put(DELIVERY_COL_MDTVORLAUFZEIT, delivery.getMdtVorlaufZeit());
        delivvals.put(DELIVERY_COL_NAME1, delivery.getName1());
        delivvals.put(DELIVERY_COL_NAME2, delivery.getName2());
        delivvals.put(DELIVERY_COL_ORDER, delivery.getOrder());
        delivvals.put(DELIVERY_COL_ORT, delivery.getOrt());
        delivvals.put(DELIVERY_COL_PLZ, delivery.getPlz());
        delivvals.put(DELIVERY_COL_RANK, delivery.getRank());

        delivvals.put(DELIVERY_COL_STATUS, delivery.getStatus());
        delivvals.put(DELIVERY_COL_STATUSNAME, delivery.getStatusName());
        delivvals.put(DELIVERY_COL_STATUSTIME, delivery.getStatusTime());
        if(delivery.getStatusDateTime() != null) {
            delivvals.put(DELIVERY_COL_STATUSDATETIME, delivery.getStatusDateTime().getMillis());
        }
        delivvals.put(DELIVERY_COL_STATION, delivery.getStation());

        delivvals.put(DELIVERY_COL_SYNC, delivery.getSync());

        delivvals.put(DELIVERY_COL_STRASSE, delivery.getStrasse());
        delivvals.put(DELIVERY_COL_TEL, delivery.getTel());
        delivvals.put(DELIVERY_COL_TIMEB, delivery.getTimeb() != null ? delivery.getTimeb().getMillis() : 0L);
        delivvals.put(DELIVERY_COL_TIMEV, delivery.getTimev() != null ? delivery.getTimev().getMillis() : 0L);
        delivvals.put(DELIVERY_COL_TYPE, delivery.getType());
        delivvals.put(DELIVERY_COL_TYPE2, delivery.getType2());
        delivvals.put(DELIVERY_COL_UUID, delivery.getUuid());
        delivvals.put(DELIVERY_COL_ZUSATZ, delivery.getZusatz());

        return delivvals;
    }


    /**
     * Maps a History without _id. getTstamp() must not be null, or getMillis throws before
     * anything is written.
     */
    private ContentValues populateHistory(History history){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        ContentValues historyvals = new ContentValues();

        historyvals.put(HISTORY_COL_UUID, history.getUuid());
        historyvals.put(HISTORY_COL_ORDER, history.getOrder());
        historyvals.put(HISTORY_COL_CODE, history.getCode());
        historyvals.put(HISTORY_COL_TEXT, history.getText());
        historyvals.put(HISTORY_COL_CURIERTIME, history.getCurierTime());
        // A long stored in this text column becomes its decimal text, which is what
        // getHistoryByUuid and getAllHistoriesByUuid later sort as strings.
        historyvals.put(HISTORY_COL_TSTAMP, history.getTstamp().getMillis());
        historyvals.put(HISTORY_COL_TYPE, history.getType());
        historyvals.put(HISTORY_COL_RANK, history.getRank());
        historyvals.put(HISTORY_COL_DELIVERYNAME, history.getDeliveryName());
        historyvals.put(HISTORY_COL_BOTEZEIT, history.getBoteZeit());
        historyvals.put(HISTORY_COL_SIGNING, history.getSigning());
        historyvals.put(HISTORY_COL_PODEXT, history.getPodext());
        historyvals.put(HISTORY_COL_LONGITUDE, history.getLongitude());
        historyvals.put(HISTORY_COL_LATITUDE, history.getLatitude());
        historyvals.put(HISTORY_COL_SCANNED, history.getScanned());
        historyvals.put(HISTORY_COL_EXTRA1, history.getExtra1());
        historyvals.put(HISTORY_COL_EXTRA2, history.getExtra2());
        historyvals.put(HISTORY_COL_SYNC, history.getSync());

        return  historyvals;
    }

    /**
     * Maps a BoteStatus without its id column; sync is always written, so the column default of 1
     * does not apply to rows inserted here.
     */
    private ContentValues populateBoteStatus(BoteStatus boteStatus){
        ContentValues boteStatusvals = new ContentValues();

        boteStatusvals.put(BOTE_STATUS_COL_BOTE, boteStatus.getBote());
        boteStatusvals.put(BOTE_STATUS_COL_TIME, boteStatus.getTime());
        boteStatusvals.put(BOTE_STATUS_COL_TEXT, boteStatus.getText());
        boteStatusvals.put(BOTE_STATUS_COL_CODE, boteStatus.getCode());
        boteStatusvals.put(BOTE_STATUS_COL_PLZ, boteStatus.getPlz());
        boteStatusvals.put(BOTE_STATUS_COL_LATITUDE, boteStatus.getLatitude());
        boteStatusvals.put(BOTE_STATUS_COL_LONGITUDE, boteStatus.getLongitude());
        boteStatusvals.put(BOTE_STATUS_COL_SYNC, boteStatus.getSync());

        return  boteStatusvals;
    }

    /**
     * Maps a Rollkarte without _id; every column is not null, so a missing field makes insert
     * return -1.
     */
    private ContentValues populateRollkarte(Rollkarte rollkarte){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        ContentValues rollkartenvals = new ContentValues();

        rollkartenvals.put(ROLLKARTEN_COL_NUMBER, rollkarte.getNumber());
        rollkartenvals.put(ROLLKARTEN_COL_ORDER, rollkarte.getOrder());
        rollkartenvals.put(ROLLKARTEN_COL_PACKAGE_ID, rollkarte.getPackageId());
        rollkartenvals.put(ROLLKARTEN_COL_PACKAGE_REF, rollkarte.getPackageRef());
        rollkartenvals.put(ROLLKARTEN_COL_COURIER, rollkarte.getCourier());
        rollkartenvals.put(ROLLKARTEN_COL_TOUR, rollkarte.getTour());
        rollkartenvals.put(ROLLKARTEN_COL_POSITION, rollkarte.getPosition());
        rollkartenvals.put(ROLLKARTEN_COL_DATE, rollkarte.getDate());
        rollkartenvals.put(ROLLKARTEN_COL_TIME_FROM, rollkarte.getTimeFrom());
        rollkartenvals.put(ROLLKARTEN_COL_TIME_TO, rollkarte.getTimeTo());
        rollkartenvals.put(ROLLKARTEN_COL_RK_DATE, rollkarte.getRkDate());

        return  rollkartenvals;
    }


    /**
     * Maps a Photo's public fields without _id; uuid is not null in the table.
     */
    private ContentValues populatePhoto(Photo photo){
        ContentValues photoVals = new ContentValues();

        photoVals.put(PHOTOS_COL_ORDER_UUID, photo.order);
        photoVals.put(PHOTOS_COL_UUID, photo.uuid);
        photoVals.put(PHOTOS_COL_STATUS_UUID, photo.status);
        photoVals.put(PHOTOS_COL_PHOTO, photo.photo);
        photoVals.put(PHOTOS_COL_SYNC, photo.sync);

        return  photoVals;
    }


    /**
     * Maps a Notice without _id; getDate() must not be null, or getMillis throws.
     */
    private ContentValues populateNotice(Notice notice){
        ContentValues noticevals = new ContentValues();

        noticevals.put(NOTICES_COL_ORDER, notice.getOrder());
        noticevals.put(NOTICES_COL_ART, notice.getArt());
        noticevals.put(NOTICES_COL_DATE, notice.getDate().getMillis());
        noticevals.put(NOTICES_COL_PARTNER, notice.getPartner());
        noticevals.put(NOTICES_COL_TXT, notice.getTxt());
        noticevals.put(NOTICES_COL_STATUS, notice.getStatus());
        noticevals.put(NOTICES_COL_SYNC, notice.getSync());
        noticevals.put(NOTICES_COL_USER, notice.getUser());
        noticevals.put(NOTICES_COL_UUID, notice.getUuid());

        return  noticevals;
    }

    /**
     * Maps a Poskk without _id; every field except sync goes into a not null column.
     */
    private ContentValues populatePosKK(Poskk posk){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        ContentValues poskkvals = new ContentValues();

        poskkvals.put(POSKK_COL_UUID, posk.getUuid());
        poskkvals.put(POSKK_COL_ORDER, posk.getOrder());
        poskkvals.put(POSKK_COL_NUM, posk.getNum());
        poskkvals.put(POSKK_COL_PRODUCT, posk.getProduct());
        poskkvals.put(POSKK_COL_TEXT, posk.getText());
        poskkvals.put(POSKK_COL_TEXT_LG, posk.getTextLg());
        poskkvals.put(POSKK_COL_TYP, posk.getTyp());
        poskkvals.put(POSKK_COL_ADDSUB, posk.getAddSub());
        poskkvals.put(POSKK_COL_VALUE, posk.getValue());
        poskkvals.put(POSKK_COL_MWST, posk.getMwst());
        poskkvals.put(POSKK_COL_FAKTOR, posk.getFaktor());
        poskkvals.put(POSKK_COL_SYNC, posk.getSync());


        return  poskkvals;
    }

    /**
     * Maps a Posvk without _id, including the show flag.
     */
    private ContentValues populatePosVK(Posvk posk){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        ContentValues posvkvals = new ContentValues();

        posvkvals.put(POSVK_COL_UUID, posk.getUuid());
        posvkvals.put(POSVK_COL_ORDER, posk.getOrder());
        posvkvals.put(POSVK_COL_NUM, posk.getNum());
        posvkvals.put(POSVK_COL_PRODUCT, posk.getProduct());
        posvkvals.put(POSVK_COL_TEXT, posk.getText());
        posvkvals.put(POSVK_COL_TEXT_LG, posk.getTextLg());
        posvkvals.put(POSVK_COL_TYP, posk.getTyp());
        posvkvals.put(POSVK_COL_ADDSUB, posk.getAddSub());
        posvkvals.put(POSVK_COL_VALUE, posk.getValue());
        posvkvals.put(POSVK_COL_MWST, posk.getMwst());
        posvkvals.put(POSVK_COL_FAKTOR, posk.getFaktor());
        posvkvals.put(POSVK_COL_SYNC, posk.getSync());
        posvkvals.put(POSVK_COL_SHOW, posk.getShow());


        return  posvkvals;
    }

    /**
     * Maps a Pks without _id, including the scan state and address columns.
     */
    private ContentValues populatePks(Pks pks){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:SS");

        ContentValues pksvals = new ContentValues();

        pksvals.put(PKS_COL_UUID, pks.getUuid());
        pksvals.put(PKS_COL_ORDER, pks.getOrder());
        pksvals.put(PKS_COL_SUBKEY, pks.getSubkey());
        pksvals.put(PKS_COL_GEWICHT, pks.getGewicht());
        pksvals.put(PKS_COL_VERPACKUNG, pks.getVerpackung());
        pksvals.put(PKS_COL_INHALT, pks.getInhalt());
        pksvals.put(PKS_COL_WERT, pks.getWert());
        pksvals.put(PKS_COL_WERTC, pks.getWertc());
        pksvals.put(PKS_COL_LANG, pks.getLang());
        pksvals.put(PKS_COL_BREIT, pks.getBreit());
        pksvals.put(PKS_COL_HOCH, pks.getHoch());
        pksvals.put(PKS_COL_VOLUMENGEWICHT, pks.getVolumenGewicht());
        pksvals.put(PKS_COL_SUBPODEXT, pks.getSubPodExt());
        pksvals.put(PKS_COL_GOODS, pks.getGoods());
        pksvals.put(PKS_COL_GURTMASS, pks.getGurtmass());
        pksvals.put(PKS_COL_STDARTIKEL, pks.getStdArtikel());
        pksvals.put(PKS_COL_KVOLUMENGEWICHT, pks.getkVolumenGewicht());
        pksvals.put(PKS_COL_VERPACKUNGLANG, pks.getVerpackungLang());
        pksvals.put(PKS_COL_SYNC, pks.getSync());
        pksvals.put(PKS_COL_PUADDRESS, pks.getPuAddress());
        pksvals.put(PKS_COL_DLADDRESS, pks.getDlAddress());
        pksvals.put(PKS_COL_PUSCANSTATUS, pks.getPuScanStatus());
        pksvals.put(PKS_COL_DLSCANSTATUS, pks.getDlScanStatus());
        pksvals.put(PKS_COL_SCANSUBPODEXT, pks.getScanSubPodExt());

        return  pksvals;
    }

    /**
     * Opens the writable database on first use and again after closeDB; an open handle is reused,
     * so repeated calls cost nothing.
     */
    private void openDB() {
        if(this.db == null || !this.db.isOpen()) {
            this.db = this.getWritableDatabase();
        }
    }

    /**
     * Closes the shared handle if open; the next openDB call reopens it, but methods that skip
     * openDB then work on a closed handle.
     */
    public void closeDB(){
        if(this.db != null && this.db.isOpen()){
            this.db.close();
        }
    }

}
