/*
 * Two-way sync for orders and their related records. Each run broadcasts SYNC_START, prunes old
 * data, and collects every locally changed history, photo, order, Pks, delivery and notice record.
 * It sends them, with all local order numbers and the lastSync marker, through
 * MecServerAccessor.getOrders. When the response is finished, returned orders are inserted or
 * updated with per-item SYNC_PROGRESS broadcasts, listed orders are deleted, each record that was
 * sent has its sync flag set to 0, and the new marker is saved.
 */
package de.mibelix.mec.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.ServiceResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "OrderSyncAdapter";
    private final AccountManager mAccountManager;
    private final MecDbHelper dbHelper;

    public OrderAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
        dbHelper = MecDbHelper.getInstance(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient client, SyncResult syncResult) {

        StringBuilder logMessage = new StringBuilder();
        if (extras != null) {
            for (String key : extras.keySet()) {
                logMessage.append(key + "[" + extras.get(key) + "] ");
            }
        }
        // The manual flag defaults to false when it is absent and is echoed in both the start and
        // the progress broadcasts.
        boolean manualSync = extras.getBoolean(AccountGeneral.MANUAL_SYNC);
        Intent startIntent = new Intent(OrderService.SYNC_START);
        startIntent.putExtra(AccountGeneral.MANUAL_SYNC, manualSync);
        getContext().sendBroadcast(startIntent);
        try {
            final String accessToken = mAccountManager.blockingGetAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            // Null on the first run, since nothing has yet been stored under lastSync.
            final String lastSync = mAccountManager.getUserData(account, "lastSync");
            SharedPreferences settings = getContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
            int syncDays = settings.getInt("past_sync_days", 7);
            // Runs before the change lists are gathered, so rows it removes are never uploaded.
            dbHelper.removeOldData(syncDays);
            MecServerAccessor accessor = new MecServerAccessor(this.getContext());

            // These lists are held for the whole run; the same objects are later passed to the
            // update*Sync calls, so only the records that were actually sent have their flags
            // cleared.
            List<History> changedHistory = dbHelper.getHistoriesForSync();
            List<Photo> changedPhotos = dbHelper.getPhotosForSync();
            List<de.mibelix.mec.sync.db.dao.Order> changedOrders = dbHelper.getOrdersForSync();
            List<Pks> changedPks = dbHelper.getPksForSync();
            List<Delivery> changedDeliverys = dbHelper.getDeliverysForSync();
            List<Notice> changedNotices = dbHelper.getNoticesForSync();


            // The argument order is orders, histories, deliveries, Pks, notices, photos, then the
            // local order numbers and the marker. This differs from the order in which the lists
            // were read above.
            ServiceResponse serviceResponse = accessor.getOrders(accessToken, changedOrders, changedHistory, changedDeliverys, changedPks, changedNotices, changedPhotos, dbHelper.getAllOrdersOnlyNumbers(), lastSync);
            // If the response is not finished, no local data changes and every change flag stays
            // set, so the same records are sent again on the next run.
            if (serviceResponse.finished) {
                List<de.mibelix.mec.sync.db.dao.Order> orders = serviceResponse.getOrders();
                Intent startProcessingIntent = new Intent(OrderService.SYNC_PROGRESS);
                // Unlike the offer sync, every progress broadcast here also carries the manual
                // flag.
                startProcessingIntent.putExtra(AccountGeneral.MANUAL_SYNC, manualSync);
                startProcessingIntent.putExtra("count", orders.size());
                // The start broadcast and the first item broadcast both carry step 1; for 3 orders
                // the steps sent are 1, 1, 2, 3.
                startProcessingIntent.putExtra("step", 1);
                getContext().sendBroadcast(startProcessingIntent);
                int counter = 1;
                for (de.mibelix.mec.sync.db.dao.Order order : orders) {
                    // Existence is checked by UUID, so a known order is updated in place rather
                    // than inserted twice.
                    if (!dbHelper.isOrderInDatabase(order.getUuid())) {
                        dbHelper.addOrder(order);
                    } else {
                        dbHelper.updateOrder(order);
                    }
                    Intent processingIntent = new Intent(OrderService.SYNC_PROGRESS);
                    processingIntent.putExtra(AccountGeneral.MANUAL_SYNC, manualSync);
                    processingIntent.putExtra("count", orders.size());
                    processingIntent.putExtra("step", counter++);
                    getContext().sendBroadcast(processingIntent);
                }
                List<Ordernumber> orderNumbers = serviceResponse.getToDelete();
                for (Ordernumber orderNumber : orderNumbers) {
                    // Deletion is keyed by getOovorder, not by UUID.
                    dbHelper.deleteFromDatabase(orderNumber.getOovorder());
                }

                // Flags are cleared only after the downloaded orders are stored. An exception in
                // any earlier step skips this, leaving the records marked so they are sent again.
                for (History changedHistoryEntry : changedHistory) {
                    dbHelper.updateHistorySync(changedHistoryEntry, 0);
                }

                for (Photo changedPhoto : changedPhotos) {
                    dbHelper.updatePhotoSync(changedPhoto, 0);
                }

                for (de.mibelix.mec.sync.db.dao.Order changedOrder : changedOrders) {
                    dbHelper.updateOrderSync(changedOrder, 0);
                }

                for (Delivery changedDeliverie : changedDeliverys) {
                    dbHelper.updateDeliverySync(changedDeliverie, 0);
                }

                for (Pks changedPksInstance : changedPks) {
                    dbHelper.updatePksSync(changedPksInstance, 0);
                }

                for (Notice changedNotice : changedNotices) {
                    dbHelper.updateNoticeSync(changedNotice, 0);
                }


                // Saved last, so a run that fails partway repeats from the previous marker.
                mAccountManager.setUserData(account, "lastSync", serviceResponse.getLastSync());
            }
        } catch (final OperationCanceledException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            syncResult.stats.numIoExceptions++;
            e.printStackTrace();
        } catch (final AuthenticatorException e) {
            syncResult.stats.numAuthExceptions++;
            e.printStackTrace();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
