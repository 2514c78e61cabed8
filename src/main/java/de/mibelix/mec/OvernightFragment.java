/*
 * Builds the overnight home screen, which shows the courier's name and company from the device
 * account, three scan buttons and three buttons for the pickup, delivery and order lists. Each
 * scan button opens ScanFragment with a LOAD, UNLOAD or SEARCH type. populateOrderCounts reads
 * today's records from MecDbHelper and writes their counts into the list button labels. It runs
 * when the view is created, on each resume, and on each OrderService.SYNC_FINISHED broadcast that
 * arrives between onResume and onPause. Text size and a black-and-white theme come from the
 * "mec_prefs" preferences.
 */
package de.mibelix.mec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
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
import android.widget.ScrollView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.TextView;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.Order;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class OvernightFragment extends BaseFragment {

	/**
	 * Set in onCreateView to the application context; onResume reuses it for the account lookup,
	 * so onResume depends on onCreateView having run first.
	 */
	Context context;

	/**
	 * These three are fields rather than locals because populateOrderCounts rewrites their labels
	 * outside onCreateView, both on resume and after each sync.
	 */
	Button btnOpenDelivery, btnOpenPickup, btnOpenOrdersList;

	/**
	 * Registered in onResume and unregistered in onPause, so counts refresh from sync broadcasts
	 * only while the fragment is resumed.
	 */
	private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			populateOrderCounts();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_overnight,
				container, false);

		context = getActivity().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences("mec_prefs",
				Context.MODE_PRIVATE);

		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		final ArrayList<TextView> textviews = new ArrayList<TextView>();
		final ArrayList<Button> buttons = new ArrayList<Button>();

		TextView myKurierNr = (TextView) rootView.findViewById(R.id.myKurierNr);
		TextView myKurierFirma = (TextView) rootView
				.findViewById(R.id.myKurierFirma);

		textviews.add(myKurierNr);
		textviews.add(myKurierFirma);

		Button btnOpenLoadingScan = (Button) rootView
				.findViewById(R.id.btnOpenLoadingScan);
		Button btnOpenUnloadingScan = (Button) rootView
				.findViewById(R.id.btnOpenUnloadingScan);
		Button btnOpenSearchScan = (Button) rootView
				.findViewById(R.id.btnOpenSearchScan);
		btnOpenPickup = (Button) rootView.findViewById(R.id.btnOpenPickup);
		btnOpenDelivery = (Button) rootView.findViewById(R.id.btnOpenDelivery);
		btnOpenOrdersList = (Button) rootView
				.findViewById(R.id.btnOpenOrdersList);

		// Must come after the three button fields are assigned above, because populateOrderCounts
		// sets their text and would throw a NullPointerException on an unassigned field.
		populateOrderCounts();

		buttons.add(btnOpenLoadingScan);
		buttons.add(btnOpenUnloadingScan);
		buttons.add(btnOpenSearchScan);
		buttons.add(btnOpenPickup);
		buttons.add(btnOpenDelivery);
		buttons.add(btnOpenOrdersList);

		/*
		 * SET LISTENERS
		 */

		btnOpenLoadingScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanFragment scanFragment = new ScanFragment();

				Bundle args = new Bundle();
				// The three scan buttons differ only in the ScanType stored under the "scanType"
				// key before the fragment is pushed.
				args.putSerializable("scanType", ScanType.LOAD);
				scanFragment.setArguments(args);

				mActivity.pushFragments(scanFragment, true, true);
			}
		});

		btnOpenUnloadingScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanFragment scanFragment = new ScanFragment();

				Bundle args = new Bundle();
				args.putSerializable("scanType", ScanType.UNLOAD);
				scanFragment.setArguments(args);

				mActivity.pushFragments(scanFragment, true, true);
			}
		});

		btnOpenSearchScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ScanFragment scanFragment = new ScanFragment();

				Bundle args = new Bundle();
				args.putSerializable("scanType", ScanType.SEARCH);
				scanFragment.setArguments(args);

				mActivity.pushFragments(scanFragment, true, true);
			}
		});

		btnOpenPickup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OpenPickupFragment openPickupFragment = new OpenPickupFragment();

				mActivity.pushFragments(openPickupFragment, true, true);
			}
		});

		btnOpenDelivery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OpenDeliveryFragment openDeliveryFragment = new OpenDeliveryFragment();

				mActivity.pushFragments(openDeliveryFragment, true, true);
			}
		});

		btnOpenOrdersList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListFragment listFragment = new ListFragment();

				mActivity.pushFragments(listFragment, true, true);
			}
		});

		/*
		 * SET LARGE FONT SIZE
		 */
		if (prefs.getBoolean("fontsizeBig", false) == true) {
			// Only views collected in the two lists are enlarged: the two labels and the six
			// buttons.
			for (TextView t : textviews) {
				((AppActivity) getActivity()).increaseTextsize(t);
			}

			for (Button b : buttons) {
				((AppActivity) getActivity()).increaseTextsize(b);
			}
		}

		/*
		 * SET COLOR THEME
		 */
		if (prefs.getBoolean("themeBW", false) == true) {
			ScrollView scrollView = (ScrollView) rootView
					.findViewById(R.id.scrollView);
			scrollView.setBackgroundResource(R.color.my_mec_background_bw);
			myKurierNr.setTextColor(getResources().getColor(
					R.color.my_mec_kurier_color_bw));

			for (TextView t : textviews) {
				t.setTextColor(Color.BLACK);
			}

			for (Button b : buttons) {
				b.setBackgroundResource(R.drawable.btn_gray);
			}
		}

		// getAccount may return null when no account is set up; the labels then keep whatever text
		// the layout gives them.
		Account account = AccountsHelper.getAccount(context);
		if (account != null) {
			AccountManager am = AccountManager.get(context);
			myKurierFirma.setText(am.getUserData(account, "mandantName"));
			myKurierNr.setText(am.getUserData(account, "name"));
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		populateOrderCounts();

		// The receiver is registered after the count refresh, so a sync that finishes before
		// registration is still shown by the call just above.
		getActivity().registerReceiver(syncFinishedReceiver,
				new IntentFilter(OrderService.SYNC_FINISHED));

		// These lookups go through the activity instead of rootView; re-reading the account here
		// shows changes to the user data made while the fragment was paused.
		TextView myKurierNr = (TextView) mActivity.findViewById(R.id.myKurierNr);
		TextView myKurierFirma = (TextView) mActivity
				.findViewById(R.id.myKurierFirma);

		Account account = AccountsHelper.getAccount(context);
		if (account != null) {
			AccountManager am = AccountManager.get(context);
			myKurierFirma.setText(am.getUserData(account, "mandantName"));
			myKurierNr.setText(am.getUserData(account, "name"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; catching it keeps onPause from crashing in that case.
			getActivity().unregisterReceiver(syncFinishedReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	// -- Private
	// ----------------------------------------------------------------------------------

	private void populateOrderCounts() {
		MecDbHelper db = MecDbHelper.getInstance(getActivity()
				.getApplicationContext());
		// The current moment in the default time zone; each query below gets it as the day to
		// filter by.
		DateTime today = new DateTime();

		List<Delivery> openPickups = db
				.getAllOpenPickups(today);
		List<Delivery> openDeliveries = db
				.getAllOpenDeliveries(today);
		List<Order> newOrders = db
				.getAllNewOrdersByDate(today);
		List<Order> inProgressOrders = db
				.getAllInProgressOrdersByDate(today);
		List<Order> finishedOrders = db
				.getAllFinishedOrdersByDate(today);

		// Labels take the form "label (n)", for example three open pickups give "label (3)".
		btnOpenPickup.setText(mActivity.getString(R.string.btn_pickups) + " ("
				+ openPickups.size() + ")");
		btnOpenDelivery.setText(mActivity.getString(R.string.btn_deliveries)
				+ " (" + openDeliveries.size() + ")");
		// Shows new, in-progress and finished counts, then their sum; with 2 new, 3 in progress
		// and 5 finished the label becomes "label (2|3|5) (10)".
		btnOpenOrdersList.setText(mActivity.getString(R.string.btn_orders)
				+ " (" + newOrders.size() + "|" + inProgressOrders.size() + "|"
				+ finishedOrders.size() + ") ("
				+ (newOrders.size() + inProgressOrders.size() + finishedOrders
						.size()) + ")");
	}

}
