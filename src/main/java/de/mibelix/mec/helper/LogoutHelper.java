/*
 * Logs the user out on a worker thread. When an account exists, it stops the GPS tracking service,
 * turns off automatic sync for five provider authorities and removes the account. It then uploads
 * pending local records, marks them as synced and unregisters push notifications. Whatever happens
 * in those steps, the thread then clears the login flags in the shared preferences, finishes the
 * activity and, if one was given, starts the resume intent. The three short overloads pass null
 * for the dialog, the intent or both.
 */
package de.mibelix.mec.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.mibelix.mec.BuildConfig;
import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.sync.MecServerAccessor;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Ordernumber;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.sync.db.dao.Pks;

import java.util.ArrayList;
import java.util.List;

public class LogoutHelper {
	private Activity mActivity;

	public LogoutHelper(Activity pActivity) {
		this.mActivity = pActivity;
	}

	public void logout() {
		logout(null, null);
	}

	public void logout(Intent pResumeIntent) {
		logout(null, pResumeIntent);
	}

	public void logout(ProgressDialog pDialog) {
		logout(pDialog, null);
	}

	/**
	 * Returns at once; the dialog is dismissed and the activity finished from the worker thread,
	 * not from this call.
	 */
	public void logout(ProgressDialog pDialog, final Intent pResumeIntent) {
		final Context context = mActivity.getApplicationContext();
		final ProgressDialog dialog = pDialog;
		// Made before the thread removes the account, whose username the status takes
		final BoteStatusHelper boteStatusHelper = new BoteStatusHelper(context);
		// run the logout work on a separate thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MecDbHelper dbHelper = MecDbHelper.getInstance(context);
					// With no account all server work is skipped, but the preference reset below
					// still runs and the activity still finishes.
					Account account = AccountsHelper.getAccount(context);

					if (account != null) {
						mActivity.stopService(new Intent(mActivity,
								GPSTracker.class));

						ContentResolver.setSyncAutomatically(account,
								"de.mibelix.mec.provider.geo", false);
						ContentResolver.setSyncAutomatically(account,
								"de.mibelix.mec.provider.order", false);
						ContentResolver.setSyncAutomatically(account,
								"de.mibelix.mec.provider.status", false);
						ContentResolver.setSyncAutomatically(account,
								"de.mibelix.mec.provider.offer", false);
						ContentResolver.setSyncAutomatically(account,
								"de.mibelix.mec.provider.rollkarte", false);

						// Read before the account and its user data are removed
						String lastSync = AccountManager.get(context).getUserData(account, "lastSync");
						// Remove account
						AccountManager.get(context).removeAccount(account,
								null, null);

						// Commit sync data before logout
						MecServerAccessor serverAccessor = new MecServerAccessor(
								mActivity.getApplicationContext());
						List<History> unsyncedHistories = dbHelper
								.getHistoriesForSync();
						List<Order> unsyncedOrders = dbHelper
								.getOrdersForSync();
						List<Photo> unsyncedPhotos = dbHelper
								.getPhotosForSync();
						List<Delivery> unsyncedDeliveries = dbHelper
								.getDeliverysForSync();
						ArrayList<Pks> unsyncedPks = dbHelper.getPksForSync();
						List<Notice> unsyncedNotices = dbHelper
								.getNoticesForSync();
						ArrayList<Ordernumber> ordernumbers = dbHelper
								.getAllOrdersOnlyNumbers();
						// The sync flags are reset only after the upload call returns; if it or
						// any update throws, the empty catch ends this step and logout goes on,
						// with the records not yet updated keeping their flags.
						try {
							serverAccessor.getOrders(account.name,
									unsyncedOrders, unsyncedHistories,
									unsyncedDeliveries, unsyncedPks,
									unsyncedNotices, unsyncedPhotos,
									ordernumbers, lastSync);
							// Setting each uploaded record's sync flag to 0 is the opposite of the
							// 1 that new history rows get in PkStatusWriter.
							for (History history : unsyncedHistories) {
								dbHelper.updateHistorySync(history, 0);
							}
							for (Photo photo : unsyncedPhotos) {
								dbHelper.updatePhotoSync(photo, 0);
							}
							for (Order order : unsyncedOrders) {
								dbHelper.updateOrderSync(order, 0);
							}

							for (Delivery delivery : unsyncedDeliveries) {
								dbHelper.updateDeliverySync(delivery, 0);
							}

							for (Pks pks : unsyncedPks) {
								dbHelper.updatePksSync(pks, 0);
							}

							for (Notice notice : unsyncedNotices) {
								dbHelper.updateNoticeSync(notice, 0);
							}
						} catch (Exception e) {
						}

						// Unregister push notifications
						Notification notification = new Notification(context,
								account.name);
						notification.disableNotification();
					}

					// Reached only if nothing above threw; the dismissal is called from the worker
					// thread.
					if (dialog != null) {
						dialog.dismiss();
					}
					Log.d("mec", "logout finish");
				} catch (Exception e) {
				}

				// Runs outside the try, so the login flags are cleared and the activity finished
				// even when the logout steps failed; commit writes synchronously before finish is
				// called.
				SharedPreferences prefs = mActivity.getSharedPreferences(
						"mec_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("currentAppVersion", BuildConfig.VERSION_CODE);
				editor.putBoolean("isLoggedIn", false);
				editor.putString("accountJson", "");
				editor.commit();
				mActivity.finish();

				if (pResumeIntent != null) {
					mActivity.startActivity(pResumeIntent);
				}
			}

		}).start();

		// Runs on the caller's thread right after the worker starts, so it does not wait for the
		// upload or the account removal.
		boteStatusHelper.setBoteStatus(85);
	}
}
