// Stand-in for Zebra EMDK's EMDKResults (the scanner SDK is not served here).
package com.symbol.emdk;

public class EMDKResults {

    public enum STATUS_CODE {
        SUCCESS
    }

    public STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
