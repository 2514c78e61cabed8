// Stand-in for Zebra EMDK's ScannerConfig (the scanner SDK is not served here).
// Holds which decoders the scanner uses. Parameters are named by their field path from the
// config, e.g. "config.decoderParams.qrCode.enabled".
package com.symbol.emdk.barcode;

public class ScannerConfig {

    public static class Decoder {
        public boolean enabled = true;
    }

    public static class DecoderParams {
        public Decoder qrCode = new Decoder();
        public Decoder i2of5 = new Decoder();
        public Decoder code128 = new Decoder();
        public Decoder codaBar = new Decoder();
        public Decoder ean13 = new Decoder();
        public Decoder aztec = new Decoder();
        public Decoder pdf417 = new Decoder();
    }

    public DecoderParams decoderParams = new DecoderParams();

    /** Tells whether this config has the parameter named by the path. */
    public boolean isParamSupported(String param) {
        String[] names = param.split("\\.");
        if (!names[0].equals("config"))
            return false;
        Object node = this;
        for (int i = 1; i < names.length; i++) {
            try {
                node = node.getClass().getField(names[i]).get(node);
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }
        return true;
    }
}
