// Stand-in for Honeywell AIDC's ScannerUnavailableException (the scanner SDK is not served here).
// Thrown when the reader is closed, or its manager is.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String message) {
        super(message);
    }
}
