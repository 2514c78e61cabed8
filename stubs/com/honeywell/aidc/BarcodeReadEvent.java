// Stand-in for Honeywell AIDC's BarcodeReadEvent (the scanner SDK is not served here).
// One read: the decoded text, the symbology's code id and AIM id, the charset and the time.
package com.honeywell.aidc;

import java.nio.charset.Charset;

public class BarcodeReadEvent {

    private final String barcodeData;
    private final String codeId;
    private final String aimId;
    private final Charset charset;
    private final String timestamp;

    public BarcodeReadEvent(String barcodeData, String codeId, String aimId, Charset charset, String timestamp) {
        this.barcodeData = barcodeData;
        this.codeId = codeId;
        this.aimId = aimId;
        this.charset = charset;
        this.timestamp = timestamp;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getAimId() {
        return aimId;
    }

    public Charset getCharset() {
        return charset;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
