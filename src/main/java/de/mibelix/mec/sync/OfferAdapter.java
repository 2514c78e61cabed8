/*
 * Sync adapter that pulls offers from the server into the local database. Each run broadcasts
 * SYNC_START, prunes data older than the configured number of days, and sends the offer numbers
 * held locally, together with the last sync marker, to MecServerAccessor.getOffers. When the
 * response is finished, each returned order is inserted or updated by UUID, with one SYNC_PROGRESS
 * broadcast per item. Listed numbers are then deleted, and the server's new marker is saved under
 * lastSyncOffer. The marker is stored last, so a run that fails partway repeats from the old
 * marker next time.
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
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.ServiceResponseOffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OfferAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "OfferSyncAdapter";
    private final AccountManager mAccountManager;
    private final MecDbHelper dbHelper;

    public OfferAdapter(Context context, boolean autoInitialize) {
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
        // The manual flag defaults to false when it is absent from the extras and is echoed in the
        // SYNC_START broadcast.
        boolean manualSync = extras.getBoolean(AccountGeneral.MANUAL_SYNC);
        Intent startIntent = new Intent(OrderService.SYNC_START);
        startIntent.putExtra(AccountGeneral.MANUAL_SYNC, manualSync);
        getContext().sendBroadcast(startIntent);
        try {
            final String accessToken = mAccountManager.blockingGetAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            // Null on the first run, since nothing has yet been stored under lastSyncOffer.
            final String lastSync = mAccountManager.getUserData(account, "lastSyncOffer");
            SharedPreferences settings = this.getContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
            // Defaults to 7 days when the preference is unset. Pruning runs before the local offer
            // numbers are collected, so removed rows are not reported to the server.
            int syncDays = settings.getInt("past_sync_days", 7);
            this.dbHelper.removeOldData(syncDays);
            ArrayList<Ordernumber> offers = dbHelper.getAllOffersOnlyNumbers();
            MecServerAccessor accessor = new MecServerAccessor(this.getContext());
            ServiceResponseOffer serviceResponse = accessor.getOffers(accessToken, lastSync, offers);
            // When the response is not finished, nothing is written and the old marker stays in
            // place.
            if (serviceResponse.finished) {
                List<de.mibelix.mec.sync.db.dao.Order> orders = serviceResponse.getOrders();
                Intent startProcessingIntent = new Intent(OrderService.SYNC_PROGRESS);
                // The start broadcast and the first item broadcast both carry step 1, because
                // counter starts at 1 and is incremented after use; for 3 orders the steps sent
                // are 1, 1, 2, 3.
                startProcessingIntent.putExtra("count", orders.size());
                startProcessingIntent.putExtra("step", 1);
                getContext().sendBroadcast(startProcessingIntent);
                int counter = 1;
                for (de.mibelix.mec.sync.db.dao.Order order : orders) {
                    // Existence is checked by UUID, so an order is inserted the first time it is
                    // seen and updated on later runs.
                    if (!dbHelper.isOrderInDatabase(order.getUuid())) {
                        dbHelper.addOrder(order);
                    } else {
                        dbHelper.updateOrder(order);
                    }
                    Intent processingIntent = new Intent(OrderService.SYNC_PROGRESS);
                    processingIntent.putExtra("count", orders.size());
                    processingIntent.putExtra("step", counter++);
                    getContext().sendBroadcast(processingIntent);
                }
                List<Ordernumber> orderNumbers = serviceResponse.getToDelete();
                for (Ordernumber orderNumber : orderNumbers) {
                    // Deletion is keyed by getOovorder, not by the UUID used for insert and update
                    // above.
                    dbHelper.deleteFromDatabase(orderNumber.getOovorder());
                }
                // Saved only after all inserts, updates and deletes succeed; an exception in any
                // earlier step leaves the old marker for the next run.
                mAccountManager.setUserData(account, "lastSyncOffer", serviceResponse.getLastSync());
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
