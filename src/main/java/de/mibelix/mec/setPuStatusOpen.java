/*
 * Records a pickup outcome (failed pickup, picked up, or return to sender) for the deliveries that
 * are marked in the list passed in the fragment arguments. Stored preferences decide whether the
 * time and date fields refresh live or can be set with pickers, and whether the signature controls
 * are shown. A signature captured in a pushed SignatureFragment is held on the activity; the
 * receiver and onResume show it as a preview. Saving writes History rows and updates order,
 * delivery and package records, then leaves the screen and broadcasts sync and list-reload
 * intents.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
 * Fragment to set the pickup status of the marked deliveries
 */
public class setPuStatusOpen extends BaseFragment {

    Button btnGetSignature;
    /**
     * Delivery list taken from the arguments; only entries with isMarked() are counted or saved.
     */
    ArrayList<Delivery> deliveries;
    ImageView signaturePreview;
    EditText txtTime;
    EditText txtDate;
    EditText txtName;
    RadioGroup radioGroupStatus;
    SharedPreferences settings;
    private Handler timeUpdateHandler;

    /**
     * Shared by the date and time picker callbacks, so a date picked after a time keeps that
     * time's fields.
     */
    final Calendar calendar = Calendar.getInstance();
    
    /**
     * When true, only packages with pickup scan status 1 count and are saved, and saving pops one
     * extra screen.
     */
    Boolean	isScanStatus;

    /**
     * Reads the deliveries and the scan flag from the arguments, wires the buttons, and applies
     * the preferences for date editing, signing, font size and black-and-white theme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_set_pu_status_open, container, false);


        // Obtains the database helper singleton with the application context before any handler
        // looks it up.
        MecDbHelper.getInstance(getActivity().getApplicationContext());

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        
        // The caller must supply "deliveries"; the loops over this list in both handlers run with
        // no null check.
        deliveries = getArguments().getParcelableArrayList("deliveries");

        this.btnGetSignature = (Button) rootView.findViewById(R.id.btnGetSignature);
        Button saveStatus = (Button) rootView.findViewById(R.id.btnSaveStatus);
        Button cancelStatus = (Button) rootView.findViewById(R.id.btnCancelStatus);

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // Signing is hidden unless the "showpusigning" preference is set; the radio listener
        // applies the same check again when the status changes.
        if (!(settings.getBoolean("showpusigning", false))) {
            btnGetSignature.setVisibility(View.GONE);
        }
        
        isScanStatus = getArguments().getBoolean("isScanStatus", false);
        
        btnGetSignature.setOnClickListener(this.signatureHandler);
        saveStatus.setOnClickListener(this.saveHandler);
        cancelStatus.setOnClickListener(this.cancelHandler);



        // These labels and fields are collected so the black-and-white theme can recolour them all
        // in one loop.
        TextView txtTyp = (TextView) rootView.findViewById(R.id.txtTyp);
        final TextView lblName = (TextView) rootView.findViewById(R.id.lblName);
        final TextView lblTime = (TextView) rootView.findViewById(R.id.lblTime);
        final TextView lblDate = (TextView) rootView.findViewById(R.id.lblDate);
        final TextView lblStatus = (TextView) rootView.findViewById(R.id.lblStatus);

        final ArrayList<TextView> textViews = new ArrayList<>();
        textViews.add(lblTime);
        textViews.add(lblDate);
        textViews.add(lblStatus);
        textViews.add(lblName);
        textViews.add(txtTyp);



        txtTime = (EditText) rootView.findViewById(R.id.txtTime);
        txtDate = (EditText) rootView.findViewById(R.id.txtDate);

        // Prefilled with the current time and date so the fields have values even when the live
        // refresh is off.
        txtTime.setText(DateTime.now().toString("HH:mm"));
        txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

        txtName = (EditText) rootView.findViewById(R.id.txtName);

        textViews.add(txtName);
        textViews.add(txtTime);
        textViews.add(txtDate);

        signaturePreview = (ImageView) rootView.findViewById(R.id.signaturePreview);

        // Refreshes the preview when a signature update is broadcast; onDestroy unregisters this
        // receiver.
        getActivity().registerReceiver(signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED));

        timeUpdateHandler = new Handler(mActivity.getMainLooper());

        // Mode 0, or any unknown value, keeps time and date updating live each second. Mode 1 adds
        // only the time picker. Mode 2 shows the date row and also gets the time picker through
        // the fall-through. In modes 1 and 2 the live refresh is not started, so picked values
        // stay in place.
        switch (settings.getInt("editstatusdate", 0)) {
            case 0:
            default:
                timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
                break;
            case 2:
                View dateRow = rootView.findViewById(R.id.dateRow);
                dateRow.setVisibility(View.VISIBLE);
                View btnDatePicker = rootView.findViewById(R.id.btnDatePicker);
                btnDatePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A hand-edited date that is not dd.MM.yyyy opens the picker on today.
                        String dt = pickerDate(txtDate);
                        String[] dtparts = dt.split("\\.");
                        // DatePickerDialog months are zero-based, so the month part is lowered by
                        // one; a month part of 03 opens the picker on index 2.
                        new DatePickerDialog(mActivity, onDateSet, Integer.parseInt(dtparts[2]), Integer.parseInt(dtparts[1]) - 1, Integer.parseInt(dtparts[0])).show();
                    }
                });
                // date editing also enables the time picker
            case 1:
                ImageButton btnTimePicker = (ImageButton) rootView.findViewById(R.id.btnTimePicker);
                btnTimePicker.setVisibility(View.VISIBLE);
                btnTimePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The time text is expected as "HH:mm" so the split yields the hour and
                        // minute parts; the picker opens in 24-hour mode.
                        String dt = txtTime.getText().toString();
                        String[] dtparts = dt.split(":");
                        new TimePickerDialog(mActivity, onTimeSet, Integer.parseInt(dtparts[0]), Integer.parseInt(dtparts[1]), true).show();
                    }
                });
                break;
        }

        this.radioGroupStatus = (RadioGroup) rootView.findViewById(R.id.radioGroupStatus);
        // Status 9 reuses the name field as a free-text "Info:" field and hides signing. Other
        // statuses show the name field and signing only when signing is enabled.
        this.radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.status9:
                        btnGetSignature.setVisibility(View.GONE);
                        lblName.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        
                        // The width is read before the label text changes and set again
                        // afterwards, so the shorter label keeps its column width.
                        int width = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(width);                        
                        break;
                    default:
                        if (settings.getBoolean("showpusigning", false)) {
                            btnGetSignature.setVisibility(View.VISIBLE);                        
                            lblName.setVisibility(View.VISIBLE);
                            txtName.setVisibility(View.VISIBLE);
                            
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

        // Only four of the views are enlarged; the name and date fields keep their size.
        if (settings.getBoolean("fontsizeBig", false)) {
            ((AppActivity) getActivity()).increaseTextsize(txtTyp);
            ((AppActivity) getActivity()).increaseTextsize(lblTime);
            ((AppActivity) getActivity()).increaseTextsize(lblStatus);
            ((AppActivity) getActivity()).increaseTextsize(txtTime);
        }

        // The black-and-white theme recolours every collected text view and swaps the status bar
        // and button backgrounds to gray variants.
        if (settings.getBoolean("themeBW", false)) {
            for (TextView t : textViews) {
                t.setTextColor(Color.BLACK);
            }
            LinearLayout llStatusBar = (LinearLayout) rootView.findViewById(R.id.statusBar);
            llStatusBar.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);

            btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
            saveStatus.setBackgroundResource(R.drawable.btn_gray);
            cancelStatus.setBackgroundResource(R.drawable.btn_gray);
        }


        return rootView;
    }

    /**
     * Resumes the live clock in mode 0 only. It also redraws the signature preview, because a
     * signature may have been captured in the pushed fragment while this one was paused.
     */
    @Override
    public void onResume() {
        super.onResume();

        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        switch (settings.getInt("editstatusdate", 0)) {
            case 0:
                timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
                break;
        }


        updateSignaturePrview();
    }

    @Override
    public void onPause() {
        // Stops the per-second clock refresh while the fragment is not visible; any failure here
        // is ignored.
        super.onPause();
        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        } catch (Exception ex) {
            // Do nothing
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the clock refresh and unregisters the signature receiver; errors, for example
        // from unregistering twice, are swallowed.
        super.onDestroy();
        try {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
            getActivity().unregisterReceiver(signatureUpdated);


        } catch (Exception ex) {
            // Do nothing
        }
    }

    /**
     * Opens the signature screen with a summary line of the distinct orders and packages being
     * signed for.
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
            SignatureFragment signature = new SignatureFragment();
            Bundle data = new Bundle();
            // Orders are counted once even when several marked deliveries share the same order.
            // For example, two marked deliveries of one order whose three packages have scan
            // status 1 give "Sendungen: 1 | Packstücke: 3".
            ArrayList<String> countedOrders = new ArrayList<>();
            int countPks = 0;
            for (Delivery delivery : deliveries) {
            	if (delivery.isMarked() && !countedOrders.contains(delivery.getOrder()))  {
            		countedOrders.add(delivery.getOrder());
            		Order order = dbHelper.getOrderByOrder(delivery.getOrder());
            		// In scan mode only packages with pickup scan status 1 are counted; otherwise
            		// every package of the order counts.
            		if (isScanStatus) {
	            		for (Pks pks : order.getPks()) {
	            			if (pks.getPuScanStatus()==1) {
	            				countPks++;
	            			}
	            		}   			
            		} else {
            			countPks += order.getPks().size();
            		}
            	}
            }
            data.putString("infoRow1", "Sendungen: " + countedOrders.size() + " | Packstücke: " + countPks);            
            signature.setArguments(data);

            // The summary reaches the signature screen through its arguments; the signature itself
            // comes back through the activity.
            mActivity.pushFragments(signature, true, true);
        }
    };

    /**
     * Leaves at once when no signature exists. Otherwise it asks for confirmation, and on "Ja" it
     * drops the signature and photos before going back, so they are not carried to another save.
     */
    View.OnClickListener cancelHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mActivity.getSignature().isEmpty()) {
                getActivity().onBackPressed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");
                builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mActivity.setSignature("");
                        mActivity.clearPhotos();
                        getActivity().onBackPressed();
                    }
                });
                builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Validates the input, then writes one outcome per marked delivery. Order-level entries
     * (isIsorder) set the order's pickup status. Other entries set the stored delivery's status.
     * Both kinds write History rows, mark records for sync and recheck the order's overall state.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int selectedId = radioGroupStatus.getCheckedRadioButtonId();
            // -1 means no radio button is checked; the save stops before touching the database.
            if (selectedId == -1) {
                Toast t = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                t.setGravity(Gravity.TOP, 0, 0);
                t.show();
                return;

            }
            // The date field may be edited by hand. Only dd.MM.yyyy gives a well-formed status
            // time, so other text is refused before any row is written.
            if (!dateAccepted(txtDate)) {
                return;
            }

            MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

            for (Delivery delivery : deliveries) {
            	
            	// Unmarked deliveries are skipped entirely; nothing is written for them.
            	if (!delivery.isMarked()) {
            		continue;
            	}
                
                Order dbOrder = dbHelper.getOrderByOrder(delivery.getOrder());
                ArrayList<Pks> scannedPks = null;
                
                // In scan mode, an order with no package at scan status 1 is skipped, so nothing
                // is written for it.
                if (isScanStatus) {
                	scannedPks = new ArrayList<Pks>();
	        		for (Pks pks : dbOrder.getPks()) {
	        			if (pks.getPuScanStatus()==1) {
	        				scannedPks.add(pks);
	        			}
	        		}
	        		if (scannedPks.size()==0) {
	        			continue;
	        		}
                }

                // An order still at mdt status "new" first sets the courier status to 101 through
                // BoteStatusHelper.
                if (dbOrder.getMdtStatus().equals("new")) {
                    BoteStatusHelper boteStatusHelper = new BoteStatusHelper(mActivity.getApplicationContext());
                    boteStatusHelper.setBoteStatus(101);
                }


                if (delivery.isIsorder()) {
                    // Order-level History rows use type 1 and rank 0, unlike the delivery branch,
                    // which copies both values from the stored delivery.
                    History dbHistory = new History();
                    dbHistory.setOrder(delivery.getOrder());
                    dbHistory.setUuid(delivery.getUuid());
                    dbHistory.setType(1);
                    dbHistory.setRank(0);
                    dbHistory.setCurierTime("-1");
                    dbHistory.setTstamp(new DateTime());

                    // Coordinates default to empty strings and are filled only when geo status is
                    // on and a location can be obtained.
                    dbHistory.setLongitude("");
                    dbHistory.setLatitude("");

                    SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                    GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());

                    if ((settings.getBoolean("geo_status", false)) && (gps.canGetLocation())) {
                        dbHistory.setLongitude(String.valueOf(gps.getLongitude()));
                        dbHistory.setLatitude(String.valueOf(gps.getLatitude()));
                    } else {
                        // If geo status is on but no location is available, both geo status and
                        // geo tracking are turned off and saved synchronously with commit.
                        if ((settings.getBoolean("geo_status", false))) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("geo_status", false);
                            editor.putBoolean("geo_tracking", false);
                            editor.commit();
                        }
                    }


                    // The checked status maps to a code: status9 gives 9, status40 gives 40, and
                    // status10 gives 20 (depot) when oovbotepic equals 3, otherwise 10 (sender).
                    // Code and text go to the History row and the number to the order's pickup
                    // status.
                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                        dbHistory.setCode("9");
                        dbOrder.setOovpustatus(9);
                        dbHistory.setText("Fehlanfahrt Abholung");
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                        if (dbOrder.getOovbotepic() == 3) {
                            dbHistory.setCode("20");
                            dbOrder.setOovpustatus(20);
                            dbHistory.setText("abgeholt (Depot)");
                        } else {
                            dbHistory.setCode("10");
                            dbOrder.setOovpustatus(10);
                            dbHistory.setText("abgeholt (Absender)");
                        }
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status40) {
                        dbHistory.setCode("40");
                        dbOrder.setOovpustatus(40);
                        dbHistory.setText("Zurück an Absender");
                    }

                    String dt = txtDate.getText().toString();
                    String[] dtparts = dt.split("\\.");

                    // Builds "yyyy-MM-dd HH:mm:00" from the two input fields. The save checked
                    // above that the date field holds "dd.MM.yyyy"; the time field is taken as
                    // "HH:mm".
                    dbHistory.setBoteZeit(dtparts[2] + "-" + dtparts[1] + "-" + dtparts[0] + " " + txtTime.getText().toString() + ":00");


                    // The name field holds the recipient name, or the "Info:" text for status 9;
                    // it is saved on both the History row and the order.
                    dbHistory.setDeliveryName(txtName.getText().toString());
                    dbOrder.setOovpustatusname(txtName.getText().toString());
                    // An empty string is stored when no signature was captured.
                    dbHistory.setSigning(mActivity.getSignature());

                    dbHistory.setSync(1);
                    
                   
                    // In scan mode the same History object is passed to addHistory once per
                    // scanned package, with only podext changed between calls. Each package is
                    // then set to scan status 2 and its scan sub pod ext is reset to 0.
                    if (scannedPks!=null) {
                       	for(Pks scannedPk : scannedPks) {
                    		dbHistory.setPodext(scannedPk.getSubPodExt());
                    		dbHistory.setScanned(1);
                    		dbHelper.addHistory(dbHistory);
                    		scannedPk.setPuScanStatus(2);
                    		scannedPk.setScanSubPodExt(0);
                    		dbHelper.updatePks(scannedPk);
                    	}
                    } else {
                    	dbHelper.addHistory(dbHistory);
                    }
                    

                    // The order is flagged with mdt status "avenuea" and sync 1. The typed time is
                    // kept as text, while the status datetime is the moment of saving, not the
                    // entered date.
                    dbOrder.setMdtStatus("avenuea");
                    dbOrder.setOovpustatustime(txtTime.getText().toString());
                    dbOrder.setOovpustatusdatetime(new DateTime());
                    dbOrder.setSync(1);

                    dbHelper.updateOnlyOrder(dbOrder);

                    // Photos are stored under the order number and the History uuid, which here is
                    // the delivery's uuid.
                    mActivity.savePhotos(dbOrder.getOovorder(), dbHistory.getUuid());
                    
                    // The order is read again after the writes so the checks run on the stored
                    // state. If both checks hold, "failavenue" is written last and stays.
                    Order order = dbHelper.getOrderByOrder(delivery.getOrder());
                    if (order.allDelivered()) {
                        order.setMdtStatus("deliveredc");
                        dbHelper.updateOnlyOrder(order);
                    }
                    // "failavenue" is set when the order's pickup status is 9 and all pickups
                    // failed, or whenever all deliveries failed.
                    if (((order.getOovpustatus()==9) && order.allPickupsFailed()) || (order.allDeliveriesFailed())) {
                        order.setMdtStatus("failavenue");                        
                        dbHelper.updateOnlyOrder(order);
                    }                    
                } else {
                    // The delivery is loaded again by uuid so the status is written onto the
                    // stored record, and its type, rank and station are used.
                    Delivery dbDelivery = dbHelper.getDeliveryByUuid(delivery.getUuid());



                    History dbHistory = new History();
                    dbHistory.setOrder(dbOrder.getOovorder());
                    dbHistory.setUuid(dbDelivery.getUuid());
                    dbHistory.setType(dbDelivery.getType());
                    dbHistory.setRank(dbDelivery.getRank());
                    dbHistory.setCurierTime("-1");
                    dbHistory.setTstamp(new DateTime());

                    dbHistory.setLongitude("");
                    dbHistory.setLatitude("");

                    SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                    GPSLocation gps = new GPSLocation(getActivity().getApplicationContext());

                    if ((settings.getBoolean("geo_status", false)) && (gps.canGetLocation())) {
                        dbHistory.setLongitude(String.valueOf(gps.getLongitude()));
                        dbHistory.setLatitude(String.valueOf(gps.getLatitude()));
                    } else {
                        if ((settings.getBoolean("geo_status", false))) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("geo_status", false);
                            editor.putBoolean("geo_tracking", false);
                            editor.commit();
                        }
                    }


                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                        dbHistory.setCode("9");
                        dbHistory.setText("Fehlanfahrt Abholung");
                        dbDelivery.setStatus(9);
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                        // A station value of 3 selects the depot code 20 instead of the sender
                        // code 10, as oovbotepic does for order entries.
                        if (dbDelivery.getStation() == 3) {
                            dbHistory.setCode("20");
                            dbHistory.setText("abgeholt (Depot)");
                            dbDelivery.setStatus(20);
                        } else {
                            dbHistory.setCode("10");
                            dbHistory.setText("abgeholt (Absender)");
                            dbDelivery.setStatus(10);
                        }

                         
                    }

                    if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status40) {
                        dbHistory.setCode("40");
                        dbDelivery.setStatus(40);
                        dbHistory.setText("Zurück an Absender");
                    }

                    String dt = txtDate.getText().toString();
                    String[] dtparts = dt.split("\\.");

                    // Builds the same "yyyy-MM-dd HH:mm:00" text as the order branch; a time field
                    // of "14:30" ends the value in "14:30:00".
                    dbHistory.setBoteZeit(dtparts[2] + "-" + dtparts[1] + "-" + dtparts[0] + " " + txtTime.getText().toString() + ":00");


                    dbHistory.setDeliveryName(txtName.getText().toString());
                    dbHistory.setSigning(mActivity.getSignature());

                    dbHistory.setSync(1);
                    
                    if (scannedPks!=null) {
                       	for(Pks scannedPk : scannedPks) {
                    		dbHistory.setPodext(scannedPk.getSubPodExt());
                    		dbHistory.setScanned(1);
                    		dbHelper.addHistory(dbHistory);
                    		scannedPk.setPuScanStatus(2);
                    		scannedPk.setScanSubPodExt(0);
                    		dbHelper.updatePks(scannedPk);
                    	}
                    } else {
                    	dbHelper.addHistory(dbHistory);
                    }
                    

                    // The parent order is still set to "avenuea" and flagged for sync, even though
                    // the status itself is stored on the delivery.
                    dbOrder.setMdtStatus("avenuea");
                    dbOrder.setSync(1);
                    dbHelper.updateOnlyOrder(dbOrder);

                    // The delivery stores the typed time as text and the saving moment as its
                    // status datetime, then is flagged for sync and written.
                    dbDelivery.setStatusTime(txtTime.getText().toString());
                    dbDelivery.setStatusDateTime(new DateTime());

                    dbDelivery.setSync(1);
                    dbHelper.updateOnlyDelivery(dbDelivery);

                    mActivity.savePhotos(dbOrder.getOovorder(), dbHistory.getUuid());
                    
                    // The order is looked up through the stored delivery's order field, then
                    // checked for the "deliveredc" and "failavenue" transitions as in the order
                    // branch.
                    Order order = dbHelper.getOrderByOrder(dbDelivery.getOrder());
                    if (order.allDelivered()) {
                        order.setMdtStatus("deliveredc");
                        dbHelper.updateOnlyOrder(order);
                    }                    
                    if (((order.getOovpustatus()==9) && order.allPickupsFailed()) || (order.allDeliveriesFailed())) {
                        order.setMdtStatus("failavenue");                        
                        dbHelper.updateOnlyOrder(order);
                    }
                }
            }

            // The signature is cleared after all rows are written, so the next screen starts
            // without one.
            mActivity.setSignature("");
             InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before leaving, so it does not stay open over the previous
            // screen.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);      
            getActivity().onBackPressed();
            // Scan mode pops one more screen, leaving two levels back.
            if (isScanStatus) {
            	mActivity.onBackPressed();            	
            }
            

            // Broadcasts open-pickup sync, list reload and manual sync after saving, so the
            // changes marked with sync 1 get sent and lists show them.
            Intent serviceIntent = new Intent(OrderService.SYNC_OPENABHOL);
            getActivity().getApplicationContext().sendBroadcast(serviceIntent);

            Intent reloadIntent = new Intent(OrderService.LIST_RELOAD);
            getActivity().getApplicationContext().sendBroadcast(reloadIntent);
            
            Intent tourIntent = new Intent(OrderService.SYNC_MANUAL);
            getActivity().getApplicationContext().sendBroadcast(tourIntent);
        }
    };


    /**
     * Rewrites both fields with the current time and date, then posts itself again one second
     * later until callbacks are removed in onPause or onDestroy.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            txtTime.setText(DateTime.now().toString("HH:mm"));
            txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));
            timeUpdateHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Writes the picked date as "dd.MM.yyyy", the form the save expects to split into day, month
     * and year.
     */
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            SimpleDateFormat loadDateformatter = new SimpleDateFormat("dd.MM.yyyy");
            txtDate.setText(loadDateformatter.format(calendar.getTime()));
        }
    };

    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int minute) {
            // Only hour and minute change in the shared calendar; formatting as "HH:mm" keeps
            // two-digit parts for the later split on ":".
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            SimpleDateFormat loadDateformatter = new SimpleDateFormat("HH:mm");
            txtTime.setText(loadDateformatter.format(calendar.getTime()));
        }
    };

    /**
     * Runtime errors while redrawing the preview are printed and not rethrown, so a broadcast
     * cannot crash the activity.
     */
    private BroadcastReceiver signatureUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateSignaturePrview();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The activity holds the signature as Base64 image bytes. An empty string hides the preview;
     * otherwise the bytes are decoded to a bitmap and shown.
     */
    public void updateSignaturePrview() {
        String signature = mActivity.getSignature();

        if (signature.isEmpty()) {
            signaturePreview.setVisibility(View.GONE);
        } else {
            byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            signaturePreview.setImageBitmap(bitmap);

            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
