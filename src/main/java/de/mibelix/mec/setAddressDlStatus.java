/*
 * Records the outcome of one delivery stop of an order and writes it to the local database.
 * onCreateView loads the order and the stop from the "uuid" and "adr_uuid" arguments and fills the
 * header and addresses. It then shows or hides status radio buttons based on the stop's station,
 * the cash-on-delivery amounts, the ident-check products, a scanned address and the
 * "status_config" setting. Two tabs split delivered from not-delivered statuses, and the tab and
 * radio listeners share lastStatusName, lastStatusName2 and identCheck to switch the name field
 * between name-with-signature and info mode. The signature and the photos are held by the hosting
 * activity; receivers refresh their previews. The save handler validates the form, writes History
 * rows, updates the order and the stop, and broadcasts a list reload and a manual sync before
 * leaving.
 */
package de.mibelix.mec;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.TabHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.joda.time.DateTime;

/**
 * The two broadcast receivers are registered in onCreateView and unregistered only in onDestroy,
 * so a view recreated without a destroy registers them a second time.
 */
public class setAddressDlStatus extends BaseFragment {

    /* LATE INIT */
    protected Order order;
    /**
     * The stop whose status is being set; its uuid, type, rank and order number are copied into
     * the History row on save, and its station decides which statuses are offered.
     */
    protected Delivery address;
    /**
     * Assigned in onCreateView and read again in onResume, so the edit mode and font settings
     * always come from the current preferences.
     */
    SharedPreferences settings;

    /* UI Elements */
    RadioGroup radioGroupStatus;
    /**
     * Holds the not-delivered statuses of the second tab; the save handler reads only the group
     * that belongs to the tab currently shown.
     */
    RadioGroup radioGroupStatus2;
    ImageView signaturePreview;
    RecyclerView photosRecyclerView;
    Spinner selectIdentType;
    TabHost tabhost;
    EditText txtName, txtTime, txtDate, txtIdent;
    TableRow rowIdentText, rowIdentType;
    Button btnGetPhoto, btnGetSignature;
    /**
     * Empty when the argument is absent. A non-empty value shows and preselects status 105 and is
     * stored as the podext of that status on save.
     */
    String addressScanData;

    /**
     * Remembers whether the last choice on the first tab needs a name and signature (true) or only
     * an info text (false). The tab listener reads it to restore that mode. It starts true, which
     * matches status 30 being checked for station 3 before any listener exists.
     */
    private boolean lastStatusName = true;
    /**
     * The same flag for the second tab; it starts false, so that tab opens in info mode until
     * status 40 is picked.
     */
    private boolean lastStatusName2 = false;
    /**
     * Set once in onCreateView from the order's ident products. It shows the ident rows on the
     * first tab and makes the save handler demand at least five ident characters there.
     */
    private boolean identCheck = false;
    /**
     * Created in onCreateView on the main looper; onResume, onPause and onDestroy all use it, so
     * none of them may run before the view has been created.
     */
    private Handler timeUpdateHandler;

    /**
     * Each tag serves both as the tab id and as its visible label, and the tab listener compares
     * incoming ids against these strings.
     */
    private static final String TAB_1_TAG = "ausgeliefert";
    private static final String TAB_2_TAG = "nicht ausgeliefert";
    /**
     * Shared by the date and time picker callbacks, so a date picked earlier survives a later time
     * pick and the reverse; each callback formats only its own field.
     */
    final Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_set_dl_status, container, false);

        // Used only during setup; the click handlers fetch the helper again when they run.
        MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

        // The same file is read again in onResume and in the save handler.
        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        /* Set variables from arguments */

        order = dbHelper.getOrderByUuid(getArguments().getString("uuid"));

        // Neither lookup is null-checked, so both rows must exist, or the first getter call on
        // them fails.
        address = dbHelper.getDeliveryByUuid(getArguments().getString("adr_uuid"));

        // Defaults to an empty string, so the isEmpty check further down is safe when the caller
        // passes no scan data.
        addressScanData = getArguments().getString("address_scan_data", "");

        // Collects every text view that the big-font and black-and-white branches at the end
        // restyle; a view added after those branches would be missed.
        ArrayList<TextView> textViews = new ArrayList<>();

        TextView orderNr = (TextView) v.findViewById(R.id.dashOrderNr);
        TextView orderDate = (TextView) v.findViewById(R.id.dashOrderDate);
        TextView orderTime = (TextView) v.findViewById(R.id.dashOrderTime);

        orderNr.setText(order.getOovorder());
        // The header shows the order's pickup date and its from-to time window.
        orderDate.setText(order.getOovpudate().toString("dd.MM.YYYY"));
        orderTime.setText(order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm"));

        TextView txtPicName = (TextView) v.findViewById(R.id.txtPicName);
        TextView txtPicAddress = (TextView) v.findViewById(R.id.txtPicAddress);
        TextView txtPicZip = (TextView) v.findViewById(R.id.txtPicZip);
        TextView txtDlName = (TextView) v.findViewById(R.id.txtDlName);
        TextView txtDlAddress = (TextView) v.findViewById(R.id.txtDlAddress);
        TextView txtDlZip = (TextView) v.findViewById(R.id.txtDlZip);

        textViews.add(txtPicName);
        textViews.add(txtPicAddress);
        textViews.add(txtPicZip);
        textViews.add(txtDlName);
        textViews.add(txtDlAddress);
        textViews.add(txtDlZip);

        /* Setup signature elements */
        signaturePreview = (ImageView) v.findViewById(R.id.signaturePreview);

        // Lets the signature preview refresh when the signature fragment reports a change; paired
        // with the unregister in onDestroy.
        getActivity().registerReceiver(
                signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED)
        );

        /* Setup photos preview list */

        photosRecyclerView = (RecyclerView) v.findViewById(R.id.photosRecyclerView);

        // A horizontal layout manager makes the photo previews scroll in a single row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photosRecyclerView.setLayoutManager(layoutManager);

        PhotosRecyclerViewAdatper photosAdapter = new PhotosRecyclerViewAdatper(mActivity);
        photosRecyclerView.setAdapter(photosAdapter);
        photosRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.HORIZONTAL));

        getActivity().registerReceiver(
                photosListUpdated, new IntentFilter(OrderService.STATUS_PHOTOS_LIST_UPDATED)
        );
        // Run once here so the strip is hidden when the activity holds no photos yet; onResume and
        // the receiver repeat it later.
        updatePhotoPreviewList();

        rowIdentType = (TableRow) v.findViewById(R.id.rowIdentType);
        rowIdentText = (TableRow) v.findViewById(R.id.rowIdentText);
        /* End photo preview list*/

        /* Set text on stop views */
        txtPicName.setText(order.getOovpuname1());
        // Street and house number are joined with one space, as are postcode and town, on both the
        // pickup and delivery lines.
        txtPicAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtPicZip.setText(order.getOovpuplz() + " " + order.getOovpuort());
        txtDlName.setText(order.getOovdlname1());
        txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
        txtDlZip.setText(order.getOovdlplz() + " " + order.getOovdlort());

        /* Setup buttons */
        btnGetPhoto = (Button) v.findViewById(R.id.btnGetPhoto);
        btnGetSignature = (Button) v.findViewById(R.id.btnGetSignature);
        final Button btnOk = (Button) v.findViewById(R.id.btnSaveStatus);
        final Button btnAbort = (Button) v.findViewById(R.id.btnCancelStatus);

        /* Set click listeners */
        btnGetSignature.setOnClickListener(signatureHandler);
        // The handlers are fields set when the fragment is built, so they already exist when the
        // buttons are wired here.
        btnOk.setOnClickListener(saveHandler);
        btnAbort.setOnClickListener(cancelHandler);
        btnGetPhoto.setOnClickListener(photoHandler);

        /* Change textsize on labels */
        TextView lblTyp = (TextView) v.findViewById(R.id.txtTyp);
        TextView lblStatus = (TextView) v.findViewById(R.id.lblStatus);
        TextView lblTime = (TextView) v.findViewById(R.id.lblTime);
        TextView lblDate = (TextView) v.findViewById(R.id.lblDate);
        // Final because the tab and radio listeners below change its text and width.
        final TextView lblName = (TextView) v.findViewById(R.id.lblName);

        textViews.add(lblTyp);
        textViews.add(lblStatus);
        textViews.add(lblTime);
        textViews.add(lblDate);
        textViews.add(lblName);

        /* Objekt Variablen setzen */

        radioGroupStatus = (RadioGroup) v.findViewById(R.id.radioGroupStatus);
        radioGroupStatus2 = (RadioGroup) v.findViewById(R.id.radioGroupStatus2);
        txtName = (EditText) v.findViewById(R.id.txtName);
        txtTime = (EditText) v.findViewById(R.id.txtTime);
        txtDate = (EditText) v.findViewById(R.id.txtDate);
        // Starting values; in auto mode timeUpdateRunnable overwrites both every second, in the
        // manual modes the user or the pickers change them.
        txtTime.setText(DateTime.now().toString("HH:mm"));
        txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

        textViews.add(txtName);
        textViews.add(txtTime);
        textViews.add(txtDate);

        RadioButton status93 = (RadioButton) v.findViewById(R.id.status93);
        TableRow rowCod = (TableRow) v.findViewById(R.id.rowCod);

        // Status 93 and the cash-on-delivery row only appear when the goods amount or the
        // transport amount is above zero. For example, goods 0 and transport 12.5 still show both.
        if (!(order.getOovnachnware() > 0) && !(order.getOovnachntrans() > 0)) {

            status93.setVisibility(View.GONE);
            rowCod.setVisibility(View.GONE);
        } else {

            EditText txtCod = (EditText) v.findViewById(R.id.txtCod);

            // A payment type of 2 is labelled as cheque, and every other value as cash, after the
            // total from getCodSum.
            String codType = order.getOovnachnzart() == 2
                    ? " (V-Scheck)"
                    : " (Bar)";

            txtCod.setText(order.getCodSum() + codType);

            textViews.add(txtCod);
        }

        /* Tab Container */
        tabhost = (TabHost) v.findViewById(R.id.tab_host);
        // setup must run before addTab, because this TabHost is not hosted by a TabActivity.
        tabhost.setup();

        // create tab 1
        TabHost.TabSpec spec1 = tabhost.newTabSpec(TAB_1_TAG);
        spec1.setContent(R.id.tab_one_container);
        spec1.setIndicator(TAB_1_TAG);
        tabhost.addTab(spec1);

        // create tab 2
        TabHost.TabSpec spec2 = tabhost.newTabSpec(TAB_2_TAG);
        spec2.setContent(R.id.tab_two_container);
        spec2.setIndicator(TAB_2_TAG);
        tabhost.addTab(spec2);

        // Both tabs share btnGetSignature, txtName and lblName, so on every switch the mode
        // remembered for the tab being shown is applied again.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                if (TAB_1_TAG.equals(s)) {
                    if (lastStatusName) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);

                        lblName.setText("Name:");
                    } else {
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);

                        // Reading the width before the text changes keeps the label from resizing
                        // when "Info:" replaces "Name:".
                        int txtWidth = lblName.getWidth(); // Solves Text stretching after tab change
                        lblName.setText("Info:");
                        lblName.setWidth(txtWidth);
                    }
                    lblName.setVisibility(View.VISIBLE);

                    // The ident rows belong to the first tab only; they are shown here and hidden
                    // on the second tab, since ident is validated and saved only for tab 0.
                    if (identCheck) {
                        rowIdentType.setVisibility(View.VISIBLE);
                        rowIdentText.setVisibility(View.VISIBLE);
                    }
                }

                if (TAB_2_TAG.equals(s)) {
                    if (lastStatusName2) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);

                        int txtWidth = lblName.getWidth(); // Solves Text stretching after tab change
                        lblName.setText("Name:");
                        lblName.setWidth(txtWidth);
                    } else {
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);

                        int txtWidth = lblName.getWidth(); // Solves Text stretching after tab change
                        lblName.setText("Info:");
                        lblName.setWidth(txtWidth);
                    }

                    lblName.setVisibility(View.VISIBLE);

                    if (identCheck) {
                        rowIdentType.setVisibility(View.GONE);
                        rowIdentText.setVisibility(View.GONE);
                    }
                }
            }
        });

        RadioButton status30 = (RadioButton) v.findViewById(R.id.status30);

        // At station 3 statuses 80, 81 and 83 are hidden and 30 is preselected; at every other
        // station 30 is hidden. The group listener is attached further down, so this setChecked
        // does not fire it.
        if (address.getStation() == 3) {

            v.findViewById(R.id.status80).setVisibility(View.GONE);
            v.findViewById(R.id.status81).setVisibility(View.GONE);
            v.findViewById(R.id.status83).setVisibility(View.GONE);

            status30.setChecked(true);

        } else {

            status30.setVisibility(View.GONE);
        }

        // Tab titles are children 0 and 1 of the tab widget. Their size is lblTime's pixel size
        // turned back into sp; for example, 48 px at a scaledDensity of 3 gives 16 sp.
        TextView tabOneText	= (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tabOneText.setAllCaps(false);
        tabOneText.setTypeface(null, Typeface.NORMAL);
        tabOneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity));

        TextView tabTwoText	= (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tabTwoText.setAllCaps(false);
        tabTwoText.setTypeface(null, Typeface.NORMAL);
        tabTwoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity));

        // Passes the big-font preference on, so the tab bar size follows the same setting as the
        // labels.
        TabHelper.changeTabsSize(tabhost, settings.getBoolean("fontsizeBig", false), (AppActivity) getActivity());

        timeUpdateHandler = new Handler(mActivity.getMainLooper());

        // 0 (the default) refreshes date and time automatically, 1 allows a manual time, and 2
        // allows a manual date and time.
        int editStatusDate = settings.getInt("editstatusdate", 0);

        switch (editStatusDate) {
            case 1: // Manual Time
                break;
            case 2: // Manual Date
                // The date row is shown only in mode 2; modes 0 and 1 keep the layout's own
                // visibility for it.
                v.findViewById(R.id.dateRow).setVisibility(View.VISIBLE);

                v.findViewById(R.id.btnDatePicker).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Relies on txtDate holding dd.MM.yyyy; a hand-edited date of another
                        // shape opens the picker on today. DatePickerDialog months are zero-based,
                        // hence the minus 1.
                        String dateString = pickerDate(txtDate);
                        String[] dateArray = dateString.split("\\.");
                        new DatePickerDialog(
                                mActivity,
                                onDateSet,
                                Integer.parseInt(dateArray[2]),
                                Integer.parseInt(dateArray[1]) - 1,
                                Integer.parseInt(dateArray[0])
                        ).show();
                    }
                });

                break;
            default: // Auto
                // The runnable first fires 10 ms later and then reschedules itself every second.
                timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
                break;
        }

        // Time picker only for manual time or date
        if (editStatusDate == 1 || editStatusDate == 2) {
            // The picker opens on the hour and minute split from the HH:mm text in txtTime.
            ImageButton btnTimePicker = (ImageButton)v.findViewById(R.id.btnTimePicker);
            btnTimePicker.setVisibility(View.VISIBLE);
            btnTimePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String timeString = txtTime.getText().toString();
                    String[] timeArray = timeString.split(":");
                    // The final true puts the picker in 24-hour mode, which matches the HH:mm
                    // format that onTimeSet writes back.
                    new TimePickerDialog(mActivity, onTimeSet, Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]), true).show();
                }
            });
        }

        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Statuses 80, 81, 30, 93, 94 and 105 switch the form to name mode with the
                // signature button. Every other id, such as 83 or 85, switches it to info mode
                // without a signature.
                if (checkedId == R.id.status80 || checkedId == R.id.status81 || checkedId == R.id.status30 || checkedId == R.id.status93 || checkedId == R.id.status94 || checkedId == R.id.status105) {
                    lastStatusName = true;

                    btnGetSignature.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);

                    lblName.setText("Name:");
                    lblName.setVisibility(View.VISIBLE);

                } else {
                    // Stored so the tab listener can restore info mode after the user returns from
                    // the other tab.
                    lastStatusName = false;

                    btnGetSignature.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);

                    int txtWidth = lblName.getWidth(); // Solves Text stretching after tab change
                    lblName.setText("Info:");
                    lblName.setWidth(txtWidth);

                    lblName.setVisibility(View.VISIBLE);
                }
            }
        });

        radioGroupStatus2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // On the second tab only status 40 asks for a name and signature; every other
                // failure status uses info mode.
                if (checkedId == R.id.status40) {
                    lastStatusName2 = true;

                    btnGetSignature.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);

                    lblName.setText("Name:");
                    lblName.setVisibility(View.VISIBLE);

                } else {
                    lastStatusName2 = false;

                    btnGetSignature.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);

                    int txtWidth = lblName.getWidth(); // Solves Text stretching after tab change
                    lblName.setText("Info:");
                    lblName.setWidth(txtWidth);

                    lblName.setVisibility(View.VISIBLE);
                }
            }
        });

        // The group listener is already attached, so checking 105 here also fires it and puts the
        // form in name mode.
        if (!addressScanData.isEmpty()) {

            RadioButton status105 = (RadioButton) v.findViewById(R.id.status105);
            status105.setVisibility(View.VISIBLE);
            status105.setChecked(true);
        }

        txtIdent = (EditText) v.findViewById(R.id.txtIdent);
        selectIdentType = (Spinner) v.findViewById(R.id.selectIdentType);

        // The assignment inside the condition stores the ident result in the field that the tab
        // listener and the save handler read later.
        if ((identCheck = dbHelper.orderHasDlIdentPosVK(order.getOovorder()))) {

            textViews.add(txtIdent);
            textViews.add((TextView) v.findViewById(R.id.lblIdentText));
            textViews.add((TextView) v.findViewById(R.id.lblIdentType));

            // Spinner positions 0, 1 and 2 map to the extra1 codes P, R and F in the save handler.
            String[] identTypes = {"Personalausweis", "Reisepass", "F\u00fchrerschein"};
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    mActivity, android.R.layout.simple_spinner_dropdown_item, identTypes);

            selectIdentType.setAdapter(spinnerArrayAdapter);

            /* Status 83 and 81 only with matching VK products */
            if (!dbHelper.orderHasVkProduct(order.getOovorder(), "2030")) {
                v.findViewById(R.id.status83).setVisibility(View.GONE);
            }

            if (!dbHelper.orderHasVkProduct(order.getOovorder(), "2031")) {
                v.findViewById(R.id.status81).setVisibility(View.GONE);
            }
        } else {
            rowIdentType.setVisibility(View.GONE);
            rowIdentText.setVisibility(View.GONE);
        }

        /* Status 85 */
        String[] statuConfig = settings.getString("status_config", "").split(";");

        // Status 85 is hidden first and shown again only for product 2032 or a config entry of
        // "85".
        v.findViewById(R.id.status85).setVisibility(View.GONE);

        if (dbHelper.orderHasVkProduct(order.getOovorder(), "2032") || Arrays.asList(statuConfig).contains("85"))
            v.findViewById(R.id.status85).setVisibility(View.VISIBLE);

        v.findViewById(R.id.status94).setVisibility(View.GONE);

        if (Arrays.asList(statuConfig).contains("94"))
            v.findViewById(R.id.status94).setVisibility(View.VISIBLE);

        /* Check font size big  */
        if (settings.getBoolean("fontsizeBig", false)) {

            // Each collected view is passed to the activity's text enlarger; the header fields get
            // a separate call with an extra argument.
            Iterator itr = textViews.iterator();

            while (itr.hasNext()) {
                ((AppActivity) getActivity()).increaseTextsize((TextView) itr.next());
            }

            ((AppActivity) getActivity()).increaseTextsize(orderNr, 3);
            ((AppActivity) getActivity()).increaseTextsize(orderDate, 3);
            ((AppActivity) getActivity()).increaseTextsize(orderTime, 3);
        }

        /* Change background and textcolor for blackAndWithe */
        if (settings.getBoolean("themeBW", false)) {

            // In the black-and-white theme every collected text turns black, and the bars, buttons
            // and icons switch to their _bw or gray resources.
            Iterator itr = textViews.iterator();

            while (itr.hasNext()) {
                TextView text = (TextView) itr.next();
                text.setTextColor(Color.BLACK);
            }

            FrameLayout topBar = (FrameLayout) v.findViewById(R.id.topBar);
            topBar.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);

            LinearLayout statusBar = (LinearLayout) v.findViewById(R.id.statusBar);
            statusBar.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);

            btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
            btnGetPhoto.setBackgroundResource(R.drawable.btn_gray);
            btnOk.setBackgroundResource(R.drawable.btn_gray);
            btnAbort.setBackgroundResource(R.drawable.btn_gray);

            ImageView fahne = (ImageView) v.findViewById(R.id.imgTyp);
            fahne.setImageResource(R.drawable.fahne_weiss_bw);

            ImageView houseIcon = (ImageView) v.findViewById(R.id.myOrdersListViewDetLeft);
            houseIcon.setImageResource(R.drawable.dashboard_icon_bw);
        }

        return v;
    }

    /**
     * Opens the signature fragment with two summary lines. The first holds the non-empty names
     * followed by the address, e.g. name1 "A", empty name2, street "Main", house "5", postcode
     * "12345", town "X" gives "A, Main 5, 12345 X".
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            SignatureFragment sf = new SignatureFragment();

            final Bundle bundle = new Bundle();

            String infoRow1 = !address.getName1().isEmpty() ? address.getName1() + ", " : "";
            infoRow1 += !address.getName2().isEmpty() ? address.getName2() + ", " : "";
            infoRow1 += address.getStrasse() + " ";
            infoRow1 += address.getHaus() + ", ";
            infoRow1 += address.getPlz() + " ";
            infoRow1 += address.getOrt();

            String infoRow2;

            MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

            // If parcels were scanned at this stop, their count and summed weight are shown.
            // Otherwise it falls back on all parcels of the order and the order's total weight.
            ArrayList<Pks> parcels = dbHelper.getDlScannedPks(address.getOrder(), address.getUuid());

            if (parcels.size() > 0) {

                float pksTotalGes = 0;
                int pksCount = 0;

                for (Pks item : parcels) {
                    pksCount++;
                    pksTotalGes += item.getGewicht();
                }

                // The weight is printed with a decimal comma, so 12.5 appears as "12,5 kg".
                infoRow2 = "Packst\u00fccke: " + pksCount + " | " + "Gesamtgewicht: " + String.valueOf(pksTotalGes).replace(".", ",") + " kg";

            } else {

                infoRow2 = "Packst\u00fccke: " + order.getPks().size() + " | " + "Gesamtgewicht: " + String.valueOf(order.getGesGewicht()).replace(".", ",") + " kg";
            }

            bundle.putString("infoRow1", infoRow1);
            bundle.putString("infoRow2", infoRow2);
            sf.setArguments(bundle);

            mActivity.pushFragments(sf, true, true);
        }
    };

    /**
     * Photos are counted on the activity; below 20 the picker opens, and at 20 or more a dialog
     * explains the limit.
     */
    View.OnClickListener photoHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int photoCount = mActivity.getPhotos().size();

            if (photoCount < 20) {
                ((AppActivity)getActivity()).selectImage(0);
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Maximum erreicht");
                builder.setMessage("Es k\u00f6nnen maximal 20 Fotos zu einem Status hinzugef\u00fcgt werden.");

                builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                builder.show();
            }
        }
    };

    View.OnClickListener cancelHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A captured signature is never dropped without confirmation. With no signature the
            // form is left at once and the photos stay on the activity.
            if (!mActivity.getSignature().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");

                builder.setPositiveButton(
                    "Ja",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The signature is cleared before going back, so that the signature
                            // check in this fragment's onBackPressed no longer finds one and shows
                            // no second dialog.
                            mActivity.setSignature("");
                            mActivity.clearPhotos();
                            getActivity().onBackPressed();
                        }
                    });

                builder.setNegativeButton(
                    "Nein",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /* DO NOTHING */
                        }
                    });

                builder.show();
            } else {
                getActivity().onBackPressed();
            }
        }
    };

    /**
     * Validates the current tab, builds a History row from the chosen status, stores it with the
     * parcel, order and stop updates, then broadcasts and leaves. Any failed check only shows a
     * toast and writes nothing.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Acts as a flag: 1 means every check for the current tab passed.
            int correctData = 0;

            if (tabhost.getCurrentTab() == 0) {
                if (radioGroupStatus.getCheckedRadioButtonId() != -1) { // Ein Status ist ausgewahlt

                    // A name is required only for statuses 80, 81 and 93, although the listener
                    // also shows the name field for 30, 94 and 105.
                    if ((radioGroupStatus.getCheckedRadioButtonId() == R.id.status80 || radioGroupStatus.getCheckedRadioButtonId() == R.id.status81 || radioGroupStatus.getCheckedRadioButtonId() == R.id.status93)
                            && txtName.getText().toString().trim().isEmpty()) { // Bei diesen Status muss ein Name angegeben werden

                        Toast toast = Toast.makeText(getActivity(), "Bitte Namen eingeben", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();

                    } else { // Es muss kein Name angegeben werden

                        if (identCheck) { // Ident-Pruefung aktiv

                            String ident = txtIdent.getText().toString().trim();

                            if (ident.isEmpty()) {

                                Toast toast = Toast.makeText(getActivity(), "Bitte letzen 5 Stellen des ID-Dokuments eingeben", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.TOP, 0, 0);
                                toast.show();

                            } else {
                                // Fewer than five characters are refused with the count entered,
                                // e.g. "1234" reports 4; five or more are accepted.
                                if (ident.length() < 5) {

                                    Toast toast = Toast.makeText(getActivity(), "Es wurden nur " + ident.length() + " der letzten 5 Stellen des ID-Dokuments eingegeben, bitte verfollst\u00e4ndigen Sie die Eingabe", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.TOP, 0, 0);
                                    toast.show();

                                } else {
                                    correctData = 1;
                                }
                            }
                        } else { // Keine Ident-Pruefung

                            correctData = 1;
                        }
                    }
                } else { // Kein Status ausgewhlt

                    Toast toast = Toast.makeText(getActivity(), "Bitte Status ausw\u00e4hlen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            } else {
                // The second tab needs only a chosen status; it asks for no name or ident.
                if (radioGroupStatus2.getCheckedRadioButtonId() != -1) {
                    correctData = 1;
                } else {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Status ausw\u00e4hlen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            }

            // The date field may be edited by hand. Only dd.MM.yyyy gives a well-formed status
            // time, so other text is refused like a missing status.
            if (correctData == 1 && !dateAccepted(txtDate)) {
                correctData = 0;
            }

            if (correctData == 1) {


                Intent refreshDashboardIntent;
                Intent syncIntent;

                MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

                final History history = new History();
                history.setOrder(order.getOovorder());
                history.setUuid(address.getUuid());
                history.setType(address.getType());
                history.setRank(address.getRank());
                // Every row saved here carries "-1" as its courier time.
                history.setCurierTime("-1");
                history.setTstamp(new DateTime());

                // Get geo data
                history.setLongitude("");
                // Empty coordinates are the default and are replaced only when geo status is
                // enabled and a location can be obtained.
                history.setLatitude("");

                // Ident data is saved only for a first-tab status; a spinner position outside 0 to
                // 2 leaves extra1 unset, while extra2 still gets the trimmed text.
                if (identCheck && tabhost.getCurrentTab() == 0) {

                    switch (selectIdentType.getSelectedItemPosition()) {

                        case 0:
                            history.setExtra1("P");
                            break;

                        case 1:
                            history.setExtra1("R");
                            break;

                        case 2:
                            history.setExtra1("F");
                            break;

                        default:
                            break;
                    }

                    history.setExtra2(txtIdent.getText().toString().trim());
                }

                /* Setup geolocation */
                SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());

                // If geo status is enabled but no location can be obtained, both geo_status and
                // geo_tracking are switched off; commit writes this at once.
                if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {

                    history.setLongitude(String.valueOf(gps.getLongitude()));
                    history.setLatitude(String.valueOf(gps.getLatitude()));

                } else if (prefs.getBoolean("geo_status", false)) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("geo_status", false);
                    editor.putBoolean("geo_tracking", false);
                    editor.commit();
                }

                // Set status code and text
                if (tabhost.getCurrentTab() == 0) {
                    // Each status id is tested by its own if; a radio group checks at most one
                    // button, so at most one branch sets the code, text and stop status.
                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status93) {
                        history.setCode("93");
                        history.setText("ausgeliefert (Empf\u00e4nger) Nachnahme kassiert");
                        address.setStatus(93);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status80) {
                        history.setCode("80");
                        history.setText("ausgeliefert (Empf\u00e4nger)");
                        address.setStatus(80);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status81) {
                        history.setCode("81");
                        history.setText("ausgeliefert (Nachbar)");
                        address.setStatus(81);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status83) {
                        history.setCode("83");
                        history.setText("im Briefkasten");
                        address.setStatus(83);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status85) {
                        history.setCode("85");
                        history.setText("ausgeliefert (sicher abgestellt)");
                        address.setStatus(85);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status94) {
                        history.setCode("94");
                        history.setText("Teillieferung");
                        address.setStatus(94);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status30) {
                        history.setCode("30");
                        history.setText("ausgeliefert (im Depot)");
                        address.setStatus(30);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status105) {
                        history.setCode("105");
                        history.setText("Adresse erreicht");
                        // When parcels were scanned at this stop, the loop further down replaces
                        // this podext with each parcel's own value.
                        history.setPodext(addressScanData);
                        address.setStatus(105);
                    }

                } else if (tabhost.getCurrentTab() == 1) {
                    /* Set status for failed delivery */
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status86) {
                        history.setCode("86");
                        history.setText("nicht ausgeliefert (Adresse nicht gefunden)");
                        address.setStatus(86);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status87) {
                        history.setCode("87");
                        history.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden)");
                        address.setStatus(87);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status88) {
                        history.setCode("88");
                        history.setText("nicht ausgeliefert (Empf\u00e4nger nicht da)");
                        address.setStatus(88);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status89) {
                        history.setCode("89");
                        history.setText("nicht ausgeliefert (Annahme verweigert)");
                        address.setStatus(89);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status90) {
                        history.setCode("90");
                        history.setText("nicht ausgeliefert (Zeit \u00fcberschritten)");
                        address.setStatus(90);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status91) {
                        history.setCode("91");
                        history.setText("nicht ausgeliefert (Firma geschlossen)");
                        address.setStatus(91);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status84) {
                        history.setCode("84");
                        history.setText("Fehlanfahrt Zustellung");
                        address.setStatus(84);
                    }
                    if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status40) {
                        history.setCode("40");
                        history.setText("Zur\u00fcck an Absender");
                        address.setStatus(40);
                    }
                }

                /* Set time & date */
                String[] dateSet = txtDate.getText().toString().split("\\.");
                // Turns dd.MM.yyyy and HH:mm into yyyy-MM-dd HH:mm:00 by swapping the split date
                // parts. The check above made sure of the three dot-separated parts.
                String statusTime = dateSet[2] + "-" + dateSet[1] + "-" + dateSet[0] + " " + txtTime.getText().toString() + ":00";
                // The date comes from txtDate and the time from txtTime, so in manual mode this is
                // the time the user chose rather than the time of saving.
                history.setBoteZeit(statusTime);
                address.setStatusName(txtName.getText().toString());
                history.setDeliveryName(txtName.getText().toString());
                history.setSigning(mActivity.getSignature());
                // Both the history row and the order are flagged for the next sync.
                history.setSync(1);
                // An interim order status, which the check after the reload may replace with
                // "deliveredc" or "failavenue".
                order.setMdtStatus("avenuea");
                order.setSync(1);

                // One History row is added per scanned parcel, reusing the same object with that
                // parcel's podext and scanned set to 1. The parcel's scan flags are then reset to
                // 0, so a later status starts from unscanned parcels. With no scanned parcels one
                // row is added.
                ArrayList<Pks> parcels = dbHelper.getDlScannedPks(history.getOrder(), history.getUuid());

                if (parcels.size() > 0) {
                    for (Pks item : parcels) {
                        history.setPodext(item.getSubPodExt());
                        history.setScanned(1);

                        dbHelper.addHistory(history);

                        item.setDlScanStatus(0); // Paket nach addHistory wieder in den Grundzustand versetzen
                        item.setScanSubPodExt(0);

                        dbHelper.updatePks(item);
                    }
                } else {
                    dbHelper.addHistory(history);
                }

                // The order is saved before the reload below, so the reloaded copy already carries
                // the interim status.
                dbHelper.updateOnlyOrder(order);

                // The stop keeps the typed time text, but its statusDateTime is the moment of
                // saving, not the date and time from the form.
                address.setStatusTime(txtTime.getText().toString());

                address.setStatusDateTime(new DateTime());
                address.setSync(1);

                dbHelper.updateOnlyDelivery(address);

                // Save added photos
                mActivity.savePhotos(order.getOovorder(), history.getUuid());

                // Reloading by order number picks up the stop just saved, which allDelivered and
                // allDeliveriesFailed then take into account.
                order = dbHelper.getOrderByOrder(address.getOrder());

                // A fully delivered order wins over the failed check, and if neither holds the
                // interim status stays.
                if (order.allDelivered()) {
                    order.setMdtStatus("deliveredc");
                    dbHelper.updateOnlyOrder(order);
                } else if (order.allDeliveriesFailed()) {
                    order.setMdtStatus("failavenue");
                    dbHelper.updateOnlyOrder(order);
                }

                // Clears the used signature so the next status form starts without one.
                mActivity.setSignature("");

                // Both broadcasts go through the application context, so they are still sent while
                // the fragment is leaving.
                refreshDashboardIntent = new Intent(OrderService.LIST_RELOAD);
                getActivity().getApplicationContext().sendBroadcast(refreshDashboardIntent);

                syncIntent = new Intent(OrderService.SYNC_MANUAL);
                getActivity().getApplicationContext().sendBroadcast(syncIntent);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The token of the tapped save button is used to close the soft keyboard before
                // the screen goes away.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                getActivity().onBackPressed();

                // After status 105 the activity's whole fragment stack is cleared, not just this
                // screen.
                if (history.getCode().equals("105")) {
                    mActivity.clearFragmentStack();
                }
            }
        }
    };

    /**
     * Returns true and shows a confirmation while a signature is held, consuming the back press;
     * otherwise it returns false so the back action goes ahead.
     */
    @Override
    public boolean onBackPressed() {

        // Clear signature and photos
        if (mActivity != null) {
            if (!mActivity.getSignature().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");

                builder.setPositiveButton(
                    "Ja",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.setSignature("");
                            mActivity.clearPhotos();
                            getActivity().onBackPressed();
                        }
                    }
                );

                builder.setNegativeButton(
                    "Nein",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            /* DO NOTHING */
                        }
                    }
                );

                builder.show();

                return true;
            }
        }

        return false;

    }

    /**
     * Keeps the time and date fields on the current minute and day in auto mode. It reposts itself
     * every 1000 ms until onPause or onDestroy removes it.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            txtTime.setText(DateTime.now().toString("HH:mm"));
            txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));
            timeUpdateHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // Restarts the refresh only in auto mode, because onPause removed it; the manual modes
        // keep whatever the user entered.
        if (settings.getInt("editstatusdate", 0) == 0) {
            timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
        }

        // Both previews are refreshed, because the photo picker or signature screen may have
        // changed them while this fragment was paused.
        updatePhotoPreviewList();
        updateSignaturePrview();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping the refresh here means the fields are not rewritten while the fragment is not
        // visible.
        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any exception is swallowed, so if the first unregister fails the remaining steps are
        // skipped without notice.
        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
            getActivity().unregisterReceiver(photosListUpdated);
            getActivity().unregisterReceiver(signatureUpdated);
        } catch (Exception e) {
        }
    }

    /**
     * Setup call back for date picker dialog
     */

    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            String txtDateStr = sdf.format(calendar.getTime());

            txtDate.setText(txtDateStr);
        }
    };

    /**
     * Setup call back for time picker dialog
     */

    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            String txtTimeStr = sdf.format(calendar.getTime());

            txtTime.setText(txtTimeStr);
        }
    };

    /**
     * Update photos preview list visibillity when photos are added or removed
     */

    private BroadcastReceiver photosListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updatePhotoPreviewList();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The strip is shown and its adapter told to redraw only when the activity holds at least one
     * photo; with none it is hidden and the adapter is not touched.
     */
    public void updatePhotoPreviewList() {

        if (mActivity.getPhotos().size() > 0) {

            photosRecyclerView.setVisibility(View.VISIBLE);
            photosRecyclerView.getAdapter().notifyDataSetChanged();

        } else {

            photosRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Update signature preview when signature added or removed
     */

    private BroadcastReceiver signatureUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateSignaturePrview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The activity keeps the signature as Base64 text. An empty string hides the preview;
     * otherwise the text is decoded to bytes, then to a bitmap, and shown.
     */
    public void updateSignaturePrview() {

        String signature = mActivity.getSignature();

        if (signature.isEmpty()) {

            signaturePreview.setVisibility(View.GONE);

        } else {

            byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            signaturePreview.setImageBitmap(image);
            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
