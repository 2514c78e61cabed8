// Stand-in for Honeywell AIDC's BarcodeReader (the scanner SDK is not served here).
// A reader reports only while claimed, and not after it or its manager was closed. In the trigger
// mode "clientControl" (property TRIG_CONTROL_MODE) the trigger goes to the trigger listeners and
// the reader decodes only while the app has turned decode on; in any other mode it decodes by
// itself while the trigger is pressed. deliver() is the device's scan: it stands in for one
// trigger pull over a barcode.
package com.honeywell.aidc;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    public interface TriggerListener {
        void onTriggerEvent(TriggerStateChangeEvent event);
    }

    private final AidcManager manager;
    private final List<BarcodeListener> barcodeListeners = new ArrayList<BarcodeListener>();
    private final List<TriggerListener> triggerListeners = new ArrayList<TriggerListener>();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private boolean claimed = false;
    private boolean decoding = false;
    private boolean closed = false;

    BarcodeReader(AidcManager manager) {
        this.manager = manager;
    }

    public void addBarcodeListener(BarcodeListener listener) {
        barcodeListeners.add(listener);
    }

    public void addTriggerListener(TriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void setProperty(String name, String value) throws UnsupportedPropertyException {
        properties.put(name, value);
    }

    public void setProperties(Map<String, Object> values) {
        properties.putAll(values);
    }

    public void claim() throws ScannerUnavailableException {
        checkAvailable();
        claimed = true;
    }

    public void release() {
        claimed = false;
        decoding = false;
    }

    public void close() {
        release();
        closed = true;
    }

    public void aim(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void light(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
    }

    public void decode(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        checkClaimed();
        decoding = on;
    }

    /**
     * Pulls the trigger over a barcode with the given text, code id and AIM id, and lets it go.
     * Returns whether the read reached the barcode listeners.
     */
    public boolean deliver(String data, String codeId, String aimId) {
        if (!claimed || closed || manager.isClosed())
            return false;
        triggerChanged(true);
        boolean read = claimed && (decoding || !"clientControl".equals(properties.get("TRIG_CONTROL_MODE")));
        if (read) {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
            BarcodeReadEvent event = new BarcodeReadEvent(data, codeId, aimId, StandardCharsets.UTF_8, timestamp);
            for (BarcodeListener listener : new ArrayList<BarcodeListener>(barcodeListeners))
                listener.onBarcodeEvent(event);
        }
        triggerChanged(false);
        return read;
    }

    private void triggerChanged(boolean pressed) {
        TriggerStateChangeEvent event = new TriggerStateChangeEvent(pressed);
        for (TriggerListener listener : new ArrayList<TriggerListener>(triggerListeners))
            listener.onTriggerEvent(event);
    }

    private void checkAvailable() throws ScannerUnavailableException {
        if (closed || manager.isClosed())
            throw new ScannerUnavailableException("Scanner unavailable");
    }

    private void checkClaimed() throws ScannerNotClaimedException, ScannerUnavailableException {
        checkAvailable();
        if (!claimed)
            throw new ScannerNotClaimedException("Scanner not claimed");
    }
}
