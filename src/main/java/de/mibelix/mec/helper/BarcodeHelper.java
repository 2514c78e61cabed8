/*
 * Normalizes scanned barcode text per carrier: format dispatches on the carrier id to a FedEx,
 * DEKU or ILONEXS rule that depends on the symbology, and leaves other carriers' barcodes
 * unchanged; the result is logged. convertCT50Format maps a one-letter symbology code to a ZXing
 * BarcodeFormat, or null when the code is unknown.
 */
package de.mibelix.mec.helper;

import android.util.Log;

import com.google.zxing.BarcodeFormat;

public class BarcodeHelper {

	public static String format(String barcode, BarcodeFormat format, int carrier_id) {
		String formatted_barcode;

		switch (carrier_id) {
			case CarrierHelper.FEDEX:
				formatted_barcode = formatFedEx(barcode, format);
				break;
            case CarrierHelper.DEKU:
                formatted_barcode = formatDeKu(barcode, format);
                break;
            case CarrierHelper.ILONEXS:
                formatted_barcode = formatILONEXS(barcode, format);
                break;
			default:
				formatted_barcode = format(barcode, format);
				break;
		}

		Log.d("mec/scan", "Formatted: " + formatted_barcode);
		return formatted_barcode;
	}

	/**
	 * Has no rule for any format, so it returns the barcode as given.
	 */
	private static String format(String barcode, BarcodeFormat format) {
		switch (format) {
			default:
				break;
		}
		
		return barcode;
	}
	
	/**
	 * FedEx
	 */
	private static String formatFedEx(String barcode, BarcodeFormat format) {
		switch (format) {
			case CODE_128:
				// cut the tracking number out of the barcode depending on its length
				switch(barcode.length()) {
					case 34:
						barcode = barcode.substring(22);
						break;
					case 32:
						barcode = barcode.substring(16, 28);
						break;
					case 18:
						barcode = barcode.substring(1, 13);
						break;
					case 16:
						barcode = barcode.substring(0,12);
						break;
				}
				break;
			case CODABAR:
				// Any length other than 12 loses its last four characters, so 16 becomes 12; fewer
				// than four characters make substring throw.
				if (barcode.length() != 12) {
					barcode = barcode.substring(0, barcode.length() - 4);
				}
				break;
		}

		return barcode;
	}

    /**
     * ILONEXS
     */

    private static String formatILONEXS(String barcode, BarcodeFormat format) {
        switch (format) {
            case CODE_128:
                // Needs at least 12 characters, which are grouped 3-3-6. For example
                // "123456789012" becomes "123-456-789012-01", "1234567890125" becomes
                // "123-456-789012-05", and longer input appends everything after position 12
                // behind a dash.
                if(barcode.length() > 11) {
                    String prefix = barcode.substring(0, 3) + "-" + barcode.substring(3, 6) + "-" + barcode.substring(6, 12);

                    if(barcode.length() == 12) {
                        barcode = prefix + "-01";
                    } else if(barcode.length() == 13) {
                        barcode = prefix + "-0" + barcode.substring(12);
                    } else {
                        barcode = prefix + "-" + barcode.substring(12);
                    }
                }
                break;
        }

        return barcode;
    }

    /**
     * DEKU
     */

    private static String formatDeKu(String barcode, BarcodeFormat format) {
        switch (format) {
            case ITF:
                // Drops the last character; an empty string makes substring throw.
                barcode = barcode.substring(0, barcode.length() - 1);
                break;
        }

        return barcode;
    }

	public static BarcodeFormat convertCT50Format(String codeString){

		// Matching is case-sensitive: "d" is EAN_13 but "D" is EAN_8.
		switch(codeString){
			case "w": return BarcodeFormat.DATA_MATRIX;
			case "x": return BarcodeFormat.MAXICODE;
			case "z": return BarcodeFormat.AZTEC;
			case "D": return BarcodeFormat.EAN_8;
			case "E": return BarcodeFormat.UPC_E;
			case "a": return BarcodeFormat.CODABAR;
			case "b": return BarcodeFormat.CODE_39;
			case "c": return BarcodeFormat.UPC_A;
			case "d": return BarcodeFormat.EAN_13;
			case "e": return BarcodeFormat.ITF;
			case "i": return BarcodeFormat.CODE_93;
			case "j": return BarcodeFormat.CODE_128;
			case "r": return BarcodeFormat.PDF_417;
			case "s": return BarcodeFormat.QR_CODE;
		}

		return null;
	}

}
