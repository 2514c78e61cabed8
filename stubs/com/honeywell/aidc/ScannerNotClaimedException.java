// Stand-in for Honeywell AIDC's ScannerNotClaimedException (the scanner SDK is not served here).
// Thrown when the reader is not claimed.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {

    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
