package de.mibelix.mec;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.helper.CarrierHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Rollkarte;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Fragment that lists all open deliveries for a selected date
 */
public class OpenDeliveryFragment extends BaseFragment {

    // the date for which the deliveries are listed
    DateTime curDate = new DateTime();

    // instance of database manager
    MecDbHelper db;

    // array holding the open deliveries for a date
    ArrayList<Delivery> deliveries = new ArrayList<>();

    // array holding the rollkarten numbers for a date
    ArrayList<Integer> rollkartenNumbers = new ArrayList<>();

    // color map holding the rollkarten colors
    HashMap<Integer,Integer> rollkartenColors;

    // List view to display the open orders
    ListView deliveriesListView;

    // TextView that prints the currently displayed date
    TextView txtCurrentDate;

    // TextView that acts as date back button
    TextView btnDateBack;

    // TextView that acts as date next button
    TextView btnDateNext;

    // Button that acts as "today" button to reset the date to "today"
    Button btnToday;

    // inject layout and retrieve db. Also register broadcast receiver and add click listeners
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_open_delivery, container, false);

        deliveriesListView = (ListView)rootView.findViewById(R.id.myOrdersListView);
        db = MecDbHelper.getInstance(getActivity().getApplicationContext());

        final SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

        // register broadcast receiver to respond to sync results; unregistered in onDestroyView
        getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter(OrderService.SYNC_OPENDELIVERY));

        Button btnSetStatus = (Button) rootView.findViewById(R.id.btnSetStatus);
        Button btnStartScan = (Button) rootView.findViewById(R.id.btnStartScan);
        txtCurrentDate = (TextView) rootView.findViewById(R.id.txtCurrentDate);
        btnDateBack = (TextView) rootView.findViewById(R.id.btnDateBack);
        btnDateNext = (TextView) rootView.findViewById(R.id.btnDateNext);
        btnToday = (Button) rootView.findViewById(R.id.btnToday);

        // add date change click listeners
        btnDateBack.setOnClickListener(dateChangeClick);
        btnDateNext.setOnClickListener(dateChangeClick);
        btnToday.setOnClickListener(dateResetClick);

        // check if user activated date change swipe
        if(prefs.getBoolean("dateSwipe", false)) {
            // The preference is read only when the view is created; changing it takes effect the
            // next time the fragment is shown.
            deliveriesListView.setOnTouchListener(onListSwipe);
        }

        printDateSlider();

        // set onCLick listener to progress the status of (selected) deliveries
        btnSetStatus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the marked flags on the current list; these are reset whenever populateList
                // reloads the deliveries from the database.
                if (getMarkedDeliveries().size() > 0) {
                    Bundle bundle = new Bundle();
                    BaseFragment nextFragment = new setPuDlStatusOpen();
                    // The whole list goes to the next fragment, and each delivery carries its own
                    // marked flag; the marked subset is only used above to require at least one
                    // selection.
                    bundle.putParcelableArrayList("deliveries", deliveries);
                    nextFragment.setArguments(bundle);
                    mActivity.pushFragments(nextFragment, true, true);
                }else{
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    adb.setMessage(R.string.alert_open_marked_none_message);
                    adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adb.show();
                }
            }
        });
        // set onClick listener to start scanning open deliveries
        btnStartScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                BaseFragment nextFragment = new ScanFragment();
                bundle.putSerializable("scanType", ScanType.OPEN_DELIVERY);
                // filter out deliveries that have ovnachnware or ovnachntrans not equal 0
                ArrayList<Delivery> noCashDeliveries = new ArrayList<>();
                for (Delivery delivery : deliveries) {
                    Order order = db.getOrderByOrder(delivery.getOrder());
                    // Exact float comparison: an order is scannable only when both
                    // cash-on-delivery amounts are exactly 0.0f. Any nonzero amount keeps it out
                    // of the scan list, matching the COD marker and the checkbox rule below.
                    if (order.getOovnachnware() == 0.0f && order.getOovnachntrans() == 0.0f) {
                        noCashDeliveries.add(delivery);
                    }
                }
                bundle.putParcelableArrayList("openDeliveries", noCashDeliveries);
                nextFragment.setArguments(bundle);
                mActivity.pushFragments(nextFragment, true, true);
            }
        });

        populateList();

        // The black/white theme for the buttons and wrappers is also applied only at view
        // creation.
        if(prefs.getBoolean("themeBW", false)){
            btnSetStatus.setBackgroundResource(R.drawable.btn_gray);
            btnStartScan.setBackgroundResource(R.drawable.btn_gray);
            rootView.findViewById(R.id.btnWrapper).setBackgroundResource(R.color.custom_background_color_bw);
            rootView.findViewById(R.id.dateSelectWrapper).setBackgroundResource(R.color.black);
        }

        return rootView;
    }

    // handle back button press
    @Override
    public boolean onBackPressed() {
        // unregister the receiver; fails if it is not registered
        try {
            // Unregistering throws IllegalArgumentException when the receiver is not registered,
            // for example on a second back press; that case is only logged.
            getActivity().unregisterReceiver(syncFinishedReceiver);
        } catch ( IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    // the view goes away without back too (another screen pushed, activity destroyed)
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisters the receiver; after a back press the second unregister is only logged
        onBackPressed();
    }

    // receiver that listens for the filtered broadcast
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // Each sync broadcast reloads the list for the date currently shown.
            populateList();
        }
    };

    // fill the list view with appropriated elements and style them; resulting array is filtered by the current date
    private void populateList(){
        try {
            // Dates are compared as local dates, so the time part of curDate never affects the
            // "today" highlight.
            if (curDate.toLocalDate().equals(DateTime.now().toLocalDate())) {
                btnToday.setBackgroundColor(getResources().getColor(R.color.list_view_dl_color));
            } else {
                btnToday.setBackgroundColor(getResources().getColor(R.color.list_view_pu_color));
            }

            // In the black/white theme the single bw color replaces either highlight, so today and
            // other days look the same.
            if(getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE).getBoolean("themeBW", false)){
                btnToday.setBackgroundResource(R.color.list_view_pu_color_bw);
            }

            // The list is refilled in place because the adapter is built on this same ArrayList,
            // and getView reads from it by position.
            deliveries.clear();
            deliveries.addAll(db.getAllOpenDeliveries(curDate));
            sortDeliveries();
            DeliveryListAdapter adapter = new DeliveryListAdapter();
            deliveriesListView.setAdapter(adapter);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Adapter bound directly to the fragment's deliveries list. The layout passed to super is not
     * used for rows, because getView inflates order_listview_item itself.
     */
    private class DeliveryListAdapter extends ArrayAdapter<Delivery>{
        public DeliveryListAdapter() throws java.lang.RuntimeException {
            super(getActivity(), R.layout.fragment_list_open_delivery,deliveries);
        }

        // inject and style list view items
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The recycled view is ignored and every row is inflated anew, so every listener and
            // style below is applied from scratch each time.
            View itemView = getActivityLayoutInflater().inflate(R.layout.order_listview_item, parent, false);
            final SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

            // hide the arrow icon in open orders (no details available)
            View iconBodyRightArrow = itemView.findViewById(R.id.iconBodyRightArrow);
            iconBodyRightArrow.setVisibility(View.GONE);

            final Delivery delivery = deliveries.get(position);
            final ArrayList<TextView> regularViews = new ArrayList<>();
            // Each row does its own order lookup, plus further database queries for the
            // important-info marker and the rollkarte number.
            final Order currentOrder = db.getOrderByOrder(delivery.getOrder());

            // carrier and order id
            TextView txtCarrier = (TextView) itemView.findViewById(R.id.txtCarrier);
            TextView txtOrderId = (TextView) itemView.findViewById(R.id.txtOrderId);
            TextView txtHeaderDivider = (TextView) itemView.findViewById(R.id.txtHeaderDivider);
            TextView txtOrderIdType = (TextView) itemView.findViewById(R.id.txtOrderIdType);

            txtCarrier.setText(CarrierHelper.getNameById(currentOrder.getOovcarrier(), mActivity.getApplicationContext()));

            // show the extern id if it is given, otherwise the order id
            if(currentOrder.getOovpodextern() == null || currentOrder.getOovpodextern().length() == 0){
                txtOrderIdType.setText("A:");
                txtOrderId.setText(currentOrder.getOovorder());
            }else{
                txtOrderIdType.setText("S:");
                txtOrderId.setText(currentOrder.getOovpodextern());
            }

            // add texts to array so they can be styled if large fonts are enabled
            regularViews.add(txtCarrier);
            regularViews.add(txtOrderId);
            regularViews.add(txtHeaderDivider);
            regularViews.add(txtOrderIdType);

            // marker views can be handled separately because they don't follow the regular view styling
            final ArrayList<TextView> markerViews = new ArrayList<>();

            // Bar delivery
            TextView markerBar = (TextView) itemView.findViewById(R.id.markerBar);
            if (!currentOrder.getOovbar()) {
                markerBar.setVisibility(View.GONE);
            }
            markerViews.add(markerBar);

            // Important Info (PosVKs, OovRkinfos or mmkuriers)
            TextView markerImportantInfo = (TextView) itemView.findViewById(R.id.markerImportantInfo);
            // The marker stays visible if any one of the three sources has content: a visible
            // PosVK, an rkinfo text or an mmkurier text.
            if(!db.orderHasVisiblePosVK(currentOrder.getOovorder()) && (currentOrder.getOovrkinfo() == null || currentOrder.getOovrkinfo().isEmpty()) && (currentOrder.getOovmmkurier() == null || currentOrder.getOovmmkurier().isEmpty())){
                markerImportantInfo.setVisibility(View.GONE);
            }
            markerViews.add(markerImportantInfo);

            //COD-Marker
            TextView markerCod = (TextView) itemView.findViewById(R.id.markerCod);
            if(currentOrder.getOovnachnware() == 0.0f && currentOrder.getOovnachntrans() == 0.0f){
                markerCod.setVisibility(View.GONE);
            }
            markerViews.add(markerCod);

            // Notices
            TextView markerNotice = (TextView) itemView.findViewById(R.id.markerNotice);
            if(!currentOrder.hasNotices()){
                markerNotice.setVisibility(View.GONE);
            }else if(currentOrder.hasOpenNotices()){
                // colored marker if notice is open
                markerNotice.setBackgroundResource(R.drawable.list_view_marker);
                // Only an open notice joins markerViews. That way the black/white loop below
                // replaces its list_view_marker background and the big-font loop enlarges it.
                markerViews.add(markerNotice);
            }else {
                if (prefs.getBoolean("themeBW", false)) {
                    markerNotice.setBackgroundResource(R.drawable.list_view_marker_black);
                }
                // A closed notice is not in markerViews, so its theme and font size are applied
                // here. Adding it to the list as well would enlarge its text twice.
                if (prefs.getBoolean("fontsizeBig", false)) {
                    ((AppActivity) getActivity()).increaseTextsize(markerNotice);
                }
            }

            // more dl address counter, don't show if no additional DL addresses exist
            TextView markerAdrCount = (TextView) itemView.findViewById(R.id.markerAdrCount);
            if(!currentOrder.hasDeliverys()) {
                markerAdrCount.setVisibility(View.GONE);
            }else{
                // number depends on the additional DL address count
                markerAdrCount.setText(((Integer) (currentOrder.getDeliverys().size() + 1)).toString());
            }
            markerViews.add(markerAdrCount);

            // PU-Header-Element
            TextView txtPuName = (TextView) itemView.findViewById(R.id.txtPuName);
            txtPuName.setText(delivery.getNextDelivery().getName1());

            TextView txtPuAddress = (TextView) itemView.findViewById(R.id.txtPuAddress);
            txtPuAddress.setText(delivery.getNextDelivery().getStrasse() + " " + delivery.getNextDelivery().getHaus());

            TextView txtPuZipCity = (TextView) itemView.findViewById(R.id.txtPuZipCity);
            txtPuZipCity.setText(delivery.getNextDelivery().getPlz() + " " + delivery.getNextDelivery().getOrt());

            regularViews.add(txtPuName);
            regularViews.add(txtPuAddress);
            regularViews.add(txtPuZipCity);

            // DL-Header-Element
            TextView txtDlName = (TextView) itemView.findViewById(R.id.txtDlName);
            txtDlName.setText(delivery.getName1());

            TextView txtDlAddress = (TextView) itemView.findViewById(R.id.txtDlAddress);
            txtDlAddress.setText(delivery.getStrasse() + " " + delivery.getHaus());

            TextView txtDlZipCity = (TextView) itemView.findViewById(R.id.txtDlZipCity);
            txtDlZipCity.setText(delivery.getPlz() + " " + delivery.getOrt());

            regularViews.add(txtDlName);
            regularViews.add(txtDlAddress);
            regularViews.add(txtDlZipCity);

            // set PU day time from and date till attributes
            TextView txtPuTimeFrom = (TextView) itemView.findViewById(R.id.txtPuTimeFrom);
            TextView txtPuTimeTo = (TextView) itemView.findViewById(R.id.txtPuTimeTo);
            TextView txtPuTimeHyphen = (TextView) itemView.findViewById(R.id.txtPuTimeHyphen);
            TextView txtDlTimeFrom = (TextView) itemView.findViewById(R.id.txtDlTimeFrom);
            TextView txtDlTimeTo = (TextView) itemView.findViewById(R.id.txtDlTimeTo);
            TextView txtDlTimeHyphen = (TextView) itemView.findViewById(R.id.txtDlTimeHyphen);

            // handle PU time offsets: a value of 00:00 is hidden, the hyphen only if both are 00:00
            DateTime puTimeFrom = new DateTime(delivery.getNextDelivery().getTimev());
            DateTime puTimeTo = new DateTime(delivery.getNextDelivery().getTimeb());
            String puTimeFromText = puTimeFrom.toString("HH:mm");
            String puTimeToText = puTimeTo.toString("HH:mm");

            txtPuTimeFrom.setText(puTimeFromText);
            txtPuTimeTo.setText(puTimeToText);
            regularViews.add(txtPuTimeFrom);
            regularViews.add(txtPuTimeTo);
            regularViews.add(txtPuTimeHyphen);

            // INVISIBLE rather than GONE keeps the slot's width, so the other time and the hyphen
            // stay in place.
            if(puTimeFromText.equals("00:00")){
                txtPuTimeFrom.setVisibility(View.INVISIBLE);
            }
            if(puTimeToText.equals("00:00")){
                txtPuTimeTo.setVisibility(View.INVISIBLE);
            }
            if(puTimeFromText.equals("00:00") && puTimeToText.equals("00:00")){
                txtPuTimeHyphen.setVisibility(View.INVISIBLE);
            }

            // set DL day time from and date till attributes
            // Handle DL time offsets: a value of 00:00 is hidden, the hyphen only if both are 00:00
            DateTime dlTimeFrom = new DateTime(delivery.getTimev());
            DateTime dlTimeTo = new DateTime(delivery.getTimeb());
            String dlTimeFromText = dlTimeFrom.toString("HH:mm");
            String dlTimeToText = dlTimeTo.toString("HH:mm");


            txtDlTimeFrom.setText(dlTimeFromText);
            txtDlTimeTo.setText(dlTimeToText);
            regularViews.add(txtDlTimeFrom);
            regularViews.add(txtDlTimeTo);
            regularViews.add(txtDlTimeHyphen);

            if(dlTimeFromText.equals("00:00")){
                txtDlTimeFrom.setVisibility(View.INVISIBLE);
            }
            if(dlTimeToText.equals("00:00")){
                txtDlTimeTo.setVisibility(View.INVISIBLE);
            }
            if(dlTimeFromText.equals("00:00") && dlTimeToText.equals("00:00")){
                txtDlTimeHyphen.setVisibility(View.INVISIBLE);
            }

            // show the PU address icon if the next delivery has type2 3
            if (delivery.getNextDelivery().getType2() == 3) {
                View puAddressIconDl = itemView.findViewById(R.id.puAddressIconDl);
                puAddressIconDl.setVisibility(View.VISIBLE);
            }

            // show the DL address icon if the delivery has type2 3
            if (delivery.getType2() == 3) {
                View dlAddressIconPu = itemView.findViewById(R.id.dlAddressIconPu);
                dlAddressIconPu.setVisibility(View.VISIBLE);
            }

            // add checkbox and append selected state from delivery
            final CheckBox txtDlState = (CheckBox) itemView.findViewById(R.id.checkOpen);
            txtDlState.setChecked(delivery.isMarked());
            txtDlState.setButtonDrawable(R.drawable.checkbox_style);
            txtDlState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // no state change for cod orders is allowed
                    if (currentOrder.getOovnachnware() == 0.0f && currentOrder.getOovnachntrans() == 0.0f) {
                        delivery.setMarked(isChecked);
                    } else {
                        txtDlState.setChecked(false);
                        Toast toast = Toast.makeText(getActivity(), "Aufträge mit Nachnahme müssen einzeln im Auftrag zugestellt werden oder über den Informations-Button (i).", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        if (toast.getView() != null) toast.getView().setBackgroundResource(R.color.yellow);
                        toast.show();
                    }
                }
            });

            // also add an onclick listener to the item body to allow changing the state
            RelativeLayout itemBody = (RelativeLayout) itemView.findViewById(R.id.item_body);
            itemBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentOrder.getOovnachnware() == 0.0f && currentOrder.getOovnachntrans() == 0.0f) {
                        // Toggling goes through the checkbox so that its listener does the
                        // marking; the new state is the inverse of the delivery's flag, not of the
                        // box.
                        txtDlState.setChecked(!delivery.isMarked());
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "Aufträge mit Nachnahme müssen einzeln im Auftrag zugestellt werden oder über den Informations-Button (i).", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        if (toast.getView() != null) toast.getView().setBackgroundResource(R.color.yellow);
                        toast.show();
                    }
                }
            });

            // add swipe to list item
            if(prefs.getBoolean("dateSwipe", false)) {
                itemBody.setOnTouchListener(onListSwipe);
            }

            // show info icon that opens the order details
            Button btnInfo = (Button) itemView.findViewById(R.id.btnInfo);
            btnInfo.setVisibility(View.VISIBLE);
            btnInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("uuid", currentOrder.getUuid());
                    bundle.putInt("mode", 5);
                    DetailFragment nextFragment = new DetailFragment();
                    nextFragment.setArguments(bundle);
                    mActivity.pushFragments(nextFragment, true, true);
                }
            });

            // hide puAddress if user has set hide PuAddress open
            if(prefs.getBoolean("openHideAddress", false)) {
                View puAddressWrapper = itemView.findViewById(R.id.puAddressWrapper);
                puAddressWrapper.setVisibility(View.GONE);
                View adrDivider = itemView.findViewById(R.id.adrDivider);
                adrDivider.setVisibility(View.GONE);
            }

            // check if user set big font usage and adjust values accordingly
            if(prefs.getBoolean("fontsizeBig", false)){
                for(TextView textView : regularViews){
                    ((AppActivity)getActivity()).increaseTextsize(textView);
                }

                for(TextView textView : markerViews){
                    ((AppActivity)getActivity()).increaseTextsize(textView);
                }
            }

            // check if user changed theme to black and white and adjust values accordingly
            RelativeLayout itemHead = (RelativeLayout) itemView.findViewById(R.id.item_head);

            if(prefs.getBoolean("themeBW", false)){
                for(TextView textView : regularViews){
                    textView.setTextColor(Color.BLACK);
                }

                for(TextView textView : markerViews){
                    textView.setTextColor(getResources().getColor(R.color.black));
                    textView.setBackgroundResource(R.drawable.list_view_marker_bw);
                }
                itemHead.setBackgroundResource(R.color.list_view_header_background_bw);
            }

            // based on the user settings adjust the header background accordingly
            Integer rollkartenNumber = null;
            if(prefs.getBoolean("overnightWorkflow", false)){
                rollkartenNumber = db.getRollkartenNumberByOrder(delivery.getOrder());
            }

            // rollkartenNumber can also be null in the overnight workflow when the database has
            // none for the order; the header then keeps its default.
            if(rollkartenNumber != null){
                if(!rollkartenNumbers.contains(rollkartenNumber)){
                    rollkartenNumbers.add(rollkartenNumber);
                }
                itemHead.setBackgroundColor(getRollkartenColor(rollkartenNumber, prefs.getBoolean("themeBW", false)));
            }

            return itemView;
        }

        // based on black/white and rollkarte position return the color or generate a new rollkarten position color
        private int getRollkartenColor(int rollkartenNumber, boolean bw){
            int rollkartenPosition;

            // rollkartenNumbers is never cleared in this class. A number keeps the position it got
            // when first drawn, across date changes, so its color stays the same while the
            // fragment lives.
            if(!rollkartenNumbers.contains(rollkartenNumber)) {
                rollkartenNumbers.add(rollkartenNumber);
            }

            // The position is the order in which numbers were first seen while drawing rows, not
            // the number itself. For example, numbers 17 and 4 drawn in that order get positions 0
            // and 1.
            rollkartenPosition = rollkartenNumbers.indexOf(rollkartenNumber);

            // The palette is built once, with the bw flag of the first call; a later call with a
            // different flag still uses that palette.
            if(rollkartenColors == null){
                initRollkartenColors(bw);
            }

            // Positions 0 to 4 use the five resource colors. From position 5 on, a random color is
            // drawn once and cached, so it stays fixed until the fragment is recreated.
            if(!rollkartenColors.containsKey(rollkartenPosition)){
                Random rand = new Random();
                int rollkartenColor;

                if(bw){
                    // Using one value for red, green and blue gives a gray shade between black (0)
                    // and white (255).
                    int shade = rand.nextInt(256);
                    rollkartenColor = Color.argb(0xff,shade,shade,shade);
                }else{
                    rollkartenColor = Color.argb(0xff, rand.nextInt(256), rand.nextInt(256), rand.nextInt(256));
                }
                rollkartenColors.put(rollkartenPosition,rollkartenColor);

                return rollkartenColor;
            }else{
                return rollkartenColors.get(rollkartenPosition);
            }
        }

        private void initRollkartenColors(boolean bw){
            rollkartenColors = new HashMap<>();

            Resources resources = getResources();

            if(bw){
                rollkartenColors.put(0,resources.getColor(R.color.rollkarte_bw_1));
                rollkartenColors.put(1,resources.getColor(R.color.rollkarte_bw_2));
                rollkartenColors.put(2,resources.getColor(R.color.rollkarte_bw_3));
                rollkartenColors.put(3,resources.getColor(R.color.rollkarte_bw_4));
                rollkartenColors.put(4,resources.getColor(R.color.rollkarte_bw_5));
            }else{
                rollkartenColors.put(0,resources.getColor(R.color.rollkarte_1));
                rollkartenColors.put(1,resources.getColor(R.color.rollkarte_2));
                rollkartenColors.put(2,resources.getColor(R.color.rollkarte_3));
                rollkartenColors.put(3,resources.getColor(R.color.rollkarte_4));
                rollkartenColors.put(4,resources.getColor(R.color.rollkarte_5));
            }
        }
    }

    private void sortDeliveries(){
        SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        if(prefs.getBoolean("overnightWorkflow", false)){
            sortDeliveriesOvernight();
        }else{
            sortDeliveriesStadtKurier();
        }
    }

    private void sortDeliveriesStadtKurier(){
        Collections.sort(deliveries, new Comparator<Delivery>() {
            @Override
            public int compare(Delivery lhs, Delivery rhs) {
                // Sorting is by timeb alone. Collections.sort is stable, so deliveries with equal
                // timeb keep the order in which the database returned them.
                return lhs.getTimeb().compareTo(rhs.getTimeb());
            }
        });
    }

    /**
     * Overnight order: deliveries with a rollkarte come first, by rollkarte number, then position,
     * then timeb, then plz. Deliveries without one follow, by timeb, then plz.
     */
    private void sortDeliveriesOvernight(){
        List<String> processedOrders = new ArrayList<>();
        final HashMap<String, Rollkarte> orderRollkarten = new HashMap<>();

        for(Delivery delivery : deliveries){
            String order = delivery.getOrder();

            // Each order is looked up in the database only once, even when several deliveries
            // share it.
            if(!processedOrders.contains(order)){
                processedOrders.add(order);
                List<Rollkarte> rkPositions = db.getRollkartenByOrder(order);
                if(rkPositions.size() > 0){
                    // Only the first rollkarte the database returns for an order is used for
                    // sorting; orders with none are left out of the map.
                    orderRollkarten.put(order, rkPositions.get(0));
                }
            }
        }

        Collections.sort(deliveries, new Comparator<Delivery>() {
            @Override
            public int compare(Delivery lhs, Delivery rhs) {
                // check if order number has a rollkarte, otherwise they will be be added at the end
                if(orderRollkarten.containsKey(lhs.getOrder()) && orderRollkarten.containsKey(rhs.getOrder())){
                    Rollkarte lhsRollkarte = orderRollkarten.get(lhs.getOrder());
                    Rollkarte rhsRollkarte = orderRollkarten.get(rhs.getOrder());

                    // comparison based on rollkarte number
                    if(lhsRollkarte.getNumber() != rhsRollkarte.getNumber()){
                        return lhsRollkarte.getNumber() < rhsRollkarte.getNumber() ? -1 : 1;
                    }

                    // comparison based on rollkarte position
                    if(lhsRollkarte.getPosition() != rhsRollkarte.getPosition()){
                        return lhsRollkarte.getPosition() < rhsRollkarte.getPosition() ? -1 : 1;
                    }

                    // comparison based on timeb
                    int timebResult = lhs.getTimeb().compareTo(rhs.getTimeb());
                    // if both items have the same timeb number sort them by plz!
                    if(timebResult == 0) {
                        return lhs.getPlz().compareTo(rhs.getPlz());
                    }else{
                        return timebResult;
                    }
                }else{
                    // if the lhs order exists in orderRollkarten return -1 so the lhs item will be added first and vice versa for rhs order
                    if(orderRollkarten.containsKey(lhs.getOrder())){
                        return -1;
                    }else if(orderRollkarten.containsKey(rhs.getOrder())){
                        return 1;
                    }
                }
                // Reached only when neither side has a rollkarte.
                int timebResult = lhs.getTimeb().compareTo(rhs.getTimeb());
                if(timebResult == 0) {
                    return lhs.getPlz().compareTo(rhs.getPlz());
                }else{
                    return timebResult;
                }
            }
        });
    }

    private ArrayList<Delivery> getMarkedDeliveries() {
        ArrayList<Delivery> markedItems = new ArrayList<>();
        for (Delivery delivery : deliveries) {
            if (delivery.isMarked()) {
                markedItems.add(delivery);
            }
        }
        return markedItems;
    }

    // Set onClick listener to increase or decrease the current set day.
    View.OnClickListener dateChangeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.btnDateBack:
                    // Only the two date buttons share this listener; any other id just redraws the
                    // same date.
                    curDate = curDate.minusDays(1);
                    break;
                case R.id.btnDateNext:
                    curDate = curDate.plusDays(1);
                    break;
            }
            printDateSlider();
            populateList();
        }
    };

    // Set onClick listener to set current day again
    View.OnClickListener dateResetClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets to the current instant, time included. Only the local date matters for the
            // display and the "today" check.
            curDate = new DateTime();
            printDateSlider();
            populateList();
        }
    };

    // Set new touch listener to allow forward and backward navigation in list
    private int MIN_DISTANCE = 200;

    View.OnTouchListener onListSwipe = new View.OnTouchListener() {
        private float x1,x2;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    x2 = event.getX();
                    // Down minus up: a swipe to the left gives a positive value and moves to the
                    // next day. For example, down at 500 and up at 250 gives 250, which is above
                    // 200, so the date goes forward by one day.
                    float deltaX = x1 - x2;
                    // The threshold is in raw touch pixels and is strict: a movement of exactly
                    // 200 does not change the date.
                    if(Math.abs(deltaX) > MIN_DISTANCE){
                        if(deltaX > 0){
                            curDate = curDate.plusDays(1);
                        }else{
                            curDate = curDate.minusDays(1);
                        }
                        printDateSlider();
                        populateList();
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        }
    };

    // Print the current date to the TextView
    private void printDateSlider(){
        // Day.month.year, with a four-digit year.
        txtCurrentDate.setText(curDate.toString("dd.MM.yyyy"));
    }
}
