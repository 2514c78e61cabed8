/*
 * Lets the user record one status for a single address of an order and stores it. onCreateView
 * loads the order and the address from the fragment arguments, fills the header and address text,
 * and wires three radio groups, two tabs, the signature and photo buttons, and the status date and
 * time fields. The group listeners share isRadioGroup1, lastStatusName, lastStatusName2 and
 * identCheck to keep a single selection across the groups and to switch the name or info label,
 * the signature button and the ident rows. saveHandler checks the input, builds a History entry
 * from the checked button, writes it once per scanned package, then updates the order and address
 * and broadcasts a list reload and a sync. The signature and the photos are held on the hosting
 * activity, and broadcasts refresh their previews through receivers that onCreateView registers
 * and onDestroy unregisters.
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
import de.mibelix.mec.helper.BoteStatusHelper;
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

import org.joda.time.DateTime;

@SuppressWarnings("deprecation")
public class setAddressPuDlStatus extends BaseFragment {

    /**
     * Group whose buttons saveHandler maps to codes 9, 10 (or 20) and 40, and which it reads
     * whenever isRadioGroup1 is true, whatever tab is showing.
     */
    RadioGroup radioGroupStatus;
    /**
     * Group read by saveHandler when tab 0 is current and the first group is not active; it holds
     * the delivered codes 80, 81, 83, 85, 94, 30 and 105.
     */
    RadioGroup radioGroupStatus2;
    /**
     * Group read by saveHandler when tab 1 is current and the first group is not active; it holds
     * the not-delivered codes 84 and 86 to 91, plus 40.
     */
    RadioGroup radioGroupStatus3;
    EditText txtTime;
    EditText txtDate;
    EditText txtName;
    /**
     * Holds the two tabs added in onCreateView; getCurrentTab() decides which of the second and
     * third groups saveHandler checks.
     */
    TabHost tabhost;
    ImageView signaturePreview;
    RecyclerView photosRecyclerView;
    /**
     * Reloaded in onResume, so a changed editstatusdate value takes effect when the fragment comes
     * back.
     */
    SharedPreferences settings;
    EditText txtIdent;
    TableRow rowIdentType;
    TableRow rowIdentText;
    Spinner selectIdentType;
    Button btnGetSignature;
    Button btnGetPhoto;

    protected Order order;
    protected Delivery address;
    /**
     * Empty unless the caller passed scan data; when it is not empty, status105 is shown and
     * preselected, and its text goes into the history entry.
     */
    String addressScanData;

    /**
     * True while the first group holds the active choice. Checking a button in the second or third
     * group sets it to false, and checking one in the first group sets it back to true.
     * saveHandler and signatureHandler branch on it.
     */
    boolean isRadioGroup1 = true;
    /**
     * Records whether tab one last asked for a name with a signature (true) or for free info text
     * (false), so onTabChanged can bring back the right label.
     */
    private boolean lastStatusName = true;
    /**
     * Same as lastStatusName for tab two; only the third group's listener sets it.
     */
    private boolean lastStatusName2 = false;

    /**
     * Set once in onCreateView from the order's ident position. While true, checking status80
     * shows the ident rows, and saving status80 requires the ident digits.
     */
    private boolean identCheck = false;
    /**
     * The tag doubles as the visible tab label and as the string that onTabChanged compares
     * against.
     */
    private static final String TAB_1_TAG = "ausgeliefert";
    private static final String TAB_2_TAG = "nicht ausgeliefert";

    /**
     * Runs on the main looper so timeUpdateRunnable may touch the text fields; it is only posted
     * when editstatusdate is 0.
     */
    private Handler timeUpdateHandler;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_set_pudl_status, container, false);

        MecDbHelper db = MecDbHelper.getInstance(getActivity().getApplicationContext());

        // Every text view added here gets the larger font or the black text colour at the end of
        // onCreateView, depending on the settings.
        ArrayList<TextView> tvs = new ArrayList<>();

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // Both lookups use the uuids from the arguments; later code reads order and address
        // without a null check, so both must resolve.
        order = db.getOrderByUuid(getArguments().getString("uuid"));
        address = db.getDeliveryByUuid(getArguments().getString("adr_uuid"));
        addressScanData = getArguments().getString("address_scan_data", "");


        TextView dashOrderNr = rootView.findViewById(R.id.dashOrderNr);
        TextView dashOrderDate = rootView.findViewById(R.id.dashOrderDate);
        TextView dashOrderTime = rootView.findViewById(R.id.dashOrderTime);

        dashOrderNr.setText(order.getOovorder());
        dashOrderDate.setText(order.getOovpudate().toString("dd.MM.YYYY"));
        dashOrderTime.setText(order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm"));

        final TextView txtPicName = rootView.findViewById(R.id.txtPicName);
        final TextView txtPicAddress = rootView.findViewById(R.id.txtPicAddress);
        final TextView txtPicZip = rootView.findViewById(R.id.txtPicZip);

        final TextView txtDlName = rootView.findViewById(R.id.txtDlName);
        final TextView txtDlAddress = rootView.findViewById(R.id.txtDlAddress);
        final TextView txtDlZip = rootView.findViewById(R.id.txtDlZip);

        tvs.add(txtPicName);
        tvs.add(txtPicAddress);
        tvs.add(txtPicZip);
        tvs.add(txtDlName);
        tvs.add(txtDlAddress);
        tvs.add(txtDlZip);

        signaturePreview = rootView.findViewById(R.id.signaturePreview);

        // A STATUS_SIGNATURE_UPDATED broadcast refreshes the signature preview from the activity's
        // stored signature; onDestroy unregisters this receiver.
        getActivity().registerReceiver(signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED));

        photosRecyclerView = rootView.findViewById(R.id.photosRecyclerView);

        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(mActivity);
        horizontalLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        photosRecyclerView.setLayoutManager(horizontalLayoutManager);
        // The adapter is built on the activity; updatePhotoPreviewList only calls
        // notifyDataSetChanged on it and never replaces it.
        photosRecyclerView.setAdapter(new PhotosRecyclerViewAdatper(mActivity));

        photosRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL));

        getActivity().registerReceiver(photosListUpdated, new IntentFilter(OrderService.STATUS_PHOTOS_LIST_UPDATED));
        // Called right away so the strip stays hidden when the activity holds no photos yet.
        updatePhotoPreviewList();

        rowIdentType = rootView.findViewById(R.id.rowIdentType);
        rowIdentText = rootView.findViewById(R.id.rowIdentText);

        txtPicName.setText(order.getOovpuname1());
        txtPicAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtPicZip.setText(order.getOovpuplz() + " " + order.getOovpuort());

        txtDlName.setText(order.getOovdlname1());
        txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
        txtDlZip.setText(order.getOovdlplz() + " " + order.getOovdlort());

        btnGetPhoto = rootView.findViewById(R.id.btnGetPhoto);
        btnGetSignature = rootView.findViewById(R.id.btnGetSignature);

        Button btnSaveStatus = rootView.findViewById(R.id.btnSaveStatus);
        Button btnCancelStatus = rootView.findViewById(R.id.btnCancelStatus);

        // The listeners are field initializers, so they already exist by the time onCreateView
        // runs and can be attached here.
        btnGetSignature.setOnClickListener(signatureHandler);
        btnSaveStatus.setOnClickListener(saveHandler);
        btnCancelStatus.setOnClickListener(cancelHandler);

        btnGetPhoto.setOnClickListener(photoHandler);

        TextView txtTyp = rootView.findViewById(R.id.txtTyp);
        TextView lblStatus = rootView.findViewById(R.id.lblStatus);
        TextView lblTime = rootView.findViewById(R.id.lblTime);
        TextView lblDate = rootView.findViewById(R.id.lblDate);
        final TextView lblName = rootView.findViewById(R.id.lblName);

        tvs.add(txtTyp);
        tvs.add(lblStatus);
        tvs.add(lblTime);
        tvs.add(lblDate);
        tvs.add(lblName);


        radioGroupStatus = rootView.findViewById(R.id.radioGroupStatus);
        radioGroupStatus2 = rootView.findViewById(R.id.radioGroupStatus2);
        radioGroupStatus3 = rootView.findViewById(R.id.radioGroupStatus3);

        txtName = rootView.findViewById(R.id.txtName);
        txtTime = rootView.findViewById(R.id.txtTime);
        txtDate = rootView.findViewById(R.id.txtDate);

        // Fills the fields at creation time; in mode 0 the running clock then keeps overwriting
        // them.
        txtTime.setText(DateTime.now().toString("HH:mm"));
        txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

        tvs.add(txtName);
        tvs.add(txtTime);
        tvs.add(txtDate);

        timeUpdateHandler = new Handler(mActivity.getMainLooper());
        // 2: date and time editable, 1: only time editable, otherwise the clock keeps running
        switch (settings.getInt("editstatusdate", 0)) {
            // Mode 2 falls through into case 1, so a date picker and a time picker are both wired;
            // only this case makes the date row visible.
            case 2:
                rootView.findViewById(R.id.dateRow).setVisibility(View.VISIBLE);
                // The picker opens on the date in the field: the day, month and year parts come
                // from splitting on dots, and the month is lowered by one because the dialog
                // counts months from zero, so "03" opens on index 2.
                ImageButton btnDatePicker = rootView.findViewById(R.id.btnDatePicker);

                btnDatePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A hand-edited date that is not dd.MM.yyyy opens the picker on today.
                        String[] sdt = pickerDate(txtDate).split("\\.");
                        new DatePickerDialog(mActivity, onDateSet, Integer.parseInt(sdt[2]), Integer.parseInt(sdt[1]) - 1, Integer.parseInt(sdt[0])).show();
                    }
                });
            case 1:
                ImageButton btnTimePicker = rootView.findViewById(R.id.btnTimePicker);
                btnTimePicker.setVisibility(View.VISIBLE);
                btnTimePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The field holds HH:mm; splitting on the colon gives the hour and the
                        // minute, and the last argument opens a 24-hour picker.
                        String[] sdt = txtTime.getText().toString().split(":");
                        new TimePickerDialog(mActivity, onTimeSet, Integer.parseInt(sdt[0]), Integer.parseInt(sdt[1]), true).show();
                    }
                });
                break;
            case 0:
            default:
                // Starts the clock after 10 ms; the runnable then reposts itself every second
                // until onPause or onDestroy removes it.
                timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
                break;
        }


        tabhost = rootView.findViewById(R.id.tab_host);
        // A TabHost found by id must have setup() called before tabs are added.
        tabhost.setup();

        TabHost.TabSpec spec = tabhost.newTabSpec(TAB_1_TAG);
        spec.setContent(R.id.tab_one_container);
        spec.setIndicator(TAB_1_TAG);
        tabhost.addTab(spec);

        spec = tabhost.newTabSpec(TAB_2_TAG);
        spec.setContent(R.id.tab_two_container);
        spec.setIndicator(TAB_2_TAG);
        tabhost.addTab(spec);

        // A tab switch leaves the radio selections alone; it only rebuilds the label, the name
        // field and the signature button from the flag saved for that tab.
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
                        // The width is read before the text changes and set again afterwards, so
                        // the shorter "Info:" text does not shrink the label column.
                        int sz2 = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(sz2);
                    }
                    lblName.setVisibility(View.VISIBLE);
                    // On tab one the ident rows follow the second group: they are shown only while
                    // status80 is checked.
                    if (identCheck) {
                        if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                            rowIdentType.setVisibility(View.VISIBLE);
                            rowIdentText.setVisibility(View.VISIBLE);
                        } else {
                            rowIdentType.setVisibility(View.GONE);
                            rowIdentText.setVisibility(View.GONE);
                        }
                    }
                }
                if (TAB_2_TAG.equals(s)) {
                    if (lastStatusName2) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        int sz2 = lblName.getWidth();
                        lblName.setText("Name:");
                        lblName.setWidth(sz2);
                    } else {
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);
                        int sz2 = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(sz2);
                    }
                    lblName.setVisibility(View.VISIBLE);
                    // Tab two never asks for ident data, so the rows are hidden there.
                    if (identCheck) {

                        rowIdentType.setVisibility(View.GONE);
                        rowIdentText.setVisibility(View.GONE);
                    }
                }
            }
        });

        View tabHeader = tabhost.getTabWidget().getChildAt(0);
        TextView tabTitle = tabHeader.findViewById(android.R.id.title);
        tabTitle.setAllCaps(false);
        tabTitle.setTypeface(null, Typeface.NORMAL);

        // getTextSize() returns pixels; dividing by scaledDensity turns that back into sp, so the
        // tab titles match the label size. For example, 42 px at a scaledDensity of 2.625 is 16
        // sp.
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

        View tabHeader2 = tabhost.getTabWidget().getChildAt(1);
        TextView tabTitle2 = tabHeader2.findViewById(android.R.id.title);
        tabTitle2.setAllCaps(false);
        tabTitle2.setTypeface(null, Typeface.NORMAL);
        tabTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        TabHelper.changeTabsSize(tabhost, settings.getBoolean("fontsizeBig", false), (AppActivity) this.getActivity());
        tvs.add(txtName);
        tvs.add(txtTime);
        // When a group takes over from another, clearCheck fires the other group's listener with
        // id -1. Each listener updates isRadioGroup1 only after it has cleared the other groups,
        // so the listener called with -1 still sees the old value and does not clear back.
        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Coming from the second or third group: the first group clears both (a value of
                // -1 means nothing is checked) and then claims the active role.
                if (!isRadioGroup1) {
                    if (radioGroupStatus2.getCheckedRadioButtonId() > 0)
                        radioGroupStatus2.clearCheck();
                    if (radioGroupStatus3.getCheckedRadioButtonId() > 0)
                        radioGroupStatus3.clearCheck();
                    isRadioGroup1 = true;
                }

                // No button in the first group uses the ident rows, so they are hidden on every
                // change here.
                if (identCheck) {
                    rowIdentType.setVisibility(View.GONE);
                    rowIdentText.setVisibility(View.GONE);
                }
                switch (i) {
                    // Status9 asks for info text instead of a name and offers no signature.
                    case R.id.status9:
                        btnGetSignature.setVisibility(View.GONE);
                        lblName.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        int sz = lblName.getWidth();
                        lastStatusName = false;
                        lblName.setText("Info:");
                        lblName.setWidth(sz);
                        break;
                    default:
                        // Signature capture for the other buttons in this group depends on the
                        // showpusigning setting; when it is off, the name label and field are
                        // hidden as well.
                        if (settings.getBoolean("showpusigning", false)) {
                            btnGetSignature.setVisibility(View.VISIBLE);
                            lblName.setVisibility(View.VISIBLE);
                            txtName.setVisibility(View.VISIBLE);
                            lastStatusName = true;
                            lblName.setText("Name:");
                        } else {
                            btnGetSignature.setVisibility(View.GONE);
                            lblName.setVisibility(View.GONE);
                            txtName.setVisibility(View.GONE);
                        }
                        break;
                }
            }
        });
        // Mirrors the first group's listener: it clears the first group only while that group is
        // still the active one.
        radioGroupStatus2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                if (isRadioGroup1) {
                    if (radioGroupStatus.getCheckedRadioButtonId() > 0)
                        radioGroupStatus.clearCheck();
                    isRadioGroup1 = false;
                }

                // These five statuses ask for a recipient name with a signature; any other id,
                // including -1 from clearCheck, switches to the info label.
                switch (i) {
                    case R.id.status80:
                    case R.id.status30:
                    case R.id.status93:
                    case R.id.status94:
                    case R.id.status105:
                        lastStatusName = true;
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        lblName.setText("Name:");
                        lblName.setVisibility(View.VISIBLE);
                        break;
                    default:
                        lastStatusName = false;
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);
                        int sz = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(sz);
                        lblName.setVisibility(View.VISIBLE);
                        break;
                }
                // The ident rows appear only for status80, which is also the only case where
                // saveHandler checks and stores the ident digits.
                if (identCheck) {
                    if (i == R.id.status80) {
                        rowIdentType.setVisibility(View.VISIBLE);
                        rowIdentText.setVisibility(View.VISIBLE);
                    } else {
                        rowIdentType.setVisibility(View.GONE);
                        rowIdentText.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Behaves like the second group's listener, but only status40 asks for a name and a
        // signature here, and the ident rows are always hidden.
        radioGroupStatus3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (isRadioGroup1) {
                    if (radioGroupStatus.getCheckedRadioButtonId() > 0)
                        radioGroupStatus.clearCheck();
                    isRadioGroup1 = false;
                }
                switch (i) {
                    case R.id.status40:
                        lastStatusName2 = true;
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);

                        lblName.setText("Name:");
                        lblName.setVisibility(View.VISIBLE);
                        break;
                    default:
                        lastStatusName2 = false;
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);
                        int sz2 = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(sz2);
                        lblName.setVisibility(View.VISIBLE);
                        break;
                }
                if (identCheck) {
                    rowIdentType.setVisibility(View.GONE);
                    rowIdentText.setVisibility(View.GONE);
                }
            }
        });


        // Checking status105 here runs the second group's listener, so the first group starts
        // cleared and a name with a signature is requested.
        if (!addressScanData.isEmpty()) {
            RadioButton status105 = rootView.findViewById(R.id.status105);
            status105.setVisibility(View.VISIBLE);
            status105.setChecked(true);
        }

        RadioButton status81 = rootView.findViewById(R.id.status81);
        RadioButton status83 = rootView.findViewById(R.id.status83);


        RadioButton status85 = rootView.findViewById(R.id.status85);

        RadioButton status94 = rootView.findViewById(R.id.status94);
        txtIdent = rootView.findViewById(R.id.txtIdent);

        selectIdentType = rootView.findViewById(R.id.selectIdentType);

        // The assignment inside the condition sets identCheck to the database result, and the
        // block runs only when it is true; the product checks for 2030 and 2031 that hide status83
        // and status81 happen only in that case.
        if (identCheck = db.orderHasDlIdentPosVK(order.getOovorder())) {
            tvs.add(txtIdent);
            tvs.add((TextView) rootView.findViewById(R.id.lblIdentText));
            tvs.add((TextView) rootView.findViewById(R.id.lblIdentType));

            // saveHandler reads the spinner position, not the text: positions 0, 1 and 2 become
            // "P", "R" and "F", so the order of this array must match.
            String[] idTypeItems = new String[]{"Personalausweis", "Reisepass", "Führerschein"};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, idTypeItems);
            selectIdentType.setAdapter(adapter);

            if (!db.orderHasVkProduct(order.getOovorder(), "2030")) {
                status83.setVisibility(View.GONE);
            }
            if (!db.orderHasVkProduct(order.getOovorder(), "2031")) {
                status81.setVisibility(View.GONE);
            }
        }

        // The ident rows always start hidden; only a later listener for status80 or a tab switch
        // shows them.
        rowIdentType.setVisibility(View.GONE);
        rowIdentText.setVisibility(View.GONE);

        // status_config is a semicolon-separated list of codes that enables optional buttons.
        String[] config = settings.getString("status_config", "").split(";");

        status85.setVisibility(View.GONE);
        // Status85 shows when the order has product 2032 or when the config lists 85; status94
        // depends on the config alone.
        if (db.orderHasVkProduct(order.getOovorder(), "2032") || Arrays.asList(config).contains("85")) {
            status85.setVisibility(View.VISIBLE);
        }
        status94.setVisibility(View.GONE);
        if (Arrays.asList(config).contains("94")) {
            status94.setVisibility(View.VISIBLE);
        }
        // The same increaseTextsize call is applied to every collected view, while the three
        // header fields get the overload that takes an extra argument of 3.
        if (settings.getBoolean("fontsizeBig", false)) {
            for (TextView tv : tvs) {
                (( AppActivity) getActivity()).increaseTextsize(tv);
            }
            (( AppActivity) getActivity()).increaseTextsize(dashOrderNr, 3);
            (( AppActivity) getActivity()).increaseTextsize(dashOrderDate, 3);
            (( AppActivity) getActivity()).increaseTextsize(dashOrderTime, 3);
        }

        //BW
        if (settings.getBoolean("themeBW", false)) {

            // The black-and-white theme turns every collected text black and swaps the backgrounds
            // and icons for their _bw variants.
            for (TextView tv : tvs) {
                tv.setTextColor(Color.BLACK);
            }
            ((FrameLayout) rootView.findViewById(R.id.topBar)).setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);
            ((LinearLayout) rootView.findViewById(R.id.statusBar)).setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);
            btnGetPhoto.setBackgroundResource(R.drawable.btn_gray);
            btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
            btnSaveStatus.setBackgroundResource(R.drawable.btn_gray);
            btnCancelStatus.setBackgroundResource(R.drawable.btn_gray);

            ((ImageView) rootView.findViewById(R.id.imgTyp)).setImageResource(R.drawable.fahne_weiss_bw);
            ((ImageView) rootView.findViewById(R.id.myOrdersListViewDetLeft)).setImageResource(R.drawable.dashboard_icon_bw);
        }

        return rootView;
    }

    /**
     * Returning true consumes the back press while a signature exists and leaves the decision to
     * the dialog; with no signature the host handles back as usual.
     */
    @Override
    public boolean onBackPressed() {
        if (!mActivity.getSignature().isEmpty()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

            alert.setTitle("Unterschrift erfasst! Wirklich verlassen?");

            alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The signature is cleared first, so the second onBackPressed call finds it
                    // empty, this method returns false, and the navigation goes through.
                    mActivity.setSignature("");
                    mActivity.clearPhotos();
                    getActivity().onBackPressed();
                }
            });

            alert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    return;
                }
            });
            alert.show();
            return true;
        }
        return false;
    }

    /**
     * Opens SignatureFragment with two text rows: the address, and the package count with the
     * total weight.
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SignatureFragment f = new SignatureFragment();
            Bundle args = new Bundle();

            // Name1 and name2 each add a comma only when not empty, followed by street, house
            // number, postcode and town.
            String info = "";
            if (!address.getName1().isEmpty())
                info += address.getName1() + ", ";
            if (!address.getName2().isEmpty())
                info += address.getName2() + ", ";
            info += address.getStrasse() + " " + address.getHaus() +
                    ", " + address.getPlz() + " " + address.getOrt();

            MecDbHelper db = MecDbHelper.getInstance(getActivity().getApplicationContext());
            ArrayList<Pks> pkss;

            // The package list follows the active group: pickup-scanned packages for the first
            // group, delivery-scanned ones otherwise.
            if (isRadioGroup1) {
                pkss = db.getPuScannedPks(address.getOrder(), address.getUuid());
            } else {
                pkss = db.getDlScannedPks(address.getOrder(), address.getUuid());
            }

            String infoRow2 = "";

            // Scanned packages are counted and their weights added up. For example, two packages
            // weighing 1.5 and 2.25 give "Packstücke: 2 | Gesamtgewicht: 3,75 kg", with the
            // decimal point turned into a comma.
            if (pkss.size() > 0) {
                int cntPks = 0;
                float ttlWeight = 0;
                for (Pks pcs : pkss) {
                    cntPks++;
                    ttlWeight = ttlWeight + pcs.getGewicht();
                }

                infoRow2 = "Packstücke: " + cntPks + " | Gesamtgewicht: " + String.valueOf(ttlWeight).replace(".", ",") + " kg";
            } else {
                // With nothing scanned, the row falls back to the order's package count and total
                // weight.
                infoRow2 = "Packstücke: " + order.getPks().size() + " | Gesamtgewicht: " + String.valueOf(order.getGesGewicht()).replace(".", ",") + " kg";
            }

            args.putString("infoRow1", info);
            args.putString("infoRow2", infoRow2);
            f.setArguments(args);

            mActivity.pushFragments(f, true, true);
        }
    };

    View.OnClickListener photoHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Photos are collected on the activity; at 20 or more the picker is not opened and a
            // dialog explains the limit.
            if (mActivity.getPhotos().size() < 20) {
                ((AppActivity) setAddressPuDlStatus.this.getActivity()).selectImage(0);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Maximum erreicht");
                alert.setMessage("Es können maximal 20 Fotos zu einem Status hinzugefügt werden.");

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        }
    };

    View.OnClickListener cancelHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // This matches onBackPressed: with a signature present, leaving needs confirmation,
            // and confirming discards the signature and the photos.
            if (mActivity.getSignature().isEmpty()) {
                getActivity().onBackPressed();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Unterschrift erfasst! Wirklich verlassen?");

                alert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mActivity.setSignature("");
                        mActivity.clearPhotos();
                        getActivity().onBackPressed();
                    }
                });

                alert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                alert.show();
            }
        }
    };

    /**
     * The order of steps is: validate, build the history entry, write it per package, update the
     * order and address, save the photos, recompute the order state, broadcast, then leave.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // Validation follows the active group, and within the other groups the current tab;
            // any failure shows a toast at the top of the screen and saves nothing.
            if (isRadioGroup1) {
                if (radioGroupStatus.getCheckedRadioButtonId() == -1) {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return;
                }
            } else if (tabhost.getCurrentTab() == 0) {
                if (radioGroupStatus2.getCheckedRadioButtonId() == -1) {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return;
                }
                // Only status80 requires a name; other statuses may be saved with an empty name
                // field.
                if ((radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) && txtName.getText().toString().trim().isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Namen eingeben", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return;
                }
                // The ident rows show only for status80, so only it needs the digits. Five or more
                // characters pass. Fewer are rejected, and the message says how many were entered.
                if (identCheck && radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                    String data = txtIdent.getText().toString().trim();
                    if (data.isEmpty()) {
                        Toast toast = Toast.makeText(getActivity(), "Bitte letzen 5 Stellen des ID-Dokuments eingeben", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                        return;
                    } else if (data.length() < 5) {
                        Toast toast = Toast.makeText(getActivity(), "Es wurden nur " + data.length() + " der letzten 5 Stellen des ID-Dokuments eingegeben, bitte verfollständigen Sie die Eingabe", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                        return;
                    }
                }
            } else {
                // On tab one only a status must be chosen; no name or ident checks apply there.
                if (radioGroupStatus3.getCheckedRadioButtonId() == -1) {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return;
                }
            }

            // The date field may be edited by hand. Only dd.MM.yyyy gives a well-formed status
            // time, so other text is refused like a missing status.
            if (!dateAccepted(txtDate)) {
                return;
            }

            // An order still marked "new" first calls BoteStatusHelper with 101, before the
            // history entry is built.
            if (order.getMdtStatus().equals("new")) {
                new BoteStatusHelper(mActivity.getApplicationContext()).setBoteStatus(101);
            }

            MecDbHelper db = MecDbHelper.getInstance(setAddressPuDlStatus.this.getActivity().getApplicationContext());
            // The entry takes the order number and the address uuid, type and rank; saving photos
            // and reading scanned packages later use the same uuid.
            History his = new History();
            his.setOrder(order.getOovorder());
            his.setUuid(address.getUuid());
            his.setType(address.getType());
            his.setRank(address.getRank());

            // Coordinates start empty and are only filled in when geo_status is on and a location
            // can be read.
            his.setCurierTime("-1");
            his.setTstamp(new DateTime());
            his.setLongitude("");
            his.setLatitude("");

            // The ident type letter goes in Extra1 and the trimmed ident text in Extra2; both are
            // set only when an ident-required order is saved with status80 on tab one.
            if (identCheck && tabhost.getCurrentTab() == 0 && radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                switch (selectIdentType.getSelectedItemPosition()) {
                    case 0:
                        his.setExtra1("P");
                        break;
                    case 1:
                        his.setExtra1("R");
                        break;
                    case 2:
                        his.setExtra1("F");
                        break;
                }
                his.setExtra2(txtIdent.getText().toString().trim());
            }

            // This local copy hides the field of the same name; the geo settings below are read
            // and written through it.
            SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

            GPSLocation gps = new GPSLocation(setAddressPuDlStatus.this.getActivity().getApplicationContext());
            // If geo_status is on but no location can be read, both geo_status and geo_tracking
            // are switched off in the settings, so later saves skip the location.
            if (settings.getBoolean("geo_status", false)
                    && gps.canGetLocation()) {
                his.setLongitude(String.valueOf(gps.getLongitude()));
                his.setLatitude(String.valueOf(gps.getLatitude()));
            } else if (settings.getBoolean("geo_status", false)) {
                // commit() writes the change at once, before this save goes on.
                SharedPreferences.Editor e = settings.edit();
                e.putBoolean("geo_status", false);
                e.putBoolean("geo_tracking", false);
                e.commit();
            }

            // Each checked button sets the same code on both the history entry and the address;
            // the code string decides below which package list is used.
            if (isRadioGroup1) {
                if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                    his.setCode("9");
                    address.setStatus(9);
                    his.setText("Fehlanfahrt Abholung");
                }
                if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                    // At station 3 the pickup is stored as code 20 instead of 10, which also sends
                    // it down the delivery-package branch below.
                    if (address.getStation() == 3) {
                        his.setCode("20");
                        address.setStatus(20);
                        his.setText("abgeholt (Depot)");
                    } else {
                        his.setCode("10");
                        address.setStatus(10);
                        his.setText("abgeholt (Absender)");
                    }
                }
                if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status40) {
                    his.setCode("40");
                    address.setStatus(40);
                    his.setText("Zurück an Absender");
                }
            } else if (tabhost.getCurrentTab() == 0) {
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                    his.setCode("80");
                    his.setText("ausgeliefert (Empfänger)");
                    address.setStatus(80);
                }
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status81) {
                    his.setCode("81");
                    his.setText("ausgeliefert (Nachbar)");
                    address.setStatus(81);
                }
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status83) {
                    his.setCode("83");
                    his.setText("im Briefkasten");
                    address.setStatus(83);
                }
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status85) {
                    his.setCode("85");
                    his.setText("ausgeliefert (sicher abgestellt)");
                    address.setStatus(85);
                }
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status94) {
                    his.setCode("94");
                    his.setText("Teillieferung");
                    address.setStatus(94);
                }
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status30) {
                    his.setCode("30");
                    his.setText("ausgeliefert (im Depot)");
                    address.setStatus(30);
                }
                // Status105 stores the scan data as podext; when delivery packages were scanned,
                // each package's own value replaces it in the rows that are written.
                if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status105) {
                    his.setCode("105");
                    his.setText("Adresse erreicht");
                    his.setPodext(addressScanData);
                    address.setStatus(105);
                }
            } else if (tabhost.getCurrentTab() == 1) {
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status86) {
                    his.setCode("86");
                    his.setText("nicht ausgeliefert (Adresse nicht gefunden)");
                    address.setStatus(86);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status87) {
                    his.setCode("87");
                    his.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden)");
                    address.setStatus(87);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status88) {
                    his.setCode("88");
                    his.setText("nicht ausgeliefert (Empfänger nicht da)");
                    address.setStatus(88);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status89) {
                    his.setCode("89");
                    his.setText("nicht ausgeliefert (Annahme verweigert)");
                    address.setStatus(89);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status90) {
                    his.setCode("90");
                    his.setText("nicht ausgeliefert (Zeit überschritten)");
                    address.setStatus(90);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status91) {
                    his.setCode("91");
                    his.setText("nicht ausgeliefert (Firma geschlossen)");
                    address.setStatus(91);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status84) {
                    his.setCode("84");
                    his.setText("Fehlanfahrt Zustellung");
                    address.setStatus(84);
                }
                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status40) {
                    his.setCode("40");
                    his.setText("Zurück an Absender");
                    address.setStatus(40);
                }
            }

            // The dd.MM.yyyy date and the HH:mm time become "yyyy-MM-dd HH:mm:00". For example,
            // the date "DD.MM.YYYY" with the time "14:05" gives "YYYY-MM-DD 14:05:00".
            String[] sdt = txtDate.getText().toString().split("\\.");
            his.setBoteZeit(sdt[2] + "-" + sdt[1] + "-" + sdt[0] + " " + txtTime.getText().toString() + ":00");

            // The name field holds either a recipient name or info text, depending on the status,
            // and is stored on both the address and the history entry.
            address.setStatusName(txtName.getText().toString());
            his.setDeliveryName(txtName.getText().toString());

            his.setSigning(mActivity.getSignature());

            his.setSync(1);
            // A status9 entry on an order that is no longer "new" leaves the order's mdt status as
            // it was; every other case sets it to "avenuea".
            if(address.getStatus() != 9 || order.getMdtStatus().equals("new")) {
                order.setMdtStatus("avenuea");
            }
            order.setOovdlstatus(3);
            order.setSync(1);

            // Codes 9 and 10 use the pickup-scanned packages and set PuScanStatus to 2; every
            // other code, including 20 and 40, uses the delivery-scanned packages and resets
            // DlScanStatus to 0.
            if (!his.getCode().equals("10") && !his.getCode().equals("9")) {
                ArrayList<Pks> pkss = db.getDlScannedPks(his.getOrder(), his.getUuid());

                if (pkss.size() > 0) {

                    // One history row is added per scanned package, reusing the same entry with
                    // that package's podext and the scanned flag; with no scanned packages,
                    // exactly one row is added.
                    for (Pks pcs : pkss) {
                        his.setPodext(pcs.getSubPodExt());
                        his.setScanned(1);
                        db.addHistory(his);

                        pcs.setDlScanStatus(0);
                        pcs.setScanSubPodExt(0);
                        db.updatePks(pcs);
                    }
                } else {
                    db.addHistory(his);
                }
            } else {
                ArrayList<Pks> pkss = db.getPuScannedPks(his.getOrder(), his.getUuid());

                if (pkss.size() > 0) {
                    for (Pks pcs : pkss) {
                        his.setPodext(pcs.getSubPodExt());
                        his.setScanned(1);
                        db.addHistory(his);

                        pcs.setPuScanStatus(2);
                        pcs.setScanSubPodExt(0);
                        db.updatePks(pcs);
                    }
                } else {
                    db.addHistory(his);
                }
            }

            // The order row is written before the address and reread below, so the rollup checks
            // see both changes.
            db.updateOnlyOrder(order);

            address.setStatusTime(txtTime.getText().toString());
            address.setStatusDateTime(new DateTime());
            address.setSync(1);
            db.updateOnlyDelivery(address);

            // Photos are stored under the order number and this address's uuid, the same keys the
            // history rows use.
            mActivity.savePhotos(order.getOovorder(), his.getUuid());


            // The order is reread so allDelivered and the failure checks include the address
            // status just written.
            order = db.getOrderByOrder(address.getOrder());
            // A fully delivered order becomes "deliveredc" unless this save was status9.
            if (order.allDelivered() && address.getStatus() != 9) {

                order.setMdtStatus("deliveredc");
                db.updateOnlyOrder(order);
            }
            // This check runs after the delivered check, so when both hold, "failavenue" is the
            // status that remains.
            if ((address.getStatus() == 9 && order.allPickupsFailed())
                    || order.allDeliveriesFailed()
            ) {
                order.setMdtStatus("failavenue");
                db.updateOnlyOrder(order);
            }
            // The signature is cleared so the next status starts without the old one.
            mActivity.setSignature("");

            // The reload broadcast goes out after all database writes, followed by the request for
            // a manual sync.
            Intent reloadIntent = new Intent(OrderService.LIST_RELOAD);
            setAddressPuDlStatus.this.getActivity().getApplicationContext().sendBroadcast(reloadIntent);


            Intent service = new Intent(OrderService.SYNC_MANUAL);
            setAddressPuDlStatus.this.getActivity().getApplicationContext().sendBroadcast(service);

            // The keyboard is hidden while the window token is still valid, before the fragment is
            // left.
            InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Status105 also clears the whole fragment stack after the normal back step.
            getActivity().onBackPressed();

            if (his.getCode().equals("105")) {
                mActivity.clearFragmentStack();
            }
        }
    };

    /**
     * Keeps the fields on the current minute and date by reposting itself every 1000 ms;
     * removeCallbacks in onPause and onDestroy stops it.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        public void run() {
            txtTime.setText(DateTime.now().toString("HH:mm"));
            txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));
            timeUpdateHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Photos or a signature may have changed while another screen was on top, so both previews are
     * refreshed here.
     */
    @Override
    public void onResume() {
        super.onResume();
        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        int showedit = settings.getInt("editstatusdate", 0);
        // Only mode 0 restarts the running clock that onPause stopped; in the editable modes the
        // entered values are kept.
        if (showedit == 0)
            timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);

        updatePhotoPreviewList();
        updateSignaturePrview();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the clock and unregisters both receivers; any exception, such as from a receiver that
     * was already unregistered, is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
            getActivity().unregisterReceiver(photosListUpdated);
            getActivity().unregisterReceiver(signatureUpdated);
        } catch (Exception e) {
        }
    }

    /**
     * The two picker listeners share this calendar: the date listener sets only year, month and
     * day, and the time listener only hour and minute.
     */
    final Calendar calendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // The output uses the same dd.MM.yyyy shape that saveHandler splits on dots.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            txtDate.setText(f.format(calendar.getTime()));
        }
    };

    /**
     * The result is written as HH:mm, the shape the time picker button and saveHandler split on
     * the colon.
     */
    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            SimpleDateFormat f = new SimpleDateFormat("HH:mm");
            txtTime.setText(f.format(calendar.getTime()));
        }
    };

    /**
     * Runs when the activity announces a changed photo list; runtime exceptions are printed rather
     * than thrown out of the broadcast.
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
     * Runs on STATUS_SIGNATURE_UPDATED; runtime exceptions are printed rather than thrown.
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
     * The strip is shown and refreshed only while the activity holds at least one photo; otherwise
     * it takes no space.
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
     * The stored signature is a Base64-encoded image; an empty string hides the preview.
     */
    public void updateSignaturePrview() {
        String signature = mActivity.getSignature();

        if (signature.isEmpty()) {
            signaturePreview.setVisibility(View.GONE);
        } else {
            // decodeByteArray returns null for bytes it cannot decode, and passing null to
            // setImageBitmap clears the preview image.
            byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            signaturePreview.setImageBitmap(image);
            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
