// Stand-in for Zebra EMDK's EMDKManager (the scanner SDK is not served here).
// Like the device service it stands for, it opens asynchronously: getEMDKManager() posts
// onOpened to the main looper. release() releases the barcode manager and its scanner.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE {
        BARCODE
    }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    /** A test sets this false to stand for a device without the barcode feature. */
    public static boolean barcodeSupported = true;

    private BarcodeManager barcodeManager = null;
    private boolean released = false;

    public static EMDKResults getEMDKManager(Context context, final EMDKListener listener) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(new EMDKManager());
            }
        });
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    /** Returns the manager of the feature, or null once this manager is released or without the feature. */
    public Object getInstance(FEATURE_TYPE type) {
        if (released || !barcodeSupported)
            return null;
        if (barcodeManager == null)
            barcodeManager = new BarcodeManager();
        return barcodeManager;
    }

    public void release() {
        released = true;
        if (barcodeManager != null)
            barcodeManager.release();
    }
}
