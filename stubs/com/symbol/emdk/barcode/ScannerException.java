// Stand-in for Zebra EMDK's ScannerException (the scanner SDK is not served here).
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
