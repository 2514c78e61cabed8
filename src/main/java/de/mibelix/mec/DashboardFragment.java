/*
 * Shows one order, loaded from the local database by the "uuid" argument, as a dashboard of pickup
 * and delivery addresses, vehicle, product, weight, package count and price marker. Four tiles
 * each open a DetailFragment for the same order with its own "mode" value, through the activity's
 * fragment stack. When the order's pre-dispo value is 1, an offer bar lets the courier accept or
 * decline. Either choice writes a History entry, updates the order with its sync flag set, adjusts
 * the activity's offer and sync counters, closes the screen and requests an expedited manual sync
 * of the order provider. A black-and-white theme preference restyles the view last.
 */
package de.mibelix.mec;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.component.Button;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;

import org.joda.time.DateTime;

public class DashboardFragment extends BaseFragment {

    /**
     * Set in onCreateView; the tile and offer listeners read it only when tapped, so they rely on
     * onCreateView having run first.
     */
    protected Order order;

    /**
     * Each of the four tile listeners builds the same arguments, the order's uuid plus a fixed
     * mode (here 1), and pushes a new DetailFragment; the other three differ only in the mode, 2,
     * 3 and 4.
     */
    View.OnClickListener dashboardGeneralBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle args = new Bundle();
            args.putString("uuid", order.getUuid());
            args.putInt("mode", 1);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(args);
            mActivity.pushFragments(fragment, true, true);
        }
    };

    View.OnClickListener dashboardAddressBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle args = new Bundle();
            args.putString("uuid", order.getUuid());
            args.putInt("mode", 2);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(args);
            mActivity.pushFragments(fragment, true, true);
        }
    };

    View.OnClickListener dashboardPriceBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle args = new Bundle();
            args.putString("uuid", order.getUuid());
            args.putInt("mode", 3);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(args);
            mActivity.pushFragments(fragment, true, true);
        }
    };

    View.OnClickListener dashboardPksBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle args = new Bundle();
            args.putString("uuid", order.getUuid());
            args.putInt("mode", 4);
            DetailFragment fragment = new DetailFragment();
            fragment.setArguments(args);
            mActivity.pushFragments(fragment, true, true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_dashboard, container,false);
        // The fragment must be created with a "uuid" argument naming a stored order, since every
        // view below reads from order without a null check.
        String uuid = getArguments().getString("uuid");
        MecDbHelper mDbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
        order = mDbHelper.getOrderByUuid(uuid);

        FrameLayout topBar = (FrameLayout)rootView.findViewById(R.id.dashboardTopBar);
        // Any touch on the top bar leaves the screen, whatever its action; returning false leaves
        // the event unconsumed.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().onBackPressed();
                return false;
            }
        });

        final LinearLayout offerBar = (LinearLayout)rootView.findViewById(R.id.offerBar);

        // The offer bar and its buttons are wired only for a pre-dispo value of 1. For any other
        // value the bar keeps the visibility given in the layout and the buttons get no listeners.
        if(order.getPreDispo() == 1) {

            offerBar.setVisibility(View.VISIBLE);

            // Final so the save listener can read its text when tapped; whatever was typed, empty
            // included, is stored as the courier time.
            final EditText txtAngenommen = rootView.findViewById(R.id.txtAngenommen);

            Button saveOfferBtn = (Button) rootView.findViewById(R.id.saveOffer);
            Button discardOfferBtn = rootView.findViewById(R.id.discardOffer);

            saveOfferBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MecDbHelper mDbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

                    // The acceptance is recorded as a History entry for the order. It carries the
                    // typed courier time, the current timestamp, empty location and signing
                    // fields, code "5" and a set sync flag.
                    History zusage = new History();

                    zusage.setOrder(order.getOovorder());
                    zusage.setUuid(order.getOovdluuid());
                    zusage.setType(1);
                    zusage.setRank(0);
                    zusage.setCurierTime(txtAngenommen.getText().toString());
                    zusage.setTstamp(new DateTime());
                    zusage.setLongitude("");
                    zusage.setLatitude("");
                    zusage.setText("angenommen");

                    // The courier time of day is the current time as HH:mm; for example, a tap at
                    // 14:05:37 stores "14:05".
                    DateTime pudate = DateTime.now();
                    String dateString = pudate.toString("HH:mm");
                    zusage.setBoteZeit(dateString);

                    zusage.setCode("5");
                    zusage.setSigning("");
                    zusage.setDeliveryName("");
                    zusage.setSync(1);

                    mDbHelper.addHistory(zusage);

                    // Pre-dispo 0 takes the order out of the value 1 that shows the offer bar, so
                    // reopening it no longer offers accept or decline; sync 1 marks the order for
                    // upload.
                    order.setPreDispo(0);
                    order.setSync(1);

                    mDbHelper.updateOnlyOrder(order);

                    Toast zusageToast = Toast.makeText(getActivity(),
                            "Auftrag angenommen",
                            Toast.LENGTH_LONG);

                    zusageToast.setGravity(Gravity.TOP, 0, 0);
                    zusageToast.show();

                    // Accepting and declining both move the counters: one fewer open offer and one
                    // more pending sync.
                    int offercount = ((AppActivity) getActivity()).getOffer_number();
                    offercount = offercount - 1;
                    ((AppActivity) getActivity()).updateOfferCount(offercount);

                    int syncCount = ((AppActivity) getActivity()).getSync_number();
                    syncCount = syncCount + 1;
                    ((AppActivity) getActivity()).updateSyncCount(syncCount);

                    // Expedited places the request ahead of other pending syncs, and manual makes
                    // it ignore backoff and the sync settings; the app's own MANUAL_SYNC flag is
                    // passed along to the sync adapter.
                    Bundle settingsSync = new Bundle();
                    settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsSync.putBoolean(AccountGeneral.MANUAL_SYNC, true);

                    // The toast and counter updates use getActivity() and so come before the back
                    // press; requestSync is static and needs no activity, so it is issued last.
                    getActivity().onBackPressed();

                    ContentResolver.requestSync(null, "de.mibelix.mec.provider.order", settingsSync);

                }
            });

            discardOfferBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MecDbHelper mDbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

                    // Declining writes the same kind of History entry as accepting, but with an
                    // empty courier time, code "7" and its own text.
                    History absage = new History();

                    absage.setOrder(order.getOovorder());
                    absage.setUuid(order.getOovdluuid());
                    absage.setType(1);
                    absage.setRank(0);
                    absage.setCurierTime("");
                    absage.setTstamp(new DateTime());
                    absage.setLongitude("");
                    absage.setLatitude("");
                    absage.setText("abgelehnt (Kurier)");
                    absage.setCode("7");
                    absage.setSigning("");

                    DateTime pudate = DateTime.now();
                    String dateString = pudate.toString("HH:mm");
                    absage.setBoteZeit(dateString);

                    absage.setDeliveryName("");
                    absage.setSync(1);

                    mDbHelper.addHistory(absage);

                    // Pre-dispo 3 also moves the order off value 1, so the offer bar no longer
                    // appears, but it is kept distinct from the 0 set on acceptance.
                    order.setPreDispo(3);
                    order.setSync(1);

                    mDbHelper.updateOnlyOrder(order);

                    Toast absageToast = Toast.makeText(getActivity(),
                            "Auftrag abgelehnt",
                            Toast.LENGTH_LONG);

                    absageToast.setGravity(Gravity.TOP, 0, 0);
                    absageToast.show();

                    ((AppActivity) getActivity()).updateOfferCount(((AppActivity) getActivity()).getOffer_number() - 1);
                    ((AppActivity) getActivity()).updateSyncCount(((AppActivity) getActivity()).getSync_number() + 1);

                    Bundle settingsSync = new Bundle();
                    settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                    settingsSync.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    settingsSync.putBoolean(AccountGeneral.MANUAL_SYNC, true);

                    getActivity().onBackPressed();

                    ContentResolver.requestSync(null, "de.mibelix.mec.provider.order", settingsSync);

                }
            });

        }


        TextView dashOrderNrView = (TextView)rootView.findViewById(R.id.dashOrderNr);
        TextView dashOrderDateView = (TextView)rootView.findViewById(R.id.dashOrderDate);
        TextView dashOrderTimeView = (TextView)rootView.findViewById(R.id.dashOrderTime);

        dashOrderNrView.setText(order.getOovorder());
        // Pickup date and the time window are formatted from Joda date-times; the window reads
        // like "08:00 bis 12:00".
        dashOrderDateView.setText(order.getOovpudate().toString("dd.MM.YYYY"));
        dashOrderTimeView.setText(order.getOovputimev().toString("HH:mm")+" bis "+order.getOovputimeb().toString("HH:mm"));

        TextView picNameView = (TextView)rootView.findViewById(R.id.txtPicName);
        TextView picAddressView = (TextView)rootView.findViewById(R.id.txtPicAddress);
        TextView picZipView = (TextView)rootView.findViewById(R.id.txtPicZip);

        TextView dlNameView = (TextView)rootView.findViewById(R.id.txtDlName);
        TextView dlAddressView = (TextView)rootView.findViewById(R.id.txtDlAddress);
        TextView dlZipView = (TextView)rootView.findViewById(R.id.txtDlZip);

        TextView addressCountView = (TextView)rootView.findViewById(R.id.txtAddressCount);

        TextView vehicleView = (TextView)rootView.findViewById(R.id.txtFahrzeug);
        TextView productView = (TextView)rootView.findViewById(R.id.txtProduct);
        TextView weightView = (TextView)rootView.findViewById(R.id.txtGewicht);

        TextView pksCountView = (TextView)rootView.findViewById(R.id.txtPksCount);

        ImageView priceMarker = (ImageView)rootView.findViewById(R.id.priceMarker);

        picNameView.setText(order.getOovpuname1());
        picAddressView.setText(order.getOovpustrasse() + " "+order.getOovpuhaus());
        picZipView.setText(order.getOovpuplz() + " "+order.getOovpuort());

        dlNameView.setText(order.getOovdlname1());
        dlAddressView.setText(order.getOovdlstrasse() + " "+order.getOovdlhaus());
        dlZipView.setText(order.getOovdlplz() + " "+order.getOovdlort());

        // The count shown is the size of getDeliverys() plus one: a list of 3 gives "4". An empty
        // list gives "2", the same as a list of 1.
        if(order.getDeliverys().size() > 0) {
            addressCountView.setText(String.valueOf(order.getDeliverys().size() + 1));
        }else{
            addressCountView.setText("2");
        }

        vehicleView.setText(order.getOovfahrzg());

        // Only the first product entry's long text is shown; with no entries the view keeps its
        // layout text.
        if(order.getPoskk().size() > 0){
            productView.setText(order.getPoskk().get(0).getTextLg());
        }

        // Shows the number of entries in getPks(), "0" for an empty list.
        pksCountView.setText(String.valueOf(order.getPks().size()));

        // The weight is shown with a decimal comma; for example, 12.5 becomes "12,5kg".
        String weightTxt = String.valueOf(order.getGesGewicht()).replace(".", ",");

        weightView.setText(weightTxt + "kg");

        // When getOovbar() is true the layout's default marker stays; otherwise the unbar drawable
        // replaces it.
        if(!order.getOovbar()){
            priceMarker.setImageResource(R.drawable.dashboard_price_marker_unbar);
        }

        LinearLayout generalBtn = (LinearLayout)rootView.findViewById(R.id.dashboardGeneralBtn);
        LinearLayout addressBtn = (LinearLayout)rootView.findViewById(R.id.dashboardAddressBtn);
        LinearLayout priceBtn = (LinearLayout)rootView.findViewById(R.id.dashboardPriceBtn);
        FrameLayout pksBtn = (FrameLayout)rootView.findViewById(R.id.dashboardPksBtn);

        generalBtn.setOnClickListener(dashboardGeneralBtnListener);
        addressBtn.setOnClickListener(dashboardAddressBtnListener);
        priceBtn.setOnClickListener(dashboardPriceBtnListener);
        pksBtn.setOnClickListener(dashboardPksBtnListener);

        // The theme flag defaults to false, so the coloured styling applies until the preference
        // is set.
        SharedPreferences settings = getSharedPreferences("mec_prefs", 0);
        boolean themeBW = settings.getBoolean("themeBW", false);


        // The black-and-white theme recolours texts and swaps drawables after all content has been
        // set, so it overrides the colours chosen above, and the price marker of a cash order.
        if(themeBW == true){

            dlAddressView.setTextColor(Color.BLACK);
            dlNameView.setTextColor(Color.BLACK);
            dlZipView.setTextColor(Color.BLACK);

            // Each themed part swaps to its _bw drawable: top bar, back icon, tile borders,
            // address marker and package marker.
            topBar.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);
            ImageView backIcon = (ImageView)rootView.findViewById(R.id.myOrdersListViewDetLeft);
            backIcon.setImageResource(R.drawable.dashboard_icon_bw);

            generalBtn.setBackgroundResource(R.drawable.dashboard_table_border_bw);
            addressBtn.setBackgroundResource(R.drawable.dashboard_table_border_bw);
            priceBtn.setBackgroundResource(R.drawable.dashboard_table_border_bw);
            pksBtn.setBackgroundResource(R.drawable.dashboard_table_border_bw);

            vehicleView.setTextColor(Color.BLACK);
            productView.setTextColor(Color.BLACK);

            addressCountView.setBackgroundResource(R.drawable.dashboard_address_marker_bw);
            addressCountView.setTextColor(Color.BLACK);

            TextView priceTextView = (TextView)rootView.findViewById(R.id.textView5);
            priceTextView.setTextColor(Color.BLACK);

            // Only when getOovbar() is true; otherwise the unbar marker set earlier is kept in
            // this theme too.
            if(order.getOovbar()){
                priceMarker.setImageResource(R.drawable.dashboard_price_marker_bar_bw);
            }

            ImageView pksImg = (ImageView)rootView.findViewById(R.id.imageView3);
            pksImg.setImageResource(R.drawable.dashboard_pks_marker_bw);
        }

        return rootView;
    }

}
