/*
 * Lets a courier offer checked orders to another courier and accept or reject offers made to them,
 * on two tabs over lists loaded from the local database. The data flow is this: populateOrders
 * fills the two list fields shared with the adapters, and each adapter records which rows are
 * checked. The three button listeners take those checked orders and write one history entry per
 * order. They then update its transfer fields and sync flag, save it, and broadcast a list reload
 * and a manual sync. The sync-finished receiver, registered only between onResume and onPause,
 * then refills both lists from the database.
 */
package de.mibelix.mec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.EditText;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.CarrierHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Views and state are set in onCreateView; the currentTab field is shared between initTabs and its
 * tab change listener.
 */
public class OrderTransferFragment extends BaseFragment {

    EditText boteNrInput;
    MecDbHelper db;
    ListView orderListView;
    ListView transferableOrdersList;
    ListView receivableOrdersList;

    /**
     * These exact list objects back the adapters, so populateOrders refills them in place;
     * assigning new lists would leave the adapters showing stale data.
     */
    List<Order> transferableOrders = new ArrayList<>();
    List<Order> receivableOrders = new ArrayList<>();
    TabHost tabHost;
    /**
     * Index of the selected tab, 0 for the send tab and 1 for the accept tab; the tab change
     * listener reads the old value before overwriting it.
     */
    int currentTab = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list_order_transfer, container, false);

        SharedPreferences pref = mActivity.getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        // The database helper must be set before populateOrders and the click listeners run, since
        // they all query or update through it.
        db = MecDbHelper.getInstance(mActivity.getApplicationContext());
        tabHost = (TabHost) v.findViewById(R.id.orderTransferTabhost);
        // initTabs needs tabHost, so the lookup must come first.
        initTabs(pref);

        // Collects the three buttons so the theme and font-size loops below treat them alike.
        final ArrayList<android.widget.Button> buttons = new ArrayList<>();

        boteNrInput = (EditText) v.findViewById(R.id.boteNrInput);
        Button btnOfferTransfer = (Button) v.findViewById(R.id.btnOfferTransfer);
        Button btnAcceptTransfer = (Button) v.findViewById(R.id.btnAcceptTransfer);
        Button btnRejectTransfer = (Button) v.findViewById(R.id.btnRejectTransfer);
        transferableOrdersList = (ListView) v.findViewById(R.id.transferableOrdersList);
        receivableOrdersList = (ListView) v.findViewById(R.id.receivableOrdersList);

        buttons.add(btnOfferTransfer);
        buttons.add(btnAcceptTransfer);
        buttons.add(btnRejectTransfer);

        btnOfferTransfer.setOnClickListener(sendTransferOffer);
        btnAcceptTransfer.setOnClickListener(acceptTransferOffer);
        btnRejectTransfer.setOnClickListener(rejectTransferOffer);

        // Each adapter wraps the field list directly, so a later clear and addAll on that list
        // shows up after notifyDataSetChanged.
        transferableOrdersList.setAdapter(new OrderListAdapter(transferableOrders));
        receivableOrdersList.setAdapter(new OrderListAdapter(receivableOrders));

        // Must come after both setAdapter calls, because populateOrders casts getAdapter() of each
        // list and calls notifyDataSetChanged on it.
        populateOrders();

        // // bw theme // //
        if (pref.getBoolean("themeBW", false)) {
            // In the black-white theme the offer and accept buttons turn gray and the reject
            // button turns white, and all three get black text below.
            btnOfferTransfer.setBackgroundResource(R.drawable.btn_gray);
            btnAcceptTransfer.setBackgroundResource(R.drawable.btn_gray);
            btnRejectTransfer.setBackgroundResource(R.drawable.btn_white);

            v.findViewById(R.id.submitTransferRow).setBackgroundResource(R.color.black);
            v.findViewById(R.id.reveiveTransferRow).setBackgroundResource(R.color.black);

            for (android.widget.Button button : buttons) {
                button.setTextColor(getResources().getColor(R.color.black));
            }

            TabWidget tabWidget = tabHost.getTabWidget();
            tabWidget.setBackgroundResource(R.color.dashboard_top_background_bw);

            // The indicator drawable is set on every tab child, so both tabs change together.
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                tabWidget.getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_bw);
            }
        }

        // // font-size // //
        if (pref.getBoolean("fontsizeBig", false)) {
            for (android.widget.Button button : buttons) {
                mActivity.increaseTextsize(button);
            }
        }

        return v;
    }

    /**
     * The checks run in order: empty courier number, no checked orders, own number, then a
     * non-numeric number; each failure shows a dialog and stores nothing.
     */
    private OnClickListener sendTransferOffer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides the soft keyboard from the number field first, so it does not cover the result
            // dialog.
            hideKeyboard();
            String recipient = boteNrInput.getText().toString().trim();

            OrderListAdapter adapter = (OrderListAdapter) transferableOrdersList.getAdapter();

            List<Order> orders = adapter.getCheckedOrders();

            // Without an account the click ends silently and no dialog is shown.
            Account account = AccountsHelper.getAccount(mActivity.getApplicationContext());
            if (account == null) {
                return;
            }
            // Takes the second hyphen-separated part of the account's username; for "x-4711-y"
            // this gives "4711", which is then compared as text with the typed recipient to block
            // transfers to oneself.
            String username = AccountManager.get(mActivity.getApplicationContext()).getUserData(
                    account,
                    "username").split("-")[1];

            /* >>> missing input */
            if (recipient.isEmpty())
                showAlertDialog(R.string.missing_input, R.string.enter_courier_nr);
            else if (orders.isEmpty())
                showAlertDialog(R.string.missing_input, R.string.no_orders_checked);
            /* !!! recipient is the user himself */
            else if (username.equals(recipient))
                showAlertDialog(R.string.bad_input, R.string.cant_transfer_to_self);
            else {
                // The recipient must parse as an int; this is checked before any history entry
                // or order is stored, so a bad number leaves nothing half done.
                int recipientNr;
                try {
                    recipientNr = Integer.parseInt(recipient);
                } catch (NumberFormatException e) {
                    showAlertDialog(R.string.bad_input, R.string.enter_courier_nr);
                    return;
                }
                // Each checked order gets history code "50" naming the recipient, transfer status
                // 1 and sync flag 1, and is then saved. Status 1 is what the adapter colours with
                // order_transfer_send.
                int packageCount = 0;
                for (Order o : orders) {
                    writeStatus(o.getOovorder(), "50", "Übergabe Angebot an Kurier " + recipient);
                    packageCount += o.getPks().size();

                    o.setTransferStatus(1);
                    o.setTransferRecipient(recipientNr);
                    o.setSync(1);
                    db.updateOnlyOrder(o);
                }
                // Broadcasts once after the whole loop rather than once per order.
                sendSyncBroadcsts();
                // Example: two orders with 3 and 1 packages give packageCount 4. The package
                // plural is chosen by 4, and the offer message plural by 2, with the recipient, 2
                // and the package text as arguments.
                String packageInfo = getResources().getQuantityString(R.plurals.transfer_message_packages, packageCount, packageCount);
                String message = getResources().getQuantityString(R.plurals.transfer_offer_send_message, orders.size(), recipient, orders.size(), packageInfo);
                showAlertDialog(getString(R.string.transfer_offer_send), message);
                // Clears the checked set so a following offer starts empty; the rows stay until
                // the sync-finished receiver reloads the lists.
                adapter.uncheckAll();
            }
        }
    };

    /**
     * If any package of any checked order has an external sub number, acceptance is handed to
     * ScanFragment; otherwise it is recorded here directly.
     */
    private OnClickListener acceptTransferOffer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderListAdapter adapter = (OrderListAdapter) receivableOrdersList.getAdapter();

            List<Order> orders = adapter.getCheckedOrders();

            /* >>> missing input */
            if (orders.isEmpty()) {
                showAlertDialog(R.string.missing_input, R.string.no_orders_checked);
            } else {
                // No history is written and nothing is unchecked in this branch; the scan screen
                // receives the orders to work on.
                if (ordersHaveBarcodes(orders)) {
                    Bundle args = new Bundle();
                    BaseFragment fragment = new ScanFragment();
                    args.putSerializable("scanType", ScanType.ACCEPT_TANSFER);
                    // The adapter's checked list is an ArrayList, so this cast holds.
                    args.putParcelableArrayList("orders", (ArrayList<? extends Parcelable>) orders);
                    fragment.setArguments(args);
                    mActivity.pushFragments(fragment, true, true);
                } else  {
                    // Each order gets history code "51", its transfer offer set to 0 and sync flag
                    // 1 before saving; the package total feeds the plural message as in the offer
                    // path.
                    int packageCount = 0;
                    for (Order o : orders) {
                        writeStatus(o.getOovorder(), "51", "Übergabe angenommen");
                        packageCount += o.getPks().size();

                        o.setTransferOffer(0);
                        o.setSync(1);
                        db.updateOnlyOrder(o);
                    }
                    sendSyncBroadcsts();
                    String packageInfo = getResources().getQuantityString(R.plurals.transfer_message_packages, packageCount, packageCount);
                    String message = getResources().getQuantityString(R.plurals.transfer_offer_accept_message, orders.size(), orders.size(), packageInfo);
                    showAlertDialog(getString(R.string.transfer_offer_accept), message);
                    adapter.uncheckAll();
                }
            }
        }
    };

    /**
     * Works like direct acceptance, but writes history code "52", sets the transfer offer to 2 and
     * reports only the order count.
     */
    private OnClickListener rejectTransferOffer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            OrderListAdapter adapter = (OrderListAdapter) receivableOrdersList.getAdapter();

            List<Order> orders = adapter.getCheckedOrders();

            /* >>> missing input */
            if (orders.isEmpty())
                showAlertDialog(R.string.missing_input, R.string.no_orders_checked);

            else {
                for (Order o : orders) {
                    writeStatus(o.getOovorder(), "52", "Übergabe abgelehnt");
                    o.getPks().size();

                    o.setTransferOffer(2);
                    o.setSync(1);
                    db.updateOnlyOrder(o);
                }
                sendSyncBroadcsts();
                String message = getResources().getQuantityString(R.plurals.transfer_offer_reject_message, orders.size(), orders.size());
                showAlertDialog(getString(R.string.transfer_offer_reject), message);
                adapter.uncheckAll();
            }
        }
    };

    /**
     * Refills both lists when the sync service reports completion, so changes saved by the buttons
     * appear once the sync has run.
     */
    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateOrders();
        }
    };

    /**
     * Clears before adding so repeated reloads never duplicate rows. The adapters' checked sets
     * are left as they are, and a reloaded row shows as checked only if contains() finds an equal
     * Order.
     */
    private void populateOrders() {
        transferableOrders.clear();
        receivableOrders.clear();
        transferableOrders.addAll(db.getAllTransferableOrders());
        receivableOrders.addAll(db.getAllReceivableOrders());
        ((OrderListAdapter) transferableOrdersList.getAdapter()).notifyDataSetChanged();
        ((OrderListAdapter) receivableOrdersList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds one history record for an order. Courier time is fixed at "-1", and coordinates,
     * uuid, delivery name and signing start empty. It carries a DateTime timestamp plus a
     * minute-precision text time, and sync flag 1.
     */
    private void writeStatus(String order, String code, String text) {
        History history = new History();
        history.setOrder(order);
        history.setCurierTime("-1");
        history.setTstamp(new DateTime());
        history.setLongitude("");
        history.setLatitude("");
        history.setUuid("");
        history.setCode(code);
        history.setText(text);

        SharedPreferences pref = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        GPSLocation gps = new GPSLocation(mActivity.getApplicationContext());
        // Coordinates are filled only when geo status is enabled and a location is available.
        if (pref.getBoolean("geo_status", false) && gps.canGetLocation()) {
            history.setLongitude(String.valueOf(gps.getLongitude()));
            history.setLatitude(String.valueOf(gps.getLatitude()));
        } else if (pref.getBoolean("geo_status", false)) {
            SharedPreferences.Editor edit;
            edit = pref.edit();
            edit.putBoolean("geo_status", false);
            edit.putBoolean("geo_tracking", false);
            edit.commit();
        }

        history.setSync(1);

        // The pattern gives text such as "2020-01-31 14:05"; without an explicit locale the device
        // default locale is used.
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date now = new Date();
        history.setBoteZeit(sdfDate.format(now));

        history.setDeliveryName("");
        history.setSigning("");

        db.addHistory(history);
    }

    /**
     * Builds the two tabs, send at index 0 and accept at index 1, and colours their titles so the
     * selected one is white and the others black.
     */
    private void initTabs(SharedPreferences pref) {

        // setup() is required before addTab when the TabHost comes from an inflated layout.
        tabHost.setup();

        // Tab for Übergabe
        TabHost.TabSpec spec = tabHost.newTabSpec("Übergabe");
        spec.setContent(R.id.transferTab);
        spec.setIndicator(getString(R.string.tab_transfer_send));
        tabHost.addTab(spec);

        // Tab for Annahme
        TabHost.TabSpec spec2 = tabHost.newTabSpec("Annahme");
        spec2.setContent(R.id.receiveTab);
        spec2.setIndicator(getString(R.string.tab_transfer_accept));
        tabHost.addTab(spec2);

        // Restores the remembered tab before the listener is attached, so this call does not
        // trigger the recolouring.
        tabHost.setCurrentTab(currentTab);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Blackens the previously selected title before currentTab moves to the new index,
                // then whitens the new one; swapping these steps would recolour the wrong tab.
                TabWidget tabWidget = tabHost.getTabWidget();
                ((TextView) tabWidget.getChildAt(currentTab).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.black));
                currentTab = tabHost.getCurrentTab();
                ((TextView) tabWidget.getChildAt(currentTab).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.white));
            }
        });

        TabWidget tabWidget = tabHost.getTabWidget();
        // Runs once per tab title: mixed case, centred, coloured by selection, and enlarged when
        // the big font preference is set.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            TextView tabTitle = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            tabTitle.setAllCaps(false);
            tabTitle.setGravity(Gravity.CENTER);

            if (i != currentTab) tabTitle.setTextColor(getResources().getColor(R.color.black));
            else tabTitle.setTextColor(getResources().getColor(R.color.white));

            if (pref.getBoolean("fontsizeBig", false)) {
                mActivity.increaseTextsize(tabTitle);
            }
        }
    }

    /**
     * Resolves both string resources and delegates to the String overload.
     */
    private void showAlertDialog(int title, int message) {
        showAlertDialog(getString(title), getString(message));
    }

    /**
     * Shows a dialog whose only button is OK; touches outside do not close it.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Returns true at the first package with a non-empty external sub number in any order; an
     * empty order list or orders without packages give false.
     */
    private boolean ordersHaveBarcodes(List<Order> orders) {
        for (Order o : orders) {
            for (Pks p : o.getPks()) {
                if (!p.getSubPodExt().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When nothing has focus, a new unattached View stands in, so there is always a view to take a
     * window token from.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = mActivity.getCurrentFocus();
        if (currentView == null) {
            currentView = new View(mActivity);
        }
        inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Sends the list reload broadcast and then the manual sync request, both through the
     * application context.
     */
    private void sendSyncBroadcsts() {
        // trigger list reload
        Intent recyclerViewIntent = new Intent(OrderService.LIST_RELOAD);
        mActivity.getApplicationContext().sendBroadcast(recyclerViewIntent);

        // trigger manual sync
        Intent intent = new Intent(OrderService.SYNC_MANUAL);
        mActivity.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Registering here and unregistering in onPause keeps reloads to while the fragment is
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();
        mActivity.registerReceiver(syncFinishedReceiver, new IntentFilter(OrderService.SYNC_FINISHED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only logged.
        try {
            mActivity.unregisterReceiver(syncFinishedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps its own set of checked orders next to the shared order list; the fragment's buttons
     * read and clear that set.
     */
    private class OrderListAdapter extends ArrayAdapter<Order> {
        List<Order> checkedOrders = new ArrayList<>();
        List<Order> orders;

        public OrderListAdapter(List<Order> orders) throws RuntimeException {
            super(mActivity, R.layout.order_transfer_item, orders);
            this.orders = orders;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row, so the checkbox state is rebuilt from checkedOrders
            // every time.
            final Order currentOrder = orders.get(position);

            LayoutInflater inflater = getActivityLayoutInflater();
            View rowView = inflater.inflate(R.layout.order_transfer_item, parent, false);

            SharedPreferences pref = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

            // add all textviews for font-size and theme adjustment
            final ArrayList<TextView> views = new ArrayList<>();

            TextView orderCarrierTxt = (TextView) rowView.findViewById(R.id.txtCarrier);
            TextView orderTxt = (TextView) rowView.findViewById(R.id.txtOrder);
            TextView orderPodEx = (TextView) rowView.findViewById(R.id.txtPodExtern);
            TextView divider = (TextView) rowView.findViewById(R.id.headerDivider);
            TextView subDivider = (TextView) rowView.findViewById(R.id.subHeaderDivider);
            LinearLayout linSubHeader = (LinearLayout) rowView.findViewById(R.id.subHeaderWrapper);

            orderTxt.setText(currentOrder.getOovorder());
            orderPodEx.setText(currentOrder.getOovpodextern());
            orderCarrierTxt.setText(CarrierHelper.getNameById(currentOrder.getOovcarrier(), mActivity.getApplicationContext()));

            views.add(orderCarrierTxt);
            views.add(orderTxt);
            views.add(orderPodEx);
            views.add(divider);
            views.add(subDivider);

            // Pickup
            TextView puName = (TextView) rowView.findViewById(R.id.txtPicName);
            puName.setText(currentOrder.getOovpuname1());
            TextView puAddress = (TextView) rowView.findViewById(R.id.txtPicAddress);
            puAddress.setText(currentOrder.getOovpustrasse() + " " + currentOrder.getOovpuhaus());
            TextView puZipCity = (TextView) rowView.findViewById(R.id.txtPicZipCity);
            puZipCity.setText(currentOrder.getOovpuplz() + " " + currentOrder.getOovpuort());
            TextView recipient = (TextView) rowView.findViewById(R.id.txtRecipient);
            // The recipient number is shown only when it is above 0; otherwise the view is removed
            // from the layout.
            if (currentOrder.getTransferRecipient() > 0) {
                recipient.setText("" + currentOrder.getTransferRecipient());
            } else {
                recipient.setVisibility(View.GONE);
            }

            views.add(puName);
            views.add(puAddress);
            views.add(puZipCity);
            views.add(recipient);

            // Delivery
            TextView dlName = (TextView) rowView.findViewById(R.id.txtDlName);
            dlName.setText(currentOrder.getOovdlname1());
            TextView dlAddress = (TextView) rowView.findViewById(R.id.txtDlAddress);
            dlAddress.setText(currentOrder.getOovdlstrasse() + " " + currentOrder.getOovdlhaus());
            TextView dlZipCity = (TextView) rowView.findViewById(R.id.txtDlZipCity);
            dlZipCity.setText(currentOrder.getOovdlplz() + " " + currentOrder.getOovdlort());

            views.add(dlName);
            views.add(dlAddress);
            views.add(dlZipCity);

            final CheckBox boxChecked = (CheckBox) rowView.findViewById(R.id.checkOrder);
            boxChecked.bringToFront();
            // The state is restored before the listener is attached, so restoring it does not add
            // the order to the set a second time.
            boxChecked.setChecked(checkedOrders.contains(currentOrder));
            boxChecked.setButtonDrawable(R.drawable.checkbox_style);

            boxChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) checkedOrders.add(currentOrder);
                    else checkedOrders.remove(currentOrder);
                }
            });

            // Tapping anywhere on the row flips the checkbox, which updates checkedOrders through
            // the listener above.
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boxChecked.setChecked(!checkedOrders.contains(currentOrder));
                }
            });

            // hide PodExtern if there is no Extern POD-Number
            if (currentOrder.getOovpodextern() == null || currentOrder.getOovpodextern().length() == 0) {
                orderPodEx.setVisibility(View.GONE);
                subDivider.setVisibility(View.GONE);
            }

            RelativeLayout itemHead = (RelativeLayout) rowView.findViewById(R.id.open_item_head);

            // // transfer status // //
            if (currentOrder.getTransferStatus() == 1) {
                recipient.setBackgroundResource(R.color.order_transfer_send);
            } else if (currentOrder.getTransferStatus() == 3) {
                recipient.setBackgroundResource(R.color.order_transfer_rejected);
            }

            // // hide address // //
            if (pref.getBoolean("openHideAddress", false)) {
                ((LinearLayout) rowView.findViewById(R.id.puAddressWrapper)).setVisibility(View.GONE);
            }

            // // font-size // //
            if (pref.getBoolean("fontsizeBig", false)) {
                for (TextView view : views) mActivity.increaseTextsize(view);
            }

            // // theme bw // //
            if (pref.getBoolean("themeBW", false)) {
                // In the black-white theme all collected texts turn black. A rejected recipient
                // then gets white text on its bw background, set after the loop so it is not
                // overwritten.
                for (TextView view : views) view.setTextColor(Color.BLACK);

                itemHead.setBackgroundResource(R.color.list_view_header_background_bw);

                if (currentOrder.getTransferStatus() == 1) {
                    recipient.setBackgroundResource(R.color.order_transfer_send_bw);
                } else if (currentOrder.getTransferStatus() == 3) {
                    recipient.setBackgroundResource(R.color.order_transfer_rejected_bw);
                    recipient.setTextColor(Color.WHITE);
                }
            }

            return rowView;
        }

        /**
         * Returns the live set rather than a copy, so callers see later check changes, and
         * uncheckAll empties the same list they hold.
         */
        public List<Order> getCheckedOrders() {
            return checkedOrders;
        }

        /**
         * Redrawing after clearing makes every rebuilt row show an unchecked box.
         */
        public void uncheckAll() {
            checkedOrders.clear();
            notifyDataSetChanged();
        }
    }
}
