package de.mibelix.mec.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds the sync framework to one shared OfferAdapter, in the same way as OrderService.
 */
public class OfferService extends Service {

    private static OfferAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new OfferAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
