/*
 * Debug screen that lists every order from getAllOrders with its order number, status, pre-dispo
 * value and a status history merged from its pickup and delivery uuids. populate fills the orders
 * list once in onCreateView and binds a new adapter; nothing refreshes it later. The cancel button
 * goes back, and themeBW switches rows to black text with bw header and border drawables.
 */
package de.mibelix.mec;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenDebugFragment extends BaseFragment {

    ListView orderListView;
    /**
     * Backing list for OrderListAdapter, cleared and refilled in place by populate.
     */
    ArrayList<Order> orders = new ArrayList<Order>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_open_debug, container, false);

        // Find the ListView resource.
        orderListView = (ListView)view.findViewById(R.id.myOrdersListView);

        // component
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The list is loaded only here, once per view creation.
        populate(getActivity().getApplicationContext());

        SharedPreferences settings = getActivity().getSharedPreferences("mec_prefs", 0);
        if (settings.getBoolean("themeBW", false)) {
            btnCancel.setBackgroundResource(R.drawable.btn_gray);
        }

        return view;
    }

    private void populate(Context con) {

        // database
        MecDbHelper database = MecDbHelper.getInstance(con);

        try {
            // The list is cleared only after the query returns, so a failing query keeps the
            // previous entries and still binds an adapter.
            List<Order> queryResult = database.getAllOrders();

            orders.clear();
            orders.addAll(queryResult);

        } catch (Exception e) {
            e.printStackTrace();
        }

        OrderListAdapter orderListAdapter = new OrderListAdapter();
        orderListView.setAdapter(orderListAdapter);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    private class OrderListAdapter extends ArrayAdapter<Order> {

        public OrderListAdapter() throws RuntimeException {
            super(getActivity(), R.layout.fragment_open_debug, orders);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // A fresh debug row is inflated on every call; the recycled view passed in is not
            // reused.
            view = getActivityLayoutInflater().inflate(R.layout.myorder_listview_debug_item, parent, false);

            Order order = orders.get(position);
            final ArrayList<TextView> allTextViews = new ArrayList<TextView>();
            TextView txtOrder = (TextView)view.findViewById(R.id.txtOrder);
            txtOrder.setText(order.getOovorder());
            TextView txtStatus = (TextView)view.findViewById(R.id.txtStatus);
            txtStatus.setText("Status: " + order.getMdtStatus());
            TextView txtKurier = (TextView)view.findViewById(R.id.txtKurier);
            txtKurier.setText("PreDispo: " + String.valueOf(order.getPreDispo()));

            MecDbHelper mecDbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

            allTextViews.add(txtOrder);
            allTextViews.add(txtStatus);
            allTextViews.add(txtKurier);

            TextView txtStatusHistory = (TextView)view.findViewById(R.id.histStatus);

            // History
            ArrayList<History> histories = mecDbHelper.getAllHistoriesByUuid(order.getOovpuuuid());
            ArrayList<History> dlHistories = mecDbHelper.getAllHistoriesByUuid(order.getOovdluuid());
            histories.addAll(dlHistories);
            // The list is sorted by History's own compareTo, then reversed, so entries appear in
            // the opposite of that natural order.
            Collections.sort(histories);
            Collections.reverse(histories);

            allTextViews.add(txtStatusHistory);

            String allStatusHistory = "Status History:";
            for (History history : histories) {
                // Each entry adds a line with an unpadded timestamp and the code, e.g. "2020-03-07
                // 9:5:3: Status 20". With no history only the header line shows.
                allStatusHistory += "\n" + history.getTstamp().toString("yyyy-MM-dd H:m:s") + ": Status " + history.getCode();
            }
            txtStatusHistory.setText(allStatusHistory);

            SharedPreferences settings = getActivity().getSharedPreferences("mec_prefs", 0);
            // Black text for the collected views, plus the bw header color and bw right border on
            // the row.
            if (settings.getBoolean("themeBW", false)) {
                for (TextView textView : allTextViews) {
                    textView.setTextColor(Color.BLACK);
                }
                RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.open_item_head);
                rl.setBackgroundResource(R.color.list_view_header_background_bw);
                rl = (RelativeLayout)view.findViewById(R.id.item);
                rl.setBackgroundResource(R.drawable.border_right_bw);

            }

            return view;
        }
    }



}
