package de.mibelix.mec.helper;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.StatusData;

/**
 * Connects the Zebra EMDK scanner to an activity. Scan results go to the given data listener and
 * status text to the given TextView. Setup runs in steps: getEMDKManager, then onOpened, then the
 * barcode manager, then the scanner.
 */
public class EMDKWrapper implements EMDKManager.EMDKListener, Scanner.StatusListener {

	// Statics and objects
	private EMDKManager emdkManager = null;
	private BarcodeManager barcodeManager = null;
	private Scanner scanner = null;
	private TextView statusTextView;

	private final Scanner.DataListener dataListener;

	Activity mActivity;

	// Constructor initializes barcode scanner
	public EMDKWrapper(Activity pActivity, TextView pTextView,
			Scanner.DataListener pDataListener) {
		// Retrieve the respective reference objects
		this.mActivity = pActivity;
		this.statusTextView = pTextView;
		this.dataListener = pDataListener;

		// Try to find an EMDK manager object
		getEMDKManager();

	}

	// Get EMDK manager object
	private void getEMDKManager() {
		EMDKResults results = null;

		// Request the emdk manager object; onOpened is called when it is ready
		results = EMDKManager.getEMDKManager(mActivity, this);

		// Check if the results are not successful
		if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
			updateStatus("EMDKManager Objekt Anfrage fehlgeschlagen!");
		} else {
			updateStatus("EMDKManager Objekt initialisierung...");
		}
		return;
	}

	@Override
	public void onOpened(EMDKManager emdkManager) {
		this.emdkManager = emdkManager;
		// Initialize the scanner
		initBarcodeManager();
		// Order matters: initScanner reads the barcodeManager field set by the call just before.
		initScanner();
	}

	@Override
	public void onClosed() {
		if (emdkManager != null) {
			// Clean up
			emdkManager.release();
			emdkManager = null;
		}
		updateStatus("EMDK closed unexpectedly! Please close and restart the application.");
	}

	@Override
	public void onStatus(StatusData statusData) {
		StatusData.ScannerStates state = statusData.getState();
		String statusStr = "";
		// State change events
		switch (state) {
		// A new read is submitted every time the scanner returns to idle, so it stays armed for
		// the next trigger press. The config is re-applied before each read.
		case IDLE:
			statusStr = statusData.getFriendlyName() + " ist bereit...";

			// Re-set the config
			setConfig();

			try {
				// Submit a new read.
				scanner.read();
			} catch (ScannerException e) {
				updateStatus(e.getMessage());
			}
			break;
		case WAITING:
			statusStr = "Scanner wartet auf Knopfdruck...";
			break;

		case SCANNING:
			statusStr = "Scanning...";
			break;

		case ERROR:
			statusStr = "Ein Fehler ist aufgetreten.";
			break;

		// Any other state leaves statusStr empty, so the status text is cleared.
		default:
			break;
		}
		updateStatus(statusStr);
	}

	// Get an instance of the barcode manager
	private void initBarcodeManager() {
		barcodeManager = (BarcodeManager) emdkManager
				.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
		if (barcodeManager == null) {
			// Isssue occured
			Toast.makeText(mActivity, "Barcode scanning is not supported.",
					Toast.LENGTH_LONG).show();
		}
	}

	// Initialize the scanner
	private void initScanner() {
		// The scanner is fetched and its listeners added only when none is held, so listeners are
		// not added twice to the same scanner, and only when the device has a barcode manager.
		if (scanner == null && barcodeManager != null) {
			// Get the default scanner
			scanner = barcodeManager
					.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

			if (scanner != null) {
				// Add scanner callbacks
				scanner.addDataListener(dataListener);
				scanner.addStatusListener(this);

				// Set Trigger type
				scanner.triggerType = Scanner.TriggerType.HARD;

				try {
					// Enable the scanner
					scanner.enable();
				} catch (ScannerException e) {
					updateStatus(e.getMessage());
					// Issue occured - uninitialize
					deInitScanner();
				}
			} else {
				updateStatus("Failed to initialize the scanner device.");
			}
		}
	}

	// De-initialize the scanner
	private void deInitScanner() {
		if (scanner != null) {
			try {
				// Release the scanner
				scanner.release();
			} catch (Exception e) {
				updateStatus(e.getMessage());
			}
			// Cleared even when release throws.
			scanner = null;
		}
	}

	/*
	 * Updates status information in the status bar
	 */
	private void updateStatus(final String status) {
		Log.d("mec/scan/status", status);
		// Posted to the UI thread so this can be called from any thread, because the TextView may
		// only be changed there.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusTextView.setText(status);
			}
		});
	}

	/*
	 * Set the configuration of the scanner
	 */
	private void setConfig() {
		if (scanner != null) {
			try {

				// Get the current configuration
				ScannerConfig config = scanner.getConfig();

				// Set the new configuration
				config.decoderParams.qrCode.enabled = false;
				config.decoderParams.i2of5.enabled = true;
				config.decoderParams.code128.enabled = true;
				config.decoderParams.codaBar.enabled = true;
				config.decoderParams.ean13.enabled = true;
				config.decoderParams.aztec.enabled = true;
				config.decoderParams.pdf417.enabled = true;

				config.isParamSupported("config.scanParams.decodeHapticFeedback");
				// Set config
				scanner.setConfig(config);

			} catch (ScannerException e) {
				updateStatus(e.getMessage());
			}
		}
	}

	/**
	 * Works with resume(): this drops the manager and the scanner it released, resume requests a
	 * new one, and onOpened then runs the init steps again.
	 */
	public void release() {
		if (emdkManager != null) {
			emdkManager.release();
			emdkManager = null;
			scanner = null;
		}
	}

	public void resume() {
		getEMDKManager();
	}

}
