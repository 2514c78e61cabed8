// Stand-in for Honeywell AIDC's AidcManager (the scanner SDK is not served here).
// Like the device service it stands for, it is handed over asynchronously: create() posts the
// callback to the main looper. It keeps the last reader it made, so a test or a run can reach
// the device and make it read (see BarcodeReader.deliver).
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;

public class AidcManager {

    private static BarcodeReader lastBarcodeReader = null;

    private boolean closed = false;

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    public static void create(Context context, final CreatedCallback callback) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCreated(new AidcManager());
            }
        });
    }

    public static BarcodeReader getLastBarcodeReader() {
        return lastBarcodeReader;
    }

    public BarcodeReader createBarcodeReader() {
        lastBarcodeReader = new BarcodeReader(this);
        return lastBarcodeReader;
    }

    public void close() {
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }
}
