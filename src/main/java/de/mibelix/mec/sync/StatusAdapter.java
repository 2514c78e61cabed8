/*
 * Runs the status upload for one account when the Android sync framework calls onPerformSync on
 * its worker thread. It broadcasts a start event, fetches an auth token, prunes old local data,
 * and then reads the history, bote status, order, delivery and notice rows that the database
 * helper returns for sync. If at least one of those lists has entries, all five are sent in one
 * push together with every order number on the device. The local sync values are reset to 0 only
 * if the server reports that the push finished.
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
import de.mibelix.mec.sync.db.dao.BoteStatus;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.StatusResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends AbstractThreadedSyncAdapter{

	/**
	 * Log tag.
	 */
	private static final String TAG = "StatusSyncAdapter";

	/**
	 * Local database
	 */
	private final MecDbHelper dbHelper;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param autoInitialize
	 */
	public StatusAdapter(Context context, boolean autoInitialize) {
		// The account manager and database helper are looked up once here and reused on every sync
		// run this adapter performs.
		super(context, autoInitialize);
		mAccountManager = AccountManager.get(context);
		this.dbHelper = MecDbHelper.getInstance(context);
	}

	/**
	 * The manager of accounts.
	 * <p>
	 * Used get the authorization token of the account.
	 */
	private final AccountManager mAccountManager;


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.content.AbstractThreadedSyncAdapter#onPerformSync(android.accounts
	 * .Account, android.os.Bundle,
	 * java.lang.String, android.content.ContentProviderClient,
	 * android.content.SyncResult)
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult) {

		StringBuilder output = new StringBuilder();

		if (extras != null) {
			for (String key : extras.keySet()) {
				output.append(key + "[" + extras.get(key) + "] ");
			}
		}
		boolean manuelSync = extras.getBoolean(AccountGeneral.MANUAL_SYNC);
		// The start broadcast carries the manual flag and goes out before the token fetch, so
		// listeners hear of the run even if everything after it fails.
		Intent intentSyncStart = new Intent(OrderService.SYNC_START);
		intentSyncStart.putExtra(AccountGeneral.MANUAL_SYNC, manuelSync);
		getContext().sendBroadcast(intentSyncStart);

		String authToken = "";
		
		try {
			// This call blocks the sync thread. Passing true for notifyAuthFailure lets Android
			// post a sign-in notification when no token can be obtained, instead of prompting
			// here.
			authToken = mAccountManager.blockingGetAuthToken(account,
					AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, true);
			
			SharedPreferences prefs = getContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
			// Falls back to 7 days when the preference has never been written.
			int past_sync = prefs.getInt("past_sync_days", 7);
			// Pruning runs before the lists are read, so rows removed here are never pushed. It
			// also runs on passes that return early with nothing to send.
			dbHelper.removeOldData(past_sync);
			
			MecServerAccessor accessor = new MecServerAccessor(getContext());
			List<History> histToSync = dbHelper.getHistoriesForSync();
			List<BoteStatus> boteStatusToSync = dbHelper.getBoteStatusForSync();
			List<de.mibelix.mec.sync.db.dao.Order> ordersToSync = dbHelper.getOrdersForSync();
			List<Delivery> deliverysToSync = dbHelper.getDeliverysForSync();
			List<Notice> noticesToSync = dbHelper.getNoticesForSync();
			// Every order number is collected, whether or not it is flagged for sync, and sent
			// alongside the changed rows.
			ArrayList<Ordernumber> allOrdersOnDevice = dbHelper.getAllOrdersOnlyNumbers();
			
			// Skips the server call when all five change lists are empty. Order numbers alone
			// never trigger a push.
			if(histToSync.isEmpty() && ordersToSync.isEmpty() && deliverysToSync.isEmpty() && noticesToSync.isEmpty() && boteStatusToSync.isEmpty()){
				return;
			}
			
			StatusResponse response = accessor.pushStatus(authToken, ordersToSync, histToSync, boteStatusToSync, deliverysToSync, noticesToSync, allOrdersOnDevice);
			
			
			// The sync values are reset only on a finished response. Otherwise the rows keep their
			// current value and the getters are queried again on the next run.
			if(response.finished){
				for(History hist : histToSync){
					dbHelper.updateHistorySync(hist, 0);
				}
				
				for(BoteStatus bs : boteStatusToSync){
					dbHelper.updateBoteStatusSync(bs, 0);
				}
				
				for(de.mibelix.mec.sync.db.dao.Order o : ordersToSync){
					dbHelper.updateOrderSync(o, 0);
				}
				
				for(Delivery d : deliverysToSync){
					dbHelper.updateDeliverySync(d, 0);
				}
				
				for(Notice n : noticesToSync){
					dbHelper.updateNoticeSync(n, 0);
				}
				
			}
			
			
		} catch (OperationCanceledException e) {
			// Cancellation is only printed; syncResult stats stay unchanged.
			e.printStackTrace();
		} catch (IOException e) {
			// A failed push is counted as an I/O error, which the sync framework treats as a soft
			// error.
			syncResult.stats.numIoExceptions++;
			e.printStackTrace();
		} catch (AuthenticatorException e) {
			// A token failure is counted as an auth error, a hard error for the sync framework.
			syncResult.stats.numAuthExceptions++;
			e.printStackTrace();
		} catch (Exception e) {
			// Any other exception is printed and the run ends without touching syncResult.
			e.printStackTrace();
		}
	}
}
