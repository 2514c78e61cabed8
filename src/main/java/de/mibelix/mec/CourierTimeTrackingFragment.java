/*
 * Shows a courier's account details, current status and today's status history, and lets the
 * courier record a new status. onCreateView binds the views, reads the account data and calls
 * populateList. populateList reads today's and the latest BoteStatus rows from MecDbHelper,
 * chooses which status buttons to show and rebuilds the list, then calcTodaysTimes sums the
 * minutes. A status button stores its code through BoteStatusHelper, broadcasts a manual-sync
 * intent and reloads the view one second later. statesForView and username are shared by these
 * steps, so populateList must run after username is set.
 */
package de.mibelix.mec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.TextView;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.BoteStatusHelper;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.BoteStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;

public class CourierTimeTrackingFragment extends BaseFragment {
	/**
	 * Replaced on every populateList call; the adapter and calcTodaysTimes both read this field,
	 * so they always see the same day's list.
	 */
	ArrayList<BoteStatus> statesForView = new ArrayList<>();
	/**
	 * Set only when an account exists; populateList passes it to both database queries.
	 */
	String username;
	RelativeLayout lastStateWrapper;
	LinearLayout todayStatesWrapper;
	RelativeLayout todayStatesHeader;
	TextView todayCalcWorktimeText;
	TextView todayCalcBreakText;
	TextView lastStateTxt;
	TextView todayStatesText;
	ListView statusList;
	TextView openStatusSpanBtn;
	private ProgressBar spinner;
	Button btnWorkStart;
	Button btnWorkEnd;
	Button btnBreakStart;
	Button btnBreakEnd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_bote_status, container, false);
		SharedPreferences mecPref = getActivity().getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
		TextView kurierNrText = (TextView) view.findViewById(R.id.myKurierNr);
		TextView kurierFirmaText = (TextView) view.findViewById(R.id.myKurierFirma);
		lastStateWrapper = (RelativeLayout) view.findViewById(R.id.lastStateWrapper);
		todayStatesWrapper = (LinearLayout) view.findViewById(R.id.todayStatesWrapper);
		// Today's list starts hidden and only appears through toggleStatusSpan.
		todayStatesWrapper.setVisibility(View.GONE);
		todayStatesHeader = (RelativeLayout) view.findViewById(R.id.todayStatesHeader);
		todayCalcWorktimeText = (TextView) view.findViewById(R.id.todayCalcWorktimeText);
		todayCalcBreakText = (TextView) view.findViewById(R.id.todayCalcBreakText);
		lastStateTxt = (TextView) view.findViewById(R.id.lastStateTxt);
		todayStatesText = (TextView) view.findViewById(R.id.todayStatesText);
		statusList = (ListView) view.findViewById(R.id.statusList);
		openStatusSpanBtn = (TextView) view.findViewById(R.id.openStatusSpanBtn);
		spinner = (ProgressBar) view.findViewById(R.id.progressBar1);
		btnWorkStart = (Button) view.findViewById(R.id.btnStatus76);
		btnWorkEnd = (Button) view.findViewById(R.id.btnStatus78);
		btnBreakStart = (Button) view.findViewById(R.id.btnStatus80);
		btnBreakEnd = (Button) view.findViewById(R.id.btnStatus82);
		
		btnWorkStart.setOnClickListener(setStatusListener);
		btnWorkEnd.setOnClickListener(setStatusListener);
		btnBreakStart.setOnClickListener(setStatusListener);
		btnBreakEnd.setOnClickListener(setStatusListener);
		
		ArrayList<TextView> textElements = new ArrayList<TextView>();
		textElements.add(kurierNrText);
		textElements.add(kurierFirmaText);
		textElements.add(lastStateTxt);
		textElements.add(todayStatesText);
		textElements.add(todayCalcWorktimeText);
		textElements.add(todayCalcBreakText);
		textElements.add((TextView) view.findViewById(R.id.todayCalcHeadline));
		textElements.add((TextView) view.findViewById(R.id.todayCalcWorktimeLabel));
		textElements.add((TextView) view.findViewById(R.id.todayCalcBreakLabel));
		textElements.add((TextView) view.findViewById(R.id.lastStateLabel));
		textElements.add((TextView) view.findViewById(R.id.todayStatesLabel));
		
		ArrayList<Button> btnElements = new ArrayList<Button>();
		btnElements.add(btnWorkStart);
		btnElements.add(btnWorkEnd);
		btnElements.add(btnBreakStart);
		btnElements.add(btnBreakEnd);

		// Without an account the view is returned early: nothing is loaded, the buttons keep their
		// layout visibility, and the theme and font-size preferences are not applied.
		Account account = AccountsHelper.getAccount(mActivity);
		if(account == null) {
			return view;
		}
		AccountManager am = AccountManager.get(mActivity);
		
		kurierFirmaText.setText(am.getUserData(account, "mandantName"));
		kurierNrText.setText(am.getUserData(account, "name"));
		username = am.getUserData(account, "username");
		
		// Loaded before theming; themed buttons keep the visibility populateList gave them, and
		// list rows read the preferences themselves in getView.
		populateList();
		
		// The black-and-white theme sets dark backgrounds, white text and gray buttons with black
		// text.
		if (mecPref.getBoolean("themeBW", false)) {
			LinearLayout bg = (LinearLayout) view.findViewById(R.id.boteInfo);
			bg.setBackgroundResource(R.color.dashboard_top_background_bw);
			lastStateWrapper.setBackgroundResource(R.color.dashboard_top_background_bw);
			todayStatesHeader.setBackgroundResource(R.color.dashboard_top_background_bw);
			todayStatesWrapper.setBackgroundResource(R.color.dashboard_top_background_bw);
			((TextView) view.findViewById(R.id.closeStatusSpanBtn)).setBackgroundResource(R.drawable.btn_rounded_white);
			((TextView) view.findViewById(R.id.openStatusSpanBtn)).setBackgroundResource(R.drawable.btn_rounded_white);
			for (Button btn : btnElements) {
				btn.setBackgroundResource(R.drawable.btn_gray);
			}
			int color = getResources().getColor(R.color.white);
			for (TextView tv : textElements) {
				tv.setTextColor(color);
			}

			int btnColor = getResources().getColor(R.color.black);
			for (Button btn : btnElements) {
				btn.setTextColor(btnColor);
			}
		}
		// The large-font preference runs after theming and changes only text size, not the colors
		// set above.
		if (mecPref.getBoolean("fontsizeBig", false)) {
			for (TextView tv : textElements) {
				mActivity.increaseTextsize(tv);
			}
			for (Button btn : btnElements) {
				mActivity.increaseTextsize(btn, new int[0]);
			}
		}
		return view;
	}

	/**
	 * Shared by the four status buttons; the button's view id selects the status code to store.
	 */
	private View.OnClickListener setStatusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All buttons are hidden first, so no second status can be tapped before the reload
			// decides which buttons fit the new state.
			hideStatusButtons();
			BoteStatusHelper bsh = new BoteStatusHelper(mActivity.getApplicationContext());
			switch(v.getId()) {
				case R.id.btnStatus76:
					bsh.setBoteStatus(76);
					break;
				case R.id.btnStatus78:
					bsh.setBoteStatus(78);
					break;
				case R.id.btnStatus80:
					bsh.setBoteStatus(80);
					break;
				case R.id.btnStatus82:
					bsh.setBoteStatus(82);
					break;
				// For any other view id nothing is stored or broadcast and no reload is scheduled.
				default:
					return;
			}
			// The broadcast goes out right after the status is stored; its receiver is not part of
			// this fragment.
			Intent syncIntent = new Intent("mec_service_sync_manual_status");
			getActivity().getApplicationContext().sendBroadcast(syncIntent);
			
			spinner.setVisibility(View.VISIBLE);
			// The Handler is created on the thread handling the click, so the runnable runs there
			// too; the reload waits a fixed 1000 ms rather than for the sync itself.
			final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		      @Override
		      public void run() {
		      	  spinner.setVisibility(View.GONE);
		    	  populateList();
		      }
		    }, 1000);
		}
	};

	/**
	 * Attached only when today has more than one state: tapping the last-state row swaps it for
	 * today's list, and tapping the list header swaps back.
	 */
	private View.OnClickListener toggleStatusSpan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.lastStateWrapper:
					lastStateWrapper.setVisibility(View.GONE);
					todayStatesWrapper.setVisibility(View.VISIBLE);
					break;
				case R.id.todayStatesHeader:
					lastStateWrapper.setVisibility(View.VISIBLE);
					todayStatesWrapper.setVisibility(View.GONE);
					break;
			}
		}
		
	};
	
	private void show() {
		
	}

	/**
	 * Reads today's states and the latest state for username, shows only the buttons that can
	 * follow the latest state, sets up the expandable list and recalculates today's totals.
	 */
	private void populateList () {
		MecDbHelper dbh = MecDbHelper.getInstance(mActivity);
		statesForView = dbh.getBoteStatusForToday(username);
		BoteStatus lastState = dbh.getLastBoteStatus(username);
		
		// After hiding all buttons, only those valid for the last code are shown: after 76 the 78
		// and 80 buttons, after 80 only 82, after 82 again 78 and 80, after 78 only 76. Any other
		// code shows no button.
		hideStatusButtons();
		if (lastState != null) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			Date dt = new Date(lastState.getTime());
			lastStateTxt.setText(lastState.getText()+" ("+fmt.format(dt)+")");
			switch (lastState.getCode()) {
				case "78" : btnWorkStart.setVisibility(View.VISIBLE); break;
				case "76" : btnWorkEnd.setVisibility(View.VISIBLE); btnBreakStart.setVisibility(View.VISIBLE); break;
				case "80" : btnBreakEnd.setVisibility(View.VISIBLE); break;
				case "82" : btnWorkEnd.setVisibility(View.VISIBLE); btnBreakStart.setVisibility(View.VISIBLE); break;
			}
		} else {
			// With no stored state at all, only the 76 button is offered.
			btnWorkStart.setVisibility(View.VISIBLE);
		}

		// With zero or one state today there is nothing extra to expand, so the list is collapsed
		// and the toggle listeners are removed, which also closes a list left open earlier.
		if (statesForView.size() > 1) {
			openStatusSpanBtn.setVisibility(View.VISIBLE);
			lastStateWrapper.setOnClickListener(toggleStatusSpan);
			todayStatesHeader.setOnClickListener(toggleStatusSpan);
			SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
			Date dt = new Date();
			todayStatesText.setText(fmt.format(dt));
		} else {
			openStatusSpanBtn.setVisibility(View.INVISIBLE);
			todayStatesWrapper.setVisibility(View.GONE);
			lastStateWrapper.setVisibility(View.VISIBLE);
			lastStateWrapper.setOnClickListener(null);
			todayStatesHeader.setOnClickListener(null);
		}

		// A new adapter is built on each call because statesForView now refers to a new list.
		StatesAdapter statesAdapter = new StatesAdapter();
		statusList.setAdapter(statesAdapter);
		calcTodaysTimes();
	}

	// Sums work and break minutes of today; times are taken as minutes of the day
	private void calcTodaysTimes () {
		// A start value of 0 marks a span that is not open; each closing code adds its span and
		// resets the start to 0.
		long tsWorkStart = 0;
		long tsBreakStart = 0;
		long tsWorkEnd;
		long tsBreakEnd;
		long totalWorkTime = 0;
		long totalBreakTime = 0;
		DateTime dt;
		// Example: 76 at 08:00 (480), 80 at 12:00 (720), 82 at 12:30 (750), 78 at 17:00 (1020)
		// gives 540 work minutes and 30 break minutes.
		for (BoteStatus stats : statesForView) {
			dt = new DateTime(stats.getTime());
			// Minute of the day in the device's default time zone, for example 12:30 becomes 750.
			long currTs = dt.getHourOfDay() * 60 + dt.getMinuteOfHour();
			switch(stats.getCode()) {
				case "76":
					tsWorkStart = currTs;
					break;
				case "78":
					tsWorkEnd = currTs;
					totalWorkTime += tsWorkEnd - tsWorkStart;
					tsWorkStart = 0;
					break;
				case "80":
					tsBreakStart = currTs;
					break;
				case "82":
					tsBreakEnd = currTs;
					totalBreakTime += tsBreakEnd - tsBreakStart;
					tsBreakStart = 0;
					break;
			}
		}
		// A span that is still open counts up to the current minute of the day.
		if (tsWorkStart > 0) {
			dt = new DateTime();
			long currTs = dt.getHourOfDay() * 60 + dt.getMinuteOfHour();
			totalWorkTime += currTs - tsWorkStart;
		}
		if (tsBreakStart > 0) {
			dt = new DateTime();
			long currTs = dt.getHourOfDay() * 60 + dt.getMinuteOfHour();
			totalBreakTime += currTs - tsBreakStart;
		}
		// Break time lies inside the work span, so it is subtracted; the example above shows 510
		// minutes of work.
		totalWorkTime = totalWorkTime - totalBreakTime;
		long workHour = totalWorkTime / 60;
		long workMin = totalWorkTime % 60;

		// Shown as two-digit hours and minutes, so 510 minutes becomes "08:30".
		todayCalcWorktimeText.setText(String.format("%02d", workHour)+":"+String.format("%02d", workMin));

		long breakHour = totalBreakTime / 60;
		long breakMin = totalBreakTime % 60;
		todayCalcBreakText.setText(String.format("%02d", breakHour)+":"+String.format("%02d", breakMin));
	}

	/**
	 * GONE rather than INVISIBLE, so hidden buttons take no space in the layout.
	 */
	private void hideStatusButtons () {
		btnWorkStart.setVisibility(View.GONE);
		btnWorkEnd.setVisibility(View.GONE);
		btnBreakStart.setVisibility(View.GONE);
		btnBreakEnd.setVisibility(View.GONE);
	}

	/**
	 * Renders each state as its time of day (HH:mm:ss) and text, applying the same theme and
	 * font-size preferences as the fragment.
	 */
	private class StatesAdapter extends ArrayAdapter<BoteStatus> {
		public StatesAdapter() {
			super(mActivity, R.layout.bote_status_listitem, statesForView);
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			// Reads from the fragment's field, which is the same list passed to super.
			BoteStatus state = statesForView.get(position);
			LayoutInflater li = getActivityLayoutInflater();
			// A new row is inflated on every call; convertView is not reused.
			View row = li.inflate(R.layout.bote_status_listitem, parent, false);
			TextView timeTxt = (TextView) row.findViewById(R.id.stateTime);
			TextView dividerTxt = (TextView) row.findViewById(R.id.stateDivider);
			TextView stateTxt = (TextView) row.findViewById(R.id.stateText);
			
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
			Date dt = new Date(state.getTime());
			timeTxt.setText(fmt.format(dt));
			stateTxt.setText(state.getText());
			
			ArrayList<TextView> textElements = new ArrayList<TextView>();
			textElements.add(timeTxt);
			textElements.add(dividerTxt);
			textElements.add(stateTxt);
			// Preferences are read again for each row, so rows follow the current settings
			// whenever the list is redrawn.
			SharedPreferences mecPref = getActivity().getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
			if (mecPref.getBoolean("themeBW", false)) {
				int color = getResources().getColor(R.color.white);
				for (TextView tv : textElements) {
					tv.setTextColor(color);
				}
			}
			if (mecPref.getBoolean("fontsizeBig", false)) {
				for (TextView tv : textElements) {
					mActivity.increaseTextsize(tv);
				}
			}
			
			return row;
		}
	}

}
