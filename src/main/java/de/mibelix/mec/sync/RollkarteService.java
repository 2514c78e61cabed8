/*
 * Bound service that exposes one process-wide RollkarteAdapter to the sync framework. The adapter
 * is created once under a static lock in onCreate and returned as a binder from onBind.
 */
package de.mibelix.mec.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RollkarteService extends Service {

    /**
     * These action strings have the same values as the matching OrderService constants, so a
     * receiver registered for one action also receives the other's broadcasts.
     */
    public static final String SYNC_PROGRESS = "mec_service_sync_progress";
    public static final String SYNC_START = "mec_service_sync_start";
    public static final String LIST_RELOAD = "mec_service_list_reload";
    public static final String SYNC_FINISHED = "mec_service_sync_finished";
    public static final String SYNC_MANUAL = "mec_service_sync_manual";
    public static final String SYNC_OPENABHOL = "mec_service_sync_open_abhol";
    public static final String SYNC_OPENDELIVERY = "mec_service_sync_open_delivery";

    private static RollkarteAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // The static field outlives each Service instance, and the lock lets only one thread
        // create the adapter.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new RollkarteAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Depends on onCreate having set the adapter; the platform calls onCreate before onBind.
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
