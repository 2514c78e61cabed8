// Stand-in for Zebra EMDK's Scanner (the scanner SDK is not served here).
// Like the device, it reports asynchronously: status and data go to the listeners through the
// main looper. enable() makes it IDLE, read() arms one read (WAITING), and a read is delivered
// only while enabled and armed, after which it is IDLE again. release() ends it for good.
// deliver() is the device's scan: it stands in for a trigger press over a barcode.
package com.symbol.emdk.barcode;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public enum TriggerType {
        HARD
    }

    public TriggerType triggerType = TriggerType.HARD;

    private final String friendlyName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DataListener> dataListeners = new ArrayList<DataListener>();
    private final List<StatusListener> statusListeners = new ArrayList<StatusListener>();
    private ScannerConfig config = new ScannerConfig();
    private boolean enabled = false;
    private boolean reading = false;
    private boolean released = false;

    Scanner(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void enable() throws ScannerException {
        if (released)
            throw new ScannerException("Scanner released");
        enabled = true;
        postStatus(StatusData.ScannerStates.IDLE);
    }

    public void read() throws ScannerException {
        checkEnabled();
        reading = true;
        postStatus(StatusData.ScannerStates.WAITING);
    }

    public ScannerConfig getConfig() throws ScannerException {
        checkEnabled();
        return config;
    }

    public void setConfig(ScannerConfig config) throws ScannerException {
        checkEnabled();
        this.config = config;
    }

    public void release() {
        released = true;
        enabled = false;
        reading = false;
        dataListeners.clear();
        statusListeners.clear();
    }

    /**
     * Reads a barcode with the given text and label type. Returns whether the scanner took the
     * read, which it does only while enabled and armed by read(); the listeners get it when the
     * main looper runs.
     */
    public boolean deliver(String data, ScanDataCollection.LabelType labelType) {
        if (!enabled || !reading)
            return false;
        reading = false;
        postStatus(StatusData.ScannerStates.SCANNING);
        ArrayList<ScanDataCollection.ScanData> scanData = new ArrayList<ScanDataCollection.ScanData>();
        scanData.add(new ScanDataCollection.ScanData(data, labelType));
        final ScanDataCollection collection = new ScanDataCollection(ScannerResults.SUCCESS, scanData);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener listener : new ArrayList<DataListener>(dataListeners))
                    listener.onData(collection);
            }
        });
        postStatus(StatusData.ScannerStates.IDLE);
        return true;
    }

    private void postStatus(StatusData.ScannerStates state) {
        final StatusData statusData = new StatusData(state, friendlyName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusListener listener : new ArrayList<StatusListener>(statusListeners))
                    listener.onStatus(statusData);
            }
        });
    }

    private void checkEnabled() throws ScannerException {
        if (!enabled)
            throw new ScannerException("Scanner not enabled");
    }
}
