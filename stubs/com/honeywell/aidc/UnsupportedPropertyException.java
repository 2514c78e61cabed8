// Stand-in for Honeywell AIDC's UnsupportedPropertyException (the scanner SDK is not served here).
// Thrown when the reader does not support a property.
package com.honeywell.aidc;

public class UnsupportedPropertyException extends Exception {

    public UnsupportedPropertyException(String message) {
        super(message);
    }
}
