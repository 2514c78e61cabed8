/*
 * Records a pickup status for one address of an order: onCreateView loads the order and the
 * delivery named by the fragment arguments, fills the header and address views, and sets up status
 * radios, time/date fields, photo and signature controls. The signature and photo list live on the
 * hosting activity (mActivity), so this screen, the signature screen and the photo picker share
 * them, and two broadcast receivers refresh the previews when they change. Saving writes one or
 * more History rows, updates the delivery and the order, stores the photos, derives the order's
 * final status, then broadcasts a list reload and a manual sync before leaving. While date and
 * time editing is off, a main-thread runnable overwrites the time and date fields with the current
 * clock once a second.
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
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.BoteStatusHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Holds the views and the order and delivery loaded in onCreateView; order is reloaded from the
 * database during a save so the final status check sees the delivery just written.
 */
public class setAddressPuStatus extends BaseFragment {
    /**
     * Assigned in onCreateView and again in onResume; the status radio listener reads it to decide
     * whether the signature and name controls show.
     */
    SharedPreferences settings;
    protected Order order;
    protected Delivery address;
    EditText txtTime;
    EditText txtDate;
    RadioGroup radioGroupStatus;
    RecyclerView photosRecyclerView;
    /**
     * Comes from the optional "address_scan_data" argument, default empty; when non-empty the
     * status105 radio is shown and preselected, and the value is stored as podext for that status.
     */
    String addressScanData;
    ImageView signaturePreview;
    Button btnGetPhoto;
    Button btnGetSignature;
    /**
     * Shared by both picker callbacks, so a date pick keeps the hour and minute set earlier and
     * vice versa; it is only used to format the text fields.
     */
    final Calendar calendar = Calendar.getInstance();
    EditText txtName;

    /**
     * Builds two summary lines for the signature screen and pushes it. Name fields are skipped
     * when empty, each kept one followed by ", ", e.g. name1 "A", empty name2, street "Weg", house
     * "3", zip "12345", town "X" give "A, Weg 3, 12345 X".
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SignatureFragment fragment = new SignatureFragment();
            Bundle bundle = new Bundle();

            String infoRow1 = "";
            if(!setAddressPuStatus.this.address.getName1().isEmpty()) {
                infoRow1 += setAddressPuStatus.this.address.getName1() + ", ";
            }

            if(!setAddressPuStatus.this.address.getName2().isEmpty()) {
                infoRow1 += setAddressPuStatus.this.address.getName2() + ", ";
            }

            infoRow1 += setAddressPuStatus.this.address.getStrasse() + " " + setAddressPuStatus.this.address.getHaus() + ", " + setAddressPuStatus.this.address.getPlz() + " " + setAddressPuStatus.this.address.getOrt();

            MecDbHelper myDB = MecDbHelper.getInstance(getActivity().getApplicationContext());
            // Packages already scanned at pickup for this order and this address uuid.
            ArrayList<Pks> pksdata = myDB.getPuScannedPks(address.getOrder(), address.getUuid());

            String infoRow2 = "";
            // With scanned packages the line counts them and sums their weights, swapping the
            // decimal point for a comma: two packages of 1.5 and 2.0 give "Packstücke: 2 |
            // Gesamtgewicht: 3,5 kg".
            if(pksdata.size() > 0) {
                int numKollis = 0;
                float weight = 0;
                for(Pks pks:pksdata) {
                    numKollis++;
                    weight += pks.getGewicht();
                }

                infoRow2 = "Packstücke: " + numKollis + " | Gesamtgewicht: " + String.valueOf(weight).replace(".",",") + " kg";
            }else{
                // With nothing scanned it falls back to the whole order's package list size and
                // its total weight.
                infoRow2 = "Packstücke: " + (setAddressPuStatus.this.order.getPks().size()) + " | Gesamtgewicht: " + String.valueOf(setAddressPuStatus.this.order.getGesGewicht()).replace(".",",") + " kg";
            }

            bundle.putString("infoRow1",infoRow1);
            bundle.putString("infoRow2",infoRow2);
            fragment.setArguments(bundle);
            mActivity.pushFragments(fragment, true, true);
        }
    };

    View.OnClickListener photoHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // At most 20 photos per status: below 20 the image picker opens, at 20 or more a
            // dialog explains the limit and nothing is added.
            if(mActivity.getPhotos().size() < 20) {
                ((AppActivity) getActivity()).selectImage(0);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Maximum erreicht");
                builder.setMessage("Es können maximal 20 Fotos zu einem Status hinzugefügt werden.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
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
        public void onClick(View v) {
            // With no signature captured the screen is left at once; otherwise the user confirms,
            // and "Ja" discards the signature and the photos before going back, while "Nein" keeps
            // everything.
            if(mActivity.getSignature().isEmpty()) {
                getActivity().onBackPressed();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");
                builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.setSignature("");
                        mActivity.clearPhotos();
                        getActivity().onBackPressed();
                    }
                });
                builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.show();
            }
        }
    };
    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A RadioGroup reports -1 when no button is checked, so nothing is saved until a
            // status is picked.
            if(radioGroupStatus.getCheckedRadioButtonId() == -1) {
                Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }else if(dateAccepted(txtDate)) {
                // An order still in "new" gets courier status 101 set before its first status is
                // written.
                if(order.getMdtStatus().equals("new")) {
                    BoteStatusHelper boteStatusHelper = new BoteStatusHelper(mActivity.getApplicationContext());
                    boteStatusHelper.setBoteStatus(101);
                }

                MecDbHelper myDB = MecDbHelper.getInstance(getActivity().getApplicationContext());
                // One History object carries the status; courier time is fixed to "-1", the
                // timestamp is now, and the coordinates stay empty unless GPS is used below.
                History history = new History();
                history.setOrder(order.getOovorder());
                history.setUuid(address.getUuid());
                history.setType(address.getType());
                history.setRank(address.getRank());
                history.setCurierTime("-1");
                history.setTstamp(new DateTime());
                history.setLongitude("");
                history.setLatitude("");

                SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                GPSLocation gpsStatus = new GPSLocation(getActivity().getApplicationContext());

                // Coordinates are taken only when the "geo_status" setting is on and a location is
                // available. If the setting is on but no location can be had, both "geo_status"
                // and "geo_tracking" are switched off with a synchronous commit, so later saves
                // skip the GPS lookup unless the setting is turned on again.
                if (settings.getBoolean("geo_status", false) && gpsStatus.canGetLocation()) {
                    history.setLongitude(String.valueOf(gpsStatus.getLongitude()));
                    history.setLatitude(String.valueOf(gpsStatus.getLatitude()));
                }else{
                    if (settings.getBoolean("geo_status", false)) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("geo_status", false);
                        editor.putBoolean("geo_tracking", false);
                        editor.commit();
                    }
                }

                // Each checked radio id sets the history code, its text and the address status
                // together; only one id is checked at a time, so one of these three blocks
                // applies.
                if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                    history.setCode("9");
                    history.setText("Fehlanfahrt Abholung");
                    address.setStatus(9);
                }

                if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                    // Station value 3 records code 20 with the depot text; any other station
                    // records code 10 with the sender text.
                    if(address.getStation() == 3) {
                        history.setCode("20");
                        history.setText("abgeholt (Depot)");
                        address.setStatus(20);
                    }else {
                        history.setCode("10");
                        history.setText("abgeholt (Absender)");
                        address.setStatus(10);
                    }
                }

                if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status105) {
                    history.setCode("105");
                    history.setText("Adresse erreicht");

                    // For status 105 the scanned address data becomes podext; if packages were
                    // scanned, the loop below replaces it per package.
                    history.setPodext(addressScanData);
                    address.setStatus(105);
                }

                // The date field holds dd.MM.yyyy, so the split gives [day, month, year]. They are
                // rebuilt with the time field into "yyyy-MM-dd HH:mm:00". For example, day 05,
                // month 03 and time 14:07 give "<year>-03-05 14:07:00". The check above made sure
                // of the two dots.
                String[] dateData = txtDate.getText().toString().split("\\.");
                Log.d("mec/test", dateData[2] + "-" + dateData[1] + "-" + dateData[0] + " " + txtTime.getText().toString() + ":00");

                history.setBoteZeit(dateData[2] + "-" + dateData[1] + "-" + dateData[0] + " " + txtTime.getText().toString() + ":00");
                // The same field feeds the history delivery name and the address status name; for
                // status 9 it is labelled "Info:" instead of "Name:".
                history.setDeliveryName(txtName.getText().toString());
                address.setStatusName(txtName.getText().toString());

                history.setSigning(mActivity.getSignature());
                // The sync flag is set to 1 here, on the order and on the delivery before the
                // SYNC_MANUAL broadcast below.
                history.setSync(1);

                // Each scanned package gets its own History row: the same object is reused with
                // that package's podext and scanned set to 1, so three scanned packages give three
                // addHistory calls. Each package is then marked with puScanStatus 2 and
                // scanSubPodExt 0. With no scanned packages exactly one row is written.
                ArrayList<Pks> scannedPks = myDB.getPuScannedPks(history.getOrder(), history.getUuid());

                if(scannedPks.size() > 0) {
                    for(Pks pks:scannedPks) {
                        history.setPodext(pks.getSubPodExt());
                        history.setScanned(1);
                        myDB.addHistory(history);

                        pks.setPuScanStatus(2);
                        pks.setScanSubPodExt(0);
                        myDB.updatePks(pks);
                    }
                }else{
                    myDB.addHistory(history);
                }

                // The order moves to "avenuea" for every status except a failed pickup (9) on an
                // order already past "new": status 10 gives "avenuea", status 9 on a "new" order
                // gives "avenuea", status 9 on any other order keeps its status.
                if(address.getStatus() != 9 || order.getMdtStatus().equals("new")) {
                    order.setMdtStatus("avenuea");
                }
                order.setSync(1);
                myDB.updateOnlyOrder(order);

                // Status time comes from the time field, but the status date-time is the moment of
                // saving, not the entered date.
                address.setStatusTime(txtTime.getText().toString());
                address.setStatusDateTime(new DateTime());
                address.setSync(1);
                myDB.updateOnlyDelivery(address);

                // Photos are stored under the order number and the history uuid, which is the
                // address uuid.
                mActivity.savePhotos(order.getOovorder(), history.getUuid());

                // Reloading the order lets allDelivered and allPickupsFailed see the delivery just
                // written.
                order = myDB.getOrderByOrder(address.getOrder());

                // Final order status: "deliveredc" when every delivery is done and this status is
                // not 9, "failavenue" when this status is 9 and every pickup failed; otherwise the
                // status set above stays.
                if(order.allDelivered() && address.getStatus() != 9) {
                    order.setMdtStatus("deliveredc");
                    myDB.updateOnlyOrder(order);
                }else if (address.getStatus() == 9 && order.allPickupsFailed()) {
                    order.setMdtStatus("failavenue");
                    myDB.updateOnlyOrder(order);
                }

                // Clearing the shared signature keeps it from carrying over to the next status
                // screen.
                mActivity.setSignature("");

                Intent dataIntent = new Intent(OrderService.LIST_RELOAD);          // reload the order list
                getActivity().getApplicationContext().sendBroadcast(dataIntent);

                Intent syncIntent = new Intent(OrderService.SYNC_MANUAL);          // send broadcast to sync service (so service starts manual)
                getActivity().getApplicationContext().sendBroadcast(syncIntent);

                // Hides the keyboard using the save button's window token before the screen is
                // left.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                getActivity().onBackPressed();

                // For status 105 the whole fragment stack is cleared after going back, not just
                // this screen.
                if(history.getCode().equals("105")) {
                    mActivity.clearFragmentStack();
                }
            }
        }
    };

    /**
     * Created in onCreateView on the main looper; onResume uses it, so it relies on the view
     * having been created first.
     */
    private Handler timeUpdateHandler;
    /**
     * Reschedules itself every 1000 ms, writing the current time as HH:mm and the current date
     * into the fields; it stops only when onPause or onDestroy removes it.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        public void run(){
            txtTime.setText(DateTime.now().toString("HH:mm"));
            txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));
            timeUpdateHandler.postDelayed(this, 1000);
        }
    };

    /**
     * The picker's month is zero-based, as is Calendar.MONTH, so it is set unchanged; day 5 with
     * month index 2 is shown as "05.03." followed by the year.
     */
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            txtDate.setText(sdf.format(calendar.getTime()));
        }
    };

    /**
     * Formats in 24-hour form, so hour 9 and minute 5 become "09:05".
     */
    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            txtTime.setText(sdf.format(calendar.getTime()));
        }
    };

    /**
     * Expects the arguments "uuid" for the order and "adr_uuid" for the delivery, plus the
     * optional "address_scan_data"; the two receivers registered here are unregistered in
     * onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_set_pu_status, container, false);

        MecDbHelper myDB = MecDbHelper.getInstance(getActivity().getApplicationContext());
        order = myDB.getOrderByUuid(getArguments().getString("uuid"));
        address = myDB.getDeliveryByUuid(getArguments().getString("adr_uuid"));
        addressScanData = getArguments().getString("address_scan_data", "");

        // Views collected here are enlarged for the big-font setting and turned black for the
        // black-and-white theme at the end.
        ArrayList<TextView> textsizeObjs = new ArrayList<TextView>();    // create collection to hold the components for updating the textsize

        TextView orderNr = (TextView)view.findViewById(R.id.dashOrderNr);
        TextView orderDate = (TextView)view.findViewById(R.id.dashOrderDate);
        TextView orderTime = (TextView)view.findViewById(R.id.dashOrderTime);

        orderNr.setText(order.getOovorder());
        orderDate.setText(order.getOovpudate().toString("dd.MM.YYYY"));
        // The planned pickup window is shown as "HH:mm bis HH:mm" from the order's from and to
        // times.
        orderTime.setText(order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm"));

        TextView txtPicName = (TextView) view.findViewById(R.id.txtPicName);
        TextView txtPicAddress = (TextView) view.findViewById(R.id.txtPicAddress);
        TextView txtPicZip = (TextView) view.findViewById(R.id.txtPicZip);
        TextView txtDlName = (TextView) view.findViewById(R.id.txtDlName);
        TextView txtDlAddress = (TextView) view.findViewById(R.id.txtDlAddress);
        TextView txtDlZip = (TextView) view.findViewById(R.id.txtDlZip);

        textsizeObjs.add(txtPicName);
        textsizeObjs.add(txtPicAddress);
        textsizeObjs.add(txtPicZip);
        textsizeObjs.add(txtDlName);
        textsizeObjs.add(txtDlAddress);
        textsizeObjs.add(txtDlZip);

        signaturePreview = (ImageView) view.findViewById(R.id.signaturePreview);
        // The preview is refreshed whenever STATUS_SIGNATURE_UPDATED is broadcast, and again in
        // onResume.
        getActivity().registerReceiver(signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED));

        photosRecyclerView = (RecyclerView) view.findViewById(R.id.photosRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photosRecyclerView.setLayoutManager(linearLayoutManager);
        photosRecyclerView.setAdapter(new PhotosRecyclerViewAdatper(mActivity));
        photosRecyclerView.addItemDecoration(
                new DividerItemDecoration(mActivity, LinearLayoutManager.HORIZONTAL));

        getActivity().registerReceiver(photosListUpdated, new IntentFilter(OrderService.STATUS_PHOTOS_LIST_UPDATED));
        // Sets the initial visibility: the list is hidden while the activity holds no photos.
        updatePhotoPreviewList();

        txtPicName.setText(order.getOovpuname1());
        txtPicAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtPicZip.setText(order.getOovpuplz() + " " + order.getOovpuort());

        txtDlName.setText(order.getOovdlname1());
        txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
        txtDlZip.setText(order.getOovdlplz() + " " + order.getOovdlort());

        btnGetPhoto = (Button) view.findViewById(R.id.btnGetPhoto);
        btnGetSignature = (Button) view.findViewById(R.id.btnGetSignature);

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        // With "showpusigning" off the signature button starts hidden; the radio listener below
        // applies the same rule per status.
        if (! settings.getBoolean("showpusigning", false) ) {
            btnGetSignature.setVisibility(View.GONE);
        }

        Button btnSave = (Button) view.findViewById(R.id.btnSaveStatus);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancelStatus);

        btnGetSignature.setOnClickListener(signatureHandler);
        btnSave.setOnClickListener(saveHandler);
        btnCancel.setOnClickListener(cancelHandler);
        btnGetPhoto.setOnClickListener(photoHandler);

        TextView txtTyp = (TextView) view.findViewById(R.id.txtTyp);

        TextView lblStatus = (TextView) view.findViewById(R.id.lblStatus);
        TextView lblTime = (TextView) view.findViewById(R.id.lblTime);
        TextView lblDate = (TextView) view.findViewById(R.id.lblDate);
        TextView lblName = (TextView) view.findViewById(R.id.lblName);

        textsizeObjs.add(txtTyp);
        textsizeObjs.add(lblStatus);
        textsizeObjs.add(lblTime);
        textsizeObjs.add(lblDate);
        textsizeObjs.add(lblName);

        txtTime = (EditText)view.findViewById(R.id.txtTime);
        txtDate = (EditText)view.findViewById(R.id.txtDate);
        txtTime.setText(DateTime.now().toString("HH:mm"));
        txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

        txtName = (EditText) view.findViewById(R.id.txtName);

        timeUpdateHandler = new Handler(mActivity.getMainLooper());

        // 1: time editable, 2: date and time editable, otherwise the time follows the clock
        int editDateTimeVal = settings.getInt("editstatusdate", 0);
        // Any value other than 1 and 2 starts the clock runnable after 10 ms; 1 leaves the time
        // still and editable through the time picker; 2 also shows the date row and its picker.
        switch (editDateTimeVal) {
            default:
                timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
                break;
            case 1:
                break;
            case 2:
                view.findViewById(R.id.dateRow).setVisibility(View.VISIBLE);
                View btnDatePicker = view.findViewById(R.id.btnDatePicker);
                btnDatePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A hand-edited date that is not dd.MM.yyyy opens the picker on today.
                        String[] dateData = pickerDate(txtDate).split("\\.");

                        // The picker takes a zero-based month, hence the minus one: "05.03."
                        // followed by a year opens on month index 2, day 5.
                        DatePickerDialog dpd = new DatePickerDialog(mActivity, onDateSet,
                                Integer.parseInt(dateData[2]),
                                Integer.parseInt(dateData[1])-1,
                                Integer.parseInt(dateData[0]));
                        dpd.show();
                    }
                });
        }

        // Both edit modes show the time picker, opened on the hour and minute read from the field,
        // e.g. "14:07" opens at 14 and 7 in 24-hour mode.
        if (editDateTimeVal == 1 || editDateTimeVal == 2) {
            ImageButton btnTimePicker = (ImageButton)view.findViewById(R.id.btnTimePicker);
            btnTimePicker.setVisibility(View.VISIBLE);
            btnTimePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String[] timeData = txtTime.getText().toString().split(":");

                    TimePickerDialog tpd = new TimePickerDialog(mActivity, onTimeSet,
                            Integer.parseInt(timeData[0]),
                            Integer.parseInt(timeData[1]),
                            true);
                    tpd.show();
                }
            });
        }

        textsizeObjs.add(txtTime);
        textsizeObjs.add(txtDate);
        textsizeObjs.add(txtName);

        radioGroupStatus = (RadioGroup)view.findViewById(R.id.radioGroupStatus);
        // Status 9 hides the signature button and shows the text field relabelled "Info:", keeping
        // the label's old width so the row does not shift. Other statuses show the signature
        // button and "Name:" field only when "showpusigning" is on, and hide both otherwise.
        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.status9) {
                    btnGetSignature.setVisibility(View.GONE);
                    lblName.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);

                    int prevWidth = lblName.getWidth();
                    lblName.setText("Info:");
                    lblName.setWidth(prevWidth);
                }else{
                    if (setAddressPuStatus.this.settings.getBoolean("showpusigning", false)) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        lblName.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        lblName.setText("Name:");
                    }else{
                        btnGetSignature.setVisibility(View.GONE);
                        lblName.setVisibility(View.GONE);
                        txtName.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The listener is attached before this preselection, so checking status105 also applies
        // its visibility rules.
        if(!addressScanData.isEmpty()) {
            RadioButton radioBtn = (RadioButton)view.findViewById(R.id.status105);
            radioBtn.setVisibility(View.VISIBLE);
            radioBtn.setChecked(true);
        }

        // Collected views get the standard enlargement; the three order header views get the call
        // with the extra argument 3.
        if(settings.getBoolean("fontsizeBig", false)) {
            for(TextView item:textsizeObjs) {
                ((AppActivity) getActivity()).increaseTextsize(item);
            }

            ((AppActivity) getActivity()).increaseTextsize(orderNr, 3);
            ((AppActivity) getActivity()).increaseTextsize(orderDate, 3);
            ((AppActivity) getActivity()).increaseTextsize(orderTime, 3);
        }

        // The black-and-white theme recolours the collected text, swaps the top bar and status bar
        // backgrounds, greys all four buttons and uses the black-and-white dashboard icon.
        if(settings.getBoolean("themeBW", false)) {
            for(TextView item:textsizeObjs) {
                item.setTextColor(Color.BLACK);
            }

            FrameLayout top = (FrameLayout) view.findViewById(R.id.topBar);
            top.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);

            LinearLayout statusbar = (LinearLayout) view.findViewById(R.id.statusBar);
            statusbar.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);

            btnGetPhoto.setBackgroundResource(R.drawable.btn_gray);
            btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
            btnSave.setBackgroundResource(R.drawable.btn_gray);
            btnCancel.setBackgroundResource(R.drawable.btn_gray);

            ImageView myOrderDetBottomLeft = (ImageView) view.findViewById(R.id.myOrdersListViewDetLeft);
            myOrderDetBottomLeft.setImageResource(R.drawable.dashboard_icon_bw);
        }

        return view;
    }

    /**
     * Returns true when it took over the back press by asking for confirmation because a signature
     * is held; false lets the normal back handling run.
     */
    @Override
    public boolean onBackPressed() {
        if (mActivity != null && !mActivity.getSignature().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");
            builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    mActivity.setSignature("");
                    mActivity.clearPhotos();
                    getActivity().onBackPressed();
                }
            });
            builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            builder.show();
            return true;
        }
        return false;
    }

    /**
     * Restarts the clock runnable only when "editstatusdate" is exactly 0, then refreshes both
     * previews, which may have changed while the photo picker or signature screen was on top.
     */
    @Override
    public void onResume() {
        super.onResume();

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        int editDateTimeVal = settings.getInt("editstatusdate", 0);
        if(editDateTimeVal == 0) {
            timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
        }

        updatePhotoPreviewList();
        updateSignaturePrview();
    }

    /**
     * Stops the clock so it does not write into the fields while the screen is paused; any
     * exception is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        } catch (Exception e) { }
    }

    /**
     * Stops the clock and unregisters both receivers; any exception, such as a receiver not
     * registered, is ignored.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
            getActivity().unregisterReceiver(photosListUpdated);
            getActivity().unregisterReceiver(signatureUpdated);
        } catch (Exception e) { }
    }

    /**
     * A failed refresh is only printed, so a broadcast cannot crash the app through this receiver.
     */
    private BroadcastReceiver photosListUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updatePhotoPreviewList();
            }catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The adapter was built with mActivity in onCreateView; here it is only told to redraw, and
     * the list is hidden while no photos are held.
     */
    public void updatePhotoPreviewList() {
        if(mActivity.getPhotos().size() > 0) {
            photosRecyclerView.setVisibility(View.VISIBLE);
            PhotosRecyclerViewAdatper photosAdapter = (PhotosRecyclerViewAdatper) photosRecyclerView.getAdapter();
            photosAdapter.notifyDataSetChanged();
        }else{
            photosRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Like the photo receiver, it prints any RuntimeException from the refresh instead of passing
     * it on.
     */
    private BroadcastReceiver signatureUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateSignaturePrview();
            }catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the shared signature each time, so any change made on the signature screen shows here
     * after the broadcast or on resume.
     */
    public void updateSignaturePrview() {
        String signature = mActivity.getSignature();
        // The signature is kept as a Base64 string of an encoded image. An empty string hides the
        // preview.
        if(signature.isEmpty()){
            signaturePreview.setVisibility(View.GONE);
        }else{
            byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);
            Bitmap decodedImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            signaturePreview.setImageBitmap(decodedImage);
            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
