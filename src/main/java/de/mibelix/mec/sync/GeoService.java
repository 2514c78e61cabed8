package de.mibelix.mec.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the sync framework to one shared GeoAdapter, in the same way as OrderService.
 */
public class GeoService extends Service {

    private static GeoAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new GeoAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
