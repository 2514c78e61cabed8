package de.mibelix.mec;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.component.PullToRefreshListView;
import de.mibelix.mec.helper.CarrierHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.Item;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Section;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ListFragment extends BaseFragment implements Serializable {
	// App Activity Object
	static AppActivity activity = null;

	// Array of all Orders
	private ArrayList<Order> allOrders;

	// List of Orders for show in View
	List<Item> ordersForView = new ArrayList<Item>();

	// Tab Names
	TabHost myOrdersListTabHost;
	int currentTab = 0;

	// Listviews
	ListView myOrdersListViewNew;
	ListView myOrdersListViewInProgress;
	ListView myOrdersListViewDone;
	ListView myOrdersListViewPrices;

	// Selected date display
	TextView txtDateSelect;

	// Current selected date
	DateTime curDate = new DateTime();

	// Date Slider
	TextView txtDateLeft;
	TextView txtDateRight;
	TextView btnHeute;

	// Summary
	private double turnover = 0;
	private double dailySum = 0;

	// filter string for orders
	private String name2Filter = "";

	// Date Slider buttons
	TextView dateBackBtn;
	TextView dateNextBtn;
	private TextView dateText;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// curDate is stored as its string form and parsed back with new DateTime(String) when the
		// view is recreated. The tab index is restored before setCurrentTab.
		outState.putString("curDate", curDate.toString());
		outState.putInt("curTab", currentTab);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_list, container, false);

		activity = (AppActivity) getActivity();

		// Aktionsleiste fuer den Fragment aktivieren
		getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		// Preferences Objekt
		SharedPreferences mPrefs = getActivity().getSharedPreferences("mec_prefs", 0);

		// get filter from parent activity
		if (this.getArguments() != null) {
			// An empty filter means the three per-tab database queries are used instead of the
			// name2 lookup.
			name2Filter = this.getArguments().getString("name2_filter", "");
		}

		// Date Slider with View Swipe
		dateBackBtn = (TextView) view.findViewById(R.id.dateBackButton);
		dateNextBtn = (TextView) view.findViewById(R.id.dateNextButton);

		dateBackBtn.setOnClickListener(dateChangeClick);
		dateNextBtn.setOnClickListener(dateChangeClick);

		// ListViews Lookup
		myOrdersListViewNew = (ListView) view.findViewById(R.id.myOrdersListViewNew);
		myOrdersListViewInProgress = (ListView) view.findViewById(R.id.myOrdersListViewInProgress);
		myOrdersListViewDone = (ListView) view.findViewById(R.id.myOrdersListViewDone);
		// The prices list holds only sum rows. It gets no click or swipe listener and is not part
		// of the tabs.
		myOrdersListViewPrices = (ListView) view.findViewById(R.id.myOrdersListViewPrices);

		myOrdersListTabHost = (TabHost) view.findViewById(R.id.listTabHost);

		myOrdersListTabHost.setup();

		TabHost.TabSpec tabSpecNew = myOrdersListTabHost.newTabSpec("new");
		tabSpecNew.setContent(R.id.listTabNew);
		tabSpecNew.setIndicator("neu");

		myOrdersListTabHost.addTab(tabSpecNew);

		TabHost.TabSpec tabSpecInProgress = myOrdersListTabHost.newTabSpec("inProgress");
		tabSpecInProgress.setContent(R.id.listTabInProgress);
		tabSpecInProgress.setIndicator("in Arbeit");

		myOrdersListTabHost.addTab(tabSpecInProgress);

		TabHost.TabSpec tabSpecDone = myOrdersListTabHost.newTabSpec("done");
		tabSpecDone.setContent(R.id.listTabDone);
		tabSpecDone.setIndicator("fertig");

		myOrdersListTabHost.addTab(tabSpecDone);

		myOrdersListTabHost.setOnTabChangedListener(onTabChange);

		// wiederherstellen des tab status
		if (savedInstanceState != null && savedInstanceState.containsKey("curTab"))
			currentTab = savedInstanceState.getInt("curTab");

		myOrdersListTabHost.setCurrentTab(currentTab);

		// Font Settings for TabHost
		TabWidget widget = myOrdersListTabHost.getTabWidget();
		// Titles are coloured here by index: inactive tabs black, the active tab white.
		// setCurrentTab does not call the listener when the index stays the same.
		for (int i = 0; i < widget.getChildCount(); i++) {
			TextView tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
			tv.setAllCaps(false);
			tv.setSingleLine(false);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

			if (i != currentTab) {
				tv.setTextColor(getResources().getColor(R.color.black));
			} else {
				tv.setTextColor(getResources().getColor(R.color.white));
			}
		}

		// Click Methoden fuer die Listen setzten
		myOrdersListViewNew.setOnItemClickListener(onListClick);
		myOrdersListViewInProgress.setOnItemClickListener(onListClick);
		myOrdersListViewDone.setOnItemClickListener(onListClick);

		// Wenn eingestellt, Datumswechsel per Listenscrollen aktivieren
		if (mPrefs.getBoolean("dateSwipe", false)) {
			myOrdersListViewNew.setOnTouchListener(onTouchEvent);
			myOrdersListViewInProgress.setOnTouchListener(onTouchEvent);
			myOrdersListViewDone.setOnTouchListener(onTouchEvent);
		}

		// Gespeichertes Datum aus Bundle wiederherstellen
		if (savedInstanceState != null && savedInstanceState.containsKey("curDate"))
			this.curDate = new DateTime(savedInstanceState.getString("curDate"));

		// Default Date
		txtDateSelect = (TextView) view.findViewById(R.id.txtDateSliderCenter);
		btnHeute = (TextView) view.findViewById(R.id.btnHeute);
		btnHeute.setOnClickListener(dateSelectNow);
		// This runs after curDate may have been restored from the bundle, so the restored day is
		// displayed.
		printDateSlider();

		// Bind adapters
		myOrdersListViewNew.setAdapter(new OrderListAdapter(new ArrayList<Item>()));
		myOrdersListViewInProgress.setAdapter(new OrderListAdapter(new ArrayList<Item>()));
		myOrdersListViewDone.setAdapter(new OrderListAdapter(new ArrayList<Item>()));
		myOrdersListViewPrices.setAdapter(new OrderListAdapter(new ArrayList<Item>()));

		// Load Orders from Database for selected day
		populateList(getActivity().getApplicationContext());

		// Schriftgroesse anpassen aus Settings
		if (mPrefs.getBoolean("fontsizeBig", false)) {
			((AppActivity) this.getActivity()).increaseTextsize((TextView) view.findViewById(R.id.textView11));
			((AppActivity) this.getActivity()).increaseTextsize(txtDateSelect);

			for (int i = 0; i < widget.getChildCount(); i++) {
				TextView tv = (TextView) widget.getChildAt(i).findViewById(android.R.id.title);
				((AppActivity) this.getActivity()).increaseTextsize(tv);
			}

		}

		// invert color for BW theme
		if (mPrefs.getBoolean("themeBW", false)) {
			((LinearLayout) view.findViewById(R.id.myOrdersListViewTopBar))
					.setBackgroundResource(R.color.dashboard_top_background_bw);

			// set style for "heute" button
			btnHeute.setBackgroundResource(R.color.list_view_pu_color_bw);

			// invert colors for TabWidget
			widget.setBackgroundResource(R.color.dashboard_top_background_bw);
			for (int i = 0; i < widget.getChildCount(); i++) {
				widget.getChildAt(i).setBackgroundResource(R.drawable.tab_indicator_ab_bw);
			}
		}

		return view;
	}

	/**
	 * print date on view
	 */
	private void printDateSlider() {
		// Day, month and year with leading zeros, separated by dots.
		txtDateSelect.setText(curDate.toString("dd.MM.yyyy"));
	}

	/**
	 * on resume register service broadcast listener
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the fragment is resumed. Each finished sync
		// reloads the list for the current date and filter.
		this.getActivity().registerReceiver(this.syncFinishedReceiver,
				new IntentFilter(OrderService.SYNC_FINISHED));
	}

	/**
	 * on pause do not listen to service events anymore
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is only logged here.
			this.getActivity().unregisterReceiver(this.syncFinishedReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	/**
	 * fill list view with orders for selected day
	 * 
	 * @param context
	 */
	private void populateList(Context context) {
		// Heute Button setzen
		if (curDate.toLocalDate().equals(DateTime.now().toLocalDate()))
			btnHeute.setBackgroundColor(getResources().getColor(R.color.list_view_dl_color));
		else
			btnHeute.setBackgroundColor(getResources().getColor(R.color.list_view_pu_color));

		// Preferences
		SharedPreferences mPrefs = getActivity().getSharedPreferences("mec_prefs", 0);

		// invert color for BW theme
		if (mPrefs.getBoolean("themeBW", false)) {
			// The BW theme overrides the colour set just above, whichever day is selected.
			btnHeute.setBackgroundResource(R.color.list_view_pu_color_bw);
		}

		// create db helper
		MecDbHelper db = MecDbHelper.getInstance(context);

		// Any exception during loading is only logged, and the lists keep their previous contents.
		try {

			// Array fuer die Auftraege der einzelnen Gruppen
			List<Order> allNewOrders = new ArrayList<Order>();
			List<Order> allInProgressOrders = new ArrayList<Order>();
			List<Order> allFinishedOrders = new ArrayList<Order>();

			// wenn kein Filter aktiv ist Auftraege nach Tab holen
			if (name2Filter.isEmpty()) {
				allNewOrders = db.getAllNewOrdersByDate(curDate);
				allInProgressOrders = db.getAllInProgressOrdersByDate(curDate);
				allFinishedOrders = db.getAllFinishedOrdersByDate(curDate);
			} else {
				// trenne Auftraege nach filter nach tabs, Filter liegt in name2

				ArrayList<Order> newOrders = new ArrayList<Order>();
				ArrayList<Order> progOrders = new ArrayList<Order>();
				ArrayList<Order> fOrders = new ArrayList<Order>();

				// In filter mode, orders are split by status only. Orders with status deliveredd,
				// deliveredc or failavenue, or with transferOffer 2, count as finished. Everything
				// else goes to in progress, so the new list stays empty.
				for (Order o : db.getOrdersByName2(name2Filter, curDate)) {

					// nach status trennen
					if (o.getMdtStatus().equals("deliveredd") || o.getMdtStatus().equals("deliveredc")
							|| o.getMdtStatus().equals("failavenue") || o.getTransferOffer() == 2)
						fOrders.add(o);
					else
						progOrders.add(o);

				}

				allInProgressOrders = progOrders;
				allFinishedOrders = fOrders;
				allNewOrders = newOrders;
			}

			// allOrders is rebuilt on every load from all three groups, and the sum rows read it
			// when they are drawn. It therefore has to be filled before the adapters are updated
			// below. The sums always cover every order shown for the current day or filter.
			allOrders = new ArrayList<Order>();

			allOrders.addAll(allNewOrders);
			allOrders.addAll(allInProgressOrders);
			allOrders.addAll(allFinishedOrders);

			// The turnover row (type 4) is added only when display_no_price is off. getView still
			// hides it unless showrgposkk_sum is on. The cash row (type 5) is always added.
			List<Section> priceList = new ArrayList<Section>();

			// Wenn in den Einstellungen gewuenscht, Umsatzsumme staendig anzeigen
			if (!mPrefs.getBoolean("display_no_price", false))
				priceList.add(new Section(4, 0));

			priceList.add(new Section(5, 0));

			// Order counts for Tab Headers
			TextView tab1Text = ((TextView) myOrdersListTabHost.getTabWidget().getChildAt(0)
					.findViewById(android.R.id.title));
			tab1Text.setText(allNewOrders.size() + "\r\nneu");

			TextView tab2Text = ((TextView) myOrdersListTabHost.getTabWidget().getChildAt(1)
					.findViewById(android.R.id.title));
			tab2Text.setText(allInProgressOrders.size() + "\r\nin Arbeit");

			TextView tab3Text = ((TextView) myOrdersListTabHost.getTabWidget().getChildAt(2)
					.findViewById(android.R.id.title));
			tab3Text.setText(allFinishedOrders.size() + "\r\nfertig");

			if (!name2Filter.isEmpty()) {
				// The new tab is always empty under a filter, so it is hidden. Clicking the second
				// tab's view makes that tab current, and its label reads "offen" instead of "in
				// Arbeit".
				myOrdersListTabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE); // first
																							// tab
																							// irrelevant
				myOrdersListTabHost.getTabWidget().getChildTabViewAt(1).callOnClick();

				tab2Text.setText(allInProgressOrders.size() + "\r\noffen");
			}

			// Listen aktualisieren
			((OrderListAdapter) myOrdersListViewNew.getAdapter()).updateItems(allNewOrders);
			((OrderListAdapter) myOrdersListViewInProgress.getAdapter()).updateItems(allInProgressOrders);
			((OrderListAdapter) myOrdersListViewDone.getAdapter()).updateItems(allFinishedOrders);
			((OrderListAdapter) myOrdersListViewPrices.getAdapter()).updateItems(priceList);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * calculate all cash orders
	 * 
	 * @return total sum of cash orders
	 */
	private BigDecimal calculateCashsum() {
		BigDecimal cashsum = new BigDecimal("0");

		for (Order order : allOrders) {
			// Only orders with omkbar other than 0 add their omkhdbarprice to the cash sum.
			if (order.getOmkbar() != 0)
				cashsum = cashsum.add(order.getOmkhdbarprice());
		}

		return cashsum;
	}

	/**
	 * calculate turnover from orders
	 * 
	 * @return total sum for turnover
	 */
	private BigDecimal calculateTurnover() {
		BigDecimal turnover = new BigDecimal("0");
		for (Order order : allOrders) {

			// Turnover adds omksumkk for every loaded order, whatever its group.
			turnover = turnover.add(order.getOmksumkk());
		}

		return turnover;
	}

	/**
	 * list adapter for orders and sum sections
	 */
	private class OrderListAdapter extends ArrayAdapter<Item> {
		// group and selection data
		private List<Item> itemsForView;

		/**
		 * init adapter
		 * 
		 * @param itemsForView
		 */
		public OrderListAdapter(List<Item> itemsForView) {

			// The list passed to super is the same object kept in itemsForView, so updateItems can
			// refill it.
			super(getActivity(), R.layout.order_listview_item, itemsForView);
			this.itemsForView = itemsForView;
		}

		/**
		 * update group and selection data
		 * 
		 * @param orders
		 */
		public void updateItems(List<? extends Item> orders) {
			// itemsForView is the same list handed to the ArrayAdapter constructor. Clearing and
			// refilling it changes what the adapter shows without creating a new adapter. The
			// caller's list is copied in, not kept.
			itemsForView.clear();
			itemsForView.addAll(orders);
			notifyDataSetChanged();
		}

		/**
		 * method to provide dao item view
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Item eines Arrays holen
			Item i = this.itemsForView.get(position);

			// auslesen der einstellungen
			SharedPreferences mPrefs = getActivity().getSharedPreferences("mec_prefs", 0);

			// is section item
			if (i.isSection()) {
				Section section = (Section) i;
				View rowView = convertView;

				// Only types 4 and 5 are created by populateList, and both use the sum layout.
				if (section.getType() == 4 || section.getType() == 5) {
					// Umsatz/Barumsatz
					rowView = getActivityLayoutInflater().inflate(R.layout.myorder_listview_sections_sum, parent,
							false);

					// set colors for BW theme
					if (mPrefs.getBoolean("themeBW", false)) {
						((LinearLayout) rowView.findViewById(R.id.sectionHeader4))
								.setBackgroundResource(R.color.list_view_section_background_bw);
						((de.mibelix.mec.component.TextView) rowView.findViewById(R.id.textView))
								.setTextColor(Color.BLACK);
					}

				}

				TextView sectionHeaderText = null;

				sectionHeaderText = (TextView) rowView.findViewById(R.id.textView);

				// Amounts use German currency format with half-up rounding. For example, 1234.565
				// is shown as 1.234,57 €.
				NumberFormat numberFormatter = NumberFormat.getCurrencyInstance(new Locale("de", "DE"));

				numberFormatter.setRoundingMode(RoundingMode.HALF_UP);

				// Umsatzsumme
				if (section.getType() == 4) {
					if (mPrefs.getBoolean("showrgposkk_sum", false))
						sectionHeaderText.setText("Umsatz (netto): " + numberFormatter.format(calculateTurnover()));
					else
						rowView.setVisibility(View.GONE);
				}

				// Barsumme
				if (section.getType() == 5)
					sectionHeaderText.setText("Barsumme (brutto): " + numberFormatter.format(calculateCashsum()));

				// Schriftgroesse anpassen aus Settings
				if (mPrefs.getBoolean("fontsizeBig", false))
					((AppActivity) getActivity()).increaseTextsize(sectionHeaderText);

				return rowView;
			}

			// dao item
			Order order = (Order) i;

			// Order rows are always inflated fresh and convertView is not reused. The code below
			// only ever hides markers and time fields and never shows them again, so each row must
			// start from the layout defaults.
			View rowView = getActivityLayoutInflater().inflate(R.layout.order_listview_item, parent, false);

			// Fonts zum anpassen je nach Einstellung
			ArrayList<TextView> fontsToModify = new ArrayList<TextView>();
			rowView.findViewById(R.id.checkOpen).setVisibility(View.GONE);

			// Objekte fuer Abholadresse holen
			TextView txtPuName = (TextView) rowView.findViewById(R.id.txtPuName);
			txtPuName.setText(order.getOovpuname1());

			TextView txtPuAddress = (TextView) rowView.findViewById(R.id.txtPuAddress);
			txtPuAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());

			TextView txtPuZipCity = (TextView) rowView.findViewById(R.id.txtPuZipCity);
			txtPuZipCity.setText(order.getOovpuplz() + " " + order.getOovpuort());

			fontsToModify.add(txtPuName);
			fontsToModify.add(txtPuAddress);
			fontsToModify.add(txtPuZipCity);

			// Objekte fuer Zustelladresse holen
			TextView txtDlAddress = (TextView) rowView.findViewById(R.id.txtDlAddress);
			txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());

			TextView txtDlName = (TextView) rowView.findViewById(R.id.txtDlName);
			txtDlName.setText(order.getOovdlname1());

			TextView txtDlZipCity = (TextView) rowView.findViewById(R.id.txtDlZipCity);
			txtDlZipCity.setText(order.getOovdlplz() + " " + order.getOovdlort());

			fontsToModify.add(txtDlName);
			fontsToModify.add(txtDlAddress);
			fontsToModify.add(txtDlZipCity);

			// liste fuer die farbigen aufkleber
			ArrayList<TextView> markerLabels = new ArrayList<TextView>();

			// marker fuer barauftrag
			TextView markerBar = (TextView) rowView.findViewById(R.id.markerBar);
			if (!order.getOovbar())
				markerBar.setVisibility(View.GONE);
			markerLabels.add(markerBar);

			// marker fuer wichtige zusatzinfos
			MecDbHelper db = MecDbHelper.getInstance(mActivity);
			TextView markerHasVK = (TextView) rowView.findViewById(R.id.markerImportantInfo);
			// The info marker stays visible if any of these holds: the order has a visible VK
			// position in the database, rkinfo is non-empty, or mmkurier is non-empty. This runs a
			// database query for every row drawn.
			if (!db.orderHasVisiblePosVK(order.getOovorder()) && (order.getOovrkinfo() == null || order.getOovrkinfo().isEmpty())
					&& (order.getOovmmkurier() == null || order.getOovmmkurier().isEmpty()))
				markerHasVK.setVisibility(View.GONE);
			markerLabels.add(markerHasVK);

			// Wenn der Auftrag Nachnahme hat
			TextView markerNachnahme = (TextView) rowView.findViewById(R.id.markerCod);
			// The COD marker is hidden only when both the goods and the transport amounts are 0.
			if (order.getOovnachnware() == 0 && order.getOovnachntrans() == 0)
				markerNachnahme.setVisibility(View.GONE);
			markerLabels.add(markerNachnahme);

			// Wenn der Auftrag nicht bestaetigte Notices enthaelt
			TextView markerNotice = (TextView) rowView.findViewById(R.id.markerNotice);
			// Open notices use the normal marker and join markerLabels, so the BW theme and big
			// font restyle them with the other markers. Acknowledged notices stay out of that list
			// and get their BW background and font size here instead.
			if (!order.hasNotices())
				markerNotice.setVisibility(View.GONE);
			else {
				if (order.hasOpenNotices()) {
					markerNotice.setBackgroundResource(R.drawable.list_view_marker);
					markerLabels.add(markerNotice);
				} else {
					if (mPrefs.getBoolean("themeBW", false))
						markerNotice.setBackgroundResource(R.drawable.list_view_marker_black);
					if (mPrefs.getBoolean("fontsizeBig", false))
						((AppActivity) getActivity()).increaseTextsize(markerNotice);
				}
			}

			// Wenn der Auftrag weitere Zustelladressen enthaelt
			TextView markerAdrCount = (TextView) rowView.findViewById(R.id.markerAdrCount);
			if (!order.hasDeliverys())
				markerAdrCount.setVisibility(View.GONE);
			else {
				// Shows the delivery list size plus one. For example, two entries show "3".
				markerAdrCount.setText(Integer.valueOf((order.getDeliverys().size() + 1)).toString());
			}
			markerLabels.add(markerAdrCount);

			// Traeger, OOVNR und setzen
			TextView txtCarrier = (TextView) rowView.findViewById(R.id.txtCarrier);

			TextView txtOrderId = (TextView) rowView.findViewById(R.id.txtOrderId);

			TextView txtHeaderDivider = (TextView) rowView.findViewById(R.id.txtHeaderDivider);

			TextView txtOrderIdType = (TextView) rowView.findViewById(R.id.txtOrderIdType);

			txtCarrier.setText(CarrierHelper.getNameById(order.getOovcarrier(), mActivity.getApplicationContext()));

			// wenn eine externe(s) auftragsnummer/barcode vorhanden ist nutze diese nummer
			if (order.getOovpodextern() == null || order.getOovpodextern().length() == 0) {
				txtOrderIdType.setText("A:");
				txtOrderId.setText(order.getOovorder());
			} else {
				txtOrderIdType.setText("S:");
				txtOrderId.setText(order.getOovpodextern());
			}

			fontsToModify.add(txtCarrier);
			fontsToModify.add(txtOrderId);
			fontsToModify.add(txtHeaderDivider);
			fontsToModify.add(txtOrderIdType);

			// Abholsymbol an der Zustelladresse zeigen, wenn die erste Lieferung Typ 3 hat
			ArrayList<Delivery> dlAdrs = order.getDeliverys();
			// Only the first delivery's type2 is checked, and the list must be non-empty before
			// index 0 is read.
			if (order.getDeliverys().size() > 0 && dlAdrs.get(0).getType2() == 3)
				rowView.findViewById(R.id.dlAddressIconPu).setVisibility(View.VISIBLE);

			// Abschnitte ausblenden je nach auftragsart
			if (order.getOovbotepic() == 3) {
				// eigentlich nur pickup order => pu und trennung ausblenden
				rowView.findViewById(R.id.puAddressWrapper).setVisibility(View.GONE);
				rowView.findViewById(R.id.adrDivider).setVisibility(View.GONE);
			}

			else if (order.getOovbotedel() == 3) {
				// eigentlich nur delivery order => del und trennung ausblenden
				rowView.findViewById(R.id.dlAddressWrapper).setVisibility(View.GONE);
				rowView.findViewById(R.id.adrDivider).setVisibility(View.GONE);
			}

			// Zeitfenster fuer den Punkt setzen
			TextView txtPuTimeFrom = (TextView) rowView.findViewById(R.id.txtPuTimeFrom);
			TextView txtPuTimeTo = (TextView) rowView.findViewById(R.id.txtPuTimeTo);
			TextView txtPuTimeHyphen = (TextView) rowView.findViewById(R.id.txtPuTimeHyphen);

			TextView txtDlTimeFrom = (TextView) rowView.findViewById(R.id.txtDlTimeFrom);
			TextView txtDlTimeTo = (TextView) rowView.findViewById(R.id.txtDlTimeTo);
			TextView txtDlTimeHyphen = (TextView) rowView.findViewById(R.id.txtDlTimeHyphen);

			DateTime puDateTimeFrom = new DateTime(order.getOovputimev());
			DateTime puDateTimeTo = new DateTime(order.getOovputimeb());

			String puFromString = puDateTimeFrom.toString("HH:mm");
			String puToString = puDateTimeTo.toString("HH:mm");

			txtPuTimeFrom.setText(puFromString);
			txtPuTimeTo.setText(puToString);

			fontsToModify.add(txtPuTimeFrom);
			fontsToModify.add(txtPuTimeTo);
			fontsToModify.add(txtPuTimeHyphen);

			// Noch Fuehrende Nullen?
			if (puFromString.equals("00:00"))
				txtPuTimeFrom.setVisibility(View.INVISIBLE);

			if (puToString.equals("00:00"))
				txtPuTimeTo.setVisibility(View.INVISIBLE);

			if (puFromString.equals("00:00") && puToString.equals("00:00"))
				txtPuTimeHyphen.setVisibility(View.INVISIBLE);

			// Zeitfenster fuer den Punkt setzen
			DateTime dlDateTimeFrom = new DateTime(order.getOovdltimev());
			DateTime dlDateTimeTo = new DateTime(order.getOovdltimeb());

			String dlFromString = dlDateTimeFrom.toString("HH:mm");
			String dlToString = dlDateTimeTo.toString("HH:mm");

			txtDlTimeFrom.setText(dlFromString);
			txtDlTimeTo.setText(dlToString);

			fontsToModify.add(txtDlTimeFrom);
			fontsToModify.add(txtDlTimeTo);
			fontsToModify.add(txtDlTimeHyphen);

			// Noch fuehrende Nullen?
			if (dlFromString.equals("00:00"))
				txtDlTimeFrom.setVisibility(View.INVISIBLE);

			if (dlToString.equals("00:00"))
				txtDlTimeTo.setVisibility(View.INVISIBLE);

			if (dlFromString.equals("00:00") && dlToString.equals("00:00"))
				txtDlTimeHyphen.setVisibility(View.INVISIBLE);

			// invert colors for BW theme
			if (mPrefs.getBoolean("themeBW", false)) {
				// set header background
				RelativeLayout layoutBody = (RelativeLayout) rowView.findViewById(R.id.item_head);
				layoutBody.setBackgroundResource(R.color.list_view_header_background_bw);

				// set right arrow
				ImageView rightArrow = (ImageView) rowView.findViewById(R.id.iconBodyRightArrow);
				rightArrow.setImageResource(R.drawable.pfeil_bw);

				// set text colors
				Iterator<TextView> i_f = fontsToModify.iterator();
				while (i_f.hasNext()) {
					TextView tv = i_f.next();
					tv.setTextColor(Color.BLACK);
				}

				// iterate marker colors
				Iterator<TextView> i_m = markerLabels.iterator();
				while (i_m.hasNext()) {
					TextView tv = i_m.next();
					tv.setTextColor(Color.BLACK);
					tv.setBackgroundResource(R.drawable.list_view_marker_bw);
				}

			}

			// Schriftgroesse anpassen aus Settings
			if (mPrefs.getBoolean("fontsizeBig", false)) {
				// iterate fonts
				Iterator<TextView> i_f = fontsToModify.iterator();
				while (i_f.hasNext()) {
					TextView tv = i_f.next();
					((AppActivity) getActivity()).increaseTextsize(tv);
				}

				// iterate marker colors
				Iterator<TextView> i_m = markerLabels.iterator();
				while (i_m.hasNext()) {
					TextView tv = i_m.next();
					((AppActivity) getActivity()).increaseTextsize(tv);
				}
			}

			return rowView;
		}

	};

	/**
	 * tab change listener
	 */
	TabHost.OnTabChangeListener onTabChange = new TabHost.OnTabChangeListener() {

		/**
		 * method is called when a tab changes
		 * 
		 * @param tabId
		 */
		public void onTabChanged(String tabId) {
			// Font Settings for TabHost
			TabWidget widget = myOrdersListTabHost.getTabWidget();

			// currentTab still holds the previous tab index at this point. The old title turns
			// black before the index moves to the new tab, which then turns white.
			TextView tv = (TextView) widget.getChildAt(currentTab).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.black));

			currentTab = myOrdersListTabHost.getCurrentTab();

			tv = (TextView) widget.getChildAt(currentTab).findViewById(android.R.id.title);
			tv.setTextColor(getResources().getColor(R.color.white));

		}
	};

	/**
	 * listener for date change click on arrows
	 */
	View.OnClickListener dateChangeClick = new View.OnClickListener() {

		/**
		 * method is called when user clicks one of the arrows
		 * 
		 * @param v
		 */
		@Override
		public void onClick(View v) {
			// check which changer has been pressed
			switch (v.getId()) {
			// Back moves one day earlier and next one day later. Any other id leaves the date
			// unchanged but still reloads the list.
			case R.id.dateBackButton:
				curDate = curDate.minusDays(1);
				break;
			case R.id.dateNextButton:
				curDate = curDate.plusDays(1);
			}

			printDateSlider(); // update date slider
			populateList(mActivity.getApplicationContext()); // populate list
		}

	};

	/**
	 * select date button click listener
	 */
	View.OnClickListener dateSelectNow = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Resets to the current moment, which also turns the today button back to its today
			// colour on reload.
			curDate = new DateTime();

			printDateSlider(); // update date slider
			populateList(getActivity().getApplicationContext()); // populate list
		}
	};

	/**
	 * touch coordinates for swipe detection
	 */
	float x1, x2;
	float y1, y2;

	/**
	 * on touch listener
	 */
	View.OnTouchListener onTouchEvent = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only down and up are handled. Item clicks are switched off on down so that a swipe
			// does not open an order, and switched back on at up. Returning false lets the list
			// keep its normal scrolling.
			int action = event.getAction();

			switch (action) {
			// user press down
			case MotionEvent.ACTION_DOWN:
				// deactivate listener on list view to prevent onItemClick method from calling
				myOrdersListViewNew.setOnItemClickListener(null);
				myOrdersListViewInProgress.setOnItemClickListener(null);
				myOrdersListViewDone.setOnItemClickListener(null);

				x1 = event.getX();
				y1 = event.getY();
				break;

			// user press up
			case MotionEvent.ACTION_UP:
				x2 = event.getX();
				y2 = event.getY();

				// This is the down x minus the up x, in pixels. For example, down at 100 and up at
				// 400 gives -300, which counts as a right swipe and moves back one day. Moving 200
				// pixels or less changes nothing.
				float dx = x1 - x2;

				// has user swiped to right?
				if (dx < -200) {
					curDate = curDate.minusDays(1);
					printDateSlider();
					populateList(mActivity.getApplicationContext()); // Liste aktualisieren
				}

				// has user swiped to left?
				if (dx > 200) {
					curDate = curDate.plusDays(1);
					printDateSlider();
					populateList(mActivity.getApplicationContext()); // Liste aktualisieren
				}

				// activate listener on list view to react on onItemClick
				myOrdersListViewNew.setOnItemClickListener(onListClick);
				myOrdersListViewInProgress.setOnItemClickListener(onListClick);
				myOrdersListViewDone.setOnItemClickListener(onListClick);

				break;
			}

			return false;
		}
	};

	/**
	 * on list element click listener
	 */
	AdapterView.OnItemClickListener onListClick = new AdapterView.OnItemClickListener() {
		/**
		 * method is called when user clicks on list element
		 * 
		 * @param selectedItem
		 * @param v
		 * @param position
		 * @param selectedItemId
		 */
		public void onItemClick(AdapterView<?> selectedItem, View v, int position, long selectedItemId) {
			// Auftrag auslesen
			Item i = (Item) selectedItem.getItemAtPosition(position);

			// Clicks on sum rows are ignored. Only orders open a detail view.
			if (!i.isSection()) {
				Order selectedOrder = (Order) selectedItem.getItemAtPosition(position);

				// parameter objekt
				Bundle parameters = new Bundle();
				// The detail view receives the order uuid, mode 5 and the current name2 filter as
				// address_scan_data.
				parameters.putString("uuid", selectedOrder.getUuid());
				Log.d("mecorder:", "" + selectedOrder.getUuid());
				parameters.putInt("mode", 5);
				parameters.putString("address_scan_data", name2Filter);

				// DetailFragment erstellen
				DetailFragment newMdtFragment = new DetailFragment();
				newMdtFragment.setArguments(parameters);

				// Naviagition
				mActivity.pushFragments(newMdtFragment, true, true);
			}
		}
	};

	/**
	 * callback for receive sync status
	 */
	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {

		/**
		 * on sync complete => update view
		 * 
		 * @param context
		 * @param intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// This reloads with the fragment's current date and filter, not with anything from the
			// intent.
			populateList(context);
		}
	};

	/**
	 * pull to refresh listener
	 */
	PullToRefreshListView.OnRefreshListener onRefresh = new PullToRefreshListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			Bundle settingsBundle = new Bundle();
			// Asks for an expedited manual sync on the order provider authority.
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			settingsBundle.putBoolean(AccountGeneral.MANUAL_SYNC, true);
			ContentResolver.requestSync(null, "de.mibelix.mec.provider.order", settingsBundle);
		}
	};

	/**
	 * this method fix the margin of the date slider
	 * 
	 * @param r
	 *            the resource
	 * @param txtDateSelect
	 *            the text view return by findViewByID() for current date slider
	 * @param btnHeute
	 *            the button 'Heute'
	 */
	public static void fixMargins(Resources r, TextView txtDateSelect, TextView btnHeute) {

		// get window size
		DisplayMetrics metrics = r.getDisplayMetrics();
		// This reads the static activity field, which is set only in onCreateView. This method
		// must not run before a ListFragment view has been created.
		Display screen = activity.getWindowManager().getDefaultDisplay();

		Point sizePoint = new Point();
		screen.getSize(sizePoint);

		// calculate to device specific dp
		float leftMargin = 75 + (metrics.densityDpi / 160f * 110);

		if (sizePoint.x >= 1440) {
			leftMargin += 50; // add additional margin
		}

		setMargins(txtDateSelect, (int) leftMargin, 0, 0, 0); // apply margin

		// calculate to device specific dp
		leftMargin = 70 + (metrics.densityDpi / 160f * 105);

		if (sizePoint.x >= 1440) {
			leftMargin += 40; // add additional margin
		}

		setMargins(btnHeute, (int) leftMargin, 0, 0, 0); // apply margin

	}

	/**
	 * set margin for view
	 * 
	 * @param v
	 *            view
	 * @param l
	 *            left
	 * @param t
	 *            top
	 * @param r
	 *            right
	 * @param b
	 *            bottom
	 */
	protected static void setMargins(View v, int l, int t, int r, int b) {

		// Margins are applied only when the view's layout params support them. Otherwise the call
		// does nothing.
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			p.setMargins(l, t, r, b);
			v.requestLayout();

		}

	}

}
