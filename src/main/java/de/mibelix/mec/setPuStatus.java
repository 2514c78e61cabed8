/*
 * Shows an order's pickup and delivery details and records a pickup status for it: failed pickup,
 * picked up, or address reached. The order is loaded by the "uuid" argument, and the screen is
 * styled from the "mec_prefs" settings. The signature and photos are held by the hosting activity,
 * and two broadcast receivers redraw their previews whenever they change. Saving writes one or
 * more History rows and updates the order in the local database. It then broadcasts a list reload
 * and a manual sync, and leaves the screen. A handler refreshes the time and date fields every
 * second unless the settings allow editing them.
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
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Fragment that builds the status form. Its click handlers do the saving and navigation, and the
 * lifecycle methods start and stop the clock and the receivers.
 */
public class setPuStatus extends BaseFragment {
    SharedPreferences settings;
    RadioGroup radioGroupStatus;
    EditText txtName;
    EditText txtTime;
    EditText txtDate;
    ImageView signaturePreview;
    RecyclerView photosRecyclerView;
    Button btnGetPhoto;
    Button btnGetSignature;
    /**
     * Payload of an address scan passed in the arguments; empty when none was given. When it is
     * set, the form offers status 105 and stores this text with it.
     */
    String addressScanData;

    /**
     * Set in onCreateView and replaced by a fresh database read after saving. Every handler
     * assumes it is non-null.
     */
    protected Order order;

    /**
     * One Calendar shared by the date and time listeners. Each listener sets and formats only its
     * own fields, so the two pickers don't overwrite each other's displayed text.
     */
    final Calendar calendar = Calendar.getInstance();

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) 
    {
        View view = inflater.inflate(R.layout.fragment_set_pu_status, container, false);
        MecDbHelper mecDbHelper = MecDbHelper.getInstance(this.getActivity().getApplicationContext());
        // With no matching order, the bare layout is returned and nothing below runs. No receivers
        // are registered, no handler is created, and no listeners are attached.
        order = mecDbHelper.getOrderByUuid( getArguments().getString("uuid") );
        if ( null == order ) return view;
        addressScanData = getArguments().getString("address_scan_data", "");
        // Collects every label and field that should follow the large-font and black-and-white
        // settings applied at the end of this method.
        ArrayList<TextView> txtViews = new ArrayList<TextView>();
        TextView txtDashOrderNr = view.findViewById(R.id.dashOrderNr);
        TextView txtDashOrderDate = view.findViewById(R.id.dashOrderDate);
        TextView txtDashOrderTime = view.findViewById(R.id.dashOrderTime);
        txtDashOrderNr.setText( order.getOovorder() );
        txtDashOrderDate.setText( order.getOovpudate().toString("dd.MM.YYYY") );
        txtDashOrderTime.setText( order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm") );

        TextView txtPicName = view.findViewById(R.id.txtPicName);
        TextView txtPicAddress = view.findViewById(R.id.txtPicAddress);
        TextView txtPicZip = view.findViewById(R.id.txtPicZip);

        TextView txtDlName = view.findViewById(R.id.txtDlName);
        TextView txtDlAddress = view.findViewById(R.id.txtDlAddress);
        TextView txtDlZip = view.findViewById(R.id.txtDlZip);
        txtViews.add(txtPicName);
        txtViews.add(txtPicAddress);
        txtViews.add(txtPicZip);
        txtViews.add(txtDlName);
        txtViews.add(txtDlAddress);
        txtViews.add(txtDlZip);

        signaturePreview = view.findViewById(R.id.signaturePreview);
        // Registered here and unregistered in onDestroy, so the signature preview tracks changes
        // for the whole life of the view.
        this.getActivity().registerReceiver( signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED) );

        photosRecyclerView = view.findViewById(R.id.photosRecyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager( this.mActivity );
        mLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        photosRecyclerView.setLayoutManager(mLayoutManager);
        PhotosRecyclerViewAdatper photosRecyclerViewAdatper = new PhotosRecyclerViewAdatper( this.mActivity );
        photosRecyclerView.setAdapter(photosRecyclerViewAdatper);
        photosRecyclerView.addItemDecoration( new DividerItemDecoration(this.mActivity, RecyclerView.HORIZONTAL));
        this.getActivity().registerReceiver( photosListUpdated, new IntentFilter(OrderService.STATUS_PHOTOS_LIST_UPDATED) );
        // Shows or hides the photo strip right away, depending on whether the activity already
        // holds photos.
        updatePhotoPreviewList();


        txtPicName.setText( order.getOovpuname1() );
        txtPicAddress.setText( order.getOovpustrasse() + " " + order.getOovpuhaus() );
        txtPicZip.setText( order.getOovpuplz() + " " + order.getOovpuort() );
        txtDlName.setText( order.getOovdlname1() );
        txtDlAddress.setText( order.getOovdlstrasse() + " " + order.getOovdlhaus() );
        txtDlZip.setText( order.getOovdlplz() + " " + order.getOovdlort() );

        btnGetPhoto = view.findViewById(R.id.btnGetPhoto);
        btnGetSignature = view.findViewById(R.id.btnGetSignature);
        Button btnSave = view.findViewById( R.id.btnSaveStatus );
        Button btnCancel = view.findViewById( R.id.btnCancelStatus );

        settings = this.getSharedPreferences( "mec_prefs", Context.MODE_PRIVATE );
        // The signature button starts hidden unless "showpusigning" is true. The status radio
        // listener below re-evaluates the same setting on each change.
        if ( !settings.getBoolean("showpusigning", false) ){
            btnGetSignature.setVisibility(View.GONE);
        }

        btnGetSignature.setOnClickListener( signatureHandler );
        btnSave.setOnClickListener( saveHandler );
        btnCancel.setOnClickListener( cancelHandler );
        btnGetPhoto.setOnClickListener( photoHandler );

        TextView txtTyp = view.findViewById(R.id.txtTyp);
        TextView lblName = view.findViewById(R.id.lblName);
        TextView lblTime = view.findViewById(R.id.lblTime);
        TextView lblDate = view.findViewById(R.id.lblDate);
        TextView lblStatus = view.findViewById(R.id.lblStatus);
        txtViews.add(txtTyp);
        txtViews.add(lblName);
        txtViews.add(lblTime);
        txtViews.add(lblDate);
        txtViews.add(lblStatus);

        txtName = view.findViewById(R.id.txtName);
        txtTime = view.findViewById(R.id.txtTime);
        txtDate = view.findViewById(R.id.txtDate);

        // Both fields start at the current time. In mode 0 the ticker below keeps overwriting them
        // every second.
        txtTime.setText( DateTime.now().toString("HH:mm") );
        txtDate.setText( DateTime.now().toString("dd.MM.YYYY") );

        txtViews.add(txtName);
        txtViews.add(txtTime);
        txtViews.add(txtDate);


        timeUpdateHandler = new Handler( mActivity.getMainLooper() );
        // "editstatusdate" selects the editing mode. Value 1 only adds a time picker. Value 2 also
        // shows the date row with a date picker. Any other value hides both pickers and starts the
        // per-second clock instead.
        switch (settings.getInt("editstatusdate", 0)){
            default:
                timeUpdateHandler.postDelayed( timeUpdateRunnable, 10 );
                break;
            case 1:
            case 2:
                if ( 2 == settings.getInt("editstatusdate", 0) ){
                    View dateRow = view.findViewById(R.id.dateRow);
                    dateRow.setVisibility(View.VISIBLE);
                    View btnDatePicker = view.findViewById(R.id.btnDatePicker);
                    btnDatePicker.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A hand-edited date that is not dd.MM.yyyy opens the picker on today.
                            String[] dateArray = pickerDate(txtDate).split("\\.");
                            // The date text is day.month.year while DatePickerDialog takes a
                            // zero-based month. For example, "05.11.<year>" opens on month index
                            // 10, day 5.
                            new DatePickerDialog( mActivity, onDateSet, Integer.parseInt(dateArray[2]), Integer.parseInt(dateArray[1])-1, Integer.parseInt(dateArray[0])).show();
                        }
                    });
                }

                ImageButton btnTimePicker = view.findViewById(R.id.btnTimePicker);
                btnTimePicker.setVisibility(View.VISIBLE);
                btnTimePicker.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Splits the "HH:mm" text, for example "14:30" into hour 14 and minute 30,
                        // and opens a 24-hour picker on that time.
                        String[] timeArray = txtTime.getText().toString().split(":");


                        new TimePickerDialog(mActivity, onTimeSet, Integer.parseInt(timeArray[0]), Integer.parseInt(timeArray[1]), true).show();
                    }
                });
                break;
        }

        radioGroupStatus = view.findViewById(R.id.radioGroupStatus);
        // Status 9 reuses the name row as a free-text info field and hides the signature button.
        // Any other status shows the name row and signature button only when "showpusigning" is
        // set.
        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId ) {
                if ( checkedId == R.id.status9 ){
                    btnGetSignature.setVisibility(View.GONE);
                    lblName.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);
                    // The width is read before the label text changes and applied afterwards, so
                    // the label keeps its previous width instead of shrinking to fit "Info:".
                    int width = lblName.getWidth();
                    lblName.setText( "Info:" );
                    lblName.setWidth( width );
                }else{
                    if ( settings.getBoolean("showpusigning", false) ){
                        btnGetSignature.setVisibility(View.VISIBLE);
                        lblName.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        lblName.setText( "Name:" );
                    }else{
                        btnGetSignature.setVisibility(View.GONE);
                        lblName.setVisibility(View.GONE);
                        txtName.setVisibility(View.GONE);
                    }
                }
            }
        });
        // A scanned address reveals the otherwise hidden 105 option and preselects it. Checking it
        // also fires the listener above, so the name row is set up as for a non-9 status.
        if ( ! addressScanData.isEmpty() ){
            RadioButton radioStatus105 = view.findViewById(R.id.status105);
            radioStatus105.setVisibility(View.VISIBLE);
            radioStatus105.setChecked(true);
        }

        // Large font enlarges every collected view by the default amount, and the three top-bar
        // fields by a step of 3.
        if ( settings.getBoolean("fontsizeBig", false) ){
            for( TextView textView : txtViews ){
                ((AppActivity) this.getActivity()).increaseTextsize( textView );
            }
            ((AppActivity) this.getActivity()).increaseTextsize( txtDashOrderNr, 3 );
            ((AppActivity) this.getActivity()).increaseTextsize( txtDashOrderDate, 3 );
            ((AppActivity) this.getActivity()).increaseTextsize( txtDashOrderTime, 3 );
        }

        // The black-and-white theme forces opaque black text and swaps the top bar, status bar,
        // buttons and icon to their gray variants.
        if ( settings.getBoolean("themeBW", false) ){
            for( TextView textView : txtViews ){
                textView.setTextColor( 0xff000000 );
            }
            FrameLayout dashBox = view.findViewById(R.id.topBar);
            dashBox.setBackgroundResource( R.drawable.dropshadow_dashboard_top_bw );
            LinearLayout statusBar = view.findViewById( R.id.statusBar );
            statusBar.setBackgroundResource( R.color.set_pu_status_bar_bgcolor_bw );
            btnGetPhoto.setBackgroundResource( R.drawable.btn_gray );
            btnGetSignature.setBackgroundResource( R.drawable.btn_gray );
            btnSave.setBackgroundResource( R.drawable.btn_gray );
            btnCancel.setBackgroundResource( R.drawable.btn_gray );

            ImageView imgViewLeft = view.findViewById( R.id.myOrdersListViewDetLeft );
            imgViewLeft.setImageResource( R.drawable.dashboard_icon_bw );
        }
        return view;
    }

    /**
     * Returns false to leave the back press to the default handling, or true after showing a
     * dialog that decides later. With no signature, photos are discarded at once. With a
     * signature, leaving needs confirmation.
     */
    @Override
    public boolean onBackPressed() {
        if ( mActivity == null )  return false;

        if ( mActivity.getSignature().isEmpty() ){
            mActivity.clearPhotos();
            return false;
        }else {
            AlertDialog.Builder leaveAlert = new AlertDialog.Builder( getActivity() );
            leaveAlert.setTitle("Unterschrift erfasst! Wirklich verlassen?");
            leaveAlert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int id) {
                    // The signature is cleared before the activity's back press is triggered. If
                    // that back press reaches this method again, it takes the empty-signature
                    // branch instead of reopening the dialog.
                    mActivity.setSignature("");
                    mActivity.clearPhotos();
                    getActivity().onBackPressed();
                }
            });
            leaveAlert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {}
            });
            leaveAlert.show();
            return true;
        }
    }

    public void onResume()  {
        super.onResume();
        // Without an order onCreateView set up no handler or views, so there is nothing to resume.
        if ( null == order ) return;
        settings = this.getSharedPreferences( "mec_prefs", Context.MODE_PRIVATE );
        // Only mode 0 restarts the clock; in the picker modes the fields keep the values the user
        // chose. The previews are refreshed because photos or a signature may have been captured
        // while the fragment was paused.
        if ( 0 == settings.getInt("editstatusdate", 0) ){
            timeUpdateHandler.postDelayed( timeUpdateRunnable, 10 );
        }
        updatePhotoPreviewList();
        updateSignaturePrview();
    }

    public void onPause() {
        super.onPause();
        // The exception is swallowed because the handler is never created when onCreateView
        // returned early without an order.
        try{
            timeUpdateHandler.removeCallbacks( timeUpdateRunnable );
        } catch ( Exception ex ){
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Also covers the no-order case. There the handler is null and the receivers were never
        // registered, and unregistering an unregistered receiver throws IllegalArgumentException.
        try{
            timeUpdateHandler.removeCallbacks( timeUpdateRunnable );
            this.getActivity().unregisterReceiver( photosListUpdated );
            this.getActivity().unregisterReceiver( signatureUpdated );
        }catch (Exception exception ){}
    }

    /**
     * Opens the signature screen with two summary lines. The first holds the sender names,
     * skipping empty ones, then street, house number, postcode and town. The second holds the
     * package count and total weight.
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        public void onClick(View view ) {
            SignatureFragment signatureFragment = new SignatureFragment();
            Bundle bundle = new Bundle();

            String infoRow1 = "";
            if ( ! order.getOovpuname1().isEmpty()){
                infoRow1 = order.getOovpuname1() + ", ";
            }
            if ( ! order.getOovpuname2().isEmpty()){
                infoRow1 = infoRow1 + order.getOovpuname2() + ", ";
            }
            infoRow1 = infoRow1 + order.getOovpustrasse() + " " + order.getOovpuhaus() + ", " + order.getOovpuplz() + " " + order.getOovpuort();

            String infoRow2 = "Packstücke: ";
            ArrayList<Pks> activePks = MecDbHelper.getInstance( getActivity().getApplicationContext() ).getPuScannedPks( order.getOovorder(), order.getOovpuuuid() );
            // Scanned packages take precedence over the order's own package list and total weight.
            // For example, two scanned packages of 2.5 and 10.0 kg give "Packstücke: 2 |
            // Gesamtgewicht: 12,5 kg", with the decimal point replaced by a comma.
            if ( activePks.size() > 0 ) {
                int packageCount = 0;
                float weight = 0.0f;
                for (Pks pks : activePks) {
                    packageCount++;
                    weight += pks.getGewicht();
                }
                infoRow2 = infoRow2 + packageCount + " | Gesamtgewicht: " + String.valueOf(weight).replace(".", ",") + " kg";
            }else{
                infoRow2 = infoRow2 + order.getPks().size() + " | Gesamtgewicht: " + String.valueOf(order.getGesGewicht()).replace(".", ",") + " kg";
            }
            bundle.putString("infoRow1", infoRow1);
            bundle.putString("infoRow2", infoRow2);
            signatureFragment.setArguments(bundle);

            mActivity.pushFragments( signatureFragment, true, true );
        }
    };

    View.OnClickListener photoHandler = new View.OnClickListener() {
        public void onClick(View view ) {
            // At most 20 photos per status. With 19 the picker still opens and may bring the count
            // to 20. After that, only the notice is shown.
            if ( mActivity.getPhotos().size() < 20 ){
                ((AppActivity)setPuStatus.this.getActivity()).selectImage(0);
            }else{
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle("Maximum erreicht");
                alertDialog.setMessage("Es können maximal 20 Fotos zu einem Status hinzugefügt werden.");
                alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();

            }
        }
    };
    /**
     * Mirrors onBackPressed, but asks for confirmation even without a signature. Confirming
     * discards the photos, plus the signature when one exists, and then goes back.
     */
    View.OnClickListener cancelHandler = new View.OnClickListener() {
        public void onClick(View view ) {
            if ( mActivity.getSignature().isEmpty() ){
                AlertDialog.Builder quitAlert = new AlertDialog.Builder( getActivity() );
                quitAlert.setTitle("Wirklich abbrechen?");
                quitAlert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {
                        mActivity.clearPhotos();
                        getActivity().onBackPressed();
                    }
                });
                quitAlert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ) {}
                });
                quitAlert.show();
            }else{
                AlertDialog.Builder leaveAlert = new AlertDialog.Builder( getActivity() );
                leaveAlert.setTitle("Unterschrift erfasst! Wirklich verlassen?");
                leaveAlert.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id) {
                        mActivity.setSignature("");
                        mActivity.clearPhotos();
                        getActivity().onBackPressed();
                    }
                });
                leaveAlert.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                leaveAlert.show();
            }
        }
    };
    /**
     * Validates and saves the status. A status must be chosen and dateAccepted must pass for the
     * date text; otherwise nothing is written.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
        public void onClick(View view ) {
            if ( radioGroupStatus.getCheckedRadioButtonId() == -1 ){
                // Fehlermeldung
                Toast toast = Toast.makeText( getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                toast.setGravity( Gravity.TOP, 0, 0 );
                toast.show();
            }else if ( dateAccepted(txtDate) ){
                // Picking up from an order that is still "new" first sets the courier status to
                // 101.
                if ( order.getMdtStatus().equals("new") ){
                    BoteStatusHelper boteStatusHelper = new BoteStatusHelper( mActivity.getApplicationContext() );
                    boteStatusHelper.setBoteStatus(101);
                }


                MecDbHelper mecDbHelper = MecDbHelper.getInstance( getActivity().getApplicationContext() );
                // Builds the History entry with type 1, rank 0 and empty coordinates. The
                // coordinates stay empty unless the GPS branch below fills them.
                History history = new History();
                history.setOrder( order.getOovorder() );
                history.setUuid( order.getOovpuuuid() );
                history.setType( 1 );
                history.setRank( 0 );
                history.setCurierTime("-1");
                history.setTstamp( new DateTime() );
                history.setLongitude("");
                history.setLatitude("");

                SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                GPSLocation gpsLocation = new GPSLocation( getActivity().getApplicationContext() );
                // When location use is enabled but no location is available, location use and
                // tracking are both switched off in the settings. commit writes synchronously, so
                // later saves see the change at once.
                if ( settings.getBoolean("geo_status", false) && gpsLocation.canGetLocation() ){
                    double longitude = gpsLocation.getLongitude();
                    double latitude = gpsLocation.getLatitude();

                    history.setLongitude( String.valueOf(longitude) );
                    history.setLatitude( String.valueOf(latitude) );
                }else if ( settings.getBoolean("geo_status", false) ){
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean( "geo_status", false );
                    editor.putBoolean( "geo_tracking", false );
                    editor.commit();
                }

                // Maps the chosen radio to status code and text. A pickup counts as code 20
                // "Depot" when getOovbotepic is 3, otherwise code 10 "Absender". Code 105 carries
                // the scanned address data.
                if ( radioGroupStatus.getCheckedRadioButtonId() == R.id.status9 ){
                    history.setCode("9");
                    order.setOovpustatus( 9 );
                    history.setText("Fehlanfahrt Abholung");
                }
                if ( radioGroupStatus.getCheckedRadioButtonId() == R.id.status10 ){
                    if ( order.getOovbotepic() == 3 ){
                        history.setCode("20");
                        order.setOovpustatus( 20 );
                        history.setText("abgeholt (Depot)");
                    }else{
                        history.setCode("10");
                        order.setOovpustatus( 10 );
                        history.setText("abgeholt (Absender)");
                    }
                }
                if ( radioGroupStatus.getCheckedRadioButtonId() == R.id.status105 ){
                    history.setCode("105");
                    order.setOovpustatus( 105 );
                    history.setText("Adresse erreicht");
                    history.setPodext( addressScanData );
                }

                // Turns "dd.MM.yyyy" and "HH:mm" into "yyyy-MM-dd HH:mm:00". For example, a day of
                // 05, a month of 11 and a time of 14:30 give "<year>-11-05 14:30:00". The check
                // above made sure of the three dot-separated parts.
                String[] dateArray = txtDate.getText().toString().split("\\.");
                String boteZeit = dateArray[2] + "-" + dateArray[1] + "-" + dateArray[0] + " " + txtTime.getText().toString() + ":00";
                history.setBoteZeit( boteZeit );
                // The name field doubles as the info text for status 9, so it is stored both on
                // the history row and on the order.
                history.setDeliveryName( txtName.getText().toString() );
                order.setOovpustatusname( txtName.getText().toString() );
                history.setSigning( mActivity.getSignature() );
                history.setSync( 1 );

                // PODEXT-Pakete
                ArrayList<Pks> activePks = mecDbHelper.getPuScannedPks( history.getOrder(), history.getUuid() );
                if ( activePks.size() > 0 ) {
                    for (Pks pks : activePks) {
                        history.setPodext( pks.getSubPodExt() );
                        history.setScanned(1);
                        mecDbHelper.addHistory(history);
                        pks.setPuScanStatus(2);
                        pks.setScanSubPodExt(0);
                        mecDbHelper.updatePks(pks);
                    }
                } else {
                    mecDbHelper.addHistory(history);
                }

                // Any status except 9 moves the order to "avenuea". Status 9 does so only when the
                // order was still "new", so a failed retry keeps its current state.
                if ( order.getOovpustatus() != 9 || order.getMdtStatus().equals("new")){
                    order.setMdtStatus( "avenuea" );
                }
                order.setOovpustatustime( txtTime.getText().toString() );
                order.setOovpustatusdatetime( new DateTime() );
                order.setSync( 1 );
                mecDbHelper.updateOnlyOrder( order );
                // Photos are stored under the order number and the pickup uuid, matching the
                // History rows just written.
                mActivity.savePhotos( order.getOovorder(), history.getUuid() );
                // Reloaded from the database so that allDelivered and allPickupsFailed see the
                // state just written. A complete order becomes "deliveredc", or "failavenue" when
                // every pickup has failed.
                order = mecDbHelper.getOrderByOrder( order.getOovorder() );
                if ( order.allDelivered() && order.getOovpustatus() != 9 ){
                    order.setMdtStatus("deliveredc");
                    mecDbHelper.updateOnlyOrder( order );
                }else if ( order.getOovpustatus() == 9 && order.allPickupsFailed() ){
                    order.setMdtStatus("failavenue");
                    mecDbHelper.updateOnlyOrder( order );
                }
                // Clearing the stored signature keeps it from carrying over to the next status
                // entry.
                mActivity.setSignature("");

                Intent refreshList = new Intent( OrderService.LIST_RELOAD );
                getActivity().getApplicationContext().sendBroadcast( refreshList );

                Intent syncDataService = new Intent( OrderService.SYNC_MANUAL );
                getActivity().getApplicationContext().sendBroadcast( syncDataService );

                InputMethodManager objImm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                objImm.hideSoftInputFromWindow( view.getWindowToken(), 0 );

                // Status 105 goes back once and then also clears the whole fragment stack.
                getActivity().onBackPressed();
                if ( history.getCode().equals("105") ){
                    mActivity.clearFragmentStack();
                }
            }
        }
    };

    /**
     * Created in onCreateView only when an order exists; stays null otherwise.
     */
    private Handler timeUpdateHandler;
    /**
     * Refreshes time and date from the clock and re-posts itself every 1000 ms until onPause or
     * onDestroy removes it. While it runs, any hand edits in the two fields are overwritten within
     * a second.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            txtTime.setText( DateTime.now().toString("HH:mm") );
            txtDate.setText( DateTime.now().toString("dd.MM.YYYY") );
            timeUpdateHandler.postDelayed( this, 1000 );
        }
    };

    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            txtDate.setText( sdf.format( calendar.getTime() ) );
        }
    };

    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minutesOfHour) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minutesOfHour);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            txtTime.setText( sdf.format( calendar.getTime() ) );
        }
    };

    /**
     * Runtime errors are printed and not rethrown, so a broadcast arriving while the views are
     * unusable doesn't crash the app.
     */
    private BroadcastReceiver photosListUpdated = new BroadcastReceiver() {
        public void onReceive( Context context, Intent intent ) {
            try {
                updatePhotoPreviewList();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * Shows the horizontal strip and rebinds the adapter when photos exist; hides the strip when
     * the list is empty.
     */
    public void updatePhotoPreviewList(){
        if ( mActivity.getPhotos().size() > 0 ){
            photosRecyclerView.setVisibility(View.VISIBLE);
            photosRecyclerView.getAdapter().notifyDataSetChanged();
        }else{
            photosRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as the photo receiver, redrawing the signature preview on each signature update
     * broadcast.
     */
    private BroadcastReceiver signatureUpdated = new BroadcastReceiver() {
        public void onReceive( Context context, Intent intent ) {
            try {
                updateSignaturePrview();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    };
    /**
     * The signature is held as a Base64 string of encoded image bytes. It is decoded into a Bitmap
     * for the preview, and the preview is hidden while the string is empty.
     */
    public void updateSignaturePrview(){
        String signature = mActivity.getSignature();
        if ( signature.isEmpty() ){
            signaturePreview.setVisibility(View.GONE);
        }else{
            byte[] imageBytes = Base64.decode( signature, Base64.DEFAULT );
            Bitmap image = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );
            signaturePreview.setImageBitmap( image );
            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
