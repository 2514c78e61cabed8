/*
 * Lists the offers returned by MecDbHelper.getAllOffers and opens a DetailFragment for a tapped
 * entry. populateList refills the shared ordersForView list and binds a new OrderListAdapter,
 * which builds each row from an Order: pickup and delivery addresses, time windows, carrier, order
 * number and marker badges. A SYNC_FINISHED broadcast rebuilds the list; the receiver is
 * registered in onResume and unregistered in onPause, so refreshes happen only while the fragment
 * is resumed. Row colors follow the "mec_prefs" themeBW flag, and the title grows under
 * fontsizeBig.
 */
package de.mibelix.mec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mibelix.mec.helper.CarrierHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.Item;
import de.mibelix.mec.sync.db.dao.Order;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class OfferFragment extends BaseFragment {

    ListView myOffersListView;
    /**
     * Typed as Item, but getView and the click handler cast every non-section entry to Order, so
     * only Orders may be added here.
     */
    List<Item> ordersForView = new ArrayList<Item>(); // for list

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_offer, container, false);

        // components
        myOffersListView = (ListView) view.findViewById(R.id.myOffersListView);
        // Taps are handled by onListClick, which skips section items.
        myOffersListView.setOnItemClickListener(onListClick);

        // Fills the list once at creation; later refreshes come from syncFinishedReceiver.
        populateList(getActivity().getApplicationContext());

        SharedPreferences settings = getSharedPreferences("mec_prefs", 0);
        if (settings.getBoolean("fontsizeBig", false)) {
            TextView textView = (TextView) view.findViewById(R.id.myOffersTitle);
            ((AppActivity) getActivity()).increaseTextsize(textView);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so the receiver is active only while the
        // fragment is resumed.
        getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter(OrderService.SYNC_FINISHED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // caught and logged so onPause still completes.
        try {
            getActivity().unregisterReceiver(syncFinishedReceiver);
        } catch (java.lang.IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void populateList(Context con) {

        // database
        MecDbHelper database = MecDbHelper.getInstance(con);

        try {
            // The list is cleared only after the query returns. If getAllOffers throws, the
            // previous entries stay and a new adapter is still bound to them.
            List<Order> queryResult = database.getAllOffers();

            ordersForView.clear();
            ordersForView.addAll(queryResult);

        } catch (Exception e) {
            e.printStackTrace();
        }


        OrderListAdapter myordersListViewAdapter = new OrderListAdapter();
        myOffersListView.setAdapter(myordersListViewAdapter);

    }             // end populateList

    /**
     * Adapter over ordersForView that builds one offer row per Order.
     */
    private class OrderListAdapter extends ArrayAdapter<Item> {

        public OrderListAdapter() {
            super(getActivity(), R.layout.order_listview_item, ordersForView);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Item view_item = ordersForView.get(position);
            // Inflate the row view
            view = getActivityLayoutInflater().inflate(R.layout.order_listview_item, parent, false);

            SharedPreferences settings = getActivity().getSharedPreferences("mec_prefs", 0);

            TextView txtOpen = (TextView) view.findViewById(R.id.checkOpen);
            // The open-check label is always hidden in offer rows.
            txtOpen.setVisibility(View.GONE);

            final ArrayList<TextView> allTextViews = new ArrayList<TextView>();

            // Succeeds only if every entry is an Order.
            Order order = (Order) view_item;

            TextView pu_name1 = (TextView) view.findViewById(R.id.txtPuName);
            pu_name1.setText(order.getOovpuname1());

            TextView pu_adress = (TextView) view.findViewById(R.id.txtPuAddress);
            pu_adress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());

            TextView pu_plzort = (TextView) view.findViewById(R.id.txtPuZipCity);
            pu_plzort.setText(order.getOovpuplz() + " " + order.getOovpuort());

            TextView dl_name1 = (TextView) view.findViewById(R.id.txtDlName);
            dl_name1.setText(order.getOovdlname1());

            TextView dl_adress = (TextView) view.findViewById(R.id.txtDlAddress);
            dl_adress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());

            TextView dl_plzort = (TextView) view.findViewById(R.id.txtDlZipCity);
            dl_plzort.setText(order.getOovdlplz() + " " + order.getOovdlort());

            allTextViews.add(pu_name1);
            allTextViews.add(dl_name1);
            allTextViews.add(pu_adress);
            allTextViews.add(dl_adress);
            allTextViews.add(pu_plzort);
            allTextViews.add(dl_plzort);

            // start indicator
            List<TextView> allMarker = new ArrayList<TextView>();

            TextView markerBar = (TextView) view.findViewById(R.id.markerBar);
            // markerBar stays visible only when getOovbar() is true.
            if (!order.getOovbar()) {
                markerBar.setVisibility(View.GONE);
            }
            allMarker.add(markerBar);

            final MecDbHelper mecDBHelper = MecDbHelper.getInstance(mActivity);
            TextView markerImportantInfo = (TextView) view.findViewById(R.id.markerImportantInfo);
            // Hidden only when all three are absent: no visible VK position for the order number,
            // and both rkinfo and mmkurier null or empty. Any one of them keeps the marker shown.
            if(!mecDBHelper.orderHasVisiblePosVK(order.getOovorder()) && (order.getOovrkinfo() == null || order.getOovrkinfo().isEmpty()) &&
                    (order.getOovmmkurier() == null || order.getOovmmkurier().isEmpty())){
                markerImportantInfo.setVisibility(View.GONE);
            }
            allMarker.add(markerImportantInfo);

            TextView markerCod = (TextView) view.findViewById(R.id.markerCod);
            // Hidden only when both amounts are exactly 0.00; any nonzero amount shows markerCod.
            if (order.getOovnachnware() == 0.00 && order.getOovnachntrans() == 0.00) {
                markerCod.setVisibility(View.GONE);
            }
            allMarker.add(markerCod);

            // load notices marker
            TextView markerNotice = (TextView) view.findViewById(R.id.markerNotice);
            // Three cases. With no notes the marker is hidden and kept out of allMarker. With open
            // notes it gets the list_view_marker background and joins allMarker, so themeBW later
            // recolors it. Otherwise it stays out of allMarker and is styled here: black marker
            // under themeBW and larger text under fontsizeBig.
            if (!order.hasNotices()) {
                markerNotice.setVisibility(View.GONE);
            }
            else if (order.hasOpenNotices()) {
                markerNotice.setBackgroundResource(R.drawable.list_view_marker);
                allMarker.add(markerNotice);
            }
            else {
                if (settings.getBoolean("themeBW", false)) {
                    markerNotice.setBackgroundResource(R.drawable.list_view_marker_black);
                }
                if (settings.getBoolean("fontsizeBig", false)) {
                    ((AppActivity) getActivity()).increaseTextsize(markerNotice);
                }
            }

            TextView markerAdrCount = (TextView) view.findViewById(R.id.markerAdrCount);
            if (!order.hasDeliverys()) {
                markerAdrCount.setVisibility(View.GONE);
            }
            else {
                // Shows the delivery count plus one, e.g. two entries in getDeliverys() display
                // "3".
                markerAdrCount.setText(String.valueOf(order.getDeliverys().size() + 1));
            }
            allMarker.add(markerAdrCount);

            // spediteur


            TextView txtCarrier = (TextView) view.findViewById(R.id.txtCarrier);
            TextView txtOrderId = (TextView) view.findViewById(R.id.txtOrderId);
            TextView txtOrderIdDivider = (TextView) view.findViewById(R.id.txtHeaderDivider);
            TextView txtOrderIdType = (TextView) view.findViewById(R.id.txtOrderIdType);

            String carrierName = CarrierHelper.getNameById(order.getOovcarrier(), mActivity.getApplicationContext());
            txtCarrier.setText(carrierName);

            // Check if an external POD number exists, use it as spediteurnummer
            if (order.getOovpodextern() == null || order.getOovpodextern().length() == 0)
            {
                // No, use the order number
                txtOrderIdType.setText("A:");
                // With no external POD number (null or empty) the row shows "A:" and the order
                // number.
                txtOrderId.setText(order.getOovorder());
            }
            else
            {
                // Yes, use the external number
                txtOrderIdType.setText("S:");
                // Otherwise the external POD number is shown with the "S:" prefix.
                txtOrderId.setText(order.getOovpodextern());
            }

            allTextViews.add(txtCarrier);
            allTextViews.add(txtOrderId);
            allTextViews.add(txtOrderIdDivider);
            allTextViews.add(txtOrderIdType);

            TextView txtPuTimeFrom = (TextView) view.findViewById(R.id.txtPuTimeFrom);
            TextView txtPuTimeTo = (TextView) view.findViewById(R.id.txtPuTimeTo);
            TextView txtPuTimeDivider = (TextView) view.findViewById(R.id.txtPuTimeHyphen);

            TextView txtDlTimeFrom = (TextView) view.findViewById(R.id.txtDlTimeFrom);
            TextView txtDlTimeTo = (TextView) view.findViewById(R.id.txtDlTimeTo);
            TextView txtDlTimeDivider = (TextView) view.findViewById(R.id.txtDlTimeHyphen);

            // Each time is wrapped in a DateTime and formatted as HH:mm; the strings are compared
            // to "00:00" below.
            DateTime puDateTimeFrom = new DateTime(order.getOovputimev());
            DateTime puDateTimeTo = new DateTime(order.getOovputimeb());
            String fromTmpPU = puDateTimeFrom.toString("HH:mm");
            String toTmpPU = puDateTimeTo.toString("HH:mm");

            txtPuTimeFrom.setText(fromTmpPU);
            txtPuTimeTo.setText(toTmpPU);

            allTextViews.add(txtPuTimeFrom);
            allTextViews.add(txtPuTimeTo);
            allTextViews.add(txtPuTimeDivider);
            // A time of "00:00" is hidden with INVISIBLE, which keeps its layout space. The
            // divider is hidden only when both ends are "00:00", e.g. "00:00" to "14:00" shows "-
            // 14:00".
            if (fromTmpPU.equals("00:00")) {
                txtPuTimeFrom.setVisibility(View.INVISIBLE);
            }
            if (toTmpPU.equals("00:00")) {
                txtPuTimeTo.setVisibility(View.INVISIBLE);
            }
            if (fromTmpPU.equals("00:00") && toTmpPU.equals("00:00")) {
                txtPuTimeDivider.setVisibility(View.INVISIBLE);
            }


            DateTime dlDateTimeFrom = new DateTime(order.getOovdltimev());
            DateTime dlDateTimeTo = new DateTime(order.getOovdltimeb());

            String fromTmpDL = dlDateTimeFrom.toString("HH:mm");
            String toTmpDL = dlDateTimeTo.toString("HH:mm");

            txtDlTimeFrom.setText(fromTmpDL);
            txtDlTimeTo.setText(toTmpDL);


            allTextViews.add(txtDlTimeFrom);
            allTextViews.add(txtDlTimeTo);
            allTextViews.add(txtDlTimeDivider);

            // Same "00:00" rule as for the pickup window, applied to the delivery times.
            if (fromTmpDL.equals("00:00")) {
                txtDlTimeFrom.setVisibility(View.INVISIBLE);
            }
            if (toTmpDL.equals("00:00")) {
                txtDlTimeTo.setVisibility(View.INVISIBLE);
            }
            if (fromTmpDL.equals("00:00") && toTmpDL.equals("00:00")) {
                txtDlTimeDivider.setVisibility(View.INVISIBLE);
            }


            // Multi-Adress icon
            ArrayList<Delivery> deliveries = order.getDeliverys();

            // The size check guards get(0). The pickup-side address icon appears only when the
            // first delivery has type2 equal to 3.
            if (order.getDeliverys().size() > 0 && deliveries.get(0).getType2() == 3) {
                View v = view.findViewById(R.id.dlAddressIconPu);
                v.setVisibility(View.VISIBLE);
            }

            // apply theme
            if (settings.getBoolean("themeBW", false)) {
                // Black text for every collected view, including times that were made invisible.
                for (TextView textView : allTextViews) {
                    textView.setTextColor(Color.BLACK);
                }
                // The bw background replaces any marker background set earlier, including the
                // open-notice background.
                for (TextView marker : allMarker) {
                    marker.setTextColor(Color.BLACK);
                    marker.setBackgroundResource(R.drawable.list_view_marker_bw);
                }

                RelativeLayout itemHead = (RelativeLayout)view.findViewById(R.id.item_head);
                itemHead.setBackgroundResource(R.color.list_view_header_background_bw);

                ImageView arrow = (ImageView)view.findViewById(R.id.iconBodyRightArrow);
                arrow.setImageResource(R.drawable.pfeil_bw);
            }

            return view;
        }
    }


    AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

            // check for headers
            Item check_item = (Item) parent.getItemAtPosition(pos);

            // Section header items are ignored, so only order rows open the detail screen.
            if (check_item.isSection() == false) // item
            {
                Order order = (Order) parent.getItemAtPosition(pos);

                Bundle b = new Bundle();
                // DetailFragment receives the order uuid together with mode 5.
                b.putString("uuid", order.getUuid());
                b.putInt("mode", 5);

                DetailFragment detailFragment = new DetailFragment();
                detailFragment.setArguments(b);
                mActivity.pushFragments(detailFragment, true, true);
            }

        }
    };

    // Listener for the incoming broadcasts from SyncService
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        // Rebuilds the list with the broadcast's context each time a sync-finished broadcast
        // arrives while registered.
        @Override
        public void onReceive(Context context, Intent intent) {
            // refresh the list of orders
            populateList(context);
        }
    };


}
