// Stand-in for Zebra EMDK's StatusData (the scanner SDK is not served here).
// A scanner's new state, with the scanner's friendly name.
package com.symbol.emdk.barcode;

public class StatusData {

    public enum ScannerStates {
        IDLE, WAITING, SCANNING, ERROR
    }

    private final ScannerStates state;
    private final String friendlyName;

    public StatusData(ScannerStates state, String friendlyName) {
        this.state = state;
        this.friendlyName = friendlyName;
    }

    public ScannerStates getState() {
        return state;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
