/*
 * Builds the delivery-status screen for the one order named by the "uuid" argument, and turns the
 * user's choice into a History record plus an updated Order in the local database. onCreateView
 * loads the order, fills the address and time fields, decides which status radio buttons are
 * visible from the order, stored product checks and the "status_config" preference, and wires the
 * tab, radio and button listeners. The two tabs hold a delivered and a not-delivered status group,
 * and two flags remember for each tab whether its chosen status asks for a name and signature. The
 * signature and photos are held on the activity, and two broadcast receivers refresh their
 * previews when those change. saveHandler validates the input, writes history and order, derives
 * the order's final state, broadcasts a reload and a sync, then leaves the screen.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.TabHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;

public class setDlStatus extends BaseFragment {

	/**
	 * Loaded in onCreateView and left null when the uuid matches no order; onResume uses that null
	 * to skip its work. saveHandler replaces it with a fresh copy re-read by order number after
	 * saving.
	 */
	protected Order order;
	/**
	 * Taken from the "address_scan_data" argument, defaulting to "". When it is not empty, status
	 * 105 is revealed and preselected, and a save with 105 stores this text as the history's
	 * podext.
	 */
	String addressScanData;

	/**
	 * The tags are also the visible tab labels through setIndicator, and onTabChanged compares the
	 * incoming tabId against them.
	 */
	private static final String TAB_1_TAG = "ausgeliefert";
	private static final String TAB_2_TAG = "nicht ausgeliefert";
	TabHost tabhost;

	/**
	 * radioGroupStatus belongs to tab 0 and radioGroupStatus2 to tab 1; saveHandler reads only the
	 * group of the current tab.
	 */
	RadioGroup radioGroupStatus, radioGroupStatus2;
	EditText txtName, txtIdent, txtTime, txtDate;
	Spinner selectIdentType;
	Button btnGetPhoto, btnGetSignature;
	ImageView signaturePreview;
	RecyclerView photosRecyclerView;
	TableRow rowIdentType, rowIdentText;

	/**
	 * True when the last choice in the delivered group asks for a recipient name and signature.
	 * lastStatusName2 holds the same for the not-delivered group, where only status 40 sets it.
	 */
	private boolean lastStatusName = true;
	private boolean lastStatusName2 = false;

	/**
	 * Set from orderHasDlIdentPosVK. When true, tab 0 shows the ident rows and saving there needs
	 * at least five ident characters.
	 */
	private boolean identCheck = false;

	SharedPreferences settings;
	/**
	 * Drives timeUpdateRunnable on the main looper. It stays null when no order was found, because
	 * it is created only after that check.
	 */
	private Handler timeUpdateHandler;

	/**
	 * Shared by the date and time picker listeners. Each one changes only its own fields, so a
	 * picked date keeps an earlier picked time and the other way round.
	 */
	final Calendar calendar = Calendar.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_dl_status, container, false);
		final MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
		settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		String uuid = getArguments().getString("uuid");

		// If the uuid matches no order, the bare layout comes back with no listeners, receivers or
		// handler set up.
		order = dbHelper.getOrderByUuid(uuid);
		// Collects every text view that should grow under "fontsizeBig" or turn black under
		// "themeBW". Optional views such as the ident and cash-on-delivery fields are added only
		// when they stay visible.
		ArrayList<TextView> textsForFontsizeChange = new ArrayList<TextView>();


		if (order == null) {
			return view;
		}

		addressScanData = getArguments().getString("address_scan_data", "");

		TextView dashOrderNr = view.findViewById(R.id.dashOrderNr);
		TextView dashOrderDate = view.findViewById(R.id.dashOrderDate);
		TextView dashOrderTime = view.findViewById(R.id.dashOrderTime);

		dashOrderNr.setText(order.getOovorder());
		// Joda patterns format the pickup date and the pickup window, which reads for example
		// "08:00 bis 12:00".
		dashOrderDate.setText(order.getOovpudate().toString("dd.MM.YYYY"));
		dashOrderTime.setText(order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm"));

		TextView txtPicName = view.findViewById(R.id.txtPicName);
		TextView txtPicAddress = view.findViewById(R.id.txtPicAddress);
		TextView txtPicZip = view.findViewById(R.id.txtPicZip);
		TextView txtDlName = view.findViewById(R.id.txtDlName);
		TextView txtDlAddress = view.findViewById(R.id.txtDlAddress);
		TextView txtDlZip = view.findViewById(R.id.txtDlZip);

		textsForFontsizeChange.add(txtPicName);
		textsForFontsizeChange.add(txtPicAddress);
		textsForFontsizeChange.add(txtPicZip);
		textsForFontsizeChange.add(txtDlName);
		textsForFontsizeChange.add(txtDlAddress);
		textsForFontsizeChange.add(txtDlZip);

		signaturePreview = view.findViewById(R.id.signaturePreview);
		// Registered here and removed in onDestroy; the broadcast makes the signature preview
		// reload through updateSignaturePrview.
		getActivity().registerReceiver(signatureUpdated, new IntentFilter(OrderService.STATUS_SIGNATURE_UPDATED));

		photosRecyclerView = view.findViewById(R.id.photosRecyclerView);
		// The photo thumbnails scroll horizontally, with a divider between items.
		LinearLayoutManager  layoutManager = new LinearLayoutManager(mActivity);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		photosRecyclerView.setLayoutManager(layoutManager);

		PhotosRecyclerViewAdatper photosAdapter = new PhotosRecyclerViewAdatper(mActivity);
		photosRecyclerView.setAdapter(photosAdapter);
		photosRecyclerView.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.HORIZONTAL));

		getActivity().registerReceiver(photosListUpdated, new IntentFilter(OrderService.STATUS_PHOTOS_LIST_UPDATED));
		// Runs only after setAdapter, because updatePhotoPreviewList calls
		// getAdapter().notifyDataSetChanged() and would fail on a null adapter.
		updatePhotoPreviewList();

		rowIdentType = (TableRow) view.findViewById(R.id.rowIdentType);
		rowIdentText = (TableRow) view.findViewById(R.id.rowIdentText);

		txtPicName.setText(order.getOovpuname1());
		txtPicAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
		txtPicZip.setText(order.getOovpuplz() + " " + order.getOovpuort());

		txtDlName.setText(order.getOovdlname1());
		txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
		txtDlZip.setText(order.getOovdlplz() + " " + order.getOovdlort());

		btnGetPhoto = view.findViewById(R.id.btnGetPhoto);
		btnGetSignature = view.findViewById(R.id.btnGetSignature);
		Button saveBtn = (Button) view.findViewById(R.id.btnSaveStatus);
		Button cancelBtn = (Button) view.findViewById(R.id.btnCancelStatus);

		btnGetSignature.setOnClickListener(signatureHandler);
		saveBtn.setOnClickListener(saveHandler);
		cancelBtn.setOnClickListener(cancelHandler);

		btnGetPhoto.setOnClickListener(photoHandler);

		TextView txtTyp = view.findViewById(R.id.txtTyp);
		TextView lblStatus = view.findViewById(R.id.lblStatus);
		final TextView lblTime = view.findViewById(R.id.lblTime);
		TextView lblDate = view.findViewById(R.id.lblDate);
		final TextView lblName = view.findViewById(R.id.lblName);

		textsForFontsizeChange.add(txtTyp);
		textsForFontsizeChange.add(lblStatus);
		textsForFontsizeChange.add(lblTime);
		textsForFontsizeChange.add(lblDate);
		textsForFontsizeChange.add(lblName);

		radioGroupStatus = (RadioGroup) view.findViewById(R.id.radioGroupStatus);
		radioGroupStatus2 = (RadioGroup) view.findViewById(R.id.radioGroupStatus2);
		txtName = (EditText) view.findViewById(R.id.txtName);
		txtTime = (EditText) view.findViewById(R.id.txtTime);
		txtDate = (EditText) view.findViewById(R.id.txtDate);
		// The fields start at the current time and date. saveHandler later builds the status time
		// from these strings, and the ticker keeps refreshing them when editing is off.
		txtTime.setText(DateTime.now().toString("HH:mm"));
		txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

		textsForFontsizeChange.add(txtName);
		textsForFontsizeChange.add(txtTime);
		textsForFontsizeChange.add(txtDate);

		tabhost = (TabHost) view.findViewById(R.id.tab_host);
		// A TabHost found by id needs setup() before any tab is added.
		tabhost.setup();

		TabHost.TabSpec tab1 = tabhost.newTabSpec(TAB_1_TAG);
		tab1.setContent(R.id.tab_one_container);
		tab1.setIndicator(TAB_1_TAG);

		tabhost.addTab(tab1);

		TabHost.TabSpec tab2 = tabhost.newTabSpec(TAB_2_TAG);
		tab2.setContent(R.id.tab_two_container);
		tab2.setIndicator(TAB_2_TAG);

		RadioButton status30 = (RadioButton) view.findViewById(R.id.status30);
		RadioButton status80 = (RadioButton) view.findViewById(R.id.status80);
		RadioButton status81 = (RadioButton) view.findViewById(R.id.status81);
		RadioButton status83 = (RadioButton) view.findViewById(R.id.status83);
		RadioButton status85 = (RadioButton) view.findViewById(R.id.status85);
		RadioButton status94 = (RadioButton) view.findViewById(R.id.status94);

		// When getOovbotedel() is 3, status 30 is the only one left of 30, 80, 81 and 83, and it
		// is preselected; for any other value 30 is hidden.
		if(order.getOovbotedel() == 3) {
			status80.setVisibility(View.GONE);
			status81.setVisibility(View.GONE);
			status83.setVisibility(View.GONE);

			status30.setChecked(true);
		}
		else {
			status30.setVisibility(View.GONE);
		}

		txtIdent = (EditText) view.findViewById(R.id.txtIdent);
		selectIdentType = (Spinner) view.findViewById(R.id.selectIdentType);
		// Whether this order needs an identity check is read once here. The tab listener and
		// saveHandler both rely on it.
		identCheck = dbHelper.orderHasDlIdentPosVK(order.getOovorder());

		if (identCheck) {
			textsForFontsizeChange.add(txtIdent);
			textsForFontsizeChange.add((TextView) view.findViewById(R.id.lblIdentText));
			textsForFontsizeChange.add((TextView) view.findViewById(R.id.lblIdentType));

			// The spinner order matters: saveHandler maps positions 0, 1 and 2 to "P", "R" and "F"
			// in extra1.
			String[] IdentTypes = new String[] {"Personalausweis", "Reisepass", "Führerschein"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, IdentTypes);
			selectIdentType.setAdapter(adapter);

			// For ident orders, 83 and 81 stay only when the order has products "2030" and "2031".
			// Without an ident check these two are not filtered by product.
			if (!dbHelper.orderHasVkProduct(order.getOovorder(), "2030")) {
				status83.setVisibility(View.GONE);
			}

			if (!dbHelper.orderHasVkProduct(order.getOovorder(), "2031")) {
				status81.setVisibility(View.GONE);
			}
		}
		else {
			rowIdentType.setVisibility(View.GONE);
			rowIdentText.setVisibility(View.GONE);
		}

		// A semicolon-separated list of status codes, for example "85;94", which shows both 85 and
		// 94. An empty preference splits into one empty string, which matches neither code.
		String statusConfigStr = settings.getString("status_config", "");
		List<String> statusConfig = Arrays.asList(statusConfigStr.split(";"));

		// Abstellgenehmigung
		status85.setVisibility(View.GONE);
		// Status 85 appears when the order has product "2032" or the config lists 85, so either
		// source alone is enough.
		if (dbHelper.orderHasVkProduct(order.getOovorder(), "2032") || statusConfig.contains("85")) {
			status85.setVisibility(View.VISIBLE);
		}

		//Teillieferung
		status94.setVisibility(View.GONE);
		if (statusConfig.contains("94")) {
			status94.setVisibility(View.VISIBLE);
		}


		RadioButton status93 = (RadioButton) view.findViewById(R.id.status93);
		TableRow rowCod = (TableRow) view.findViewById(R.id.rowCod);

		// Cash on delivery applies when either the goods amount or the transport amount is
		// positive. Status 93 is then preselected, and the field shows getCodSum followed by "
		// (V-Scheck)" when getOovnachnzart() is 2, otherwise " (Bar)".
		if (order.getOovnachnware() > 0 || order.getOovnachntrans() > 0) {
			status93.setChecked(true);

			EditText txtCod = (EditText) view.findViewById(R.id.txtCod);
			txtCod.setText(String.valueOf(order.getCodSum()) + (order.getOovnachnzart() == 2 ? " (V-Scheck)" : " (Bar)"));

			textsForFontsizeChange.add(txtCod);
		}
		else {
			status93.setVisibility(View.GONE);
			rowCod.setVisibility(View.GONE);
		}

		tabhost.addTab(tab2);

		// Switching tabs restores the label and the signature button from that tab's own flag. The
		// ident rows show only on tab 0, because ident data is validated and stored only there.
		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			public void onTabChanged(String tabId)
			{
				if(TAB_1_TAG.equals(tabId))
				{
					if (lastStatusName) {

						btnGetSignature.setVisibility(View.VISIBLE);
						txtName.setVisibility(View.VISIBLE);
						lblName.setText("Name:");
					}
					else {
						btnGetSignature.setVisibility(View.GONE);
						txtName.setVisibility(View.VISIBLE);

						// The label width is read before the text changes to "Info:" and set again
						// afterwards, so the label column keeps its size. The tab 1 "Name:" branch
						// does the same, but the tab 0 "Name:" branch does not.
						int width = lblName.getWidth();
						lblName.setText("Info:");
						lblName.setWidth(width);
					}

					lblName.setVisibility(View.VISIBLE);

					if (identCheck) {
						rowIdentType.setVisibility(View.VISIBLE);
						rowIdentText.setVisibility(View.VISIBLE);
					}
				}
				if(TAB_2_TAG.equals(tabId))
				{
					if (lastStatusName2) {

						btnGetSignature.setVisibility(View.VISIBLE);
						txtName.setVisibility(View.VISIBLE);

						int width = lblName.getWidth();
						lblName.setText("Name:");
						lblName.setWidth(width);
					}
					else {
						btnGetSignature.setVisibility(View.GONE);
						txtName.setVisibility(View.VISIBLE);

						int width = lblName.getWidth();
						lblName.setText("Info:");
						lblName.setWidth(width);
					}

					lblName.setVisibility(View.VISIBLE);

					if (identCheck) {
						rowIdentType.setVisibility(View.GONE);
						rowIdentText.setVisibility(View.GONE);
					}
				}
			}
		});

		// Both tab titles drop all-caps and bold and copy lblTime's size. getTextSize returns
		// pixels, and dividing by scaledDensity turns that into sp: 42 px at a density of 3.0
		// gives 14 sp.
		TextView tv = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
		tv.setAllCaps(false);
		tv.setTypeface(null, Typeface.NORMAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

		tv = (TextView) tabhost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
		tv.setAllCaps(false);
		tv.setTypeface(null, Typeface.NORMAL);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, lblTime.getTextSize() / getResources().getDisplayMetrics().scaledDensity);

		TabHelper.changeTabsSize(tabhost, settings.getBoolean("fontsizeBig", false), (AppActivity) getActivity());

		timeUpdateHandler = new Handler(mActivity.getMainLooper());

		// With 2, the date row and a date picker appear. With 1, there is no date picker. Both 1
		// and 2 add the time picker below. Any other value starts the ticker, which overwrites
		// date and time every second.
		int editStatusDate = settings.getInt("editstatusdate", 0);

		switch (editStatusDate) {
			case 1:
				break;

			case 2:
				view.findViewById(R.id.dateRow).setVisibility(View.VISIBLE);

				view.findViewById(R.id.btnDatePicker).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The date text is expected as day.month.year. DatePickerDialog months are
						// zero-based, so month 3 becomes index 2.
						// A hand-edited date that is not dd.MM.yyyy opens the picker on today.
						String[] currentDate = pickerDate(txtDate).split("\\.");

						new DatePickerDialog(mActivity, onDateSet,
							Integer.parseInt(currentDate[2]),
							Integer.parseInt(currentDate[1]) - 1,
							Integer.parseInt(currentDate[0])).show();

					}
				});
				break;

			default:
				// The first tick comes 10 ms after setup, and each run then schedules the next
				// one.
				timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
				break;
		}

		// the time can only be edited when the status date is editable
		if (editStatusDate == 1 || editStatusDate == 2) {
			ImageButton timePickerBtn = (ImageButton) view.findViewById(R.id.btnTimePicker);
			timePickerBtn.setVisibility(View.VISIBLE);

			timePickerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The time text splits at ":" into hour and minute, so "14:05" opens a 24-hour
					// picker at 14 and 5.
					String[] currentTime = txtTime.getText().toString().split(":");

					new TimePickerDialog(mActivity, onTimeSet,
							Integer.parseInt(currentTime[0]),
							Integer.parseInt(currentTime[1]),
							true).show();

				}
			});
		}


		radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Statuses 80, 81, 30, 93, 94 and 105 show "Name:" and the signature button; any
				// other choice in this group, such as 83 or 85, shows "Info:" with no signature.
				// Saving, though, requires a name only for 80, 81, 93 and 94.
				if (checkedId == R.id.status80 || checkedId == R.id.status81 || checkedId == R.id.status30 || checkedId == R.id.status93|| checkedId == R.id.status94|| checkedId == R.id.status105) {

					lastStatusName = true;

					btnGetSignature.setVisibility(View.VISIBLE);
					txtName.setVisibility(View.VISIBLE);
					lblName.setText("Name:");
					lblName.setVisibility(View.VISIBLE);
				}
				else {
					lastStatusName = false;

					btnGetSignature.setVisibility(View.GONE);
					txtName.setVisibility(View.VISIBLE);

					int width = lblName.getWidth();
					lblName.setText("Info:");
					lblName.setWidth(width);

					lblName.setVisibility(View.VISIBLE);
				}
			}
		});

		radioGroupStatus2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Only status 40 ("Zurück an Absender") asks for a name and signature in the
				// not-delivered group.
				if (checkedId == R.id.status40) {

					lastStatusName2 = true;

					btnGetSignature.setVisibility(View.VISIBLE);
					txtName.setVisibility(View.VISIBLE);
					lblName.setText("Name:");
					lblName.setVisibility(View.VISIBLE);
				}
				else {
					lastStatusName2 = false;

					btnGetSignature.setVisibility(View.GONE);
					txtName.setVisibility(View.VISIBLE);

					int width = lblName.getWidth();
					lblName.setText("Info:");
					lblName.setWidth(width);

					lblName.setVisibility(View.VISIBLE);
				}
			}
		});

		// This runs after the radio listener is set, so checking 105 fires that listener and sets
		// lastStatusName along with the matching label and signature button.
		if (!addressScanData.isEmpty()) {
			RadioButton status105 = (RadioButton) view.findViewById(R.id.status105);
			status105.setVisibility(View.VISIBLE);
			status105.setChecked(true);
		}

		// Every collected text view grows. The three dashboard header fields go through the
		// overload that takes an extra 3.
		if (settings.getBoolean("fontsizeBig", false)) {

			for (TextView tv1 : textsForFontsizeChange) {
				((AppActivity) getActivity()).increaseTextsize(tv1);
			}

			((AppActivity) getActivity()).increaseTextsize(dashOrderNr, 3);
			((AppActivity) getActivity()).increaseTextsize(dashOrderDate, 3);
			((AppActivity) getActivity()).increaseTextsize(dashOrderTime, 3);

		}

		// The black-and-white theme recolors the collected texts and swaps the backgrounds and
		// icons for their gray or bw variants.
		if (settings.getBoolean("themeBW", false)) {

			for (TextView tv1 : textsForFontsizeChange) {
				tv1.setTextColor(Color.BLACK);
			}

			FrameLayout topBar = (FrameLayout) view.findViewById(R.id.topBar);
			topBar.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);

			LinearLayout statusBar = (LinearLayout) view.findViewById(R.id.statusBar);
			statusBar.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_bw);

			btnGetSignature.setBackgroundResource(R.drawable.btn_gray);
			btnGetPhoto.setBackgroundResource(R.drawable.btn_gray);
			saveBtn.setBackgroundResource(R.drawable.btn_gray);
			cancelBtn.setBackgroundResource(R.drawable.btn_gray);

			ImageView imgTyp = (ImageView) view.findViewById(R.id.imgTyp);
			imgTyp.setImageResource(R.drawable.fahne_weiss_bw);

			ImageView myOrdersListViewDetLeft = (ImageView) view.findViewById(R.id.myOrdersListViewDetLeft);
			myOrdersListViewDetLeft.setImageResource(R.drawable.dashboard_icon_bw);
		}

		return view;
	}

	@Override
	public boolean onBackPressed() {

		// When a signature exists, a confirmation is shown and true is returned; otherwise false
		// is returned. "Ja" clears the signature and photos before going back, so a second pass
		// through this method finds an empty signature and does not open the dialog again.
		if (mActivity != null && !mActivity.getSignature().isEmpty()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");
			builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (mActivity != null) {
						mActivity.setSignature("");
						mActivity.clearPhotos();
						mActivity.onBackPressed();
					}
				}
			});
			builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			builder.show();

			return true;
		}

		return false;
	}

	/**
	 * Passes two summary lines to SignatureFragment. infoRow1 is name1 and name2 when each is
	 * non-empty, then street, house number, zip and town, for example "A, B, Street 5, 12345
	 * Town".
	 */
	View.OnClickListener signatureHandler = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			SignatureFragment signatureFragment = new SignatureFragment();
			Bundle signatureBundle = new Bundle();
			String infoRow1 = "";

			if (!order.getOovdlname1().isEmpty()) {
				infoRow1 += order.getOovdlname1() + ", ";
			}

			if (!order.getOovdlname2().isEmpty()) {
				infoRow1 += order.getOovdlname2() + ", ";
			}

			infoRow1 += order.getOovdlstrasse() + " " +
					order.getOovdlhaus() + ", " +
					order.getOovdlplz() + " " +
					order.getOovdlort();

			MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());
			ArrayList<Pks> pksScanned = dbHelper.getDlScannedPks(order.getOovorder(), order.getOovdluuid());


			String infoRow2 = "";
			// Scanned packages win over the order's own list. Two scanned packages weighing 1.5
			// and 2.0 give "Packstücke: 2 | Gesamtgewicht: 3,5 kg", because the decimal point is
			// replaced with a comma.
			if (pksScanned.size() > 0) {

				float gew = 0f;
				for (Pks pks1 : pksScanned) {
					gew += pks1.getGewicht();
				}

				infoRow2 = "Packstücke: " + pksScanned.size() + " | Gesamtgewicht: " +
						String.valueOf(gew).replace(".", ",") + " kg";
			}
			else {

				infoRow2 = "Packstücke: " + order.getPks().size() + " | Gesamtgewicht: " +
						String.valueOf(order.getGesGewicht()).replace(".", ",") + " kg";
			}

			signatureBundle.putString("infoRow1", infoRow1);
			signatureBundle.putString("infoRow2", infoRow2);
			signatureFragment.setArguments(signatureBundle);

			mActivity.pushFragments(signatureFragment, true, true);

		}

	};

	View.OnClickListener photoHandler = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// The activity holds at most 20 photos per status; at 20 the picker is not opened and
			// a dialog explains the limit.
			if (mActivity.getPhotos().size() < 20) {
				((AppActivity) getActivity()).selectImage(0);
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Maximum erreicht");
				builder.setMessage("Es können maximal 20 Fotos zu einem Status hinzugefügt werden.");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				builder.show();
			}
		}

	};

	View.OnClickListener cancelHandler = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Without a signature, only a confirmation is needed before going back. With a
			// signature, "Ja" also clears the signature and photos first, and only that branch
			// clears them.
			if (mActivity.getSignature().isEmpty()) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("Wirklich abbrechen?");
				builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.onBackPressed();
					}
				});
				builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();

			} else {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Unterschrift erfasst! Wirklich verlassen?");
				builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						mActivity.setSignature("");
						mActivity.clearPhotos();
						getActivity().onBackPressed();
					}
				});
				builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();
			}
		}

	};

	/**
	 * Checks run in this order: a status is chosen, a name for 80/81/93/94, and the ident text on
	 * tab 0; the date check follows. Each failure shows a toast at the top and returns before
	 * anything is written.
	 */
	View.OnClickListener saveHandler = new View.OnClickListener() {
		public void onClick(View v) {
			Toast toast;

			if (tabhost.getCurrentTab() == 0) {
				if (radioGroupStatus.getCheckedRadioButtonId() == -1) {
					toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					return;
				}

				if ((radioGroupStatus.getCheckedRadioButtonId() == R.id.status80 || radioGroupStatus.getCheckedRadioButtonId() == R.id.status81 || radioGroupStatus.getCheckedRadioButtonId() == R.id.status93 || radioGroupStatus.getCheckedRadioButtonId() == R.id.status94) &&
					txtName.getText().toString().trim().isEmpty())
				{
					toast = Toast.makeText(getActivity(), "Bitte Namen eingeben", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					return;
				}

				if (identCheck) {
					String ident = txtIdent.getText().toString().trim();

					if (ident.isEmpty()) {
						toast = Toast.makeText(getActivity(), "Bitte letzen 5 Stellen des ID-Dokuments eingeben", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						return;
					}

					// Longer ident input is accepted unchanged. Input such as "123" is refused
					// with a message reporting 3 of the last 5 characters.
					if (ident.length() < 5) {
						toast = Toast.makeText(getActivity(), "Es wurden nur " + ident.length() + " der letzten 5 Stellen des ID-Dokuments eingegeben, bitte verfollständigen Sie die Eingabe", Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						return;
					}
				}
			}
			else {
				if (radioGroupStatus2.getCheckedRadioButtonId() == -1) {
					toast = Toast.makeText(getActivity(), "Bitte Status auswählen", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
					return;
				}
			}

			// The date field may be edited by hand. Only dd.MM.yyyy gives a well-formed status
			// time, so other text is refused like a missing status.
			if (!dateAccepted(txtDate)) {
				return;
			}

			MecDbHelper dbHelper = MecDbHelper.getInstance(getActivity().getApplicationContext());

			// Every status row starts with type 2, rank 0, courier time "-1", the current
			// timestamp and empty coordinates. The coordinates are filled only when geo status
			// works.
			History history = new History();
			history.setOrder(order.getOovorder());
			history.setUuid(order.getOovdluuid());
			history.setType(2);
			history.setRank(0);
			history.setCurierTime("-1");
			history.setTstamp(new DateTime());
			history.setLongitude("");
			history.setLatitude("");

            // An unexpected spinner position leaves extra1 unset, while extra2 still receives the
            // trimmed ident text.
            if (identCheck && tabhost.getCurrentTab() == 0) {
				int ident_type = selectIdentType.getSelectedItemPosition();
				switch (ident_type) {
					case 0:
						history.setExtra1("P");
						break;

					case 1:
						history.setExtra1("R");
						break;

					case 2:
						history.setExtra1("F");
						break;
					default:
						break;
				}

				history.setExtra2(txtIdent.getText().toString().trim());
			}

			SharedPreferences settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
			GPSLocation location = new GPSLocation(getActivity().getApplicationContext());

			// If "geo_status" is on but no location can be obtained, both "geo_status" and
			// "geo_tracking" are switched off with a synchronous commit. Later saves then skip
			// location until the user enables it again.
			if (settings.getBoolean("geo_status", false) && location.canGetLocation()) {
				history.setLongitude(String.valueOf(location.getLongitude()));
				history.setLatitude(String.valueOf(location.getLatitude()));
			}
			else {
				if (settings.getBoolean("geo_status", false)) {
					SharedPreferences.Editor editor = settings.edit();

					editor.putBoolean("geo_status", false);
					editor.putBoolean("geo_tracking", false);
					editor.commit();
				}
			}

            // Each checked radio id maps to a code, a history text and the order's delivery
            // status. The ids are distinct, so at most one branch matches.
            if (tabhost.getCurrentTab() == 0) {
            	if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status93) {
            		history.setCode("93");
            		history.setText("ausgeliefert (Empfänger) Nachnahme kassiert");

            		order.setOovdlstatus(93);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status80) {
					history.setCode("80");
					history.setText("ausgeliefert (Empfänger)");

					order.setOovdlstatus(80);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status81) {
					history.setCode("81");
					history.setText("ausgeliefert (Nachbar)");

					order.setOovdlstatus(81);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status83) {
					history.setCode("83");
					history.setText("im Briefkasten");

					order.setOovdlstatus(83);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status85) {
					history.setCode("85");
					history.setText("ausgeliefert (sicher abgestellt)");

					order.setOovdlstatus(85);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status94) {
					history.setCode("94");
					history.setText("Teillieferung");

					order.setOovdlstatus(94);
				}
				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status30) {
					history.setCode("30");
					history.setText("ausgeliefert (im Depot)");

					order.setOovdlstatus(30);
				}

				if (radioGroupStatus.getCheckedRadioButtonId() == R.id.status105) {
					history.setCode("105");
					history.setText("Adresse erreicht");
					history.setPodext(addressScanData);

					order.setOovdlstatus(105);
				}

			}
			else if (tabhost.getCurrentTab() == 1) {
				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status86) {
					history.setCode("86");
					history.setText("nicht ausgeliefert (Adresse nicht gefunden)");

					order.setOovdlstatus(86);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status87) {
					history.setCode("87");
					history.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden)");

					order.setOovdlstatus(87);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status88) {
					history.setCode("88");
					history.setText("nicht ausgeliefert (Empfänger nicht da)");

					order.setOovdlstatus(88);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status89) {
					history.setCode("89");
					history.setText("nicht ausgeliefert (Annahme verweigert)");

					order.setOovdlstatus(89);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status90) {
					history.setCode("90");
					history.setText("nicht ausgeliefert (Zeit überschritten)");

					order.setOovdlstatus(90);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status91) {
					history.setCode("91");
					history.setText("nicht ausgeliefert (Firma geschlossen)");

					order.setOovdlstatus(91);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status84) {
					history.setCode("84");
					history.setText("Fehlanfahrt Zustellung");

					order.setOovdlstatus(84);
				}

				if (radioGroupStatus2.getCheckedRadioButtonId() == R.id.status40) {
					history.setCode("40");
					history.setText("Zurück an Absender");

					order.setOovdlstatus(40);
				}
			}

            // Turns the day.month.year date and the hh:mm time into year-month-day hh:mm:00. The
            // save checked above that the date has exactly three dot-separated parts.
            String[] bdate = txtDate.getText().toString().split("\\.");

			history.setBoteZeit(bdate[2] + "-" + bdate[1] + "-" + bdate[0] + " " + txtTime.getText().toString() + ":00");
			
			// The name field goes into both the order status name and the history delivery name,
			// even when its label reads "Info:".
			order.setOovdlstatusname(txtName.getText().toString());
			history.setDeliveryName(txtName.getText().toString());
			history.setSigning(mActivity.getSignature());
			history.setSync(1);
			// "avenuea" is written first; after the re-read below it can be replaced by
			// "deliveredc" or "failavenue".
			order.setMdtStatus("avenuea");
			order.setOovdlstatustime(txtTime.getText().toString());
			// The order's status datetime is the actual save moment, while the history's BoteZeit
			// uses the entered or picked date and time.
			order.setOovdlstatusdatetime(new DateTime());
			order.setSync(1);

			// With scanned packages, one history row is added per package. The same History object
			// is reused each time with only its podext changed, and each package's scan flags are
			// reset to 0. With no scans, exactly one row is added.
			ArrayList<Pks> pksScanned = dbHelper.getDlScannedPks(history.getOrder(), history.getUuid());
			if (pksScanned.size() > 0) {
				for (Pks pks : pksScanned) {
					history.setPodext(pks.getSubPodExt());
					history.setScanned(1);

					dbHelper.addHistory(history);

					pks.setDlScanStatus(0);
					pks.setScanSubPodExt(0);

					dbHelper.updatePks(pks);
				}
			}
			else {

				dbHelper.addHistory(history);
			}

			// The order is stored before the photos are saved and before it is re-read by order
			// number, so allDelivered and allDeliveriesFailed run on the stored state.
			dbHelper.updateOnlyOrder(order);
			mActivity.savePhotos(order.getOovorder(), history.getUuid());

			order = dbHelper.getOrderByOrder(order.getOovorder());

			if (order.allDelivered()) {
				order.setMdtStatus("deliveredc");
				dbHelper.updateOnlyOrder(order);
			}
			else if (order.allDeliveriesFailed()) {
				order.setMdtStatus("failavenue");
				dbHelper.updateOnlyOrder(order);
			}

			// Clearing the signature before the back navigation below means onBackPressed no
			// longer finds one to confirm.
			mActivity.setSignature("");

			// LIST_RELOAD is broadcast first, then SYNC_MANUAL, both from the application context.
			Intent intent = new Intent(OrderService.LIST_RELOAD);
			getActivity().getApplicationContext().sendBroadcast(intent);

			intent = new Intent(OrderService.SYNC_MANUAL);
			getActivity().getApplicationContext().sendBroadcast(intent);

			// The soft keyboard is hidden using the save button's window token before the screen
			// is left.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			getActivity().onBackPressed();

			// After a 105 status, back navigation alone is not enough and the whole fragment stack
			// is cleared.
			if (history.getCode().equals("105")) {
				mActivity.clearFragmentStack();
			}
		}
	};

	/**
	 * Refreshes both fields every 1000 ms. onPause and onDestroy remove it, and onResume posts it
	 * again only when "editstatusdate" is 0.
	 */
	private Runnable timeUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			txtTime.setText(DateTime.now().toString("HH:mm"));
			txtDate.setText(DateTime.now().toString("dd.MM.YYYY"));

			timeUpdateHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * DatePicker and Calendar both count months from zero, so monthOfYear goes in unchanged;
	 * picker month 2 is formatted as "03".
	 */
	DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			String dateString = sdf.format(calendar.getTime());

			txtDate.setText(dateString);
		}
	};

	/**
	 * Formats with the 24-hour HH:mm pattern, so hour 9, minute 5 becomes "09:05".
	 */
	TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String timeString = sdf.format(calendar.getTime());

			txtTime.setText(timeString);

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Without an order onCreateView set up no handler or views, so there is nothing to resume.
		if (order == null) {
			return;
		}

		settings = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);

		// Only value 0 restarts the ticker here, so times chosen in a picker are not overwritten
		// after a resume.
		if (settings.getInt("editstatusdate", 0) == 0) {
			timeUpdateHandler.postDelayed(timeUpdateRunnable, 10);
		}

		// The previews are reloaded because the photo or signature screens may have changed them
		// while this fragment was paused.
		updatePhotoPreviewList();
		updateSignaturePrview();
	}

	@Override
	public void onPause() {
		super.onPause();

		// timeUpdateHandler is null when no order was found, and this catch absorbs the resulting
		// exception.
		try {
			timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
		}
		catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Without an order the receivers were never registered, so unregisterReceiver throws and
		// the catch absorbs it.
		try {
			timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
			getActivity().unregisterReceiver(photosListUpdated);
			getActivity().unregisterReceiver(signatureUpdated);
		}
		catch (Exception ex) {
			// ignore
		}
	}

	private BroadcastReceiver photosListUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A RuntimeException while refreshing, for example after the view is gone, is printed
			// instead of crashing the receiver.
			try {
				updatePhotoPreviewList();
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	};

	public void updatePhotoPreviewList() {
		// The strip is shown and refreshed when the activity holds photos, and hidden when it
		// holds none.
		if (mActivity.getPhotos().size() > 0) {
			photosRecyclerView.setVisibility(View.VISIBLE);
			photosRecyclerView.getAdapter().notifyDataSetChanged();
		}
		else {
			photosRecyclerView.setVisibility(View.GONE);
		}
	}

	private BroadcastReceiver signatureUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				updateSignaturePrview();
			}
			catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * The activity stores the signature as a Base64-encoded image. An empty string hides the
	 * preview; otherwise the bytes are decoded into a bitmap and shown.
	 */
	public void updateSignaturePrview() {

		String signature = mActivity.getSignature();

		if (signature.isEmpty()) {
			signaturePreview.setVisibility(View.GONE);
		}
		else {

			byte[] imageBytes = Base64.decode(signature, Base64.DEFAULT);
			Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			signaturePreview.setImageBitmap(image);
			signaturePreview.setVisibility(View.VISIBLE);
		}
	}
}
