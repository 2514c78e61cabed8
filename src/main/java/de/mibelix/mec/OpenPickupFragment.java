/*
 * Shows the open pickups of one selected day as a list: loads them from the local database, sorts
 * them and lets the user mark entries, open the status or scan screen, or open an order's details.
 * Every date change (arrow buttons, today button, optional horizontal swipe) updates the date
 * label and then calls populateList, which refills the shared deliveries list in place and sets a
 * fresh adapter over it. A sync-finished broadcast triggers the same reload. The adapter, the
 * sorting, the mark toggles and both navigation buttons all work on that one deliveries list. The
 * adapter gives Rollkarte numbers header colors that stay fixed for the life of the fragment.
 */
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class OpenPickupFragment extends BaseFragment {

	/**
	 * Set in onCreateView before anything else reads it; populateList, the sorting and every
	 * getView call query the database through it.
	 */
	MecDbHelper db;
	/**
	 * The one list instance that the adapter wraps and that both navigation bundles receive;
	 * populateList clears and refills it rather than replacing it, so the adapter and marking code
	 * always see the current day's rows.
	 */
	ArrayList<Delivery> deliveries = new ArrayList<>();
	/**
	 * Rollkarte numbers in the order getView first met them; a number's index in this list is its
	 * key into rollkartenColors. The list is not cleared on date changes, so a number keeps its
	 * color across days.
	 */
	ArrayList<Integer> rollkartenNumbers = new ArrayList<>();
    /**
     * Index-to-color map, created lazily on the first color request; indices 0 to 4 come from
     * resources and later indices get a random color that is cached once made.
     */
    HashMap<Integer, Integer> rollkartenColors;
	ListView deliveriesListView;
    TextView txtCurrentDate, btnDateBack, btnDateNext;
    Button btnToday;
	/**
	 * Holds a full timestamp, but only its date part matters: the header compares toLocalDate and
	 * the query receives this value for the chosen day.
	 */
	DateTime curDate = new DateTime();



	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Reloads the list for the currently selected date whenever the sync service
			// broadcasts its finish action.
			populateList();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Must run before populateList further down, which queries through db.
		db = MecDbHelper.getInstance(getActivity().getApplicationContext());
		SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
		View rootView = inflater.inflate(R.layout.fragment_list_open_pickup, container, false);
		deliveriesListView = (ListView) rootView.findViewById(R.id.myOrdersListView);

		// Registered on every view creation and unregistered when the view goes away (onDestroyView,
		// also after a back press). The try below absorbs the error of the second unregister.
		getActivity().registerReceiver(syncFinishedReceiver, new IntentFilter(OrderService.SYNC_OPENABHOL));

		Button btnMarkFinished = (Button) rootView.findViewById(R.id.btnSetStatus);
        Button btnScan = (Button) rootView.findViewById(R.id.btnStartScan);
        txtCurrentDate = (TextView) rootView.findViewById(R.id.txtCurrentDate);
        btnDateBack = (TextView) rootView.findViewById(R.id.btnDateBack);
        btnDateNext = (TextView) rootView.findViewById(R.id.btnDateNext);
        btnToday = (Button) rootView.findViewById(R.id.btnToday);

        // Date Navigation Button
        btnDateBack.setOnClickListener(dateChangeClick);
        btnDateNext.setOnClickListener(dateChangeClick);
        btnToday.setOnClickListener(dateResetClick);

        // Date change on screen swipe
        if (prefs.getBoolean("dateSwipe", false)){
            // Set only when the swipe preference is on; rows get the same listener in getView
            // because the row content also receives the touches.
            deliveriesListView.setOnTouchListener(onListSwipe);
        }

        // Init date slider
        printDateSlider();

        btnMarkFinished.setOnClickListener(new View.OnClickListener() {
            // Markierte Eintr„ge als erledigt markieren
            @Override
            public void onClick(View v) {
                // Continues only if at least one row's checkbox has set its delivery's marked
                // flag; otherwise a dialog with a single OK button is shown.
                if (getMarkedDeliveries().size() > 0) {
                    Bundle b = new Bundle();
                    BaseFragment fragment = new setPuStatusOpen();
                    // The status screen receives the list object itself, which carries each
                    // entry's marked flag.
                    b.putParcelableArrayList("deliveries", deliveries);
                    fragment.setArguments(b);
                    mActivity.pushFragments(fragment, true, true);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    dialogBuilder.setMessage(R.string.alert_open_marked_none_message);
                    dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();
                }
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            // Zum Scan wechseln
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                BaseFragment fragment = new ScanFragment();
                // The scan screen learns its mode from the enum and gets the open deliveries of
                // the shown day to match scans against.
                b.putSerializable("scanType", ScanType.OPEN_PICKUP);
                b.putParcelableArrayList("openDeliveries", deliveries);
                fragment.setArguments(b);
                mActivity.pushFragments(fragment, true, true);
            }
        });

        // Must come after btnToday is found, because populateList recolors it first.
        populateList();

        // Load custom theme colors and change if necessary
        if (prefs.getBoolean("themeBW", false)){
            // Swaps the colored buttons and bars for gray and black ones; the Today button gets
            // its own black-and-white color inside populateList.
            btnMarkFinished.setBackgroundResource(R.drawable.btn_gray);
            btnScan.setBackgroundResource(R.drawable.btn_gray);
            rootView.findViewById(R.id.btnWrapper).setBackgroundResource(R.color.custom_background_color_bw);
            rootView.findViewById(R.id.dateSelectWrapper).setBackgroundResource(R.color.black);

        }

		return rootView;
	}

	@Override
	public boolean onBackPressed(){
		try
		{
			// Android throws IllegalArgumentException when a receiver is not registered; it is
			// caught and printed, so a back press followed by onDestroyView does not crash.
			getActivity().unregisterReceiver(syncFinishedReceiver);
		} catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		// The false result is simply passed back to the caller of this override; unregistering is
		// its only side effect.
		return false;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Unregisters the sync receiver, also when another screen is pushed or the activity goes.
		onBackPressed();
	}

	// Load orders into deliveries object
	private void populateList(){
		try{
            // Compares date parts only, so a curDate of 08:00 today and a now of 17:00 today count
            // as equal and the Today button takes the highlight color.
            if (curDate.toLocalDate().equals(DateTime.now().toLocalDate())){
                btnToday.setBackgroundColor(getResources().getColor(R.color.list_view_dl_color));
            } else {
                btnToday.setBackgroundColor(getResources().getColor(R.color.list_view_pu_color));
            }
            SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
            if (prefs.getBoolean("themeBW", false)){
                // The black-and-white theme overrides the color chosen just above, whichever date
                // is shown.
                btnToday.setBackgroundResource(R.color.list_view_pu_color_bw);
            }

			deliveries.clear();
			// Fills the list for the day in curDate, then sorts it in place before the adapter
			// wraps it.
			deliveries.addAll(db.getAllOpenPickups(curDate));
            sortDeliveries();

			// A new adapter over the same list forces every row to be rebuilt with the new
			// contents.
			DeliveryListAdapter adapter = new DeliveryListAdapter();
			deliveriesListView.setAdapter(adapter);
		} catch(Exception e){
			// Any failure here, such as a broadcast or touch arriving while the fragment has no
			// activity, is printed and the list keeps its previous rows.
			e.printStackTrace();
		}
	}


    private void sortDeliveries(){
        SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        // The overnight preference chooses Rollkarte-based ordering; otherwise rows are ordered by
        // pickup start time only.
        if (prefs.getBoolean("overnightWorkflow", false)){
            sortDeliveriesOvernight();
        } else {
            sortDeliveriesStadtKurier();
        }
    }

    // Sortier-Logic fuer Standard-Workflow
    private void sortDeliveriesStadtKurier(){
        Collections.sort(deliveries, new Comparator<Delivery>() {
            public int compare(Delivery a, Delivery b) {
                // Ascending by getTimev, so the earliest pickup window comes first.
                return (a.getTimev().compareTo(b.getTimev()));
            }
        });
    }

    // Sortier-Logik fuer Overnight-Liste
    // Sortierung nach Hauptsortierung nach Rollkartennummer
    // Danach nach Rollkartenposition
    // Und danach nach Uhrzeit
    private void sortDeliveriesOvernight(){
        // Orders organisieren
        List<String> tmpOrders = new ArrayList<>();
        // Holds the first Rollkarte found for each order. It is built once per distinct order
        // before sorting, so the comparator needs no database calls, and it is final so the
        // anonymous comparator can read it.
        final HashMap<String, Rollkarte> orderRollkarten = new HashMap<>();
        for(Delivery delivery : this.deliveries){

            String orderNumber = delivery.getOrder();
            // tmpOrders makes sure each order number is looked up only once, even when several
            // deliveries share it.
            if (!tmpOrders.contains(orderNumber)){
                tmpOrders.add(orderNumber);

                List<Rollkarte> tmpRollkartenList = db.getRollkartenByOrder(orderNumber);
                // Orders without any Rollkarte get no entry; the comparator below puts them after
                // every order that has one.
                if (tmpRollkartenList.size() > 0){
                    orderRollkarten.put(orderNumber, tmpRollkartenList.get(0));
                }
            }
        }

        // Example: A (Rollkarte 2, position 5), B (Rollkarte 2, position 1), C (none, 09:00), D
        // (Rollkarte 1, position 9) sort as D, B, A, C; two entries without a Rollkarte are
        // ordered by start time.
        Collections.sort(deliveries, new Comparator<Delivery>() {
            @Override
            public int compare(Delivery d1, Delivery d2) {
                if (orderRollkarten.containsKey(d1.getOrder()) && orderRollkarten.containsKey(d2.getOrder())){
                    Rollkarte r1 = orderRollkarten.get(d1.getOrder());
                    Rollkarte r2 = orderRollkarten.get(d2.getOrder());

                    if (r1.getNumber() != r2.getNumber()){
                        return (r1.getNumber() < r2.getNumber()) ? -1 : 1;
                    } else {
                        if (r1.getPosition() != r2.getPosition()){
                            return (r1.getPosition() < r2.getPosition()) ? -1 : 1;
                        } else {
                            // Same Rollkarte number and same position, which happens for
                            // deliveries of one order, fall back to start time.
                            return (d1.getTimev().compareTo(d2.getTimev()));
                        }
                    }
                } else {
                    if (orderRollkarten.containsKey(d1.getOrder())){
                        return -1;
                    } else if (orderRollkarten.containsKey(d2.getOrder())){
                        return 1;
                    } else {
                        return (d1.getTimev().compareTo(d2.getTimev()));
                    }
                }
            }
        });
    }

	/**
	 * Builds a new list of the entries whose marked flag is set; it comes back empty when nothing
	 * is marked.
	 */
	private ArrayList<Delivery> getMarkedDeliveries() {
		ArrayList<Delivery> markedDeliveries = new ArrayList<>();
		for (Delivery item: deliveries) {
			if (item.isMarked()){
				markedDeliveries.add(item);
			}
		}

		return markedDeliveries;
	}

	// Adapter, which generates Items for ListView
	private class DeliveryListAdapter extends ArrayAdapter<Delivery>{
		public DeliveryListAdapter() throws RuntimeException{
			super(OpenPickupFragment.this.getActivity(), R.layout.fragment_list_open_pickup, deliveries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A new row view is inflated for every call and convertView is not reused, so each
			// call looks up and rebinds every child.
			View itemView = getActivityLayoutInflater().inflate(R.layout.order_listview_item, parent, false);
            SharedPreferences prefs = getActivity().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

            // Hide arrow
            itemView.findViewById(R.id.iconBodyRightArrow).setVisibility(View.GONE);

			Delivery delivery = deliveries.get(position);
			// Each row fetches its order again from the database, since the carrier, markers and
			// details button all read order fields.
			final Order currentOrder = db.getOrderByOrder(delivery.getOrder());

            ArrayList<TextView> purWhiteTextViews = new ArrayList<>();

            TextView txtCarrier = (TextView) itemView.findViewById(R.id.txtCarrier);
			TextView txtOrderNumber = (TextView) itemView.findViewById(R.id.txtOrderId);
			TextView txtHeadDivider = (TextView) itemView.findViewById(R.id.txtHeaderDivider);
			TextView txtOrderIdType = (TextView) itemView.findViewById(R.id.txtOrderIdType);
			txtCarrier.setText(CarrierHelper.getNameById(currentOrder.getOovcarrier(), mActivity.getApplicationContext()));
            // Show extern number, if set
            if (currentOrder.getOovpodextern() != null && currentOrder.getOovpodextern().length() != 0){
				txtOrderIdType.setText("S:");
                txtOrderNumber.setText(currentOrder.getOovpodextern());
			} else {
				txtOrderIdType.setText("A:");
				txtOrderNumber.setText(currentOrder.getOovorder());
            }

			// Add all values, which isn't set by default, to switch to black and white
			purWhiteTextViews.add(txtCarrier);
			purWhiteTextViews.add(txtOrderNumber);
			purWhiteTextViews.add(txtHeadDivider);
			purWhiteTextViews.add(txtOrderIdType);

			// Set Markers
            ArrayList<TextView> purWhiteMarkerTextViews = new ArrayList<>();

			// Bar
			TextView txtOrderBar = (TextView) itemView.findViewById(R.id.markerBar);
			// Each marker stays visible only while its condition holds, and markers are collected
			// separately so the theme can also swap their background.
			if (!currentOrder.getOovbar()) txtOrderBar.setVisibility(View.GONE);
			purWhiteMarkerTextViews.add(txtOrderBar);
			// Important Info
			TextView txtImportantInfo = (TextView) itemView.findViewById(R.id.markerImportantInfo);
			// The important-info marker disappears only when all three sources are empty: no
			// visible VK position, no rkinfo text and no mmkurier text.
			if(!db.orderHasVisiblePosVK(currentOrder.getOovorder()) && (currentOrder.getOovrkinfo() == null || currentOrder.getOovrkinfo().isEmpty()) && (currentOrder.getOovmmkurier() == null || currentOrder.getOovmmkurier().isEmpty())) txtImportantInfo.setVisibility(View.GONE);
			purWhiteMarkerTextViews.add(txtImportantInfo);
			// Cod
			TextView txtCod = (TextView) itemView.findViewById(R.id.markerCod);
			// Hidden only when both cash-on-delivery amounts are exactly 0.0; a nonzero value in
			// either keeps it.
			if(currentOrder.getOovnachnware() == 0.0 && currentOrder.getOovnachntrans() == 0.0) txtCod.setVisibility(View.GONE);
			purWhiteMarkerTextViews.add(txtCod);
			// Order Notices
			TextView txtOrderNotice = (TextView) itemView.findViewById(R.id.markerNotice);
			if (!currentOrder.hasNotices()) {
				txtOrderNotice.setVisibility(View.GONE);
			} else {
				if (currentOrder.hasOpenNotices()){
					// Check if order has open notices
					txtOrderNotice.setBackgroundResource(R.drawable.list_view_marker);
					// Only a notice marker with open notices joins the marker list; when all
					// notices are closed it is styled in the else branch, so the general theme
					// loop leaves it alone.
					purWhiteMarkerTextViews.add(txtOrderNotice);
                } else {
                    if (prefs.getBoolean("themeBW", false)){
                        txtOrderNotice.setBackgroundResource(R.drawable.list_view_marker_black);
                    }
                    if (prefs.getBoolean("fontsizeBig", false)){
                        ((AppActivity)getActivity()).increaseTextsize(txtOrderNotice);
                    }
				}
			}
			// ADR Count
			TextView txtOrderAdrCount = (TextView) itemView.findViewById(R.id.markerAdrCount);
			if (!currentOrder.hasDeliverys()) {
				txtOrderAdrCount.setVisibility(View.GONE);
			} else {
				// Shows the number of extra deliveries plus one; an order with two further
				// deliveries shows "3".
				txtOrderAdrCount.setText(Integer.valueOf(currentOrder.getDeliverys().size()+1).toString());

			}
			purWhiteMarkerTextViews.add(txtOrderAdrCount);


			// PU Details
			TextView txtPuName = (TextView) itemView.findViewById(R.id.txtPuName);
			txtPuName.setText(delivery.getName1());
			TextView txtPuAddress = (TextView) itemView.findViewById(R.id.txtPuAddress);
			txtPuAddress.setText(delivery.getStrasse() + " " + delivery.getHaus());
			TextView txtPuZipCity = (TextView) itemView.findViewById(R.id.txtPuZipCity);
			txtPuZipCity.setText(delivery.getPlz() + " " + delivery.getOrt());
			purWhiteTextViews.add(txtPuName);
			purWhiteTextViews.add(txtPuAddress);
			purWhiteTextViews.add(txtPuZipCity);

            // Maybe there are multiple deliverys.
			TextView txtDlName = (TextView) itemView.findViewById(R.id.txtDlName);
			// The delivery side of the row always shows the next delivery linked to this pickup.
			txtDlName.setText(delivery.getNextDelivery().getName1());
			TextView txtDlAddress = (TextView) itemView.findViewById(R.id.txtDlAddress);
			txtDlAddress.setText(delivery.getNextDelivery().getStrasse() + " " + delivery.getNextDelivery().getHaus());
			TextView txtDlZipCity = (TextView) itemView.findViewById(R.id.txtDlZipCity);
			txtDlZipCity.setText(delivery.getNextDelivery().getPlz() + " " + delivery.getNextDelivery().getOrt());
			purWhiteTextViews.add(txtDlName);
			purWhiteTextViews.add(txtDlAddress);
			purWhiteTextViews.add(txtDlZipCity);

			// Add timeslot
			// PU
			TextView txtPuTimeFrom = (TextView) itemView.findViewById(R.id.txtPuTimeFrom);
			TextView txtPuTimeTo = (TextView) itemView.findViewById(R.id.txtPuTimeTo);
			TextView txtPuTimeHyphen = (TextView) itemView.findViewById(R.id.txtPuTimeHyphen);
			// DL
			TextView txtDlTimeFrom = (TextView) itemView.findViewById(R.id.txtDlTimeFrom);
			TextView txtDlTimeTo = (TextView) itemView.findViewById(R.id.txtDlTimeTo);
			TextView txtDlTimeHyphen = (TextView) itemView.findViewById(R.id.txtDlTimeHyphen);

			// Translate from unix to normal time (joda)
			DateTime puTimeFrom = new DateTime(delivery.getTimev());
			DateTime puTimeTo = new DateTime(delivery.getTimeb());
			DateTime dlTimeFrom = new DateTime(delivery.getNextDelivery().getTimev());
			DateTime dlTimeTo = new DateTime(delivery.getNextDelivery().getTimeb());

			// Pack into string, formatted time
			String puFormattedFrom = puTimeFrom.toString("HH:mm");
			String puFormattedTo = puTimeTo.toString("HH:mm");
			txtPuTimeFrom.setText(puFormattedFrom);
			txtPuTimeTo.setText(puFormattedTo);
			purWhiteTextViews.add(txtPuTimeFrom);
			purWhiteTextViews.add(txtPuTimeTo);
			purWhiteTextViews.add(txtPuTimeHyphen);
			String dlFormattedFrom = dlTimeFrom.toString("HH:mm");
			String dlFormattedTo = dlTimeTo.toString("HH:mm");
			txtDlTimeFrom.setText(dlFormattedFrom);
			txtDlTimeTo.setText(dlFormattedTo);
			purWhiteTextViews.add(txtDlTimeFrom);
			purWhiteTextViews.add(txtDlTimeTo);
			purWhiteTextViews.add(txtDlTimeHyphen);

			// Remove Timeslot, if 00:00
			if(puFormattedFrom.equals("00:00")) txtPuTimeFrom.setVisibility(View.INVISIBLE);
			if(puFormattedTo.equals("00:00")) txtPuTimeTo.setVisibility(View.INVISIBLE);
			if(puFormattedFrom.equals("00:00") && puFormattedTo.equals("00:00")) txtPuTimeHyphen.setVisibility(View.INVISIBLE);
			if(dlFormattedFrom.equals("00:00")) txtDlTimeFrom.setVisibility(View.INVISIBLE);
			if(dlFormattedTo.equals("00:00")) txtDlTimeTo.setVisibility(View.INVISIBLE);
			if(dlFormattedFrom.equals("00:00") && dlFormattedTo.equals("00:00")) txtDlTimeHyphen.setVisibility(View.INVISIBLE);

			// Show icons for type_2 = 3
			// Delivery where pickup should be done
			if (delivery.getType2() == 3){
				itemView.findViewById(R.id.puAddressIconDl).setVisibility(View.VISIBLE);
			}
			if (delivery.getNextDelivery().getType2() == 3){
				itemView.findViewById(R.id.dlAddressIconPu).setVisibility(View.VISIBLE);
			}
			
			final CheckBox checkBoxOpen = (CheckBox) itemView.findViewById(R.id.checkOpen);
			final LinearLayout contentWrapper = (LinearLayout) itemView.findViewById(R.id.contentWrapper);
			// The checkbox is set from the stored flag before the listener is attached, so this
			// initial state does not write back to the delivery.
			checkBoxOpen.setChecked(delivery.isMarked());
            checkBoxOpen.setButtonDrawable(R.drawable.checkbox_style);
			// Add Marker to set all marked deliveries to done
            checkBoxOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        // Writes the flag onto the shared list entry, which is what
                        // getMarkedDeliveries and the status screen later read.
                        delivery.setMarked(true);
                    } else {
                        delivery.setMarked(false);
                    }
                }
            });
            contentWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the row content flips the checkbox, which fires the
                    // listener above and updates the flag.
                    checkBoxOpen.setChecked(!delivery.isMarked());
                }
            });
            if (prefs.getBoolean("dateSwipe", false)){
                contentWrapper.setOnTouchListener(onListSwipe);
            }

			// Info button to view all order details
			Button btnInfo = (Button) itemView.findViewById(R.id.btnInfo);
			btnInfo.setVisibility(View.VISIBLE);
			btnInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle orderUuid = new Bundle();
					orderUuid.putString("uuid", currentOrder.getUuid());
					orderUuid.putInt("mode", 5);
					BaseFragment fragment = new DetailFragment();
					fragment.setArguments(orderUuid);
					mActivity.pushFragments(fragment, true, true);
				}
			});

			// Hide delivery address, if setting is on
            if (prefs.getBoolean("openHideAddress", false)){
                // The divider is hidden along with the delivery address so no lone separator stays
                // in the row.
                itemView.findViewById(R.id.dlAddressWrapper).setVisibility(View.GONE);
                itemView.findViewById(R.id.adrDivider).setVisibility(View.GONE);
            }

			// Change color
            RelativeLayout itemHead = (RelativeLayout) itemView.findViewById(R.id.item_head);
			// Check if dark theme is activated
			if (prefs.getBoolean("themeBW", false)){
				// Set all white-purple values to black
				for(TextView purWhiteTextView : purWhiteTextViews) {
					// Runs before the font-size step and before the Rollkarte color, so in
					// overnight mode a Rollkarte color replaces the gray header set below.
					purWhiteTextView.setTextColor(Color.BLACK);
				}
				// Set all marker TextViews to black and change background
				for(TextView purWhiteMarkerTextView : purWhiteMarkerTextViews) {
                    purWhiteMarkerTextView.setTextColor(getResources().getColor(R.color.black));
					purWhiteMarkerTextView.setBackgroundResource(R.drawable.list_view_marker_bw);
				}
                itemHead.setBackgroundResource(R.color.list_view_header_background_bw);
			}

            // Check if big font setting is true
            if (prefs.getBoolean("fontsizeBig", false)){
                // Enlarges every collected text and marker view through the hosting activity,
                // which must therefore be an AppActivity.
                for(TextView en : purWhiteTextViews) {
                    ((AppActivity)getActivity()).increaseTextsize(en);
                }
                for(TextView el : purWhiteMarkerTextViews) {
                    ((AppActivity)getActivity()).increaseTextsize(el);
                }
            }

            // Check if overnight mode is activated
            // If so, show color markers for rollkartenliste
            Integer rollkartenNumber = null;
            if (prefs.getBoolean("overnightWorkflow", false)){
                // Stays null when overnight mode is off or no number is found; the header then
                // keeps its theme background.
                rollkartenNumber = db.getRollkartenNumberByOrder(delivery.getOrder());
            }
            if (rollkartenNumber != null){
                itemHead.setBackgroundColor(getRollkartenColor(rollkartenNumber, prefs.getBoolean("themeBW", false)));
            }


			return itemView;
        }

        /**
         * Example: numbers 17, 4, 17 reaching getView in that order get indices 0, 1, 0 and so
         * colors one, two, one from the palette. A sixth distinct number gets index 5, a random
         * color is made once and then reused for it.
         */
        private int getRollkartenColor(int rollkartenNumber, boolean bwTheme){
            // Die liste mit den Rollkartennummer beherbergt alle vorhanden Nummern.
            // Die Position innerhalb der Liste wird genutzt um allen Nummern eine 1:1-Farbe zuzuweisen
            if (!OpenPickupFragment.this.rollkartenNumbers.contains(rollkartenNumber)){
                OpenPickupFragment.this.rollkartenNumbers.add(rollkartenNumber);
            }

            Integer rollkartenIndex = OpenPickupFragment.this.rollkartenNumbers.indexOf(rollkartenNumber);
            Integer rollkartenColor;

            if (OpenPickupFragment.this.rollkartenColors == null){
                // The palette is built from the theme in force on the first call; later calls keep
                // that palette even if the theme setting changes.
                initRollkartenColors(bwTheme);
            }

            if (!OpenPickupFragment.this.rollkartenColors.containsKey(rollkartenIndex)){
                Random rnd = new Random();

                if (bwTheme){
                    // Using the same value for red, green and blue gives a gray between black (0)
                    // and white (255).
                    int grayScale = rnd.nextInt(256);
                    rollkartenColor = Color.argb(255, grayScale, grayScale, grayScale);
                } else {
                    // Erzeuge random Farbe
                    rollkartenColor = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
                }

                OpenPickupFragment.this.rollkartenColors.put(rollkartenIndex, rollkartenColor);
            } else {
                rollkartenColor = OpenPickupFragment.this.rollkartenColors.get(rollkartenIndex);
            }

            return rollkartenColor;
        }

        /**
         * Fills only indices 0 to 4, giving the first five distinct Rollkarte numbers fixed
         * resource colors.
         */
        private void initRollkartenColors(boolean bwTheme){
            OpenPickupFragment.this.rollkartenColors = new HashMap<>();
            Resources res = getResources();

            if (bwTheme){
                OpenPickupFragment.this.rollkartenColors.put(0, res.getColor(R.color.rollkarte_bw_1));
                OpenPickupFragment.this.rollkartenColors.put(1, res.getColor(R.color.rollkarte_bw_2));
                OpenPickupFragment.this.rollkartenColors.put(2, res.getColor(R.color.rollkarte_bw_3));
                OpenPickupFragment.this.rollkartenColors.put(3, res.getColor(R.color.rollkarte_bw_4));
                OpenPickupFragment.this.rollkartenColors.put(4, res.getColor(R.color.rollkarte_bw_5));
            } else {
                OpenPickupFragment.this.rollkartenColors.put(0, res.getColor(R.color.rollkarte_1));
                OpenPickupFragment.this.rollkartenColors.put(1, res.getColor(R.color.rollkarte_2));
                OpenPickupFragment.this.rollkartenColors.put(2, res.getColor(R.color.rollkarte_3));
                OpenPickupFragment.this.rollkartenColors.put(3, res.getColor(R.color.rollkarte_4));
                OpenPickupFragment.this.rollkartenColors.put(4, res.getColor(R.color.rollkarte_5));
            }
        }
	}

    private void printDateSlider(){
        // Shows only the date of curDate as day.month.year; the time part is never displayed.
        txtCurrentDate.setText(curDate.toString("dd.MM.yyyy"));
    }

    View.OnClickListener dateChangeClick = new View.OnClickListener() {
        public void onClick(View v){
            // Only the two arrow ids change the date; any other view id leaves curDate as it is
            // but still refreshes label and list.
            switch (v.getId()){
                case R.id.btnDateNext:
                    curDate = curDate.plusDays(1);
                    break;
                case R.id.btnDateBack:
                    curDate = curDate.minusDays(1);
                    break;
            }

            printDateSlider();
            populateList();
        }
    };

    View.OnClickListener dateResetClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Resets to the current moment, which brings back today's list and the Today
            // highlight.
            curDate = new DateTime();
            printDateSlider();
            populateList();
        }
    };

    View.OnTouchListener onListSwipe = new View.OnTouchListener() {
        private float x1, x2;
        // Minimum horizontal travel, in the pixel units that MotionEvent.getX returns, for a
        // gesture to count as a swipe.
        static final int MIN_DISTANCE = 200;

        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    x1 = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    x2 = event.getX();
                    // A finger moving left gives a positive delta and moves one day forward: down
                    // at 500 and up at 250 gives 250, more than 200, so the next day loads; a
                    // right swipe of the same length goes back one day.
                    float deltaX = x1 - x2;
                    if (Math.abs(deltaX) > MIN_DISTANCE)
                    {
                        if (deltaX > 0){
                            curDate = curDate.plusDays(1);
                        } else {
                            curDate = curDate.minusDays(1);
                        }
                        printDateSlider();
                        populateList();
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so taps and scrolling on the list and
            // rows still work after a swipe check.
            return false;
        }
    };
}
