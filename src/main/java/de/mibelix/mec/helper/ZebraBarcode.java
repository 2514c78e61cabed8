/*
 * Maps the label type an EMDK scan reports to the matching ZXing barcode format, so scan results
 * can be handled with ZXing types.
 */
package de.mibelix.mec.helper;

import com.google.zxing.BarcodeFormat;
import com.symbol.emdk.barcode.ScanDataCollection;

public class ZebraBarcode {
	 public static BarcodeFormat convertFormat(ScanDataCollection.LabelType symbol) {
		 switch(symbol) {
		 case AZTEC:
			 return BarcodeFormat.AZTEC;
		 case CODABAR:
			 return BarcodeFormat.CODABAR;
		 case CODE39:
			 return BarcodeFormat.CODE_39;
		 case CODE93:
			 return BarcodeFormat.CODE_93;
		 case CODE128:
			 return BarcodeFormat.CODE_128;
		 case DATAMATRIX:
			 return BarcodeFormat.DATA_MATRIX;
		 case EAN8:
			 return BarcodeFormat.EAN_8;
		 case EAN13:
			 return BarcodeFormat.EAN_13;
		 case I2OF5:
			 return BarcodeFormat.ITF;
		 case MAXICODE:
			 return BarcodeFormat.MAXICODE;
		 case PDF417:
			 return BarcodeFormat.PDF_417;
		 case QRCODE:
			 return BarcodeFormat.QR_CODE;
		 case UPCA:
			 return BarcodeFormat.UPC_A;
		 // Both UPC-E variants collapse to one ZXing format, so the distinction is lost after
		 // conversion.
		 case UPCE0:
		 case UPCE1:
			 return BarcodeFormat.UPC_E;
		 // Any other label type returns null, which callers must handle; a null argument makes the
		 // switch throw NullPointerException.
		 default:
			 return null;
		 }
	 }
}
