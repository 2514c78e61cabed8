// Stand-in for Zebra EMDK's ScannerResults (the scanner SDK is not served here).
package com.symbol.emdk.barcode;

public enum ScannerResults {
    SUCCESS
}
