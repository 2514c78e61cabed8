/*
 * Bound service that gives the sync framework the binder of one OrderAdapter shared across the
 * process. The adapter is created once under a static lock in onCreate, so later service instances
 * reuse it, and onBind returns its binder.
 */
package de.mibelix.mec.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OrderService extends Service {

    /**
     * Broadcast action names; OrderAdapter and OfferAdapter send SYNC_START and SYNC_PROGRESS, and
     * receivers match on these exact strings.
     */
    public static final String SYNC_PROGRESS = "mec_service_sync_progress";
    public static final String SYNC_START = "mec_service_sync_start";
    public static final String LIST_RELOAD = "mec_service_list_reload";
    public static final String SYNC_FINISHED = "mec_service_sync_finished";
    public static final String SYNC_MANUAL = "mec_service_sync_manual";
    public static final String STATUS_PHOTOS_LIST_UPDATED = "status_photos_list_updated";
    public static final String STATUS_SIGNATURE_UPDATED = "status_signature_updated";
    public static final String SYNC_OPENABHOL = "mec_service_sync_open_abhol";
    public static final String SYNC_OPENDELIVERY = "mec_service_sync_open_delivery";

    private static OrderAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // The static field outlives each Service instance, and the lock lets only one thread
        // create the adapter when onCreate runs concurrently.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new OrderAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having set the adapter; the platform calls onCreate before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
