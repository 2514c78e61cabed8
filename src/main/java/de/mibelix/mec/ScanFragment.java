/*
 * Runs one barcode scanning screen whose mode comes from the ScanType argument; the mode decides
 * which orders fill the unscanned list and what submit does. Reads come from four sources: the
 * camera view, the AIDC reader, EMDKWrapper and the manual entry field. All of them reach doScan,
 * which passes each read to doSearchScan, doSearchAddressScan, doOrderScan or doMultiOrderScan.
 * Scans set per-package scan status through updatePackageScanStatus and updatePk, and list modes
 * move orders between the unscanned and scanned lists, whose sizes feed the tab titles. Submit
 * either opens a status fragment, or writes History rows, marks orders for sync and broadcasts
 * reload and sync intents before closing. onCreateView must run first, because it fills the
 * scanType, list, adapter and view fields that every other method reads.
 */
package de.mibelix.mec;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.TextView;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.BarcodeHelper;
import de.mibelix.mec.helper.EMDKWrapper;
import de.mibelix.mec.helper.PkStatusWriter;
import de.mibelix.mec.helper.ZebraBarcode;
import de.mibelix.mec.models.OrderPks;
import de.mibelix.mec.sync.MecServerAccessor;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.ServiceResponse;
import de.mibelix.mec.sync.db.dao.ServiceResponseGetPackages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ScanFragment extends BaseFragment {

    /**
     * Single order for PICKUP, DELIVERY and PICKUP_OR_DELIVERY, taken from the arguments.
     * refreshViewData replaces it with a fresh copy loaded by uuid after each package update, so
     * doOrderScan and OrderPksListAdapter always read the current database state through this
     * field rather than through any earlier reference.
     */
    Order order;
    MecDbHelper db;
    /**
     * Stop chosen for a single-order scan, either passed in or picked in the pre-scan dialog.
     * doOrderScan hands it to updatePackageScanStatus so that a package with an empty pickup or
     * delivery address gets this stop's uuid, and openSetStatusFragment reads its uuid and rank.
     */
    Delivery address;
    TextView headline;
    EditText scanClientDialogDateText;
    EditText scanClientDialogClientText;
    BeepManager beepManager;
    TextView txtErrorMessage;
    EditText txtBarcodeEdit;

    ScanType scanType;
    CompoundBarcodeView barcodeScannerView;

    Button btnManualScan;
    Button btnSubmitScan;
    Button btnCancel;
    ImageButton btnToggleScan;
    ImageButton btnToggleManualScan;
    ImageButton btnToggleContinuousScan;
    ImageButton btnToggleFlashlight;

    TextView txtConfirmMessage;
    Button btnCloseConfirm;
    LinearLayout manualScanWrapper;
    RelativeLayout scanWrapper;
    LinearLayout scanConfirmWrapper;

    ListView unscannedList;
    ListView scannedList;

    /**
     * Orders whose packages all count as scanned; moveOrderToFinished and moveOrderToUnfinished
     * shift orders between this list and unscanned. The OrderListAdapter instances hold these same
     * list objects, so any reassignment has to happen before the adapters are set, as the LOAD and
     * UNLOAD cases do.
     */
    List<Order> scanned;
    /**
     * Orders still waiting for at least one package. An empty list is what lets the submit buttons
     * skip the confirmation dialog, and it also stops the close-confirm button from reopening an
     * input.
     */
    List<Order> unscanned;
    /**
     * All orders passed in for OFFER_TANSFER and ACCEPT_TANSFER. Only the ones with package
     * barcodes go into unscanned, but doTransferSubmit walks this full list, so barcode-less
     * orders are still recorded as a whole.
     */
    ArrayList<Order> transferOrders;
    /**
     * SIMPLE_TRANSFER orders moved to scanned with the arrow button and no package scan.
     * saveSimpleTransferStatus writes one order-level History row for each of them, and together
     * with scannedBarcodes this list decides whether submit has anything to save and whether a
     * back press needs confirmation.
     */
    ArrayList<Order> manuelTransferOrders = new ArrayList<>();

    private AidcManager aidcManager;
    private BarcodeReader barcodeReader;
    private EMDKWrapper emdkWrapper;
    TextView txtZebraScannerStatus;

    /**
     * Four input flags that are kept next to the button backgrounds by the open, close, start and
     * stop helpers; showMessage, showError and onScan branch on them.
     */
    Boolean cameraScanOpen = false;
    Boolean manualScanOpen = false;
    Boolean continuousScanActive = false;
    Boolean flashlightActive = false;
    /**
     * Holds "none", "camera" or "manual": the input that showMessage or showError closed to show
     * its overlay. The close-confirm button reopens that input while unscanned is not empty, then
     * resets this to "none".
     */
    String continueAction = "none";

    TabHost scanTabHost;
    /**
     * Index of the selected tab. onCreateView uses it to colour the tab titles, and onTabChange
     * reads the old value before overwriting it so the previous title can be turned back to black.
     */
    int currentTab = 0;
    String tab1Text;
    String tab2Text;
    /**
     * Address choices for the single-order dialog, filled by populateAddress. Radio button i in
     * radioGroupScanAddress belongs to element i here; submitPreScanDialogListener and
     * onScanTypeChangeListener both rely on this alignment by index.
     */
    ArrayList<Delivery> adrForView = new ArrayList<>();

    RelativeLayout preScanDialog;
    RadioGroup radioGroupScanAddress;
    RadioGroup radioGroupScanType;
    TextView preScanTypenDialogError;
    TextView preScanAddressDialogError;
    TextView preScanClientDialogError;
    ArrayList<Delivery> openDeliveries;
    /**
     * Open deliveries grouped by the hash of their concatenated street, house, town and zip. The
     * address radio buttons are added in valueAt order, and the dialog maps the checked child
     * index back through valueAt to pick a group.
     */
    SparseArray<ArrayList<Delivery>> deliveryGroups;

    /**
     * Barcodes scanned during this session. For OFFER_TANSFER, ACCEPT_TANSFER and SIMPLE_TRANSFER,
     * isPackageScanned checks membership here, so this list is the scan state itself. For the
     * other list modes it mirrors the package status and is used for the "nothing scanned" checks.
     */
    ArrayList<String> scannedBarcodes = new ArrayList<>();
    /**
     * Set just before this fragment leaves on purpose, so that onBackPressed lets the back press
     * through instead of showing the cancel dialog.
     */
    Boolean closeFragment = false;
    String transferBote = "";

    /**
     * Package barcode handed over by doSearchScan. When it is not empty, submitting the pre-scan
     * dialog scans it at once through doOrderScan, which spares the user a second read of the same
     * label.
     */
    String searchedBarcode;
    /**
     * Date state shared by both date pickers and onDateSet. SIMPLE_TRANSFER moves it back to the
     * last weekday before today, and an unparsable date field reopens the picker at the date held
     * here.
     */
    final Calendar calendar = Calendar.getInstance();

    /**
     * Builds the view for the mode in the arguments: it loads the order lists, chooses which
     * dialogs and toggles are visible, wires the hardware reader, sets up tabs and adapters and
     * attaches a submit rule for each mode. It returns null, after closing the fragment, when
     * inflation fails or when a required argument (scan type, open deliveries, bote, transfer
     * orders, order) is missing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = MecDbHelper.getInstance(getActivity().getApplicationContext());

        View view;
        // If the layout cannot be inflated, the fragment pops itself through the back press and
        // returns no view.
        try {
            view = inflater.inflate(R.layout.fragment_scan, container, false);
        } catch (InflateException e) {
            closeFragment();
            return null;
        }
        Context context = getActivity().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // View objects
        headline                    = (TextView) view.findViewById(R.id.txtHeadline);
        txtErrorMessage             = (TextView) view.findViewById(R.id.txtScanErrorMessage);
        txtBarcodeEdit              = (EditText) view.findViewById(R.id.txtBarcodeEdit);
        scanTabHost                 = (TabHost) view.findViewById(R.id.scanTabhost);

        barcodeScannerView          = (CompoundBarcodeView) view.findViewById(R.id.barcodeScannerView);

        unscannedList               = (ListView) view.findViewById(R.id.unscannedList);
        scannedList                 = (ListView) view.findViewById(R.id.scannedList);

        btnManualScan               = (Button) view.findViewById(R.id.btnManualScan);
        btnSubmitScan               = (Button) view.findViewById(R.id.btnSubmitScan);
        btnCancel                   = (Button) view.findViewById(R.id.btnCancel);
        btnToggleScan               = (ImageButton) view.findViewById(R.id.btnToggleScan);
        btnToggleManualScan         = (ImageButton) view.findViewById(R.id.btnToggleManualScan);
        btnToggleContinuousScan     = (ImageButton) view.findViewById(R.id.btnToggleContinuousScan);
        btnToggleFlashlight         = (ImageButton) view.findViewById(R.id.btnToggleFlashlight);

        scanConfirmWrapper          = (LinearLayout) view.findViewById(R.id.confirmWrapper);
        manualScanWrapper           = (LinearLayout) view.findViewById(R.id.manualScanWrapper);
        scanWrapper                 = (RelativeLayout) view.findViewById(R.id.scanWrapper);

        txtConfirmMessage           = (TextView) view.findViewById(R.id.txtConfirmMessage);
        btnCloseConfirm             = (Button) view.findViewById(R.id.btnCloseConfirm);

        preScanDialog               = (RelativeLayout) view.findViewById(R.id.preScanDialog);
        radioGroupScanAddress       = (RadioGroup) view.findViewById(R.id.radioGroupScanAddress);
        radioGroupScanType          = (RadioGroup) view.findViewById(R.id.radioGroupScanType);
        preScanTypenDialogError     = (TextView) view.findViewById(R.id.preScanTypenDialogError);
        preScanAddressDialogError   = (TextView) view.findViewById(R.id.preScanAddressDialogError);
        preScanClientDialogError    = (TextView) view.findViewById(R.id.preScanClientDialogError);
        scanClientDialogDateText    = (EditText) view.findViewById(R.id.scanDispoDialogDateText);
        scanClientDialogClientText  = (EditText) view.findViewById(R.id.scanDispoDialogClientText);
        Button btnSubmitPreScanDialog = (Button) view.findViewById(R.id.btnSubmitPreScanDialog);

        // Success plays one beep with vibration and errors play three (see playErrorSound), so
        // both sound and vibration are switched on here.
        beepManager = new BeepManager(mActivity);
        beepManager.setBeepEnabled(true);
        beepManager.setVibrateEnabled(true);

        // Collected only so the large-font preference further down can enlarge all of them in one
        // loop. The buttons list below serves the same purpose.
        ArrayList<android.widget.TextView> textViews = new ArrayList<android.widget.TextView>();
        textViews.add(headline);
        textViews.add(txtErrorMessage);
        textViews.add(txtConfirmMessage);
        textViews.add(preScanTypenDialogError);
        textViews.add(preScanAddressDialogError);
        textViews.add(scanClientDialogDateText);
        textViews.add(scanClientDialogClientText);

        ArrayList<Button> buttons = new ArrayList<Button>();
        buttons.add(btnManualScan);
        buttons.add(btnSubmitScan);
        buttons.add(btnCancel);
        buttons.add(btnSubmitPreScanDialog);

        // Cancel goes through the activity's back handling, which calls this fragment's
        // onBackPressed, so modes with unsaved scans ask for confirmation instead of quitting at
        // once.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });

        // Default tab titles; SIMPLE_TRANSFER replaces them in the switch below, before the tabs
        // are built with these fields.
        tab1Text = getString(R.string.unscanned);
        tab2Text = getString(R.string.scanned);

        if (hasFlash() == false) {
            btnToggleFlashlight.setVisibility(View.GONE);
        }

        // getArguments is used without a null check, so callers have to supply a bundle.
        // searched_barcode defaults to an empty string, which the pre-scan submit treats as
        // "nothing to scan".
        Bundle args = getArguments();
        scanType = (ScanType) args.getSerializable("scanType");
        searchedBarcode = args.getString("searched_barcode", "");
        if (scanType == null) {
            Log.d("mec/scan", "Missing scan type.");
            closeFragment();
            return null;
        } else if (scanned == null && unscanned == null) {
            scanned = new ArrayList<Order>();
            unscanned = new ArrayList<Order>();

            switch (scanType) {
                case SEARCH:
                case ADDRESS:
                    // SEARCH and ADDRESS share setup and differ only in the headline; both hide
                    // submit and continuous mode, because a single read leaves this screen.
                    switch (scanType) {
                        case ADDRESS:
                            headline.setText(R.string.address_scan);
                            break;
                        default:
                            headline.setText(R.string.search_scan);
                            break;
                    }
                    btnSubmitScan.setVisibility(View.GONE);
                    btnToggleContinuousScan.setVisibility(View.GONE);
                    btnManualScan.setText(R.string.btn_search);
                    openCameraScan();
                    break;
                case PICKUP:
                    headline.setText(R.string.pickup_scan);
                    break;
                case DELIVERY:
                    headline.setText(R.string.delivery_scan);
                    break;

                // Type still unknown: the pre-scan dialog shows the pickup/delivery choice, and
                // the input toggles stay hidden until submitPreScanDialogListener resolves
                // scanType.
                case PICKUP_OR_DELIVERY:
                    headline.setText(R.string.default_scan);
                    preScanDialog.setVisibility(View.VISIBLE);
                    LinearLayout scanTypeDialog = (LinearLayout) view.findViewById(R.id.scanTypeDialog);
                    scanTypeDialog.setVisibility(View.VISIBLE);
                    btnToggleScan.setVisibility(View.GONE);
                    btnToggleManualScan.setVisibility(View.GONE);

                    break;
                // The database list replaces the empty one; this happens before the adapters are
                // created below, so the adapters see the loaded orders.
                case LOAD:
                    headline.setText(R.string.loading_scan);
                    unscanned = db.getOrdersForLoadScan();
                    break;
                case UNLOAD:
                    headline.setText(R.string.unloading_scan);
                    unscanned = db.getOrdersForUnloadScan();
                    break;
                case OPEN_PICKUP:
                case OPEN_DELIVERY:
                    switch (scanType) {
                        case OPEN_DELIVERY:
                            headline.setText(R.string.delivery_scan);
                            break;
                        default:
                            headline.setText(R.string.pickup_scan);
                            break;
                    }
                    // Only deliveries flagged as marked contribute orders. The contains check
                    // keeps one entry per order; for example, three marked deliveries that belong
                    // to two orders add two rows.
                    openDeliveries = args.getParcelableArrayList("openDeliveries");
                    if (openDeliveries == null) {
                        closeFragment();
                        return null;
                    }
                    for (Delivery delivery : openDeliveries) {
                        if (delivery.isMarked() == false) {
                            continue;
                        }

                        Order order = db.getOrderByOrder(delivery.getOrder());
                        if (unscanned.contains(order) == false) {
                            unscanned.add(order);
                        }
                    }
                    break;
                // SELF_DISPO starts with today's date in dd.MM.yyyy form and waits for the dialog
                // to fetch the client's packages from the server.
                case SELF_DISPO:
                    headline.setText(R.string.self_dispo_scan);
                    preScanDialog.setVisibility(View.VISIBLE);
                    LinearLayout scanDispoDialog = (LinearLayout) view.findViewById(R.id.scanDispoDialog);
                    scanDispoDialog.setVisibility(View.VISIBLE);
                    btnToggleScan.setVisibility(View.GONE);
                    btnToggleManualScan.setVisibility(View.GONE);

                    final SimpleDateFormat selfDispoDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    Date today = new Date();
                    scanClientDialogDateText.setText(selfDispoDateFormat.format(today));
                    // The picker opens at the date in the text field. The text is split on dots
                    // into day, month and year, and the month is lowered by one because
                    // DatePickerDialog counts months from zero (month text 03 becomes 2). Text
                    // that isDate rejects falls back to the shared calendar.
                    scanClientDialogDateText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                String selectedDateString = scanClientDialogDateText.getText().toString();
                                // A hand-edited or cleared date opens the picker on the last set
                                // date instead.
                                if (!isDate(selectedDateString)) {
                                    selectedDateString = selfDispoDateFormat.format(calendar.getTime());
                                }
                                String[] selectedDateParts = selectedDateString.split("\\.");
                                DatePickerDialog dialog = new DatePickerDialog(mActivity,
                                        onDateSet,
                                        Integer.parseInt(selectedDateParts[2]),
                                        Integer.parseInt(selectedDateParts[1])-1,
                                        Integer.parseInt(selectedDateParts[0]));
                                dialog.show();
                            }
                            // Returning false lets the touch continue to the EditText after the
                            // picker has been opened.
                            return false;
                        }
                    });
                    break;
                // Reuses the self-dispo dialog without the client row and asks only for a start
                // date for pickups.
                case SIMPLE_TRANSFER:
                    headline.setText(R.string.simple_transfer_scan);
                    preScanDialog.setVisibility(View.VISIBLE);
                    LinearLayout scanDispoDialog2 = (LinearLayout) view.findViewById(R.id.scanDispoDialog);
                    scanDispoDialog2.setVisibility(View.VISIBLE);
                    LinearLayout scanDispoDialogClientRow = (LinearLayout) view.findViewById(R.id.scanDispoInputRowClient);
                    scanDispoDialogClientRow.setVisibility(View.GONE);
                    TextView dateLabel = (TextView) view.findViewById(R.id.scanDispoDialogDateLabel);
                    dateLabel.setText("Abholdatum ab:");

                    btnToggleScan.setVisibility(View.GONE);
                    btnToggleManualScan.setVisibility(View.GONE);

                    final SimpleDateFormat simpleTransferSelectDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                    final List<Integer> weekendDays = new ArrayList<Integer>() {
                        {
                            add(Calendar.SATURDAY);
                            add(Calendar.SUNDAY);
                        }
                    };

                    // Steps back at least one day, then keeps stepping while the day is Saturday
                    // or Sunday. From Monday this lands on Friday, from Sunday on Friday, and from
                    // Tuesday on Monday.
                    do {
                        calendar.add(Calendar.DATE, -1);
                    } while(weekendDays.contains(calendar.get(Calendar.DAY_OF_WEEK)));

                    // Default date shown in the field. Because calendar now holds that date, both
                    // onDateSet and the picker fallback start from it.
                    scanClientDialogDateText.setText(simpleTransferSelectDateFormat.format(calendar.getTime()));
                    scanClientDialogDateText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                String selectedDateString = scanClientDialogDateText.getText().toString();
                                if (!isDate(selectedDateString)) {
                                    selectedDateString = simpleTransferSelectDateFormat.format(calendar.getTime());
                                }
                                String[] selectedDateParts = selectedDateString.split("\\.");
                                DatePickerDialog dialog = new DatePickerDialog(mActivity,
                                        onDateSet,
                                        Integer.parseInt(selectedDateParts[2]),
                                        Integer.parseInt(selectedDateParts[1])-1,
                                        Integer.parseInt(selectedDateParts[0]));
                                dialog.show();
                            }
                            return false;
                        }
                    });

                    tab1Text = getString(R.string.simple_transfer_tab1);
                    tab2Text = getString(R.string.simple_transfer_tab2);

                    btnSubmitScan.setText(R.string.btn_submit_simple_transfer);

                    preScanDialog.setVisibility(View.VISIBLE);
                    break;
                // The bote name is required for the offer History text. Without a break, the offer
                // case then falls into ACCEPT_TANSFER and shares its headline and order loading.
                case OFFER_TANSFER:
                    transferBote = args.getString("bote");
                    if (transferBote == null || transferBote.isEmpty()) {
                        closeFragment();
                        return null;
                    }
                case ACCEPT_TANSFER:
                    headline.setText(R.string.transfer_accept_scan);
                    transferOrders = args.getParcelableArrayList("orders");
                    if (transferOrders == null) {
                        closeFragment();
                        return null;
                    }
                    // Only orders with at least one package barcode can be scanned, so only those
                    // are listed. The rest stay in transferOrders for doTransferSubmit.
                    for (Order transferOrder : transferOrders) {
                        if (orderHasBarcodes(transferOrder)) {
                            unscanned.add(transferOrder);
                        }
                    }
                    break;
                default:
                    Log.d("mec/scan", "Unknown scan type " + scanType);
                    closeFragment();
                    break;
            }
        }

        // Scanner Initialisieren
        if (Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions")) {
            // Zebra Scanner
            closeCameraScan();
            txtZebraScannerStatus = (TextView) view.findViewById(R.id.txtZebraScannerStatus);
            txtZebraScannerStatus.setVisibility(View.VISIBLE);

            // Devices whose manufacturer string matches either checked name close the camera view
            // and take their reads from EMDKWrapper, which writes its state into
            // txtZebraScannerStatus. All other devices try the AIDC reader through
            // initCT50Scanner.
            emdkWrapper = new EMDKWrapper(getActivity(), txtZebraScannerStatus, new Scanner.DataListener() {
                @Override
                public void onData(ScanDataCollection scanDataCollection) {
                    // Only successful collections are used, and only the first item of the
                    // collection is scanned. The work is posted to the UI thread because doScan
                    // changes views.
                    if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                        final ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    BarcodeFormat format = ZebraBarcode.convertFormat(scanData.get(0).getLabelType());
                                    doScan(scanData.get(0).getData(), format);
                                } catch (Error e) {
                                    Log.d("mec", e.getMessage());
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // CT50 Scanner
            initCT50Scanner();
        }

        // Listeners setzen
        btnToggleScan.setOnClickListener(toggleScanListener);
        btnToggleManualScan.setOnClickListener(toggleManualScanListener);
        btnToggleContinuousScan.setOnClickListener(toggleContinuousScanListener);
        btnToggleFlashlight.setOnClickListener(toggleFlashlightListener);
        btnManualScan.setOnClickListener(manualScanListener);
        radioGroupScanType.setOnCheckedChangeListener(onScanTypeChangeListener);

        btnSubmitPreScanDialog.setOnClickListener(submitPreScanDialogListener);
        // Dismisses the result overlay and reopens the input that showMessage or showError closed,
        // but only while orders remain unscanned; when nothing is left there is no reason to scan
        // again.
        btnCloseConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Verstecke Meldung
                scanConfirmWrapper.setVisibility(View.GONE);

                // Kamera- oder manueller Scan wieder aktivieren, falls notwendig
                if (unscanned.isEmpty() == false) {
                    if (continueAction.equals("camera")) {
                        openCameraScan();
                    } else if (continueAction.equals("manual")) {
                        openManualScan();
                    }
                }

                continueAction = "none";
            }
        });

        // Scanner initialisieren
        barcodeScannerView.decodeContinuous(onScan);

        // SEARCH and ADDRESS use no tabs and keep the camera running. Every other mode pauses the
        // camera until the user opens it and builds the two list tabs.
        if (scanType != ScanType.SEARCH && scanType != ScanType.ADDRESS) {
            barcodeScannerView.pause();
            scanTabHost.setup();
            TabHost.TabSpec spec = scanTabHost.newTabSpec("unscanned");
            spec.setContent(R.id.unscannedTab);
            spec.setIndicator(tab1Text);
            scanTabHost.addTab(spec);
            spec = scanTabHost.newTabSpec("scanned");
            spec.setContent(R.id.scannedTab);
            spec.setIndicator(tab2Text);
            scanTabHost.addTab(spec);
            scanTabHost.setCurrentTab(currentTab);
            scanTabHost.setOnTabChangedListener(onTabChange);

            TabWidget tabWidget = scanTabHost.getTabWidget();
            // The current tab title is white and the others are black; onTabChange swaps these
            // colours later.
            for (int i = 0; i< tabWidget.getChildCount(); i++) {
                android.widget.TextView tabTitleTextView = (android.widget.TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
                tabTitleTextView.setAllCaps(false);
                tabTitleTextView.setGravity(Gravity.CENTER);

                if (i != currentTab) {
                    tabTitleTextView.setTextColor(getResources().getColor(R.color.black));
                } else {
                    tabTitleTextView.setTextColor(getResources().getColor(R.color.white));
                }

                if (prefs.getBoolean("fontsizeBig", false)) {
                    mActivity.increaseTextsize(tabTitleTextView);
                }
            }

            // The second tab stays hidden unless SIMPLE_TRANSFER is active, until
            // moveOrderToFinished moves the first order into scanned and reveals it.
            if (scanType != ScanType.SIMPLE_TRANSFER) {
                tabWidget.getChildAt(1).setVisibility(View.GONE);
            }
            // Setup listviews
            if (scanType == ScanType.LOAD || scanType == ScanType.UNLOAD || scanType == ScanType.OFFER_TANSFER || scanType == ScanType.ACCEPT_TANSFER) {
                // Runs before the adapters are set, so packages scanned in an earlier session
                // count and fully scanned orders already sit in the scanned list.
                initScannedBarcodes();
                unscannedList.setAdapter(new OrderListAdapter(unscanned));
                scannedList.setAdapter(new OrderListAdapter(scanned));

                btnSubmitScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Submit rules for list modes: nothing scanned shows an error. LOAD or
                        // UNLOAD with every order done submits directly, and so does a transfer
                        // once every listed barcode is scanned. Everything else asks for
                        // confirmation first.
                        if (scannedBarcodes.isEmpty()) {
                            showError(R.string.error_nothing_scanned);
                        } else {
                            if (unscanned.isEmpty() && (scanType == ScanType.LOAD || scanType == ScanType.UNLOAD)) {
                                doLoadingSubmit();
                            } else if (scanType == ScanType.OFFER_TANSFER || scanType == ScanType.ACCEPT_TANSFER) {
                                if (isTransferScanComplete()) {
                                    doTransferSubmit();
                                } else {
                                    confirmSubmit();
                                }
                            } else {
                                confirmSubmit();
                            }
                        }
                    }
                });
            } else if (scanType == ScanType.OPEN_DELIVERY || scanType == ScanType.OPEN_PICKUP) {
                // No marked deliveries were passed in, so every open delivery is grouped by
                // address for the user to choose one. Two deliveries with the same street, house,
                // town and zip land in one group and become one radio button.
                if (unscanned.isEmpty()) {
                    deliveryGroups = new SparseArray<ArrayList<Delivery>>();
                    for (Delivery delivery : openDeliveries) {
                        String combinedAdr = delivery.getStrasse() + delivery.getHaus() + delivery.getOrt() + delivery.getPlz();
                        int combinedAdrHash = combinedAdr.hashCode();
                        ArrayList<Delivery> addressDeliveries = new ArrayList<Delivery>();
                        if (deliveryGroups.get(combinedAdrHash, null) != null) {
                            addressDeliveries = deliveryGroups.get(combinedAdrHash);
                        }
                        addressDeliveries.add(delivery);
                        deliveryGroups.put(combinedAdrHash, addressDeliveries);
                    }
                    if (deliveryGroups.size() > 0) {
                        preScanDialog.setVisibility(View.VISIBLE);
                        LinearLayout scanAddressDialog = (LinearLayout) view.findViewById(R.id.scanAddressDialog);
                        scanAddressDialog.setVisibility(View.VISIBLE);
                        btnToggleScan.setVisibility(View.GONE);
                        btnToggleManualScan.setVisibility(View.GONE);

                        for (int i=0; i<deliveryGroups.size(); i++) {
                            List<Delivery> consolidadedDeliveries = deliveryGroups.valueAt(i);
                            if (consolidadedDeliveries.isEmpty()) {
                                continue;
                            }
                            RadioButton rb = new RadioButton(mActivity);
                            rb.setPadding(0, 10, 0, 0);
                            rb.setText(getAddressChoiceText(consolidadedDeliveries.get(0)));

                            radioGroupScanAddress.addView(rb);
                        }
                    }
                }

                // Runs after any address grouping, so with no marked deliveries it finds an empty
                // unscanned list; the chosen group's orders are added later by the pre-scan
                // submit.
                initScannedBarcodes();
                unscannedList.setAdapter(new OrderListAdapter(unscanned));
                scannedList.setAdapter(new OrderListAdapter(scanned));

                btnSubmitScan.setText(R.string.set_status);
                btnSubmitScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Open-stop submit: an error when nothing is scanned, the open status
                        // screen when every order is done, and otherwise a confirmation before
                        // that screen.
                        if (scannedBarcodes.isEmpty()) {
                            showError(R.string.error_nothing_scanned);
                        } else if (unscanned.isEmpty()) {
                            openSetOpenStatusFragment();
                        } else {
                            confirmSubmit();
                        }
                    }
                });
            } else if (scanType == ScanType.PICKUP || scanType == ScanType.DELIVERY || scanType == ScanType.PICKUP_OR_DELIVERY) {
                // Single-order modes need the order in the arguments. Without it the fragment
                // closes and returns no view.
                order = (Order) args.getSerializable("order");
                if (order == null) {
                    Log.d("mec/scan", "No order given.");
                    closeFragment();
                    return null;
                }
                // With no stop given, the address choice appears in the same pre-scan dialog as
                // any type choice. Choices whose type2 is 2 are disabled for PICKUP and those
                // whose type2 is 1 for DELIVERY.
                address = (Delivery) args.getSerializable("address");
                if (address == null) {
                    populateAddress();

                    preScanDialog.setVisibility(View.VISIBLE);
                    LinearLayout scanAddressDialog = (LinearLayout) view.findViewById(R.id.scanAddressDialog);
                    scanAddressDialog.setVisibility(View.VISIBLE);
                    btnToggleScan.setVisibility(View.GONE);
                    btnToggleManualScan.setVisibility(View.GONE);

                    for (Delivery delivery : adrForView) {
                        RadioButton rb = new RadioButton(mActivity);
                        rb.setPadding(0, 10, 0, 0);
                        rb.setText(getDeliveryChoiceText(delivery));
                        if ((scanType == ScanType.PICKUP && delivery.getType2() == 2) || (scanType == ScanType.DELIVERY && delivery.getType2() == 1)) {
                            rb.setEnabled(false);
                        }
                        radioGroupScanAddress.addView(rb);
                    }
                }
                // The single-order screen lists that order's packages; no adapter is set on
                // scannedList here, which is why refreshViewData checks it for null.
                unscannedList.setAdapter(new OrderPksListAdapter());

                btnSubmitScan.setText(R.string.set_status);
                btnSubmitScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Counts the packages with status 1 for the current direction; status 2
                        // does not count. With three packages and two scanned, pksDone is 2, so
                        // the user is asked to confirm before the status screen opens.
                        int pksDone = 0;
                        for (Pks pks : order.getPks()) {
                            if ((scanType == ScanType.PICKUP && pks.getPuScanStatus() == 1) || (scanType == ScanType.DELIVERY && pks.getDlScanStatus() == 1)) {
                                pksDone++;
                            }
                        }

                        if (pksDone == 0) {
                            showError(R.string.error_nothing_scanned);
                        } else if (pksDone < order.getPks().size()) {
                            confirmSubmit();
                        } else {
                            openSetStatusFragment();
                        }
                    }
                });
            } else if (scanType == ScanType.SELF_DISPO) {
                // SELF_DISPO lists stay empty until the pre-scan dialog adds the server's orders,
                // so initScannedBarcodes is not run for this mode.
                unscannedList.setAdapter(new OrderListAdapter(unscanned));
                scannedList.setAdapter(new OrderListAdapter(scanned));

                btnSubmitScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (scannedBarcodes.isEmpty()) {
                            showError(R.string.error_nothing_scanned);
                        } else if (unscanned.isEmpty()) {
                            doSelfDispoSubmit();
                        } else {
                            confirmSubmit();
                        }
                    }
                });
            } else if (scanType == ScanType.SIMPLE_TRANSFER) {
                unscannedList.setAdapter(new OrderListAdapter(unscanned));
                scannedList.setAdapter(new OrderListAdapter(scanned));

                btnSubmitScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Orders moved by hand count as content just like scanned barcodes, so a
                        // transfer made only with arrow buttons can still be submitted.
                        if (scannedBarcodes.isEmpty() && manuelTransferOrders.isEmpty()) {
                            showError(R.string.error_nothing_scanned);
                        } else if (unscanned.isEmpty()) {
                            doSimpleTransferSubmit();
                        } else {
                            confirmSubmit();
                        }
                    }
                });
            }

            if (prefs.getBoolean("themeBW", false)) {
                tabWidget.setBackgroundResource(R.color.dashboard_top_background_bw);
                for (int i = 0; i< tabWidget.getChildCount(); i++) {
                    tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_bw);
                }
            }
        }

        if (prefs.getBoolean("themeBW", false)) {
            View headerWrapper = view.findViewById(R.id.headerWrapper);
            headerWrapper.setBackgroundResource(R.color.black);
            headline.setBackgroundResource(R.color.black);
            headline.setTextColor(getResources().getColor(R.color.white));
            btnManualScan.setBackgroundResource(R.drawable.btn_gray);
            btnSubmitScan.setBackgroundResource(R.drawable.btn_gray);
            btnToggleScan.setBackgroundResource(R.drawable.btn_gray);
            btnCancel.setBackgroundResource(R.drawable.btn_white);
            btnSubmitPreScanDialog.setBackgroundResource(R.drawable.btn_gray);
        }

        if (prefs.getBoolean("fontsizeBig", false)) {
            android.widget.TextView t;
            Button b;
            for (Iterator<android.widget.TextView> t_iterator = textViews.iterator(); t_iterator.hasNext(); ) {
                t = t_iterator.next();
                mActivity.increaseTextsize(t);
            }
            for (Iterator<Button> b_iterator = buttons.iterator(); b_iterator.hasNext(); ) {
                b = b_iterator.next();
                mActivity.increaseTextsize(b, new int[0]);
            }
        }

        // Kamerascan aktivieren
        if (prefs.getBoolean("instantScan", false)) {
            // The camera opens only when no hardware reader object has been created, so devices
            // using EMDKWrapper or an AIDC reader keep the camera closed.
            if (barcodeReader == null && emdkWrapper == null) {
                openCameraScan();
            }

            // Continuous mode lets the camera resume after each read; SEARCH is left out because a
            // match there leaves the screen.
            if (scanType != ScanType.SEARCH) {
                startContinuousScan();
            }
        }

        return view;
    }

    /**
     * Scanner reads, which carry a format, are matched against every carrier's formatted form of
     * the barcode, while typed input is looked up as it is. A hit opens the list tab, the order's
     * detail view and a new scan screen of type PICKUP_OR_DELIVERY with the found barcode waiting
     * in searched_barcode.
     */
    private void doSearchScan(String barcodeData, BarcodeFormat barcodeFormat) {
        Pks pk = null;
        if (barcodeFormat != null) {
            // Es wird nach allen möglichen Vendor Codes gesucht, bei denen das Format mit dem erkannten übereinstimmt
            pk = findPkWithBarcode(barcodeData, barcodeFormat);
        } else {
            pk = db.getPkByBarcode(barcodeData);
        }

        if (pk != null) {
            // Paket vorhanden
            playSuccessSound();

            Order order = db.getOrderByOrder(pk.getOrder());

            Bundle args = new Bundle();
            args.putString("uuid", order.getUuid());
            args.putInt("mode", 5);
            DetailFragment detailFragment = new DetailFragment();
            detailFragment.setArguments(args);

            ScanFragment scanFr = new ScanFragment();
            Bundle scan_args = new Bundle();
            scan_args.putSerializable("order", order);
            scan_args.putString("searched_barcode", pk.getSubPodExt());
            scan_args.putSerializable("scanType", ScanType.PICKUP_OR_DELIVERY);
            scanFr.setArguments(scan_args);

            // This search screen is closed through the closeFragment flag before the new fragments
            // are pushed, so it goes away without the cancel dialog.
            closeFragment();
            mActivity.openListTabAction();
            mActivity.pushFragments(detailFragment, false, true);
            mActivity.pushFragments(scanFr, true, true);
        } else {
            // Kein Paket vorhanden
            String message = String.format(getResources().getString(R.string.error_scan_unknown_barcode), barcodeData);
            showError(message);
        }
    }

    /**
     * The raw read or typed text becomes the name2_filter of a new ListFragment; the barcode
     * format is not used.
     */
    private void doSearchAddressScan(String barcodeData, BarcodeFormat format) {
        playSuccessSound();

        Bundle args = new Bundle();
        args.putString("name2_filter", barcodeData);
        ListFragment listFragment = new ListFragment();
        listFragment.setArguments(args);

        mActivity.pushFragments(listFragment, false, true);
    }

    /**
     * Collects each distinct oovcarrier value from all stored orders in the order they first
     * appear, formats the read for each one through BarcodeHelper.format and returns the first
     * package that the database finds. It returns null when no order exists or no form matches.
     */
    private Pks findPkWithBarcode(String barcodeData, BarcodeFormat format) {
        Pks result = null;
        List<Order> allOrders = db.getAllOrders();
        List<Integer> uniqueVendorCodes = new ArrayList<Integer>();
        for (Order order : allOrders) {
            int vc = order.getOovcarrier();
            if (uniqueVendorCodes.contains(vc) == false) {
                uniqueVendorCodes.add(vc);
            }
        }

        for (int vc : uniqueVendorCodes) {
            String repBarcode = BarcodeHelper.format(barcodeData, format, vc);
            result = db.getPkByBarcode(repBarcode);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    /**
     * Single-order types (PICKUP, DELIVERY) go to doOrderScan, and list types go to
     * doMultiOrderScan; PICKUP_OR_DELIVERY first needs its type from the dialog. A null format
     * means input that is used as typed. A scanner format means the raw read still has to be
     * matched through the carrier-specific forms.
     */
    public void doScan(String barcodeData, BarcodeFormat barcodeFormat) {
        // After the dialog has set scanType to PICKUP or DELIVERY, reads reach doOrderScan through
        // the first else-if below; every list mode goes to doMultiOrderScan.
        Log.d("mec/scan", "Scan: " + scanType + " | " + barcodeData + " | " + barcodeFormat);
        if (scanType == ScanType.SEARCH) {
            doSearchScan(barcodeData, barcodeFormat);
        } else if (scanType == ScanType.ADDRESS) {
            doSearchAddressScan(barcodeData, barcodeFormat);
        } else if (scanType == ScanType.PICKUP_OR_DELIVERY) {
            // Until the dialog resolves the type, a read has no status to record.
            showError(R.string.error_pre_scan_type);
        } else if (scanType != ScanType.LOAD && scanType != ScanType.UNLOAD &&
                scanType != ScanType.OPEN_PICKUP && scanType != ScanType.OPEN_DELIVERY &&
                scanType != ScanType.OFFER_TANSFER && scanType != ScanType.ACCEPT_TANSFER &&
                scanType != ScanType.SELF_DISPO && scanType != ScanType.SIMPLE_TRANSFER) {
            doOrderScan(barcodeData, barcodeFormat);
        } else {
            doMultiOrderScan(barcodeData, barcodeFormat);
        }
    }

    private void doOrderScan(String barcodeData, BarcodeFormat format) {
        doOrderScan(barcodeData, format, false);
    }

    /**
     * Handles four cases: a match in this order records the scan, unless it is a duplicate; a
     * barcode known on another order on the device is reported as the wrong order; a new barcode
     * goes to the first package of this order without one; and if every package already has a
     * barcode, the read is rejected as unknown.
     */
    private void doOrderScan(String barcodeData, BarcodeFormat barcodeFormat, boolean barcodeAdded) {
        Pks pk;
        if (barcodeFormat == null) {
            pk = order.getPkWithBarcode(barcodeData);
        } else {
            pk = order.getPkByRawBarcode(barcodeData, barcodeFormat);
        }

        if (pk != null) {
            if (isPackageScanned(pk) == true) {
                showError(R.string.error_scan_duplicate);
                return;
            }
            // Passes the chosen stop so that an empty pickup or delivery address on the package is
            // filled from it; updatePk then saves and reloads the order.
            updatePackageScanStatus(pk, 1, address);

            String message = getResources().getString(R.string.scan_success);
            if (barcodeAdded) {
                message = getResources().getString(R.string.scan_barcode_added);
            }

            showMessage(String.format(message, pk.getSubPodExt()));
        } else if (isBarcodeFoundOnDevice(barcodeData, barcodeFormat)){
            showError(R.string.error_scan_wrong_order);
        } else {
            // Kein entsprechender Barcode abgespeichert.
            // Erstes Paket ohne Barcode herausfinden und Barcode speichern.
            List<Pks> openPks = getPkWithoutBarcode();
            // Scanner reads are stored in this order's carrier format and typed input is stored as
            // it was typed, so later lookups compare like with like.
            String target = barcodeFormat == null ? barcodeData : BarcodeHelper.format(barcodeData, barcodeFormat, order.getOovcarrier());
            if (openPks.isEmpty()) {
                String message = String.format(getResources().getString(R.string.error_scan_unknown_barcode), target);
                showError(message);
                // With no free package left, the formatted barcode is placed in the manual field
                // so the user can correct and resend it.
                txtBarcodeEdit.setText(target);
            } else {
                Pks openPk = openPks.get(0);
                openPk.setSubPodExt(target);
                openPk.setScanSubPodExt(1);
                updatePk(openPk);

                // A package whose barcode came from a scan is flagged with scanSubPodExt 1 and
                // gets status 102. That flag later shows the edit button and hides the delete
                // button in the package list.
                PkStatusWriter.writeStatus102(mActivity, openPk);

                Log.d("mec/test", "Pack erfasst " + openPk.getSubkey() + " | " + (order.getOovpodextern() != null && !order.getOovpodextern().isEmpty() ? "N" : "Y"));
                // The first package (subkey 1) also gives the order its external barcode when the
                // order has none yet; the order is then saved for sync and gets status 101.
                if (openPk.getSubkey() == 1 && (order.getOovpodextern() == null || order.getOovpodextern().isEmpty())) {
                    order.setOovpodextern(target);
                    order.setSync(1);
                    db.updateOnlyOrder(order);

                    PkStatusWriter.writeStatus101(mActivity, order);
                }

                // Runs the lookup again with barcodeAdded set, after updatePk has reloaded the
                // order, so that the package now holding the barcode is marked scanned and the
                // message says a barcode was added.
                doOrderScan(barcodeData, barcodeFormat, true);
            }
        }
    }

    /**
     * Finds the order among unscanned, then scanned, and then the package inside it, marks it with
     * status 1, records its barcode and moves the order once every package counts as scanned. A
     * null read is ignored.
     */
    private void doMultiOrderScan(String barcodeData, BarcodeFormat barcodeFormat) {
        if (barcodeData != null) {
            Order order;
            // The field is cleared here and filled again with the read on failure, so an unknown
            // barcode stays available for correction.
            txtBarcodeEdit.setText("");

            if (barcodeFormat == null) {
                order = getOrderByBarcode(barcodeData);
            } else {
                order = getOrderByRawBarcode(barcodeData, barcodeFormat);
            }

            if (order != null) {
                Pks pk;
                if (barcodeFormat == null) {
                    pk = order.getPkWithBarcode(barcodeData);
                } else {
                    pk = order.getPkByRawBarcode(barcodeData, barcodeFormat);
                }

                if (isPackageScanned(pk) == true) {
                    showError(R.string.error_scan_duplicate);
                    return;
                }
                updatePackageScanStatus(pk, 1);
                // For the transfer modes and SIMPLE_TRANSFER, updatePackageScanStatus changes no
                // status, so this entry is what makes the package count as scanned. It must come
                // after the duplicate check and before orderFullyScanned.
                scannedBarcodes.add(pk.getSubPodExt());
                if (orderFullyScanned(order)) {
                    moveOrderToFinished(order);
                }

                ((OrderListAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
                ((OrderListAdapter)scannedList.getAdapter()).notifyDataSetChanged();

                String message = getResources().getString(R.string.scan_success);
                if (scanType == ScanType.LOAD || scanType == ScanType.UNLOAD) {
                    message = getResources().getString(R.string.scan_load_success);
                }
                showMessage(String.format(message, pk.getSubPodExt()));
            } else {
                String message = String.format(getResources().getString(R.string.error_scan_unknown_barcode), barcodeData);
                showError(message);
                txtBarcodeEdit.setText(barcodeData);
            }
        }
    }

    // Return the first order of this scan (unscanned, then scanned) with a pk for the barcode, else null
    private Order getOrderByBarcode(String barcodeData) {
        for (Order order : unscanned) {
            if (order.getPkWithBarcode(barcodeData) != null) {
                return order;
            }
        }
        for (Order order : scanned) {
            if (order.getPkWithBarcode(barcodeData) != null) {
                return order;
            }
        }
        return null;
    }

    // Same as getOrderByBarcode, matching the raw barcode in the given format
    private Order getOrderByRawBarcode(String barcodeData, BarcodeFormat barcodeFormat) {
        for (Order order : unscanned) {
            if (order.getPkByRawBarcode(barcodeData, barcodeFormat) != null) {
                return order;
            }
        }
        for (Order order : scanned) {
            if (order.getPkByRawBarcode(barcodeData, barcodeFormat) != null) {
                return order;
            }
        }
        return null;
    }

    /**
     * Saves every fully scanned order, plus each unscanned order with at least one scanned
     * package. It then asks the order list to reload, triggers a manual sync and closes. With
     * nothing scanned it only closes.
     */
    private void doLoadingSubmit() {
        if (scannedBarcodes.isEmpty()) {
            closeFragment();
        } else {
            for(Order scannedOrder : scanned) {
                saveLoadingStatus(scannedOrder);
            }
            for(Order unscannedOrder : unscanned) {
                if (orderHasScannedPk(unscannedOrder) == false) {
                    continue;
                }
                saveLoadingStatus(unscannedOrder);
            }

            Intent intentDone = new Intent(OrderService.LIST_RELOAD);
            getActivity().getApplicationContext().sendBroadcast(intentDone);

            Intent intentSync = new Intent(OrderService.SYNC_MANUAL);
            getActivity().getApplicationContext().sendBroadcast(intentSync);

            closeFragment();
        }
    }

    /**
     * Writes the History rows for the server-supplied orders, then broadcasts reload and sync and
     * closes; with nothing scanned it only closes.
     */
    private void doSelfDispoSubmit() {
        if (scannedBarcodes.isEmpty()) {
            closeFragment();
        } else {
            saveSelfDispoStatus();

            Intent intentDone = new Intent(OrderService.LIST_RELOAD);
            getActivity().getApplicationContext().sendBroadcast(intentDone);

            Intent intentSync = new Intent(OrderService.SYNC_MANUAL);
            getActivity().getApplicationContext().sendBroadcast(intentSync);

            closeFragment();
        }
    }

    /**
     * Same flow as doSelfDispoSubmit, except that orders moved by hand also count as content.
     */
    private void doSimpleTransferSubmit() {
        if (scannedBarcodes.isEmpty() && manuelTransferOrders.isEmpty()) {
            closeFragment();
        } else {
            saveSimpleTransferStatus();

            Intent intentDone = new Intent(OrderService.LIST_RELOAD);
            getActivity().getApplicationContext().sendBroadcast(intentDone);

            Intent intentSync = new Intent(OrderService.SYNC_MANUAL);
            getActivity().getApplicationContext().sendBroadcast(intentSync);

            closeFragment();
        }
    }

    /**
     * One History object is filled with the shared fields and then updated with each order and
     * barcode before every addHistory call. Orders with barcodes get one row per scanned package;
     * orders without barcodes get one row for the whole order.
     */
    private void doTransferSubmit() {
        History h = new History();
        h.setCurierTime("-1");

        // Aktuelle Zeit und Datum speichern
        DateTime dt = new DateTime();
        h.setTstamp(dt);
        h.setLongitude("");
        h.setLatitude("");
        h.setUuid("");
        h.setScanned(1);

        // Standort auslesen und speichern
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());
        // When geo_status is on but no location is available, both geo_status and geo_tracking are
        // switched off in the preferences, and the row keeps empty coordinates.
        if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
            h.setLongitude(String.valueOf(gps.getLongitude()));
            h.setLatitude(String.valueOf(gps.getLatitude()));
        } else if (prefs.getBoolean("geo_status", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("geo_status", false);
            edit.putBoolean("geo_tracking", false);
            edit.commit();
        }

        // History für den Sync markieren
        h.setSync(1);
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date today = new Date();
        h.setBoteZeit(format.format(today));
        h.setDeliveryName("");
        h.setSigning("");

        if(scanType == ScanType.OFFER_TANSFER) {
            h.setCode("50");
            h.setText("Übergabe Angebot an Kurier " + transferBote);
        } else if(scanType == ScanType.ACCEPT_TANSFER) {
            h.setCode("51");
            h.setText("Übergabe angenommen");
        }

        // Example: one order with two of three packages scanned and one barcode-less order with
        // four packages give foundPackages 6 and affectedOrders 2.
        int foundPackages = 0;
        int affectedOrders = 0;
        for (Order order : transferOrders) {
            h.setOrder(order.getOovorder());
            boolean orderTransfered = false;

            if (orderHasBarcodes(order)) {
                for (Pks pk : order.getPks()) {
                    if (isPackageScanned(pk)) {
                        foundPackages++;
                        h.setPodext(pk.getSubPodExt());
                        h.setScanned(1);
                        db.addHistory(h);
                        orderTransfered = true;
                    }
                }
            } else {
                // The entry is for the whole order, so no package barcode of an earlier order
                // stays on it.
                h.setPodext(null);
                db.addHistory(h);
                foundPackages += order.getPks().size();
                orderTransfered = true;
            }

            // Only orders that produced a row change state: an offer sets transferStatus to 1, an
            // acceptance clears transferOffer, and both are saved with the sync flag.
            if (orderTransfered) {
                if(scanType == ScanType.OFFER_TANSFER) {
                    order.setTransferStatus(1);
                } else if(scanType == ScanType.ACCEPT_TANSFER) {
                    order.setTransferOffer(0);
                }

                order.setSync(1);
                db.updateOnlyOrder(order);

                affectedOrders++;
            }
        }

        Intent intentDone = new Intent(OrderService.LIST_RELOAD);
        getActivity().getApplicationContext().sendBroadcast(intentDone);

        Intent intentSync = new Intent(OrderService.SYNC_MANUAL);
        getActivity().getApplicationContext().sendBroadcast(intentSync);

        // The screen closes before the summary dialog is built; the dialog uses the activity, so
        // it shows after the fragment has gone.
        closeFragment();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Builds the package count text first and passes it into the order-count plural. Each
        // plural is chosen by its own number, for example "2 orders" combined with "6 packages".
        String foundCount = getResources().getQuantityString(R.plurals.transfer_message_packages, foundPackages, foundPackages);
        String message = getResources().getQuantityString(R.plurals.transfer_offer_accept_message, affectedOrders, affectedOrders, foundCount);

        builder.setTitle(R.string.transfer_offer_accept);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * True when every barcode of every still unscanned order is in scannedBarcodes; packages with
     * an empty barcode are skipped. An empty unscanned list also gives true.
     */
    private boolean isTransferScanComplete() {
        for (Order order : unscanned) {
            for (Pks pk : order.getPks()) {
                String podext = pk.getSubPodExt();
                if (podext.isEmpty() == false) {
                    if (scannedBarcodes.contains(podext) == false) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * LOAD fills the pickup status fields and UNLOAD the delivery fields, each with its code, text
     * and time. Every package scanned in this session gets one History row and is then set to
     * status 2, so later sessions show it light blue and it no longer counts as freshly scanned.
     */
    private void saveLoadingStatus(Order transfer) {
        History h = new History();
        h.setOrder(transfer.getOovorder());

        h.setCurierTime("-1");
        DateTime dt = new DateTime();
        h.setTstamp(dt);
        h.setLongitude("");
        h.setLatitude("");
        h.setScanned(1);

        // The time fields take the current HH:mm and the current DateTime on the order, for pickup
        // or delivery depending on the mode.
        if(scanType == ScanType.LOAD) {
            h.setType(1);
            h.setRank(0);
            h.setUuid( transfer.getOovpuuuid() );
            h.setCode("25");
            transfer.setOovpustatus( 25 );
            h.setText("beladen");
            transfer.setOovpustatustime(new SimpleDateFormat("HH:mm").format(new Date()));
            transfer.setOovpustatusdatetime( new DateTime() );
        } else if (scanType == ScanType.UNLOAD) {
            h.setType(2);
            h.setRank(0);
            h.setUuid( transfer.getOovdluuid() );
            h.setCode("92");
            transfer.setOovdlstatus( 92 );
            h.setText("entladen");
            transfer.setOovdlstatustime(new SimpleDateFormat("HH:mm").format(new Date()));
            transfer.setOovdlstatusdatetime( new DateTime() );
        }

        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());

        if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
            h.setLongitude( String.valueOf( gps.getLongitude() ) );
            h.setLatitude( String.valueOf( gps.getLatitude() ) );

        } else if (prefs.getBoolean("geo_status", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("geo_status", false);
            edit.putBoolean("geo_tracking", false);
            edit.commit();
        }

        // History für den Sync markieren
        h.setSync(1);
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date today = new Date();
        h.setBoteZeit(format.format(today));
        h.setDeliveryName( "" );
        h.setSigning( "" );

        for (Pks pk : transfer.getPks()) {
            String subPodExt = pk.getSubPodExt();
            if (isPackageScanned(pk) == true) {
                h.setPodext(subPodExt);
                db.addHistory(h);
                // Setting status 2 here goes through updatePk, which saves the package with its
                // sync flag.
                updatePackageScanStatus(pk, 2);
            }
        }
        // Neuen MDT Status bestimmen
        String newOrderStatus = "avenuea";

        // Alle Teilabschnitte wurde ausgeliefert
        if (transfer.allDelivered() && transfer.getOovpustatus() != 9)
        {
            // mdtStatus keeps its default unless allDelivered is true and the pickup status is not
            // 9, or allDeliveriesFailed is true.
            newOrderStatus = "deliveredc";
        }
        // Alle Teilabschnitte wurden nicht erfolgreich ausgeliefert
        else if (transfer.allDeliveriesFailed())
        {
            newOrderStatus = "failavenue";
            transfer.setMdtStatus(newOrderStatus);
            db.updateOnlyOrder(transfer);
        }

        transfer.setMdtStatus(newOrderStatus);

        transfer.setSync(1);
        db.updateOnlyOrder(transfer);
    }

    /**
     * Writes code 104 rows with an empty uuid. Fully scanned orders get a row for every package,
     * and unscanned orders only for their scanned packages. These orders came from the server and
     * are never stored by updatePk, so their scan state exists only in the Pks objects in memory.
     */
    private void saveSelfDispoStatus() {
        History h = new History();
        // Daten für History vorbereiten
        h.setCurierTime("-1");
        String uuid = "";

        // Aktuelle Zeit und Datum speichern
        DateTime dt = new DateTime();
        h.setTstamp(dt);
        h.setLongitude("");
        h.setLatitude("");
        h.setScanned(1);
        h.setType(1);
        h.setRank(0);
        h.setUuid(uuid);
        h.setCode("104");
        h.setText("abgeholt (Auftrag disponiert)");

        // Standort auslesen und speichern
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());
        if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
            h.setLongitude(String.valueOf(gps.getLongitude()));
            h.setLatitude(String.valueOf(gps.getLatitude()));

        } else if (prefs.getBoolean("geo_status", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("geo_status", false);
            edit.putBoolean("geo_tracking", false);
            edit.commit();
        }

        // History für den Sync markieren
        h.setSync(1);
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date today = new Date();
        h.setBoteZeit(format.format(today));
        h.setDeliveryName("");
        h.setSigning("");

        for (Order scannedOrder : scanned) {
            h.setOrder(scannedOrder.getOovorder());
            for (Pks pk : scannedOrder.getPks()) {
                h.setPodext(pk.getSubPodExt());
                db.addHistory(h);
            }
        }

        for(Order unscannedOrder : unscanned) {
            if (orderHasScannedPk(unscannedOrder) == false) {
                continue;
            }

            h.setOrder(unscannedOrder.getOovorder());
            for (Pks pk : unscannedOrder.getPks()) {
                if (isPackageScanned(pk) == true) {
                    h.setPodext(pk.getSubPodExt());
                    db.addHistory(h);
                }
            }
        }
    }

    /**
     * Writes code 53 rows. Orders moved by hand get a single "Auftrag übernommen" row with the
     * order number as podext and scanned 0; scanned orders get one "Packstück übernommen" row per
     * package.
     */
    private void saveSimpleTransferStatus() {
        History h = new History();

        h.setCurierTime("-1");
        String uuid = "";

        // Aktuelle Zeit und Datum speichern
        DateTime dt = new DateTime();
        h.setTstamp(dt);
        h.setLongitude("");
        h.setLatitude("");
        h.setType(1);
        h.setRank(0);
        h.setUuid(uuid);
        h.setCode("53");

        // Standort auslesen und speichern
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());
        if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
            h.setLongitude(String.valueOf(gps.getLongitude()));
            h.setLatitude(String.valueOf(gps.getLatitude()));

        } else if (prefs.getBoolean("geo_status", false)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("geo_status", false);
            edit.putBoolean("geo_tracking", false);
            edit.commit();
        }

        // History für den Sync markieren
        h.setSync(1);
        String pattern = "yyyy-MM-dd HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date today = new Date();
        h.setBoteZeit(format.format(today));
        h.setDeliveryName("");
        h.setSigning("");

        for (Order dispo : scanned) {
            h.setOrder(dispo.getOovorder());
            if (manuelTransferOrders.contains(dispo)) {
                h.setText("Auftrag übernommen");
                h.setPodext(dispo.getOovorder());
                h.setScanned(0);
                db.addHistory(h);
            } else {
                for (Pks pk : dispo.getPks()) {
                    h.setText("Packstück übernommen");
                    h.setPodext(pk.getSubPodExt());
                    h.setScanned(1);
                    db.addHistory(h);
                }
            }
        }
        // The loop above may leave scanned at 0 and the order-level text on h, so both are reset
        // before the rows for partly scanned orders are written.
        h.setScanned(1);
        h.setText("Packstück übernommen");
        for(Order dispo : unscanned) {
            if (orderHasScannedPk(dispo) == false) {
                continue;
            }

            h.setOrder(dispo.getOovorder());
            for (Pks pk : dispo.getPks()) {
                if (isPackageScanned(pk) == true) {
                    h.setPodext(pk.getSubPodExt());
                    db.addHistory(h);
                }
            }
        }
    }

    /**
     * Sends typed input through doScan with a null format, which marks it as typed. In most modes
     * findBarcodes first looks for known package barcodes in the text: no match sends the text
     * unchanged, one match sends that barcode, and several matches open a choice dialog.
     */
    private View.OnClickListener manualScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.clearFocusAndKeyboard();

            String barcodeData = txtBarcodeEdit.getText().toString();
            hideError();
            if (barcodeData.length() > 0) {
                List<String> barcodes;
                // These modes skip matching: SELF_DISPO and SIMPLE_TRANSFER orders come from the
                // server, and ADDRESS searches by name.
                if (scanType == ScanType.SELF_DISPO || scanType == ScanType.SIMPLE_TRANSFER || scanType == ScanType.ADDRESS) {
                    barcodes = new ArrayList<String>();
                } else {
                    barcodes = findBarcodes(barcodeData);
                }
                if (barcodes.size() == 0) {
                    doScan(barcodeData, null);
                } else if (barcodes.size() == 1) {
                    doScan(barcodes.get(0), null);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.scan_dialog_barcode_select_title);
                    final CharSequence[] choices = barcodes.toArray(new CharSequence[barcodes.size()]);
                    builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The choice dialog dismisses itself before scanning, so a result
                            // overlay is not stacked on top of it.
                            doScan(choices[which].toString(), null);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                }
            } else {
                showError(R.string.error_manual_scan_empty);
            }
        }
    };

    private View.OnClickListener toggleScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (cameraScanOpen) {
                closeCameraScan();
            } else {
                openCameraScan();
            }
        }
    };

    private View.OnClickListener toggleManualScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (manualScanOpen) {
                closeManualScan();
            } else {
                openManualScan();
            }
        }
    };

    private View.OnClickListener toggleContinuousScanListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (continuousScanActive) {
                stopContinuousScan();
            } else {
                startContinuousScan();
            }
        }
    };

    /**
     * The torch is switched on the camera view itself; turning it off goes through stopFlashlight.
     */
    private View.OnClickListener toggleFlashlightListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flashlightActive) {
                stopFlashlight();
            } else {
                barcodeScannerView.setTorchOn();
                flashlightActive = true;
                btnToggleFlashlight.setBackgroundResource(R.drawable.btn_rounded_white);
            }
        }
    };

    /**
     * Hides the old errors, then handles the dialog for each mode: it resolves a pickup or
     * delivery type, fetches self-dispo or transfer orders from the server, or picks the address
     * group or single stop. On success it scans any waiting searched barcode and hides the dialog.
     * Every validation failure shows its error and returns with the dialog still open.
     */
    private View.OnClickListener submitPreScanDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            preScanTypenDialogError.setVisibility(View.GONE);
            preScanAddressDialogError.setVisibility(View.GONE);
            preScanClientDialogError.setVisibility(View.GONE);

            // Once scanType is resolved to PICKUP or DELIVERY, the same click goes on to the
            // address check below, because neither type matches the server branches.
            if (scanType == ScanType.PICKUP_OR_DELIVERY) {
                switch (radioGroupScanType.getCheckedRadioButtonId()) {
                    case R.id.radioButtonPickup:
                        scanType = ScanType.PICKUP;
                        headline.setText(R.string.pickup_scan);
                        break;
                    case R.id.radioButtonDelivery:
                        scanType = ScanType.DELIVERY;
                        headline.setText(R.string.delivery_scan);
                        break;
                    default:
                        preScanTypenDialogError.setVisibility(View.VISIBLE);
                        return;
                }
            }

            if (scanType == ScanType.SELF_DISPO) {
                try {
                    AccountManager am = AccountManager.get(mActivity.getBaseContext());
                    Account acc = AccountsHelper.getAccount(mActivity.getBaseContext());
                    if (acc == null) {
                        preScanClientDialogError.setText("Fehler beim lesen des Accounts.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The account's username user data is sent as the company value for the server
                    // requests.
                    String firma = am.getUserData(acc, "username");

                    MecServerAccessor accessor = new MecServerAccessor(mActivity);

                    String selectedDate = scanClientDialogDateText.getText().toString();
                    String selectedClient = scanClientDialogClientText.getText().toString();

                    if (selectedDate.isEmpty()) {
                        preScanClientDialogError.setText("Es muss ein Abholdatum ausgewählt werden.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    if (selectedClient.isEmpty()) {
                        preScanClientDialogError.setText("Es muss ein Kundennummer ausgewählt werden.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    final SimpleDateFormat sdfSource = new SimpleDateFormat("dd.MM.yyyy");
                    final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

                    // The date field holds dd.MM.yyyy and the server gets yyyy-MM-dd. A parse
                    // error lands in the catch below and shows its message in the dialog.
                    ServiceResponseGetPackages response = accessor.getPackagesForClient(firma, sdfDate.format(sdfSource.parse(selectedDate)), selectedClient);
                    if (response.isSuccess() == false) {
                        preScanClientDialogError.setText("Bei der Anfrage an den Server ist ein Fehler aufgetreten:\n" + response.getError());
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    if (response.getData().size() == 0) {
                        preScanClientDialogError.setText("Für die Kombination aus Datum und Kundennummer konnten leider keine Aufträge gefunden werden.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    // Each returned order number becomes an Order whose uuid is that number, with
                    // one package for each barcode in the response.
                    for (OrderPks orderPks : response.getData()) {
                        Order newOrder = new Order(orderPks.getOrderNum());
                        newOrder.setUuid(orderPks.getOrderNum());
                        for (String podext : orderPks.getPackages()) {
                            Pks p = new Pks();
                            p.setSubPodExt(podext);
                            newOrder.addPks(p);
                        }
                        unscanned.add(newOrder);
                    }
                    ((OrderListAdapter) unscannedList.getAdapter()).notifyDataSetChanged();
                } catch (Exception ex) {
                    preScanClientDialogError.setText("Bei der Anfrage an den Server ist ein Fehler aufgetreten:\n" + ex.getMessage());
                    preScanClientDialogError.setVisibility(View.VISIBLE);
                    return;
                }
            } else if (scanType == ScanType.SIMPLE_TRANSFER) {
                try {
                    AccountManager am = AccountManager.get(mActivity.getBaseContext());
                    Account acc = AccountsHelper.getAccount(mActivity.getBaseContext());
                    if (acc == null) {
                        preScanClientDialogError.setText("Fehler beim lesen des Accounts.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }
                    String firma = am.getUserData(acc, "username");

                    MecServerAccessor accessor = new MecServerAccessor(mActivity);

                    String selectedDate = scanClientDialogDateText.getText().toString();

                    if (selectedDate.isEmpty()) {
                        preScanClientDialogError.setText("Es muss ein Abholdatum ausgewählt werden.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    final SimpleDateFormat sdfSource = new SimpleDateFormat("dd.MM.yyyy");
                    final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");

                    ServiceResponse response = accessor.getPackagesForTransfer(firma, sdfDate.format(sdfSource.parse(selectedDate)));
                    if (response.finished == false) {
                        preScanClientDialogError.setText("Bei der Anfrage an den Server ist ein Fehler aufgetreten.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    if (response.getOrders().size() == 0) {
                        preScanClientDialogError.setText("Für das aktuelle Datum konnten leider keine Aufträge gefunden werden.");
                        preScanClientDialogError.setVisibility(View.VISIBLE);
                        return;
                    }

                    // The transfer orders are appended as returned. The tab counters are refreshed
                    // and the dialog hidden here; the common code below hides it again.
                    unscanned.addAll(response.getOrders());

                    ((OrderListAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
                    updateTabCounters();

                    preScanDialog.setVisibility(View.GONE);
                    btnToggleScan.setVisibility(View.VISIBLE);
                    btnToggleManualScan.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    preScanClientDialogError.setText("Bei der Anfrage an den Server ist ein Fehler aufgetreten:\n" + ex.getMessage());
                    preScanClientDialogError.setVisibility(View.VISIBLE);
                    return;
                }
            } else if (scanType == ScanType.OPEN_PICKUP || scanType == ScanType.OPEN_DELIVERY) {
                int checkedRadioButtonId = radioGroupScanAddress.getCheckedRadioButtonId();
                if (checkedRadioButtonId == -1) {
                    preScanAddressDialogError.setVisibility(View.VISIBLE);
                    return;
                } else {
                    RadioButton checkedRadioButton = ((RadioButton)(radioGroupScanAddress.findViewById(checkedRadioButtonId)));
                    int checkedAddressIndex = radioGroupScanAddress.indexOfChild(checkedRadioButton);
                    // The checked child index selects the address group. Every delivery in the
                    // group is marked, its orders are added once each, and openDeliveries becomes
                    // that group for the later status screen.
                    openDeliveries = deliveryGroups.valueAt(checkedAddressIndex);
                    for (Delivery delivery : openDeliveries) {
                        delivery.setMarked(true);
                        Order order = db.getOrderByOrder(delivery.getOrder());
                        if (unscanned.contains(order) == false) {
                            unscanned.add(order);
                        }
                    }
                    ((OrderListAdapter) unscannedList.getAdapter()).notifyDataSetChanged();
                }
            } else if (address == null) {
                int checkedRadioButtonId = radioGroupScanAddress.getCheckedRadioButtonId();
                if (checkedRadioButtonId == -1) {
                    preScanAddressDialogError.setVisibility(View.VISIBLE);
                    return;
                } else {
                    RadioButton checkedRadioButton = ((RadioButton)(radioGroupScanAddress.findViewById(checkedRadioButtonId)));
                    int checkedAddressIndex = radioGroupScanAddress.indexOfChild(checkedRadioButton);

                    // Child index and adrForView index match because the radio buttons were added
                    // in that list's order.
                    address = adrForView.get(checkedAddressIndex);
                }
            }

            // The waiting search barcode is scanned only after the type and stop are known, since
            // doOrderScan needs both.
            if (searchedBarcode.isEmpty() == false) {
                doOrderScan(searchedBarcode, null);
            }
            preScanDialog.setVisibility(View.GONE);
            btnToggleScan.setVisibility(View.VISIBLE);
            btnToggleManualScan.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs when pickup or delivery is picked. Addresses that do not fit the type are disabled, a
     * checked one that becomes disabled is unchecked, and a single remaining choice is checked
     * automatically. For example, pickup with type2 values 1, 2, 2 leaves only the first address,
     * which gets checked.
     */
    private RadioGroup.OnCheckedChangeListener onScanTypeChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (address == null) {
                List<RadioButton> enabledButtons = new ArrayList<RadioButton>();
                for (int i = 0; i < adrForView.size(); i++) {
                    RadioButton rb = (RadioButton) radioGroupScanAddress.getChildAt(i);
                    Delivery delivery = adrForView.get(i);
                    if ((checkedId == R.id.radioButtonPickup && delivery.getType2() == 2) || (checkedId == R.id.radioButtonDelivery && delivery.getType2() == 1)) {
                        if (rb.isChecked()) {
                            radioGroupScanAddress.clearCheck();
                        }
                        rb.setEnabled(false);
                    } else {
                        rb.setEnabled(true);
                        enabledButtons.add(rb);
                    }
                }

                if (enabledButtons.size() == 1) {
                    enabledButtons.get(0).setChecked(true);
                }
            }
        }
    };

    /**
     * The old title is recoloured before currentTab is overwritten, because the old index is
     * needed to find it.
     */
    TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            mActivity.clearFocusAndKeyboard();
            TabWidget widget = scanTabHost.getTabWidget();
            android.widget.TextView oldTab = (android.widget.TextView) widget.getChildAt(currentTab).findViewById(android.R.id.title);
            oldTab.setTextColor(getResources().getColor(R.color.black));

            currentTab = scanTabHost.getCurrentTab();

            android.widget.TextView currentTabTextView = (android.widget.TextView) widget.getChildAt(currentTab).findViewById(android.R.id.title);
            currentTabTextView.setTextColor(getResources().getColor(R.color.white));
        }
    };

    /**
     * Pauses the camera on each read so that one label produces one doScan. In continuous mode the
     * camera resumes after 1000 ms. Otherwise it stays paused, and the result overlay closes it
     * until the user confirms.
     */
    private BarcodeCallback onScan = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult barcodeResult) {
            barcodeScannerView.pause();

            Log.d("mec/scan", "Barcode: " + barcodeResult.getText());
            Log.d("mec/scan", "Format: " + barcodeResult.getBarcodeFormat().toString());

            hideError();
            String barcodeData = barcodeResult.getText();
            BarcodeFormat barcodeFormat = barcodeResult.getBarcodeFormat();
            doScan(barcodeData, barcodeFormat);

            if (continuousScanActive) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        barcodeScannerView.resume();
                    }
                }, 1000);
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    private void showMessage(int resId) {
        showMessage(getResources().getString(resId));
    }

    /**
     * In continuous mode a toast near the top reports success and scanning goes on. Otherwise the
     * open input is remembered in continueAction, both inputs are closed and a green overlay waits
     * for confirmation.
     */
    private void showMessage(String message) {
        playSuccessSound();

        if (continuousScanActive) {
            Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 150);
            toast.show();
        } else {
            // Schaltet die Kamera kurzzeitig aus
            if (cameraScanOpen) {
                // The flag has to be read before closeCameraScan, because that call resets it to
                // false.
                continueAction = "camera";
            }
            closeCameraScan();

            // Schaltet den manuellen Scan kurzzeitig ab
            if (manualScanOpen) {
                continueAction = "manual";
            }
            closeManualScan();

            // Zeige Meldung
            txtConfirmMessage.setText(message);
            scanConfirmWrapper.setBackgroundResource(R.color.green);
            scanConfirmWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void showError(int resId) {
        showError(getResources().getString(resId));
    }

    /**
     * Mirrors showMessage, but in continuous mode the error stays in txtErrorMessage until the
     * next read calls hideError, and otherwise the overlay is red. The error sound plays in every
     * case.
     */
    private void showError(String message) {
        playErrorSound();

        if (continuousScanActive) {
            txtErrorMessage.setText(message);
            txtErrorMessage.setVisibility(View.VISIBLE);
        } else {
            // Schaltet die Kamera kurzzeitig aus
            if (cameraScanOpen) {
                continueAction = "camera";
            }
            closeCameraScan();

            // Schaltet den manuellen Scan kurzzeitig ab
            if (manualScanOpen) {
                continueAction = "manual";
            }
            closeManualScan();

            // Zeige Meldung
            txtConfirmMessage.setText(message);
            scanConfirmWrapper.setBackgroundResource(R.color.red);
            scanConfirmWrapper.setVisibility(View.VISIBLE);
        }
    }

    private void hideError() {
        txtErrorMessage.setText("");
        txtErrorMessage.setVisibility(View.GONE);
    }

    /**
     * The flag goes up before the back press, so onBackPressed lets it through.
     */
    private void closeFragment() {
        closeFragment = true;
        mActivity.onBackPressed();
    }

    /**
     * Only SELF_DISPO, the two transfer modes and SIMPLE_TRANSFER can block a back press, and only
     * while they hold scans, or moved orders for SIMPLE_TRANSFER; every other mode is closable.
     */
    private boolean isFragmentClosable() {
        boolean clearScanResults = true;
        switch (scanType) {
            case SELF_DISPO:
            case OFFER_TANSFER:
            case ACCEPT_TANSFER:
                clearScanResults = scannedBarcodes.isEmpty();
                break;
            case SIMPLE_TRANSFER:
                clearScanResults = scannedBarcodes.isEmpty() && manuelTransferOrders.isEmpty();
                break;
            default:
                break;
        }

        return clearScanResults;
    }

    /**
     * From Android 6 on, a missing camera permission is requested through the
     * REQUEST_PERMISSION broadcast (PERMISSION_CAMERA_SCAN) and the camera stays closed; a later
     * call has to open it. Camera and manual entry exclude each other.
     */
    public void openCameraScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = mActivity.checkSelfPermission(Manifest.permission.CAMERA);

            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);
                intent.putExtra("permissions", new String[]{Manifest.permission.CAMERA});
                intent.putExtra("requestCode", AppConstants.PERMISSION_CAMERA_SCAN);

                mActivity.sendBroadcast(intent);
                return;
            }
        }

        // Opening the camera hides any result overlay and closes manual entry, so only one input
        // is active at a time.
        scanConfirmWrapper.setVisibility(View.GONE);

        if (manualScanOpen) {
            closeManualScan();
        }

        barcodeScannerView.resume();
        scanWrapper.setVisibility(View.VISIBLE);
        btnToggleScan.setBackgroundResource(R.drawable.btn_rounded_white);
        cameraScanOpen = true;
    }
    /**
     * Closing the camera also ends continuous mode, so onPause and the device-reader setup both
     * leave continuous scanning off.
     */
    private void closeCameraScan() {
        if (continuousScanActive) {
            stopContinuousScan();
        }


        scanWrapper.setVisibility(View.GONE);
        barcodeScannerView.pause();
        btnToggleScan.setBackgroundResource(R.drawable.btn_rounded_grey);
        cameraScanOpen = false;
    }

    /**
     * onPause releases the AIDC reader and onResume claims it again, which frees the scanner while
     * the screen is not visible.
     */
    private void deactivateCT50Scanner() {
        if (barcodeReader != null) {
            barcodeReader.release();
        }
    }

    private void activateCT50Scanner() {
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Closes the camera first, then focuses the barcode field and asks for the soft keyboard.
     */
    private void openManualScan() {
        scanConfirmWrapper.setVisibility(View.GONE);
        if (cameraScanOpen) {
            closeCameraScan();
        }

        manualScanWrapper.setVisibility(View.VISIBLE);
        manualScanOpen = true;
        btnToggleManualScan.setBackgroundResource(R.drawable.btn_rounded_white);

        txtBarcodeEdit.requestFocus();
        InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(txtBarcodeEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeManualScan() {
        manualScanWrapper.setVisibility(View.GONE);
        manualScanOpen = false;
        btnToggleManualScan.setBackgroundResource(R.drawable.btn_rounded_grey);

        mActivity.clearFocusAndKeyboard();
    }

    private void stopFlashlight() {
        barcodeScannerView.setTorchOff();

        flashlightActive = false;
        btnToggleFlashlight.setBackgroundResource(R.drawable.btn_rounded_grey);
    }

    /**
     * Continuous mode is only this flag and the button look; onScan, showMessage and showError
     * read the flag.
     */
    private void stopContinuousScan() {
        btnToggleContinuousScan.setBackgroundResource(R.drawable.btn_rounded_grey);
        continuousScanActive = false;
    }

    private void startContinuousScan() {
        btnToggleContinuousScan.setBackgroundResource(R.drawable.btn_rounded_white);
        continuousScanActive = true;
    }

    /**
     * Lists the single order's packages with position, size, weight, barcode and scan mark.
     * getView reads each package from the current order field, which refreshViewData reloads after
     * every update.
     */
    private class OrderPksListAdapter extends ArrayAdapter<Pks> {

        public OrderPksListAdapter() {
            super(getActivity(), R.layout.pks_list_row, order.getPks());
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            final Pks pk = order.getPks().get(position);
            try {
                LayoutInflater inflater = getActivityLayoutInflater();
                // Each row is inflated fresh and convertView is not reused.
                View pksRow = inflater.inflate(R.layout.pks_list_row, parent, false);

                android.widget.TextView listPksPos = (android.widget.TextView) pksRow.findViewById(R.id.listPksPos);
                android.widget.TextView listPksCode = (android.widget.TextView) pksRow.findViewById(R.id.listPksCode);
                ImageButton listPksCodeEditSet = (ImageButton) pksRow.findViewById(R.id.listPksCodeEditBtn);
                ImageButton listPksDeleteBtn = (ImageButton) pksRow.findViewById(R.id.listPksDeleteBtn);
                ImageView listPksScanned = (ImageView) pksRow.findViewById(R.id.listPksScanned);
                android.widget.TextView listPksWeight = (android.widget.TextView) pksRow.findViewById(R.id.listPksWeight);
                android.widget.TextView listPksSize = (android.widget.TextView) pksRow.findViewById(R.id.listPksSize);

                listPksPos.setText(String.valueOf(position + 1));

                // Length, width and height are rounded to whole numbers, for example "40 x 30 x
                // 20"; the weight shows a comma decimal, as in "2,5KG".
                long packSizeA = Math.round( pk.getLang() );
                long packSizeB = Math.round( pk.getBreit() );
                long packSizeC = Math.round( pk.getHoch() );
                listPksSize.setText(String.valueOf(packSizeA) + " x " + String.valueOf(packSizeB) + " x " + String.valueOf(packSizeC));

                listPksWeight.setText(String.valueOf(pk.getGewicht()).replace(".", ",") + "KG");

                String podex = pk.getSubPodExt();
                // Status 1 in the current direction shows a green mark, and status 2 a light blue
                // one. The delete button appears only for scanned packages whose barcode was not
                // assigned during scanning; those are handled by the edit button instead.
                if ((scanType == ScanType.PICKUP  && pk.getPuScanStatus() == 1) || (scanType == ScanType.DELIVERY  && pk.getDlScanStatus() == 1)) {
                    ImageViewCompat.setImageTintList(listPksScanned, ColorStateList.valueOf(getResources().getColor(R.color.green)));
                    listPksScanned.setVisibility(View.VISIBLE);

                    if (pk.getScanSubPodExt() != 1) {
                        listPksDeleteBtn.setVisibility(View.VISIBLE);
                        listPksDeleteBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updatePackageScanStatus(pk, 0);
                                updatePk(pk);
                            }
                        });
                    }
                } else if ((scanType == ScanType.PICKUP  && pk.getPuScanStatus() == 2) || (scanType == ScanType.DELIVERY  && pk.getDlScanStatus() == 2)) {
                    ImageViewCompat.setImageTintList(listPksScanned, ColorStateList.valueOf(getResources().getColor(R.color.light_blue)));
                    listPksScanned.setVisibility(View.VISIBLE);
                }

                if (podex.isEmpty()) {
                    listPksCode.setText(R.string.no_pakage_code);
                } else {
                    listPksCode.setText(podex);
                }

                // For a barcode assigned during scanning, the edit button clears the status and
                // the barcode. The next read then reaches doOrderScan's free-package path and
                // assigns the barcode again. Without a hardware reader the camera reopens for that
                // read.
                if (pk.getScanSubPodExt() == 1) {
                    listPksCodeEditSet.setVisibility(View.VISIBLE);
                    listPksCodeEditSet.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updatePackageScanStatus(pk, 0);
                            pk.setScanSubPodExt(0);
                            pk.setSubPodExt("");
                            updatePk(pk);
                            if (barcodeReader == null && emdkWrapper == null) {
                                // Kamerascan aktivieren
                                openCameraScan();
                            }
                        }
                    });
                }

                return pksRow;
            } catch (OutOfMemoryError oome) {
                return null;
            }
        }
    }

    /**
     * getCount reads the live list handed in, so notifyDataSetChanged after an order moves between
     * scanned and unscanned shows the new contents of both lists.
     */
    private class OrderListAdapter extends ArrayAdapter {
        private List<Order> orders;

        public OrderListAdapter(List<Order> values) {
            super(getActivity(), R.layout.scan_listview_item, values);
            orders = values;
        }

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
         public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;

            try {
                listItem = getActivityLayoutInflater().inflate(R.layout.scan_listview_item, parent, false);

                final Order order = orders.get(position);
                TextView txtPodExtern = (TextView) listItem.findViewById(R.id.txtPodExtern);
                TextView txtPksCountDone = (TextView) listItem.findViewById(R.id.txtPksCountDone);
                LinearLayout orderPackagsLayout = (LinearLayout) listItem.findViewById(R.id.listPks);

                // Orders in self-dispo and simple transfer are labelled by order number, and all
                // others by external shipment barcode.
                if (scanType == ScanType.SELF_DISPO) {
                    txtPodExtern.setText("Auftrag " + order.getOovorder());
                } else if (scanType == ScanType.SIMPLE_TRANSFER) {
                    txtPodExtern.setText("Auftrag " + order.getOovorder());
                    LinearLayout orderDetailWrapper = (LinearLayout) listItem.findViewById(R.id.orderDetails);
                    View orderDetailItem = getActivityLayoutInflater().inflate(R.layout.scan_listview_item_orderdetail, null, false);

                    List<ImageView> arrows = new ArrayList<ImageView>();

                    android.widget.TextView txtPuName = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtPuName);
                    txtPuName.setText(order.getOovpuname1());
                    android.widget.TextView txtPuAddress = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtPuAddress);
                    txtPuAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus() + ", " + order.getOovpuplz() + " " + order.getOovpuort());
                    android.widget.TextView txtDlName = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtDlName);
                    txtDlName.setText(order.getOovdlname1());
                    android.widget.TextView txtDlAddress = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtDlAddress);
                    txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus() + ", " + order.getOovdlplz() + " " + order.getOovdlort());

                    // An order moved by hand shows a left arrow that puts it back. An unfinished
                    // order shows a right arrow that moves it without scanning. A fully scanned
                    // order that was not moved by hand shows neither arrow.
                    if (manuelTransferOrders.contains(order)) {
                        ImageView arrowLeft = (ImageView) orderDetailItem.findViewById(R.id.btnLeft);
                        arrowLeft.setVisibility(View.VISIBLE);
                        arrowLeft.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                manuelTransferOrders.remove(order);

                                moveOrderToUnfinished(order);
                                ((OrderListAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
                                ((OrderListAdapter)scannedList.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    } else if (orderFullyScanned(order) == false) {
                        ImageView arrowRight = (ImageView) orderDetailItem.findViewById(R.id.btnRight);
                        arrowRight.setVisibility(View.VISIBLE);
                        arrowRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                manuelTransferOrders.add(order);
                                moveOrderToFinished(order);

                                ((OrderListAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
                                ((OrderListAdapter)scannedList.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    }

                    android.widget.TextView txtPuTimeFrom = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtPuTimeFrom);
                    android.widget.TextView txtPuTimeTo = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtPuTimeTo);
                    android.widget.TextView txtPuTmeHyphen = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtPuTimeHyphen);

                    android.widget.TextView txtDlTimeFrom = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtDlTimeFrom);
                    android.widget.TextView txtDlTimeTo = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtDlTimeTo);
                    android.widget.TextView txtDlTmeHyphen = (android.widget.TextView) orderDetailItem.findViewById(R.id.txtDlTimeHyphen);

                    // Pickup and delivery windows are shown as HH:mm, and "00:00" counts as unset
                    // and is hidden. The hyphen disappears only when both ends are hidden, so
                    // 08:00 with an unset end still shows "08:00 -".
                    DateTime dateTimeFrom = new DateTime(order.getOovputimev());
                    DateTime dateTimeTo = new DateTime(order.getOovputimeb());

                    String timeFrom = dateTimeFrom.toString("HH:mm");
                    String timeTo = dateTimeTo.toString("HH:mm");

                    txtPuTimeFrom.setText(timeFrom);
                    txtPuTimeTo.setText(timeTo);

                    if (timeFrom.equals("00:00")) {
                        txtPuTimeFrom.setVisibility(View.INVISIBLE);
                    }
                    if (timeTo.equals("00:00")) {
                        txtPuTimeTo.setVisibility(View.INVISIBLE);
                    }
                    if (timeFrom.equals("00:00") && timeTo.equals("00:00")) {
                        txtPuTmeHyphen.setVisibility(View.INVISIBLE);
                    }

                    dateTimeFrom = new DateTime(order.getOovdltimev());
                    dateTimeTo = new DateTime(order.getOovdltimeb());

                    timeFrom = dateTimeFrom.toString("HH:mm");
                    timeTo = dateTimeTo.toString("HH:mm");

                    txtDlTimeFrom.setText(timeFrom);
                    txtDlTimeTo.setText(timeTo);

                    if (timeFrom.equals("00:00")) {
                        txtDlTimeFrom.setVisibility(View.INVISIBLE);
                    }
                    if (timeTo.equals("00:00")) {
                        txtDlTimeTo.setVisibility(View.INVISIBLE);
                    }
                    if (timeFrom.equals("00:00") && timeTo.equals("00:00")) {
                        txtDlTmeHyphen.setVisibility(View.INVISIBLE);
                    }

                    orderDetailWrapper.addView(orderDetailItem);
                    orderDetailWrapper.setVisibility(View.VISIBLE);

                } else {
                    txtPodExtern.setText("Sendung " + order.getOovpodextern());
                }

                int pksCount = order.getPks().size();
                int pksDoneCount = 0;

                for (Pks pk : order.getPks()) {
                    // Einzelnen Pks Eintrag erstellen
                    View pksItem = getActivityLayoutInflater().inflate(R.layout.scan_listview_item_pks, null, false);
                    TextView txtPksBarcode = (TextView) pksItem.findViewById(R.id.pksBarcode);

                    if (!pk.getSubPodExt().isEmpty()) {
                        txtPksBarcode.setText(pk.getSubPodExt());
                    } else {
                        txtPksBarcode.setText(R.string.no_pakage_code);
                    }
                    if (scanType == ScanType.SIMPLE_TRANSFER) {
                        txtPksBarcode.setTypeface(txtPksBarcode.getTypeface(), Typeface.BOLD);
                    }

                    ImageView scannedIcon = (ImageView)pksItem.findViewById(R.id.pksScannedIcon);
                    ImageView removeScanIcon = (ImageView)pksItem.findViewById(R.id.pksRemoveIcon);

                    // Scanned packages are green with a remove icon. Removing first moves a fully
                    // scanned order back, because the check has to run before the status reset; it
                    // then clears status and barcode, and both lists are refreshed.
                    if (isPackageScanned(pk) == true) {
                        pksDoneCount++;

                        txtPksBarcode.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.green));
                        ImageViewCompat.setImageTintList(scannedIcon, ColorStateList.valueOf(getResources().getColor(R.color.green)));
                        scannedIcon.setVisibility(View.VISIBLE);
                        removeScanIcon.setVisibility(View.VISIBLE);
                        removeScanIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (orderFullyScanned(order)) {
                                    moveOrderToUnfinished(order);
                                }

                                updatePackageScanStatus(pk, 0);
                                scannedBarcodes.remove(pk.getSubPodExt());

                                ((OrderListAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
                                ((OrderListAdapter)scannedList.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    } else if ((scanType == ScanType.LOAD && pk.getPuScanStatus() == 2) || (scanType == ScanType.UNLOAD && pk.getDlScanStatus() == 2)) {
                        pksDoneCount++;

                        txtPksBarcode.setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.light_blue));
                        ImageViewCompat.setImageTintList(scannedIcon, ColorStateList.valueOf(getResources().getColor(R.color.light_blue)));
                        scannedIcon.setVisibility(View.VISIBLE);
                    }

                    // Pks Eintrag an Liste anhängen
                    orderPackagsLayout.addView(pksItem);
                }

                // Gesamt Paketanzahl Text schreiben
                txtPksCountDone.setText(String.valueOf(pksDoneCount) + "/" + String.valueOf(pksCount));
            } catch (Exception e) {
                // A failure while filling the row is logged, and the partly built row is still
                // returned.
                Log.d("mec/scan/error", e.getMessage());
            }

            return listItem;
        }
    }

    private boolean hasFlash() {
        return mActivity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Returns, in list order, the packages whose barcode is exactly the empty string; doOrderScan
     * fills the first one.
     */
    private List<Pks> getPkWithoutBarcode() {
        List<Pks> out = new ArrayList<Pks>();
        for (Pks pk : order.getPks()) {
            if (pk.getSubPodExt().equals("")) {
                out.add(pk);
            }
        }
        return out;
    }

    /**
     * Orders in SELF_DISPO and SIMPLE_TRANSFER come from the server and are not stored here, so
     * only other modes save the package with the sync flag. Every mode refreshes the views.
     */
    private void updatePk(Pks newPk) {
        if (scanType != ScanType.SELF_DISPO && scanType != ScanType.SIMPLE_TRANSFER) {
            newPk.setSync(1);
            db.updatePks(newPk);
        }
        refreshViewData();
    }

    /**
     * Reloads the single order by uuid so the package list and doOrderScan use the saved state. In
     * list modes order is null and only the adapters are notified.
     */
    private void refreshViewData() {
        if (order != null) {
            order = db.getOrderByUuid(order.getUuid());
        }

        ((BaseAdapter)unscannedList.getAdapter()).notifyDataSetChanged();
        if(scannedList.getAdapter() != null) {
            ((BaseAdapter)scannedList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Pickup address first, then the order's own delivery address only when it has no separate
     * deliveries, then the deliveries. Two deliveries give [pickup, first, second]; none gives
     * [pickup, delivery]. The radio buttons follow this order.
     */
    private void populateAddress() {
        adrForView.clear();

        adrForView.add(order.getPuAddress());
        if (order.getDeliverys().size() == 0) {
            adrForView.add(order.getDlAddress());
        }
        adrForView.addAll(order.getDeliverys());
    }

    /**
     * PICKUP opens the plain pickup status screen for a stop of rank 0 and the per-address screen
     * otherwise. DELIVERY chooses between the plain and per-address screen by whether the order
     * has separate deliveries. The scan screen closes before the new one is pushed.
     */
    private void openSetStatusFragment() {
        Bundle args = new Bundle();
        args.putString("uuid", order.getUuid());
        args.putString("adr_uuid", address.getUuid());
        BaseFragment frg;
        if (scanType == ScanType.PICKUP) {
            if (address.getRank() == 0) {
                frg = new setPuStatus();
            } else {
                frg = new setAddressPuStatus();
            }
        } else {
            if (order.getDeliverys().size() == 0) {
                frg = new setDlStatus();
            } else {
                frg = new setAddressDlStatus();
            }
        }
        frg.setArguments(args);

        closeFragment();
        mActivity.pushFragments(frg, true, true);
    }

    /**
     * Sets only the closeFragment flag, without the back press, so this screen stays below the
     * pushed one and leaves later without the cancel dialog.
     */
    private void openSetOpenStatusFragment() {
        Bundle args = new Bundle();
        BaseFragment frg = null;
        if (scanType == ScanType.OPEN_DELIVERY) {
            frg = new setPuDlStatusOpen();
        } else if (scanType == ScanType.OPEN_PICKUP) {
            frg = new setPuStatusOpen();
        }

        if (frg != null) {
            args.putParcelableArrayList("deliveries", openDeliveries);
            args.putBoolean("isScanStatus", true);
            frg.setArguments(args);

            closeFragment = true;
            mActivity.pushFragments(frg, true, true);
        }
    }

    /**
     * Joins the name, street with house, and zip with town, each trimmed. A line break is added
     * only between non-empty rows after existing text, so a blank name makes the text start at the
     * street row.
     */
    private String getDeliveryChoiceText(Delivery delivery) {
        StringBuilder sb = new StringBuilder();

        String[] rows = new String[3];
        rows[0] = delivery.getName1();
        rows[1] = delivery.getStrasse() + " " + delivery.getHaus();
        rows[2] = delivery.getPlz() + " " + delivery.getOrt();

        for (int i=0; i<rows.length; i++) {
            String trimedRow = rows[i].trim();
            if (sb.length() > 0 && trimedRow.length() > 0) {
                sb.append("\n");
            }

            sb.append(trimedRow);
        }

        return sb.toString();
    }

    /**
     * Same joining rule as getDeliveryChoiceText, without the name row.
     */
    private String getAddressChoiceText(Delivery delivery) {
        StringBuilder sb = new StringBuilder();

        String[] rows = new String[2];
        rows[0] = delivery.getStrasse() + " " + delivery.getHaus();
        rows[1] = delivery.getPlz() + " " + delivery.getOrt();

        for (int i=0; i<rows.length; i++) {
            String trimedRow = rows[i].trim();
            if (sb.length() > 0 && trimedRow.length() > 0) {
                sb.append("\n");
            }

            sb.append(trimedRow);
        }

        return sb.toString();
    }

    /**
     * Same carrier search as findPkWithBarcode, reduced to a yes or no answer; typed input is
     * looked up as it is.
     */
    private boolean isBarcodeFoundOnDevice(String barcodeData, BarcodeFormat barcodeFormat) {
        if (barcodeFormat != null) {

            List<Order> allOrders = db.getAllOrders();
            List<Integer> uniqueVendorCodes = new ArrayList<Integer>();
            for (Order order : allOrders) {
                int vc = order.getOovcarrier();
                if (uniqueVendorCodes.contains(vc) == false) {
                    uniqueVendorCodes.add(vc);
                }
            }

            for (int vc : uniqueVendorCodes) {
                String repBarcode = BarcodeHelper.format(barcodeData, barcodeFormat, vc);
                if (db.getPkByBarcode(repBarcode) != null) {
                    return true;
                }
            }

            return false;
        } else {
            return db.getPkByBarcode(barcodeData) != null;
        }
    }

    /**
     * True when at least one package has a non-empty barcode; an order with no packages gives
     * false.
     */
    private boolean orderHasBarcodes(Order order) {
        for(Pks pk : order.getPks()) {
            if (pk.getSubPodExt().isEmpty() == false) {
                return true;
            }
        }

        return false;
    }

    /**
     * The manager is delivered through the create callback, which builds the reader, registers the
     * read and trigger listeners and sets trigger control to "clientControl". It then enables Code
     * 128, Codabar and Interleaved 2 of 5, disables EAN-13, Aztec and PDF417, and claims the
     * scanner.
     */
    private void initCT50Scanner() {
        AidcManager.create(mActivity, new AidcManager.CreatedCallback() {
            @Override
            public void onCreated(AidcManager aidcManager) {
                ScanFragment.this.aidcManager = aidcManager;
                barcodeReader = ScanFragment.this.aidcManager.createBarcodeReader();

                Log.d("mec/scan/ct50", "INIT SCANNER");
                barcodeReader.addBarcodeListener(ct50BarcodeListener);

                try {
                    // With client trigger control the reader does not scan on its own;
                    // ct50TriggerListener turns aiming, light and decoding on and off.
                    barcodeReader.setProperty("TRIG_CONTROL_MODE", "clientControl");
                } catch (UnsupportedPropertyException e) {
                    Toast.makeText(mActivity, "Failed to apply properties", Toast.LENGTH_SHORT).show();
                }

                barcodeReader.addTriggerListener(ct50TriggerListener);

                Map<String, Object> properties = new HashMap<String, Object>();
                properties.put("DEC_CODE128_ENABLED", true);
                properties.put("DEC_CODABAR_ENABLED", true);
                properties.put("DEC_I25_ENABLED", true);
                properties.put("DEC_EAN13_ENABLED", false);
                properties.put("DEC_AZTEC_ENABLED", false);
                properties.put("DEC_PDF417_ENABLED", false);
                properties.put("DEC_WINDOW_MODE", true);
                properties.put("NTF_BAD_READ_ENABLED", false);
                barcodeReader.setProperties(properties);

                try {
                    barcodeReader.claim();
                    // Wenn Suchvorgang nur Scanner aktivieren und Kameraansicht unterdrücken
                    if (scanType == ScanType.SEARCH) {
                        closeCameraScan();
                    }
                } catch (ScannerUnavailableException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads are moved to the UI thread; the reader's code id becomes a BarcodeFormat through
     * BarcodeHelper.convertCT50Format, so these reads take the raw barcode path in doScan.
     */
    private BarcodeReader.BarcodeListener ct50BarcodeListener = new BarcodeReader.BarcodeListener() {
        @Override
        public void onBarcodeEvent(final BarcodeReadEvent barcodeReadEvent) {
            Log.d("mec/scan/ct50", "BARCODE EVENT");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String barcodeData = barcodeReadEvent.getBarcodeData();
                    BarcodeFormat barcodeFormat = BarcodeHelper.convertCT50Format(barcodeReadEvent.getCodeId());

                    Log.d("mec/scan/ct50", "Barcode data: " + barcodeData);
                    Log.d("mec/scan/ct50", "Character Set: " + barcodeReadEvent.getCharset());
                    Log.d("mec/scan/ct50", "Code ID: " + barcodeReadEvent.getCodeId());
                    Log.d("mec/scan/ct50", "AIM ID: " + barcodeReadEvent.getAimId());
                    Log.d("mec/scan/ct50", "Timestamp: " + barcodeReadEvent.getTimestamp());

                    hideError();
                    doScan(barcodeData, barcodeFormat);
                }
            });

        }

        @Override
        public void onFailureEvent(final BarcodeFailureEvent barcodeFailureEvent) {
            Log.d("mec/scan/ct50", "FAILURE EVENT");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("mec/scan/ct50", "No data");
                }
            });

        }
    };

    /**
     * Pressing the trigger passes true to aim, light and decode, and releasing passes false, so
     * scanning lasts as long as the trigger is held.
     */
    private BarcodeReader.TriggerListener ct50TriggerListener = new BarcodeReader.TriggerListener() {
        @Override
        public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
            Log.d("mec/scan/ct50", "TRIGGER EVENT: " + (triggerStateChangeEvent.getState() ? "PRESSED" : "RELEASED"));
            try {
                barcodeReader.aim(triggerStateChangeEvent.getState());
                barcodeReader.light(triggerStateChangeEvent.getState());
                barcodeReader.decode(triggerStateChangeEvent.getState());
            } catch (ScannerNotClaimedException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Scanner is not claimed", Toast.LENGTH_SHORT).show();
            } catch (ScannerUnavailableException e) {
                e.printStackTrace();
                Toast.makeText(mActivity, "Scanner unavailable", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Closes the AIDC reader and manager and releases EMDKWrapper when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (barcodeReader != null) {
            barcodeReader.close();
            barcodeReader = null;
        }

        if (aidcManager != null) {
            aidcManager.close();
        }

        if (emdkWrapper != null) {
            emdkWrapper.release();
        }
    }

    /**
     * Pausing closes the camera, which also ends continuous mode, and releases the AIDC reader.
     * onResume claims the reader again, but the camera has to be reopened by the user.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeCameraScan();
        deactivateCT50Scanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        activateCT50Scanner();
    }

    /**
     * Returning true consumes the back press while the cancel dialog is shown; false lets the
     * activity go back.
     */
    @Override
    public boolean onBackPressed() {
        if (!closeFragment && !isFragmentClosable()) {
            confirmCancelScan();
            return true;
        }
        return false;
    }

    /**
     * SIMPLE_TRANSFER has its own wording; "yes" closes through the closeFragment flag, so the
     * back press that follows passes.
     */
    private void confirmCancelScan() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        switch (scanType) {
            case SIMPLE_TRANSFER:
                builder.setTitle(R.string.simple_transfer_confirm_cancel_title);
                builder.setMessage(R.string.simple_transfer_confirm_cancel_message);
                break;
            default:
                builder.setTitle(R.string.scan_confirm_cancel_title);
                builder.setMessage(R.string.scan_confirm_cancel_message);
        }

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeFragment();
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception ex) {
            Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Carries out the submit chosen for the current mode after "yes". PICKUP_OR_DELIVERY has no
     * branch because its type is resolved to PICKUP or DELIVERY before scanning.
     */
    private void confirmSubmit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.scan_confirm_submit_title);
        builder.setMessage(R.string.scan_confirm_submit_message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Führt je nach Scantyp die Aktion nach der Bestätigung durch
                if (scanType == ScanType.LOAD || scanType == ScanType.UNLOAD) {
                    doLoadingSubmit();
                } else if (scanType == ScanType.PICKUP || scanType == ScanType.DELIVERY) {
                    openSetStatusFragment();
                } else if (scanType == ScanType.OPEN_DELIVERY || scanType == ScanType.OPEN_PICKUP) {
                    openSetOpenStatusFragment();
                } else if (scanType == ScanType.OFFER_TANSFER || scanType == ScanType.ACCEPT_TANSFER) {
                    doTransferSubmit();
                } else if (scanType == ScanType.SELF_DISPO) {
                    doSelfDispoSubmit();
                } else if (scanType == ScanType.SIMPLE_TRANSFER) {
                    doSimpleTransferSubmit();
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();

        try {
            alert.show();
        } catch (Exception ex) {
            Toast.makeText(mActivity, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on its own thread so the sleeps do not block the UI: three beeps with vibration, 125 ms
     * and then 200 ms apart.
     */
    private void playErrorSound() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    beepManager.playBeepSoundAndVibrate();
                    Thread.sleep(125);
                    beepManager.playBeepSoundAndVibrate();
                    Thread.sleep(200);
                    beepManager.playBeepSoundAndVibrate();
                } catch (InterruptedException e) {
                    Log.d("mec", e.getMessage());
                }
            }
        }).start();
    }

    private void playSuccessSound() {
        beepManager.playBeepSoundAndVibrate();
    }

    /**
     * An exact barcode match returns that barcode alone. Otherwise every non-empty package barcode
     * contained in the typed text is collected; for example, typed text "XX123YY" with a package
     * "123" gives one match. SEARCH matches through the database, list modes through the unscanned
     * orders, and other modes through the single order.
     */
    private ArrayList<String> findBarcodes(String barcodeData) {
        ArrayList<String> results = new ArrayList<String>();

        if (scanType == ScanType.SEARCH) {
            List<Pks> matchingPks = db.getPksByRawBarcode(barcodeData);
            for (Pks pk : matchingPks) {
                if (pk.getSubPodExt().equals(barcodeData)) {
                    results.clear();
                    results.add(pk.getSubPodExt());
                    return results;
                } else {
                    results.add(pk.getSubPodExt());
                }
            }
        } else if (scanType == ScanType.LOAD || scanType == ScanType.UNLOAD ||
                scanType == ScanType.OPEN_PICKUP || scanType == ScanType.OPEN_DELIVERY ||
                scanType == ScanType.OFFER_TANSFER || scanType == ScanType.ACCEPT_TANSFER) {
            for (Order o : unscanned) {
                for (Pks pk : o.getPks()) {
                    if (pk.getSubPodExt().equals(barcodeData)) {
                        results.clear();
                        results.add(pk.getSubPodExt());
                        return results;
                    }
                    if (pk.getSubPodExt().equals("") == false) {
                        if (barcodeData.contains(pk.getSubPodExt())) {
                            results.add(pk.getSubPodExt());
                        }
                    }
                }
            }
        } else {
            for(Pks pk : order.getPks()) {
                if (pk.getSubPodExt().equals(barcodeData)) {
                    results.clear();
                    results.add(pk.getSubPodExt());
                    return results;
                }
                if (pk.getSubPodExt().equals("") == false) {
                    if (barcodeData.contains(pk.getSubPodExt())) {
                        results.add(pk.getSubPodExt());
                    }
                }
            }
        }

        return results;
    }

    /**
     * Writes the picked day into the shared calendar and the field, so a later unparsable field
     * still reopens the picker on this date.
     */
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            scanClientDialogDateText.setText(format.format(calendar.getTime()));
        }
    };

    // Get packages already scanned before entering the scan fragment
    private void initScannedBarcodes() {
        scannedBarcodes = new ArrayList<>();
        // Finished orders are collected first and moved after the loop, because
        // moveOrderToFinished removes them from unscanned while it is being iterated. In the
        // transfer modes scannedBarcodes has just been reset, so nothing counts as scanned yet.
        ArrayList<Order> ordersFinished = new ArrayList<>();
        for (Order order : unscanned) {
            for (Pks pk : order.getPks()) {
                if (isPackageScanned(pk) == true) {
                    scannedBarcodes.add(pk.getSubPodExt());
                }
            }
            if (orderFullyScanned(order)) {
                ordersFinished.add(order);
            }
        }

        for (Order finished : ordersFinished) {
            moveOrderToFinished(finished);
        }

        // When every order is already done, the scanned tab opens.
        if (unscanned.isEmpty() && !scanned.isEmpty()) {
            scanTabHost.setCurrentTab(1);
        }

        updateTabCounters();
    }

    // Return, if pk has an load/unload-status or in the ScanFragment based on its barcode, and if this is
    // corresponding to the scantype (load/unload)
    private boolean isPackageScanned(Pks pk) {
        boolean result = false;
        // PICKUP_OR_DELIVERY, SEARCH and ADDRESS also fall to the default branch, but they reach
        // this method only after scanType is resolved or not at all.
        switch (scanType) {
            case LOAD:
            case PICKUP:
            case SELF_DISPO:
            case OPEN_PICKUP:
                result = pk.getPuScanStatus() == 1;
                break;
            case UNLOAD:
            case DELIVERY:
            case OPEN_DELIVERY:
                result = pk.getDlScanStatus() == 1;
                break;
            default:
                result = scannedBarcodes.contains(pk.getSubPodExt());
                break;
        }

        return result;
    }

    // Return, if any pk was scanned (based on its status or its barcode)
    private boolean orderHasScannedPk(Order order) {
        for (Pks pk : order.getPks()) {
            if (isPackageScanned(pk)) {
                return true;
            }
        }
        return false;
    }

    // Return, if order contains no unfinished packages
    private boolean orderFullyScanned(Order order) {
        // An order with no packages counts as fully scanned, so initScannedBarcodes moves such
        // orders to the scanned list at once.
        for (Pks pk : order.getPks()) {
            if (isPackageScanned(pk) == false) {
                return false;
            }
        }
        return true;
    }

    // Update pk depending on scantype
    private void updatePackageScanStatus(Pks openPk, int status) {
        updatePackageScanStatus(openPk, status, null);
    }
    /**
     * Sets pickup or delivery status by mode; a given stop fills the package's address only when
     * it is an empty string. The transfer modes and SIMPLE_TRANSFER change nothing here, but
     * updatePk still runs and refreshes the views.
     */
    private void updatePackageScanStatus(Pks openPk, int status, Delivery address) {
        switch (scanType) {
            case LOAD:
            case PICKUP:
            case SELF_DISPO:
            case OPEN_PICKUP:
                openPk.setPuScanStatus(status);
                if (address != null && openPk.getPuAddress().equals("")) {
                    openPk.setPuAddress(address.getUuid());
                }
                break;
            case UNLOAD:
            case DELIVERY:
            case OPEN_DELIVERY:
                openPk.setDlScanStatus(status);
                if (address != null && openPk.getDlAddress().equals("")) {
                    openPk.setDlAddress(address.getUuid());
                }
                break;
        }

        updatePk(openPk);
    }

    /**
     * The scanned tab is revealed when its first order arrives, because onCreateView hides it for
     * every mode except SIMPLE_TRANSFER. The order is added before it is removed from unscanned.
     */
    private void moveOrderToFinished(Order finished) {
        if (scanned.isEmpty()) {
            scanTabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
        }
        scanned.add(finished);
        unscanned.remove(finished);
        updateTabCounters();
    }

    private void moveOrderToUnfinished(Order unfinished) {
        scanned.remove(unfinished);
        unscanned.add(unfinished);
        updateTabCounters();
    }

    /**
     * Shows each list's size in its tab title, for example the unscanned label followed by "(3)".
     */
    private void updateTabCounters() {
        TabWidget tabWidget = scanTabHost.getTabWidget();
        android.widget.TextView tab0Headline = (android.widget.TextView) tabWidget.getChildTabViewAt(0).findViewById(android.R.id.title);
        android.widget.TextView tab1Headline = (android.widget.TextView) tabWidget.getChildTabViewAt(1).findViewById(android.R.id.title);
        tab0Headline.setText(tab1Text + " (" + unscanned.size() + ")");
        tab1Headline.setText(tab2Text + " (" + scanned.size() + ")");
    }
}
