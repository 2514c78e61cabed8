// Stand-in for Zebra EMDK's BarcodeManager (the scanner SDK is not served here).
// Hands out the device's scanner. It keeps the last scanner it made, so a test or a run can
// reach the device and make it read (see Scanner.deliver).
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier {
        DEFAULT
    }

    private static Scanner lastScanner = null;

    private Scanner scanner = null;

    public static Scanner getLastScanner() {
        return lastScanner;
    }

    public Scanner getDevice(DeviceIdentifier deviceIdentifier) {
        if (scanner == null) {
            scanner = new Scanner("Barcode scanner");
            lastScanner = scanner;
        }
        return scanner;
    }

    /** Called by EMDKManager.release(). */
    public void release() {
        if (scanner != null)
            scanner.release();
    }
}
