// Stand-in for Honeywell AIDC's BarcodeFailureEvent (the scanner SDK is not served here).
// Tells that a decode ended without a read.
package com.honeywell.aidc;

public class BarcodeFailureEvent {
}
