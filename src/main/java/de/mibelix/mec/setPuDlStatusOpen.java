/*
 * Records a status for the marked entries of a delivery list passed in the fragment arguments,
 * together with a name or info text, an optional signature, an optional ID check, a date and a
 * time. Three radio groups hold the choices: radioGroupStatus stands alone, while
 * radioGroupStatus2 and radioGroupStatus3 sit on two tabs, and the field isRadioGroup1 records
 * which side was chosen last. Saving checks the input, then writes History rows and updates either
 * the whole order or one delivery, the scanned packages and the order's mdtStatus, and finally
 * goes back and broadcasts sync and reload intents. Date and time follow the clock through a
 * self-reposting runnable unless the "editstatusdate" setting turns on picker buttons. The
 * signature is kept on the activity as a Base64 string, and a broadcast receiver refreshes its
 * preview.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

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
import java.util.Calendar;

import org.joda.time.DateTime;

public class setPuDlStatusOpen extends BaseFragment{

    RadioGroup radioGroupStatus;
    RadioGroup radioGroupStatus2;
    RadioGroup radioGroupStatus3;
    /**
     * True when the last choice came from radioGroupStatus and false when it came from one of the
     * tab groups. It selects the validation and write branch in saveHandler, and whether the
     * pickup or delivery scan status of a package is read and set. It starts false, so a save with
     * nothing selected is checked against the tab groups.
     */
    boolean isRadioGroup1 = false;
    EditText txtName;
    EditText txtTime;
    EditText txtIdent;
    Spinner selectIdentType;
    EditText txtDate;
    /**
     * Remembers whether the first tab should show "Name:" with the signature button (true) or
     * "Info:" without it (false). The tab listener restores that layout when the user switches
     * back to the first tab. Both the radioGroupStatus and radioGroupStatus2 listeners write it.
     */
    private boolean lastStatusName = true;
    /**
     * The same flag for the second tab. It is written only by the radioGroupStatus3 listener and
     * starts false, so the second tab first shows "Info:".
     */
    private boolean lastStatusName2 = false;
    /**
     * Set once in onCreateView by deliveriesHaveIdentChecks. It decides whether the ID rows are
     * shown on the first tab and whether a save there demands the last five characters of an ID
     * document.
     */
    private boolean identCheck = false;
    Button btnGetSignature;
    ImageView signaturePreview;
    TextView lblName;
    /**
     * Shared by both picker listeners. Only the fields each listener sets are then formatted, so
     * picking a time does not change the date text and picking a date does not change the time
     * text.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Read from the arguments, default false. In scan mode only packages whose scan status for the
     * current direction is 1 are counted and saved, and the save leaves with one extra back step.
     */
    Boolean isScanStatus;
    /**
     * Taken from the arguments. Every loop in this class skips entries whose isMarked() is false.
     */
    ArrayList<Delivery> deliveries;
    TabHost tabhost;
    SharedPreferences settings;
    TableRow rowIdentType;
    TableRow rowIdentText;
    ArrayList<String> scannedBarcodes;
    /**
     * Bound to the main looper, so the runnable may write the text fields directly.
     */
    private Handler timeUpdateHandler;

    /**
     * Each tag is also the visible tab title, and the tab listener compares the tab id against it.
     */
    private static final String TAB_1_TAG = "ausgeliefert";
    private static final String TAB_2_TAG = "nicht ausgeliefert";

    /**
     * Builds the form, wires the buttons, the pickers, the tabs and the three radio groups, and
     * applies the font and black-and-white settings. It also starts the clock tick when the date
     * is not editable by hand. The ident check runs only after the listeners are set, which is
     * harmless because the listeners read identCheck only when an event fires.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_pudl_status_open, container, false);
        final MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        deliveries = getArguments().getParcelableArrayList("deliveries");
        isScanStatus = getArguments().getBoolean("isScanStatus", false);

        btnGetSignature = view.findViewById(R.id.btnGetSignature);
        Button btnSaveStatus = view.findViewById(R.id.btnSaveStatus);
        Button btnCancelStatus = view.findViewById(R.id.btnCancelStatus);

        btnGetSignature.setOnClickListener(signatureHandler);
        btnSaveStatus.setOnClickListener(saveHandler);
        btnCancelStatus.setOnClickListener(cancelHandler);

        ArrayList<TextView> labels = new ArrayList<>();
        TextView typeLabel = view.findViewById(R.id.txtTyp);
        TextView statusLabel = view.findViewById(R.id.lblStatus);
        TextView timeLabel = view.findViewById(R.id.lblTime);
        TextView dateLabel = view.findViewById(R.id.lblDate);
        this.lblName = view.findViewById(R.id.lblName);
        labels.add(typeLabel);
        labels.add(statusLabel);
        labels.add(timeLabel);
        labels.add(dateLabel);
        labels.add(lblName);

        radioGroupStatus = view.findViewById(R.id.radioGroupStatus);
        radioGroupStatus2 = view.findViewById(R.id.radioGroupStatus2);
        radioGroupStatus3 = view.findViewById(R.id.radioGroupStatus3);
        rowIdentType = view.findViewById(R.id.rowIdentType);
        rowIdentText = view.findViewById(R.id.rowIdentText);
        txtName = view.findViewById(R.id.txtName);
        txtTime = view.findViewById(R.id.txtTime);
        txtDate = view.findViewById(R.id.txtDate);
        // Both fields start at the current moment whatever the setting, so in edit mode the
        // pickers open on now.
        txtTime.setText(DateTime.now().toString("HH:mm"));
        txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

        labels.add(txtName);
        labels.add(txtTime);
        labels.add(txtDate);

        signaturePreview = view.findViewById(R.id.signaturePreview);
        // Registered here and unregistered in onDestroy, so the preview refreshes while the
        // signature screen is pushed on top of this fragment.
        getActivity().registerReceiver(signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED));

        timeUpdateHandler = new Handler(mActivity.getMainLooper());
        // A value of 1 shows only the time picker, and a value of 2 also shows the date row and
        // its picker. Any other value, 0 included, lets both fields follow the clock. onResume
        // restarts the tick only for exactly 0.
        int editStatusDate = settings.getInt("editstatusdate", 0);
        if(editStatusDate != 1 && editStatusDate != 2) {
            // time and date follow the clock
            timeUpdateHandler.postDelayed(this.timeUpdateRunnable, 10);
        } else {
            if(editStatusDate == 2) {
                view.findViewById(R.id.dateRow).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btnDatePicker).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The date field is dd.MM.yyyy, so parts are [day, month, year].
                        // DatePickerDialog counts months from 0, which is why month "03" is passed
                        // as 2.
                        // A hand-edited date that is not dd.MM.yyyy opens the picker on today.
                        String parts[] = pickerDate(txtDate).split("\\.");
                        DatePickerDialog d = new DatePickerDialog(mActivity, onDateSet, Integer.parseInt(parts[2]),
                                Integer.parseInt(parts[1])-1, Integer.parseInt(parts[0]));
                        d.show();
                    }
                });
            }

            ImageButton btnTimePicker = view.findViewById(R.id.btnTimePicker);
            btnTimePicker.setVisibility(View.VISIBLE);

            btnTimePicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // txtTime holds "HH:mm", so "14:05" gives hour 14 and minute 5. The last
                    // argument opens the dialog in 24-hour mode.
                    String parts[] = txtTime.getText().toString().split(":");
                    TimePickerDialog t = new TimePickerDialog(mActivity, onTimeSet, Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]), true);
                    t.show();
                }
            });
        }

        tabhost = (TabHost) view.findViewById(R.id.tab_host);
        // setup() must come before addTab when the TabHost is not hosted by a TabActivity.
        tabhost.setup();

        TabHost.TabSpec spec1=tabhost.newTabSpec(TAB_1_TAG);
        spec1.setContent(R.id.tab_one_container);
        spec1.setIndicator(TAB_1_TAG);
        tabhost.addTab(spec1);

        TabHost.TabSpec spec2=tabhost.newTabSpec(TAB_2_TAG);
        spec2.setContent(R.id.tab_two_container);
        spec2.setIndicator(TAB_2_TAG);
        tabhost.addTab(spec2);

        // Restores the name or info layout from lastStatusName or lastStatusName2 when the tab
        // changes, because both tabs share txtName, lblName and the signature button. The ID rows
        // are shown on the first tab and hidden on the second, but only when identCheck is set.
        // Otherwise they stay hidden from onCreateView.
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (TAB_1_TAG.equals(tabId))
                {
                    if(lastStatusName) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        lblName.setText("Name:");
                    } else {
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);
                        // The current width is read before the text changes and then fixed again.
                        // This keeps the label column from shrinking when the shorter "Info:"
                        // replaces "Name:".
                        int lblNameWidth = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(lblNameWidth);
                    }
                    lblName.setVisibility(View.VISIBLE);
                    if(identCheck) {
                        rowIdentType.setVisibility(View.VISIBLE);
                        rowIdentText.setVisibility(View.VISIBLE);
                    }
                }
                if (TAB_2_TAG.equals(tabId))
                {
                    if(lastStatusName2) {
                        btnGetSignature.setVisibility(View.VISIBLE);
                        txtName.setVisibility(View.VISIBLE);
                        int lblNameWidth = lblName.getWidth();
                        lblName.setText("Name:");
                        lblName.setWidth(lblNameWidth);
                    } else {
                        btnGetSignature.setVisibility(View.GONE);
                        txtName.setVisibility(View.VISIBLE);
                        int lblNameWidth = lblName.getWidth();
                        lblName.setText("Info:");
                        lblName.setWidth(lblNameWidth);
                    }
                    lblName.setVisibility(View.VISIBLE);
                    if(identCheck) {
                        rowIdentType.setVisibility(View.GONE);
                        rowIdentText.setVisibility(View.GONE);
                    }
                }
            }
        });

        // The first choice in this group after a tab-group choice clears both tab groups.
        // clearCheck fires their listeners with checkedId -1, and because isRadioGroup1 is still
        // false at that point they do not clear this group in turn. Setting the flag before the
        // clears would let them undo the user's new choice.
        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(!isRadioGroup1) {
                    // Checked ids of real buttons are positive, and -1 means nothing is selected,
                    // so clearCheck runs only when a button is actually checked.
                    if (radioGroupStatus2.getCheckedRadioButtonId() > 0) {
                        radioGroupStatus2.clearCheck();
                    }
                    if (radioGroupStatus3.getCheckedRadioButtonId() > 0) {
                        radioGroupStatus3.clearCheck();
                    }
                    isRadioGroup1 = true;
                }

                // status9 asks for a free info text and no signature. Any other choice, including
                // the -1 sent when another group clears this one, falls to the "showpusigning"
                // setting. With that setting it shows name and signature, and without it the name
                // row is hidden.
                if(checkedId == R.id.status9) {
                    btnGetSignature.setVisibility(View.GONE);
                    lblName.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);
                    int lblNameWidth = lblName.getWidth();
                    lastStatusName = false;
                    lblName.setText("Info:");
                    lblName.setWidth(lblNameWidth);
                } else if (settings.getBoolean("showpusigning", false)) {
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
            }
        });

        // Mirrors the first group's guard: when the previous choice was in radioGroupStatus, that
        // group is cleared and the flag is reset only afterwards. The -1 callback from that clear
        // runs the first group's branches, and this listener then overrides the layout and
        // lastStatusName.
        radioGroupStatus2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(isRadioGroup1) {
                    if (radioGroupStatus.getCheckedRadioButtonId() > 0) {
                        radioGroupStatus.clearCheck();
                    }
                    isRadioGroup1 = false;
                }

                //80 - Ausgeliefert Empfaenger, 81 - Ausgeliefert Nachbar
                if(checkedId == R.id.status80 || checkedId == R.id.status81 || checkedId == R.id.status30 || checkedId == R.id.status94) {
                    lastStatusName = true;
                    btnGetSignature.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);
                    lblName.setText("Name:");
                    lblName.setVisibility(View.VISIBLE);
                } else {
                    lastStatusName = false;
                    btnGetSignature.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                    int lblNameWidth = lblName.getWidth();
                    lblName.setText("Info:");
                    lblName.setWidth(lblNameWidth);
                    lblName.setVisibility(View.VISIBLE);
                }
            }
        });

        // On the second tab only status40 asks for a name and signature, and it stores its choice
        // in lastStatusName2 for the tab listener.
        radioGroupStatus3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(isRadioGroup1) {
                    if (radioGroupStatus.getCheckedRadioButtonId() > 0) {
                        radioGroupStatus.clearCheck();
                    }
                    isRadioGroup1 = false;
                }

                if(checkedId == R.id.status40) {
                    lastStatusName2 = true;
                    btnGetSignature.setVisibility(View.VISIBLE);
                    txtName.setVisibility(View.VISIBLE);
                    lblName.setText("Name:");
                    lblName.setVisibility(View.VISIBLE);
                } else {
                    lastStatusName2 = false;
                    btnGetSignature.setVisibility(View.GONE);
                    txtName.setVisibility(View.VISIBLE);
                    int lblNameWidth = lblName.getWidth();
                    lblName.setText("Info:");
                    lblName.setWidth(lblNameWidth);
                    lblName.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tab titles lose all caps and bold and take the time label's size. getTextSize returns
        // pixels, and dividing by scaledDensity turns that into sp, so 42 px at a density of 2.625
        // gives 16 sp.
        TextView tabTitle = tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tabTitle.setAllCaps(false);
        tabTitle.setTypeface(null, Typeface.NORMAL);
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeLabel.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        tabTitle = tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tabTitle.setAllCaps(false);
        tabTitle.setTypeface(null, Typeface.NORMAL);
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, timeLabel.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
        TabHelper.changeTabsSize(tabhost, settings.getBoolean("fontsizeBig", false), (AppActivity)getActivity());

        labels.add(txtName);
        labels.add(txtTime);
        txtIdent = view.findViewById(R.id.txtIdent);
        selectIdentType = view.findViewById(R.id.selectIdentType);
        // Must run before the ident widgets are styled or hidden, because its result picks between
        // those two paths.
        identCheck = deliveriesHaveIdentChecks(dbHelper);
        if(identCheck) {
            labels.add(txtIdent);
            TextView lblIdentText = view.findViewById(R.id.lblIdentText);
            labels.add(lblIdentText);
            TextView lblIdentType = view.findViewById(R.id.lblIdentType);
            labels.add(lblIdentType);

            // The item order is the spinner position that saveHandler maps to the codes "P", "R"
            // and "F". Reordering this array changes the stored codes.
            String[] items = new String[] { "Personalausweis", "Reisepass", "F\u00fchrerschein" };
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, items);
            selectIdentType.setAdapter(adapter);
        } else {
            rowIdentType.setVisibility(View.GONE);
            rowIdentText.setVisibility(View.GONE);
        }

        // Every widget collected in labels is enlarged, and the same list is recoloured for the
        // black-and-white theme below.
        if(settings.getBoolean("fontsizeBig", false)) {
            for(TextView tv : labels) {
                ((AppActivity)getActivity()).increaseTextsize(tv);
            }
        }

        if(settings.getBoolean("themeBW", false)) {
            for(TextView tv : labels) {
                tv.setTextColor(Color.BLACK);
            }
            LinearLayout statusBar = view.findViewById(R.id.statusBar);
            statusBar.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);
            btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
            btnSaveStatus.setBackgroundResource(R.drawable.btn_gray);
            btnCancelStatus.setBackgroundResource(R.drawable.btn_gray);
            ImageView imgTyp = view.findViewById(R.id.imgTyp);
            imgTyp.setImageResource(R.drawable.fahne_weiss_bw);
        }

        return view;
    }

    /**
     * Returns true as soon as one marked delivery's order has an ident position according to
     * orderHasDlIdentPosVK. Unmarked entries are ignored, and an empty list or one with nothing
     * marked gives false. Several deliveries of the same order query the database again each time.
     */
    private boolean deliveriesHaveIdentChecks(MecDbHelper dbHelper) {
        for(Delivery delivery : deliveries) {
            if(delivery.isMarked()) {
                if(dbHelper.orderHasDlIdentPosVK(delivery.getOrder())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false at the first marked delivery whose station is not 3. Stations [3, 3] give
     * true, and [3, 1] give false. With nothing marked the result is true. saveHandler uses it to
     * waive the name for status 80.
     */
    private boolean isAllStations(ArrayList<Delivery> deliveries) {
        for(Delivery delivery : deliveries) {
            if(delivery.isMarked()) {
                if (delivery.getStation() != 3) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Counts the distinct orders among the marked deliveries and their packages, puts them in the
     * "infoRow1" text and pushes SignatureFragment. Two marked deliveries of one order with 3
     * packages give "Sendungen: 1 | Packstücke: 3" outside scan mode. In scan mode only packages
     * with scan status 1 for the current side are counted.
     */
    View.OnClickListener signatureHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
            SignatureFragment openSignature = new SignatureFragment();
            Bundle bundle = new Bundle();
            ArrayList<Object> orders = new ArrayList<>();
            int pksCount = 0;
            for (Delivery delivery : deliveries) {
                if(delivery.isMarked()){
                    // Deduplicates by order value, so an order shared by several deliveries adds
                    // its packages only once.
                    if(!orders.contains(delivery.getOrder())){
                        orders.add(delivery.getOrder());
                        Order order = dbHelper.getOrderByOrder(delivery.getOrder());
                        if(isScanStatus) {
                            for (Pks pks : order.getPks()) {
                                if ((isRadioGroup1 && pks.getPuScanStatus() == 1) || (!isRadioGroup1 && pks.getDlScanStatus() == 1)) {
                                    pksCount++;
                                }
                            }
                        } else {
                            pksCount = pksCount + order.getPks().size();
                        }
                    }
                }
            }
            bundle.putString("infoRow1", "Sendungen: " + orders.size() + " | Packst\u00fccke: " +pksCount);
            openSignature.setArguments(bundle);
            mActivity.pushFragments(openSignature, true, true);
        }
    };

    /**
     * Leaves at once when no signature is held. Otherwise it asks first, and "Ja" drops both the
     * signature and the photos on the activity before going back. "Nein" keeps everything and
     * stays on the form.
     */
    View.OnClickListener cancelHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mActivity.getSignature().isEmpty()){
                getActivity().onBackPressed();
                return;
            }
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
                public void onClick(DialogInterface dialog, int which) {
                    // Canceled.
                }
            });
            alert.show();
        }
    };

    /**
     * Validates the form, then writes one status per marked delivery and leaves the screen. Each
     * validation failure shows a toast at the top and returns before anything is written.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // A choice in the first group needs no name or ID. Only a missing selection stops the
            // save.
            if(isRadioGroup1) {
                if(radioGroupStatus.getCheckedRadioButtonId() == -1) {
                    Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                    return;
                }
            } else { //Name needed
                // With the tab side active, the tab on screen decides which group is validated. A
                // choice left in the hidden tab's group is not looked at.
                int currentTab = tabhost.getCurrentTab();
                if(currentTab == 0) {

                    if(radioGroupStatus2.getCheckedRadioButtonId() == -1) {
                        Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                        return;
                    }
                    // && binds tighter than ||, so a name is required for 81 always, and for 80
                    // unless every marked delivery is at station 3. With stations [3, 3] and
                    // status 80 an empty name passes, while with [3, 1] it is refused.
                    if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80 && !isAllStations(deliveries) || radioGroupStatus2.getCheckedRadioButtonId() == R.id.status81) {
                        if (txtName.getText().toString().trim().isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), "Bitte Namen eingeben", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                            return;
                        }
                    }

                    if(identCheck){
                        String text = txtIdent.getText().toString().trim();
                        // Only a minimum of 5 characters is enforced. Longer input is accepted and
                        // stored trimmed.
                        if (text.isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), "Bitte letzen 5 Stellen des ID-Dokuments eingeben", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                            return;
                        }
                        if (text.length() < 5) {
                            Toast toast = Toast.makeText(getActivity(), "Es wurden nur " + text.length() + " der letzten 5 Stellen des ID-Dokuments eingegeben, bitte verfollständigen Sie die Eingabe", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                            return;
                        }
                    }
                } else {
                    if(radioGroupStatus3.getCheckedRadioButtonId() == -1) {
                        Toast toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.TOP, 0, 0);
                        toast.show();
                        return;
                    }
                }
            }

            // The date field may be edited by hand. Only dd.MM.yyyy gives a well-formed status
            // time, so other text is refused before any row is written.
            if(!dateAccepted(txtDate)) {
                return;
            }

            MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
            for(Delivery delivery : deliveries) {
                if(delivery.isMarked()){
                    // Stays null outside scan mode, and the write steps below use that null to
                    // choose between one History row and one row per package.
                    ArrayList<Pks> pksList = null;
                    Order order = dbHelper.getOrderByOrder(delivery.getOrder());
                    if(isScanStatus) {
                        pksList = new ArrayList<>();
                        for (Pks pks : order.getPks()) {
                            if(isRadioGroup1 && pks.getPuScanStatus() == 1) {
                                pksList.add(pks);
                            } else if(!isRadioGroup1 && pks.getDlScanStatus() == 1) {
                                pksList.add(pks);
                            }
                        }
                        // In scan mode a delivery whose order has no scanned package for this side
                        // is skipped completely: no history, no status and no order update.
                        if(pksList.size() == 0) {
                            continue;
                        }
                    }
                    // An order still in mdtStatus "new" triggers setBoteStatus(101) through the
                    // helper. Several such deliveries repeat the call.
                    if(order.getMdtStatus().equals("new")) {
                        BoteStatusHelper boteStatusHelper = new BoteStatusHelper(mActivity.getApplicationContext());
                        boteStatusHelper.setBoteStatus(101);
                    }

                    // Entries flagged isIsorder carry the status on the order itself
                    // (oovdlstatus). The else branch sets it on the single delivery loaded by its
                    // uuid.
                    if (delivery.isIsorder()) {
                        History history = new History();
                        history.setOrder(order.getOovorder());
                        history.setUuid(order.getOovdluuid());
                        history.setType(2);
                        history.setRank(0);
                        history.setCurierTime("-1");
                        history.setTstamp(new DateTime());
                        history.setLongitude("");
                        history.setLatitude("");

                        // The ID type and digits go into extra1 and extra2 only for orders with an
                        // ident position, and only when the first tab is shown.
                        if(dbHelper.orderHasDlIdentPosVK(order.getOovorder()) && tabhost.getCurrentTab() == 0) {
                            switch (selectIdentType.getSelectedItemPosition()) {
                                case 0: //Personal Ausweis
                                    history.setExtra1("P");
                                    break;
                                case 1: //Reisepass
                                    history.setExtra1("R");
                                    break;
                                case 2: //Führerschein
                                    history.setExtra1("F");
                                    break;
                            }
                            history.setExtra2(txtIdent.getText().toString().trim());
                        }

                        // This local settings object shadows the field but reads the same
                        // "mec_prefs" file.
                        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                        GPSLocation gpsLocation = new GPSLocation(getActivity().getApplicationContext());
                        // With "geo_status" on and a fix available the coordinates are stored.
                        // With it on but no fix, both "geo_status" and "geo_tracking" are turned
                        // off by a synchronous commit. With it off the coordinates stay empty
                        // strings.
                        if(settings.getBoolean("geo_status", false) && gpsLocation.canGetLocation()) {
                            history.setLongitude(String.valueOf(gpsLocation.getLongitude()));
                            history.setLatitude(String.valueOf(gpsLocation.getLatitude()));
                        } else if(settings.getBoolean("geo_status", false)){
                            //No location available: switch off GPS status and tracking
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("geo_status", false);
                            editor.putBoolean("geo_tracking", false);
                            editor.commit();
                        }

                        // Only one button per group can be checked, so at most one of these
                        // independent ifs matches. If none matches, code and text stay unset.
                        if (isRadioGroup1) {
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                                history.setCode("9");
                                order.setOovdlstatus(9);
                                history.setText("Fehlanfahrt Abholung");
                            }
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                                // The same status10 choice becomes code 20 when the order's
                                // oovbotedel is 3 and code 10 otherwise.
                                if(order.getOovbotedel() == 3) {
                                    history.setCode("20");
                                    order.setOovdlstatus(20);
                                    history.setText("abgeholt (Depot)");
                                } else {
                                    history.setCode("10");
                                    order.setOovdlstatus(10);
                                    history.setText("abgeholt (Absender)");
                                }
                            }
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status40) {
                                history.setCode("40");
                                order.setOovdlstatus(40);
                                history.setText("Zurück an Absender");
                            }
                        } else {
                            if(tabhost.getCurrentTab() == 0) {
                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                                    // Status 80 is written as 30 when the entry's station is 3,
                                    // which matches the case where isAllStations let the name be
                                    // left empty.
                                    if(delivery.getStation() == 3) {
                                        history.setCode("30");
                                        history.setText("ausgeliefert (im Depot)");
                                        order.setOovdlstatus(30);
                                    } else {
                                        history.setCode("80");
                                        history.setText("ausgeliefert (Empfänger)");
                                        order.setOovdlstatus(80);
                                    }
                                }
                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status81) {
                                    history.setCode("81");
                                    history.setText("ausgeliefert (Nachbar)");
                                    order.setOovdlstatus(81);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status83) {
                                    history.setCode("83");
                                    history.setText("im Briefkasten");
                                    order.setOovdlstatus(83);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status94) {
                                    history.setCode("94");
                                    history.setText("Teillieferung");
                                    order.setOovdlstatus(94);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status30) {
                                    history.setCode("30");
                                    history.setText("ausgeliefert (im Depot)");
                                    order.setOovdlstatus(30);
                                }
                            } else if(tabhost.getCurrentTab() == 1) {
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status86) {
                                    history.setCode("86");
                                    history.setText("nicht ausgeliefert (Adresse nicht gefunden)");
                                    order.setOovdlstatus(86);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status87) {
                                    history.setCode("87");
                                    history.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden)");
                                    order.setOovdlstatus(87);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status88) {
                                    history.setCode("88");
                                    history.setText("nicht ausgeliefert (Empfänger nicht da)");
                                    order.setOovdlstatus(88);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status89) {
                                    history.setCode("89");
                                    history.setText("nicht ausgeliefert (Annahme verweigert)");
                                    order.setOovdlstatus(89);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status90) {
                                    history.setCode("90");
                                    history.setText("nicht ausgeliefert (Zeit überschritten)");
                                    order.setOovdlstatus(90);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status91) {
                                    history.setCode("91");
                                    history.setText("nicht ausgeliefert (Firma geschlossen)");
                                    order.setOovdlstatus(91);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status84) {
                                    history.setCode("84");
                                    history.setText("Fehlanfahrt Zustellung");
                                    order.setOovdlstatus(84);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status40) {
                                    history.setCode("40");
                                    history.setText("Zurück an Absender");
                                    order.setOovdlstatus(40);
                                }
                            }
                        }

                        // The save checked above that txtDate holds dd.MM.yyyy. Reversing the three
                        // parts and appending the time with ":00" gives "yyyy-MM-dd HH:mm:00".
                        String[] date = txtDate.getText().toString().split("\\.");

                        history.setBoteZeit(
                                date[2] +
                                        "-" + date[1] +
                                        "-" + date[0] +
                                        " " + txtTime.getText().toString() + ":00"
                        );

                        // The entered name and time go to the order, while oovdlstatusdatetime
                        // records the moment of saving. The time typed in is kept separately in
                        // the history's bote time.
                        history.setDeliveryName(txtName.getText().toString());
                        history.setSigning(mActivity.getSignature());
                        history.setSync(1);
                        order.setOovdlstatusname(txtName.getText().toString());
                        order.setOovdlstatustime(txtTime.getText().toString());
                        order.setOovdlstatusdatetime(new DateTime());
                        order.setSync(1);

                        // In scan mode one history row is written per scanned package, using the
                        // same History object with that package's podext. Each package's scan
                        // state of the saved direction is then set to 2 and scanSubPodExt to 0.
                        // Otherwise exactly one row is written.
                        if(pksList != null){
                            for(Pks pks : pksList) {
                                history.setPodext(pks.getSubPodExt());
                                history.setScanned(1);
                                dbHelper.addHistory(history);
                                if(isRadioGroup1) {
                                    pks.setPuScanStatus(2);
                                } else {
                                    pks.setDlScanStatus(2);
                                }
                                pks.setScanSubPodExt(0);
                                dbHelper.updatePks(pks);
                            }
                        } else {
                            dbHelper.addHistory(history);
                        }

                        // The in-memory order is written first. It is then reloaded so that
                        // allDelivered and allDeliveriesFailed see the new status and the package
                        // updates.
                        dbHelper.updateOnlyOrder(order);
                        // Photos taken for this status are stored under the order number and the
                        // history uuid.
                        mActivity.savePhotos(order.getOovorder(), history.getUuid());

                        Order orderUpdate = dbHelper.getOrderByOrder(delivery.getOrder());

                        // A fully delivered order becomes "deliveredc", otherwise a fully failed
                        // one becomes "failavenue". In any other case mdtStatus stays as written
                        // above.
                        if(orderUpdate.allDelivered()) {
                            orderUpdate.setMdtStatus("deliveredc");
                            dbHelper.updateOnlyOrder(orderUpdate);
                        } else if (orderUpdate.allDeliveriesFailed()) {
                            orderUpdate.setMdtStatus("failavenue");
                            dbHelper.updateOnlyOrder(orderUpdate);
                        }
                    } else {
                        // The delivery is reloaded by uuid instead of using the argument object,
                        // so status and sync fields are written onto the database state. Type and
                        // rank come from it rather than the fixed 2 and 0 used for orders.
                        Delivery uDelivery = dbHelper.getDeliveryByUuid(delivery.getUuid());
                        History history = new History();
                        history.setOrder(order.getOovorder());
                        history.setUuid(uDelivery.getUuid());
                        history.setType(uDelivery.getType());
                        history.setRank(uDelivery.getRank());
                        history.setCurierTime("-1");
                        history.setTstamp(new DateTime());
                        history.setLongitude("");
                        history.setLatitude("");

                        if(dbHelper.orderHasDlIdentPosVK(order.getOovorder()) && tabhost.getCurrentTab() == 0) {
                            switch (selectIdentType.getSelectedItemPosition()) {
                                case 0: //Personal Ausweis
                                    history.setExtra1("P");
                                    break;
                                case 1: //Reisepass
                                    history.setExtra1("R");
                                    break;
                                case 2: //Führerschein
                                    history.setExtra1("F");
                                    break;
                            }
                            history.setExtra2(txtIdent.getText().toString().trim());
                        }

                        SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                        GPSLocation gpsLocation = new GPSLocation(getActivity().getApplicationContext());
                        if(settings.getBoolean("geo_status", false) && gpsLocation.canGetLocation()) {
                            history.setLongitude(String.valueOf(gpsLocation.getLongitude()));
                            history.setLatitude(String.valueOf(gpsLocation.getLatitude()));
                        } else if(settings.getBoolean("geo_status", false)){
                            //No location available: switch off GPS status and tracking
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("geo_status", false);
                            editor.putBoolean("geo_tracking", false);
                            editor.commit();
                        }

                        if (isRadioGroup1) {
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status9) {
                                history.setCode("9");
                                uDelivery.setStatus(9);
                                history.setText("Fehlanfahrt Abholung");
                            }
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status10) {
                                // Status10 becomes 20 for a delivery at station 3 and 10
                                // otherwise. This branch tests the delivery's station, while the
                                // order branch tests oovbotedel.
                                if(uDelivery.getStation() == 3) {
                                    history.setCode("20");
                                    uDelivery.setStatus(20);
                                    history.setText("abgeholt (Depot)");
                                } else {
                                    history.setCode("10");
                                    uDelivery.setStatus(10);
                                    history.setText("abgeholt (Absender)");
                                }
                            }
                            if(radioGroupStatus.getCheckedRadioButtonId() == R.id.status40) {
                                history.setCode("40");
                                uDelivery.setStatus(40);
                                history.setText("Zurück an Absender");
                            }
                        } else {
                            if(tabhost.getCurrentTab() == 0) {
                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status80) {
                                    if(uDelivery.getStation() == 3) {
                                        history.setCode("30");
                                        history.setText("ausgeliefert (im Depot)");
                                        uDelivery.setStatus(30);
                                    } else {
                                        history.setCode("80");
                                        history.setText("ausgeliefert (Empfänger)");
                                        uDelivery.setStatus(80);
                                    }
                                }
                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status81) {
                                    history.setCode("81");
                                    history.setText("ausgeliefert (Nachbar)");
                                    uDelivery.setStatus(81);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status83) {
                                    history.setCode("83");
                                    history.setText("im Briefkasten");
                                    uDelivery.setStatus(83);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status94) {
                                    history.setCode("94");
                                    history.setText("Teillieferung");
                                    uDelivery.setStatus(94);
                                }

                                if(radioGroupStatus2.getCheckedRadioButtonId() == R.id.status30) {
                                    history.setCode("30");
                                    history.setText("ausgeliefert (im Depot)");
                                    uDelivery.setStatus(30);
                                }

                            }
                            //Not delivered / failed
                            else if(tabhost.getCurrentTab() == 1) {
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status86) {
                                    history.setCode("86");
                                    history.setText("nicht ausgeliefert (Adresse nicht gefunden)");
                                    uDelivery.setStatus(86);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status87) {
                                    history.setCode("87");
                                    history.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden)");
                                    uDelivery.setStatus(87);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status88) {
                                    history.setCode("88");
                                    history.setText("nicht ausgeliefert (Empfänger nicht da)");
                                    uDelivery.setStatus(88);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status89) {
                                    history.setCode("89");
                                    history.setText("nicht ausgeliefert (Annahme verweigert)");
                                    uDelivery.setStatus(89);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status90) {
                                    history.setCode("90");
                                    history.setText("nicht ausgeliefert (Zeit überschritten)");
                                    uDelivery.setStatus(90);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status91) {
                                    history.setCode("91");
                                    history.setText("nicht ausgeliefert (Firma geschlossen)");
                                    uDelivery.setStatus(91);
                                }
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status84) {
                                    history.setCode("84");
                                    history.setText("Fehlanfahrt Zustellung");
                                    uDelivery.setStatus(84);
                                }
                                // Status 40 sits on the failure tab, for single deliveries as
                                // for whole orders above.
                                if (radioGroupStatus3.getCheckedRadioButtonId() == R.id.status40) {
                                    history.setCode("40");
                                    history.setText("Zurück an Absender");
                                    uDelivery.setStatus(40);
                                }
                            }
                        }

                        // Same conversion as in the order branch: the dd.MM.yyyy text reversed
                        // into yyyy-MM-dd, followed by the time with ":00" seconds appended.
                        String[] date = txtDate.getText().toString().split("\\.");

                        history.setBoteZeit(
                                date[2] +
                                        "-" + date[1] +
                                        "-" + date[0] +
                                        " " + txtTime.getText().toString() + ":00"
                        );

                        uDelivery.setStatusName(txtName.getText().toString());
                        history.setDeliveryName(txtName.getText().toString());
                        history.setSigning(mActivity.getSignature());
                        history.setSync(1);
                        // For a single delivery the order is set to "avenuea" with oovdlstatus 3,
                        // whatever status was chosen. The specific code lives on the delivery.
                        order.setMdtStatus("avenuea");
                        order.setOovdlstatus(3);
                        order.setSync(1);

                        if(pksList != null){
                            for(Pks pks : pksList) {
                                history.setPodext(pks.getSubPodExt());
                                history.setScanned(1);
                                dbHelper.addHistory(history);
                                if(isRadioGroup1) {
                                    pks.setPuScanStatus(2);
                                } else {
                                    pks.setDlScanStatus(2);
                                }
                                pks.setScanSubPodExt(0);
                                dbHelper.updatePks(pks);
                            }
                        } else {
                            dbHelper.addHistory(history);
                        }
                        // The order is written before the delivery, and the reload below comes
                        // after both writes, so the summary check sees this delivery's new status.
                        dbHelper.updateOnlyOrder(order);

                        uDelivery.setStatusTime(txtTime.getText().toString());
                        uDelivery.setStatusDateTime(new DateTime());
                        uDelivery.setSync(1);
                        dbHelper.updateOnlyDelivery(uDelivery);

                        mActivity.savePhotos(order.getOovorder(), history.getUuid());

                        Order orderUpdate = dbHelper.getOrderByOrder(uDelivery.getOrder());

                        if(orderUpdate.allDelivered()) {
                            orderUpdate.setMdtStatus("deliveredc");
                            dbHelper.updateOnlyOrder(orderUpdate);
                        } else if (orderUpdate.allDeliveriesFailed()) {
                            orderUpdate.setMdtStatus("failavenue");
                            dbHelper.updateOnlyOrder(orderUpdate);
                        }
                    }
                }

            }

            // The signature is cleared only after every row has used it, so the next status starts
            // without one.
            mActivity.setSignature("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Scan mode leaves with two back steps instead of one.
            mActivity.onBackPressed();
            if(isScanStatus) {
                mActivity.onBackPressed();
            }

            // All three intents go out through the application context, which stays valid after
            // the fragment has been popped.
            Intent broadcastIntent = new Intent(OrderService.SYNC_OPENDELIVERY);
            getActivity().getApplicationContext().sendBroadcast(broadcastIntent);
            broadcastIntent = new Intent(OrderService.LIST_RELOAD);
            getActivity().getApplicationContext().sendBroadcast(broadcastIntent);
            broadcastIntent = new Intent(OrderService.SYNC_MANUAL);
            getActivity().getApplicationContext().sendBroadcast(broadcastIntent);

        }
    };

    /**
     * The picker's 0-based month goes straight into Calendar.MONTH, which is also 0-based.
     * SimpleDateFormat then prints it 1-based, so day 5 with month index 2 shows as "05.03."
     * followed by the year.
     */
    DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            String myFormat = "dd.MM.yyyy";
            SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat);
            txtDate.setText(dateFormat.format(calendar.getTime()));
        }
    };

    /**
     * Formats with zero padding, so hour 9 and minute 5 become "09:05". This keeps the "HH:mm"
     * shape that the time picker button and the bote time expect.
     */
    TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);

            String myFormat = "HH:mm";
            SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat);
            txtTime.setText(dateFormat.format(calendar.getTime()));
        }
    };

    /**
     * The tick resumes only when "editstatusdate" is exactly 0. The preview is refreshed because a
     * signature may have been captured while another fragment was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        if(settings.getInt("editstatusdate", 0) == 0) {
            timeUpdateHandler.postDelayed(this.timeUpdateRunnable, 10);
        }
        updateSignaturePrview();
    }

    /**
     * Stops the one-second tick while the fragment is not visible. Any exception from
     * removeCallbacks is ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        try{
            timeUpdateHandler.removeCallbacks(this.timeUpdateRunnable);
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receiver set up in onCreateView. Exceptions are swallowed, among them the
     * IllegalArgumentException that unregisterReceiver throws for a receiver that is not
     * registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            timeUpdateHandler.removeCallbacks(this.timeUpdateRunnable);
            getActivity().unregisterReceiver(signatureUpdated);
        } catch(Exception e) {}
    }

    /**
     * Rewrites both fields and reposts itself every 1000 ms, so they track the clock to the
     * minute. The chain ends only when removeCallbacks runs in onPause or onDestroy.
     */
    private Runnable timeUpdateRunnable = new Runnable() {
        public void run() {
            txtTime.setText(DateTime.now().toString("HH:mm"));
            txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));
            timeUpdateHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Fires on OrderService.STATUS_SIGNATURE_UPDATED. A RuntimeException during the redraw is
     * printed rather than allowed to end the callback.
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
     * An empty signature hides the preview. Otherwise the Base64 text is decoded to bytes and then
     * to a bitmap, which is shown.
     */
    public void updateSignaturePrview() {
        String signature = mActivity.getSignature();
        if(signature.isEmpty()) {
            signaturePreview.setVisibility(View.GONE);
        } else {
            byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            signaturePreview.setImageBitmap(image);
            signaturePreview.setVisibility(View.VISIBLE);
        }
    }
}
