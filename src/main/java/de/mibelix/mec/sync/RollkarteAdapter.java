/*
 * Sync adapter that mirrors Rollkarte records from the server. After obtaining a token and pruning
 * old data, it sends the locally held Rollkarte numbers and the lastSyncRollkarte marker to
 * MecServerAccessor.getRollkarten. A finished response maps each number to its set of entries, and
 * the adapter replaces the local rows for each number with that set. It then deletes the numbers
 * the server lists for removal and saves the new marker. Unlike the order and offer adapters, it
 * sends no broadcasts.
 */
package de.mibelix.mec.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.ServiceResponseRollkarte;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RollkarteAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "RollkartenSyncAdapter";
    private final AccountManager mAccountManager;
    private final MecDbHelper dbHelper;

    public RollkarteAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mAccountManager = AccountManager.get(context);
        dbHelper = MecDbHelper.getInstance(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient client, SyncResult syncResult) {
        Log.d("mec", "Rollkarten Sync - Start");
        try {
            final String accessToken = mAccountManager.blockingGetAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
            // Null on the first run, since nothing has yet been stored under lastSyncRollkarte.
            final String lastSync = mAccountManager.getUserData(account, "lastSyncRollkarte");
            SharedPreferences settings = this.getContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
            int syncDays = settings.getInt("past_sync_days", 7);
            this.dbHelper.removeOldData(syncDays);
            // Read after pruning, so only numbers that survive removeOldData are reported to the
            // server.
            ArrayList<Integer> rollkarten = dbHelper.getAllRollkartenOnlyNumbers();
            MecServerAccessor accessor = new MecServerAccessor(this.getContext());
            ServiceResponseRollkarte serviceResponse = accessor.getRollkarten(accessToken, lastSync, rollkarten);
            if (serviceResponse.finished) {
                // Keyed by Rollkarte number; each value is the entry list the server returned for
                // that number.
                HashMap<Integer, ArrayList<de.mibelix.mec.sync.db.dao.Rollkarte>> rollkartenByNumber = serviceResponse.getRollkarten();
                for (Integer number : rollkartenByNumber.keySet()) {
                    ArrayList<de.mibelix.mec.sync.db.dao.Rollkarte> rollkartenForNumber = rollkartenByNumber.get(number);
                    // Deleting before inserting replaces the whole set for the number, so local
                    // rows no longer returned by the server are removed before the new ones are
                    // added.
                    dbHelper.deleteRollkarteFromDatabase(number);
                    for (de.mibelix.mec.sync.db.dao.Rollkarte rollkarte : rollkartenForNumber) {
                        dbHelper.addRollkarte(rollkarte);
                    }
                }
                List<Integer> numbersToDelete = serviceResponse.getToDelete();
                // Runs after the replacements, so a number that appears both in the map and in
                // this list ends up deleted.
                for (Integer number : numbersToDelete) {
                    dbHelper.deleteRollkarteFromDatabase(number);
                }
                // Saved only after every replacement and deletion succeeds; a failure earlier
                // leaves the old marker for the next run.
                mAccountManager.setUserData(account, "lastSyncRollkarte", serviceResponse.getLastSync());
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
