// Stand-in for Zebra EMDK's ScanDataCollection (the scanner SDK is not served here).
// The outcome of one read: its result and the labels read.
package com.symbol.emdk.barcode;

import java.util.ArrayList;

public class ScanDataCollection {

    public enum LabelType {
        AZTEC, CODABAR, CODE39, CODE93, CODE128, DATAMATRIX, EAN8, EAN13, I2OF5, MAXICODE, PDF417,
        QRCODE, UPCA, UPCE0, UPCE1, UNDEFINED
    }

    public static class ScanData {

        private final String data;
        private final LabelType labelType;

        public ScanData(String data, LabelType labelType) {
            this.data = data;
            this.labelType = labelType;
        }

        public String getData() {
            return data;
        }

        public LabelType getLabelType() {
            return labelType;
        }
    }

    private final ScannerResults result;
    private final ArrayList<ScanData> scanData;

    public ScanDataCollection(ScannerResults result, ArrayList<ScanData> scanData) {
        this.result = result;
        this.scanData = scanData;
    }

    public ScannerResults getResult() {
        return result;
    }

    public ArrayList<ScanData> getScanData() {
        return scanData;
    }
}
