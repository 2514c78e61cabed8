/*
 * Builds the courier's home screen. It inflates the layout, shows the account's company and
 * courier number, and wires buttons that push other fragments through mActivity.pushFragments.
 * Flags in the "mec_prefs" preferences decide which optional buttons appear, plus the font size,
 * the black-and-white theme and the overnight layout. Two handlers do real work: logout clears the
 * remembered credentials and hands off to LogoutHelper, and the set handler posts a postal code or
 * a stop district to the server's "/sync/zip" endpoint. onCreateView must run before any click,
 * because it assigns myTxtPlz, selectStopDistrictsDialog, context and username, which the handlers
 * read.
 */
package de.mibelix.mec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import de.mibelix.mec.auth.ParseComServer;
import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.TextView;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.LogoutHelper;
import de.mibelix.mec.models.StopDistrict;
import de.mibelix.mec.sync.MecServerAccessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MyFragment extends BaseFragment {

	/**
	 * Postal code input read by plzSetHandler when stop-district mode is off; it is hidden when
	 * "show_stop_districts" is set and cleared after each successful send.
	 */
	EditText myTxtPlz;
	/**
	 * Application context assigned in onCreateView; it is used for preferences and for the
	 * AccountManager lookup.
	 */
	Context context;
	/**
	 * Set from the account's "username" user data near the end of onCreateView, and only when an
	 * account exists; otherwise it stays null when plzSetHandler sends it.
	 */
	String username;
	private EditText myTxtOldPass;
	private EditText myTxtNewPass;
	private EditText myTxtNewPass2;
    /**
     * Autocomplete field that replaces myTxtPlz when "show_stop_districts" is set; in that mode
     * its trimmed text is the value plzSetHandler sends as "zip".
     */
    private AutoCompleteTextView selectStopDistrictsDialog;

    /**
     * Shows a progress dialog, clears the remember-me flag and the stored name and password, then
     * passes the still-open dialog to LogoutHelper.logout along with mActivity.
     */
    View.OnClickListener logoutHandler = new View.OnClickListener() {
		public void onClick(View v) {

			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setMessage("Sie werden abgemeldet...");
			progress.setIndeterminate(false);
			progress.setMax(1);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Not cancelable, so the back key cannot dismiss the dialog while logout runs.
			progress.setCancelable(false);

			progress.show();

			// Mode 0 is Context.MODE_PRIVATE, the same file and mode that the other handlers and
			// onCreateView use.
			SharedPreferences prefs = getSharedPreferences("mec_prefs", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("rememberMe", false);
	        editor.putString("rememberName", null);
	        editor.putString("rememberPw", null);
	        // commit writes synchronously, so the cleared credentials are stored before logout
	        // begins.
	        editor.commit();
	        
			LogoutHelper logoutHelper = new LogoutHelper(mActivity);
			logoutHelper.logout(progress);
		}
	};
	
	/**
	 * Pushes the debug fragment with the same two true flags that every other navigation button in
	 * this class passes.
	 */
	View.OnClickListener openDebugHandler = new View.OnClickListener() {
		public void onClick(View v) {
			OpenDebugFragment openDebugFragment = new OpenDebugFragment();
			mActivity.pushFragments(openDebugFragment, true, true);
		}
	};
	
	/**
	 * Validates the entered code, then builds, sends and reads the HTTP request within this click,
	 * before the handler returns.
	 */
	View.OnClickListener plzSetHandler = new View.OnClickListener() {
        @Override
		public void onClick(View v) {
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
			String plzText = myTxtPlz.getText().toString();
			
			// Stop-district mode needs exactly 5 characters after trimming: "12345" passes and
			// "1234" shows the toast. Otherwise the untrimmed postal code must be 3 to 5
			// characters: "123" passes, while "12" and "123456" are rejected. Neither branch
			// checks for digits.
			if (prefs.getBoolean("show_stop_districts", false)) {
				plzText = selectStopDistrictsDialog.getText().toString().trim();
				 if(plzText.length() != 5){
		               Toast.makeText(getActivity().getApplicationContext(), "Bitte Haltebezirk eingeben (5 stellig)", Toast.LENGTH_LONG).show();
		               return;
		         }
			} else {
				if(plzText.length() < 3 || plzText.length() > 5){
		               Toast.makeText(getActivity().getApplicationContext(), "Bitte PLZ eingeben (3-5 stellig)", Toast.LENGTH_LONG).show();
		               return;
		        }
			}
			
			// Focus and keyboard are cleared only after validation passes, so a rejected entry
			// stays editable.
			mActivity.clearFocusAndKeyboard();
			
			HttpClient httpClient = new DefaultHttpClient();
			// The apiDevServer flag picks which base URL MecServerAccessor returns, and
			// "/sync/zip" is appended to it.
			String requestUrl = MecServerAccessor.getBaseServerUrl(prefs.getBoolean("apiDevServer", false)) + "/sync/zip";
            HttpPost post = new HttpPost(requestUrl);
            GPSLocation locator = new GPSLocation(getActivity().getApplicationContext());
            // Each header from ParseComServer.getAppParseComHeaders is copied onto the request.
            for (Header h : ParseComServer.getAppParseComHeaders()) {
                post.addHeader(h);
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("username", username));
            nameValuePairs.add(new BasicNameValuePair("zip", plzText));
            // The mode field is always sent as the fixed value "1".
            nameValuePairs.add(new BasicNameValuePair("mode", "1"));
            
            // Coordinates go out only when the "geo_status" preference is on and the locator
            // reports it can get a location. Otherwise both fields are sent as empty strings, so
            // longitude and latitude are present in every request.
            if(prefs.getBoolean("geo_status", false) && locator.canGetLocation()){
            	nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(locator.getLongitude())));
                nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(locator.getLatitude())));
            }else{
            	nameValuePairs.add(new BasicNameValuePair("longitude", ""));
                nameValuePairs.add(new BasicNameValuePair("latitude", ""));
            }
            
            try {
				// The form body is URL-encoded as UTF-8, so non-ASCII characters in the username
				// are encoded correctly.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse response = httpClient.execute(post);
				HttpEntity entityResponse = response.getEntity();
				// The whole body is read before the status check, so a failing response still
				// supplies the JSON whose "error" field becomes the exception message below.
				String strResponse = EntityUtils.toString(entityResponse);
				// Any status but 200 goes to the catch with the error of the server's error body.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					throw new Exception(new Gson().fromJson(strResponse, ParseComServer.ParseComError.class).error);
				
				JsonParser parser = new JsonParser();				
				// The parse result is not kept. A body that is not valid JSON throws here and goes
				// to the catch, so the success toast appears only for a parseable 200 response.
				parser.parse(strResponse);
				
				// The success toast is pinned to the top of the screen with zero offsets.
				Toast msg = Toast.makeText(getActivity().getApplicationContext(),
						"Freimeldung gespeichert", Toast.LENGTH_LONG);
				msg.setGravity(Gravity.TOP, 0, 0);
				msg.show();
				
				// Only myTxtPlz is cleared; in stop-district mode the autocomplete keeps the
				// district just sent.
				myTxtPlz.setText("");
			} catch (Exception e) {
			   // Network failures, non-200 responses and unparseable bodies all end here as a
			   // short toast showing the exception message. Validation failures return earlier
			   // with their own long toasts.
			   Toast.makeText(getActivity().getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			   return;
			}
		}
	};
	
	/**
	 * Inflates fragment_my, stores the application context and reads "mec_prefs". It then binds
	 * the fixed and optional buttons, fills in the account data, and applies font size, theme and
	 * overnight settings, returning early if no account is found.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_my, container, false);
	    this.context = getActivity().getApplicationContext();
	    SharedPreferences sharedPrefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
			
	    ActionBar actionBar = getActivity().getActionBar();
	    // Standard navigation mode removes any tab or list navigation that another screen may have
	    // left on the shared action bar.
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    
	    // These lists collect the views that the "fontsizeBig" step enlarges. Optional buttons are
	    // added only when their flag is on, so hidden features keep their normal text size.
	    ArrayList<android.widget.TextView> textViews = new ArrayList<android.widget.TextView>();
	    ArrayList<android.widget.Button> buttons = new ArrayList<android.widget.Button>();
	    
	    TextView myKurierNr = (TextView)rootView.findViewById(R.id.myKurierNr);
		TextView myKurierFirma = (TextView)rootView.findViewById(R.id.myKurierFirma);
		textViews.add(myKurierNr);
		textViews.add(myKurierFirma);
		
		myTxtPlz = (EditText)rootView.findViewById(R.id.myTxtPlz);
		
		myTxtOldPass = (EditText)rootView.findViewById(R.id.txtPassword);
		myTxtNewPass = (EditText)rootView.findViewById(R.id.txtPassword2);
		myTxtNewPass2 = (EditText)rootView.findViewById(R.id.txtPassword3);
		
		// The component Button type must extend android.widget.Button, since these buttons are
		// added to a list of android.widget.Button.
		Button buttonPlzSetzen = (Button)rootView.findViewById(R.id.myBtnSetzen);
		Button buttonLogout = (Button)rootView.findViewById(R.id.btnLogout);
		Button buttonOpenDebug = (Button) rootView.findViewById(R.id.btnOpenDebug);

		Button buttonOpenLoadingScan = (Button) rootView.findViewById(R.id.btnOpenLoadingScan);
		Button buttonOpenUnloadingScan = (Button) rootView.findViewById(R.id.btnOpenUnloadingScan);
		Button buttonOpenSearchScan = (Button) rootView.findViewById(R.id.btnOpenSearchScan);
		Button buttonOpenPickup = (Button) rootView.findViewById(R.id.btnOpenPickup);
		Button buttonOpenDelivery = (Button) rootView.findViewById(R.id.btnOpenDelivery);
		Button buttonOpenImprint = (Button) rootView.findViewById(R.id.btnOpenImprint);
        Button buttonOpenSettings = (Button) rootView.findViewById(R.id.btnOpenSettings);
        Button buttonOpenAddressScan = (Button) rootView.findViewById(R.id.btnOpenAddressScan);

        selectStopDistrictsDialog = (AutoCompleteTextView) rootView.findViewById(R.id.selectStopDistrictDialog);

		// The address scan, order transfer, simple transfer, self-dispo and time tracking buttons
		// are left out here; each is added only inside its own flag check.
		buttons.add(buttonPlzSetzen);
		buttons.add(buttonLogout);
		buttons.add(buttonOpenDebug);
		buttons.add(buttonOpenLoadingScan);
		buttons.add(buttonOpenUnloadingScan);
		buttons.add(buttonOpenSearchScan);
		buttons.add(buttonOpenPickup);
		buttons.add(buttonOpenDelivery);
		buttons.add(buttonOpenImprint);
		buttons.add(buttonOpenSettings);
			
        // Every optional button is looked up whether or not it is shown. Its wrapper is made
        // visible and its listener attached only when "showordertransfer" is true.
        Button buttonOpenOrderTransfer = (Button) rootView.findViewById(R.id.btnOpenOrderTransfer);
    
		if(sharedPrefs.getBoolean("showordertransfer", false)){
			LinearLayout orderTransferBtnWrapper = (LinearLayout) rootView.findViewById(R.id.orderTransferBtnWrapper);
			orderTransferBtnWrapper.setVisibility(View.VISIBLE);
			buttons.add(buttonOpenOrderTransfer);
			
			buttonOpenOrderTransfer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					OrderTransferFragment orderTransferFragment = new OrderTransferFragment();
					mActivity.pushFragments(orderTransferFragment, true, true);
				}
			});
		}

        Button buttonOpenSimpleOrderTransfer = (Button) rootView.findViewById(R.id.btnSimpleOpenOrderTransfer);

        // The simple transfer button opens a ScanFragment with ScanType.SIMPLE_TRANSFER under the
        // same "scanType" key that the other scan buttons use.
        if (sharedPrefs.getBoolean("simple_order_transfer", false)) {
            LinearLayout simpleOrderTransferBtnWrapper = (LinearLayout) rootView.findViewById(R.id.simpleOrderTransferBtnWrapper);
            simpleOrderTransferBtnWrapper.setVisibility(View.VISIBLE);
            buttons.add(buttonOpenSimpleOrderTransfer);

            buttonOpenSimpleOrderTransfer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScanFragment scanFragment = new ScanFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scanType", ScanType.SIMPLE_TRANSFER);
                    scanFragment.setArguments(bundle);
                    mActivity.pushFragments(scanFragment, true, true);
                }
            });
        }
		
		// The loading, unloading and search buttons always get listeners. They differ only in the
		// ScanType placed under "scanType" in the ScanFragment arguments.
		buttonOpenLoadingScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScanFragment openLoadingScanFragment = new ScanFragment();
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("scanType", ScanType.LOAD);
		        openLoadingScanFragment.setArguments(bundle);
			    mActivity.pushFragments(openLoadingScanFragment, true, true);
			}
		});

		buttonOpenUnloadingScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScanFragment openUnloadingScanFragment = new ScanFragment();
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("scanType", ScanType.UNLOAD);
		        openUnloadingScanFragment.setArguments(bundle);
		    	mActivity.pushFragments(openUnloadingScanFragment, true, true);
			}
		});
		
		buttonOpenSearchScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ScanFragment openSearchScanFragment = new ScanFragment();
		        Bundle bundle = new Bundle();
		        bundle.putSerializable("scanType", ScanType.SEARCH);
		        openSearchScanFragment.setArguments(bundle);
				mActivity.pushFragments(openSearchScanFragment, true, true);
			} 
		});

        Button buttonOpenSelfDispoScan = (Button) rootView.findViewById(R.id.btnOpenSelfDispoScan);

        // The self-dispo scan is offered only when "pu_scan_dispo" is set; the button then opens a
        // ScanFragment with ScanType.SELF_DISPO.
        if (sharedPrefs.getBoolean("pu_scan_dispo", false)) {
            LinearLayout buttonOpenSelfDispoScanWrapper = (LinearLayout) rootView.findViewById(R.id.btnOpenSelfDispoScanWrapper);
            buttonOpenSelfDispoScanWrapper.setVisibility(View.VISIBLE);
            buttons.add(buttonOpenSelfDispoScan);

            buttonOpenSelfDispoScan.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ScanFragment scanFragmen = new ScanFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scanType", ScanType.SELF_DISPO);
                    scanFragmen.setArguments(bundle);
                    mActivity.pushFragments(scanFragmen, true, true);
                }
            });
        }

        // The address scan is offered only when "address_scan_status" is set; the button then
        // opens a ScanFragment with ScanType.ADDRESS.
        if (sharedPrefs.getBoolean("address_scan_status", false)) {
            LinearLayout buttonOpenAddressScanWrapper = (LinearLayout) rootView.findViewById(R.id.btnOpenAddressScanWrapper);
            buttonOpenAddressScanWrapper.setVisibility(View.VISIBLE);
            buttons.add(buttonOpenAddressScan);

            buttonOpenAddressScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScanFragment addressScanFragment = new ScanFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("scanType", ScanType.ADDRESS);
                    addressScanFragment.setArguments(bundle);

                    mActivity.pushFragments(addressScanFragment, true, true);
                }
            });
        }
		
		// The pickup, delivery, imprint and settings buttons are always wired, each pushing a new
		// fragment instance on every click.
		buttonOpenPickup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpenPickupFragment openPickupFragment = new OpenPickupFragment();
				mActivity.pushFragments(openPickupFragment, true, true);
			}
		});
		
		buttonOpenDelivery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpenDeliveryFragment openDeliveryFragment = new OpenDeliveryFragment();
				mActivity.pushFragments(openDeliveryFragment, true, true);
			}
		});
		
		buttonOpenImprint.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ImprintFragment imprintFragment = new ImprintFragment();
				mActivity.pushFragments(imprintFragment, true, true);
			}
		});

       buttonOpenSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SettingsFragment settingsFragment = new SettingsFragment();
                mActivity.pushFragments(settingsFragment, true, true);
            }
        });

        Button buttonOpenCourierTime = (Button) rootView.findViewById(R.id.btnCourierTimeTracking);

        // The courier time tracking button is shown and wired only when "courier_time_tracking" is
        // set.
        if (sharedPrefs.getBoolean("courier_time_tracking", false)) {
            LinearLayout buttonOpenCourierTimeWrapper = (LinearLayout) rootView.findViewById(R.id.courierTimeTrackingBtnWrapper);
            buttonOpenCourierTimeWrapper.setVisibility(View.VISIBLE);
            buttons.add(buttonOpenCourierTime);

            buttonOpenCourierTime.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CourierTimeTrackingFragment courierTimeTrackingFragment = new CourierTimeTrackingFragment();
                    mActivity.pushFragments(courierTimeTrackingFragment, true, true);
                }
            });
        }

        // Stop-district mode hides the postal code field with GONE and shows the autocomplete
        // wrapper in its place. The autocomplete's entries come from StopDistrict.getAll().
        if (sharedPrefs.getBoolean("show_stop_districts", false)) {
            myTxtPlz.setVisibility(View.GONE);

            RelativeLayout selectStopDistrictWrapper = (RelativeLayout) rootView.findViewById(R.id.selectStopDistrictWrapper);
            selectStopDistrictWrapper.setVisibility(View.VISIBLE);

            final ArrayAdapter<StopDistrict> stopDistrictsDialogAdapter = new ArrayAdapter<StopDistrict>(mActivity, android.R.layout.simple_spinner_dropdown_item, StopDistrict.getAll());
            selectStopDistrictsDialog.setAdapter(stopDistrictsDialogAdapter);

            selectStopDistrictsDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an entry replaces the text with that district's reference. The false
                    // argument stops setText from filtering again, so the dropdown does not reopen
                    // on the new text.
                    StopDistrict stopDistrict = stopDistrictsDialogAdapter.getItem(position);
                    if (stopDistrict != null) {
                        selectStopDistrictsDialog.setText(stopDistrict.getReference(), false);
                    }
                }
            });

            selectStopDistrictsDialog.setThreshold(0);
            // Every touch-down opens the dropdown even with no text typed. Returning false lets
            // the field still handle the touch itself for focus and the cursor.
            selectStopDistrictsDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        selectStopDistrictsDialog.showDropDown();
                    }

                    return false;
                }
            });
        }
		
        // The named handlers are attached only here, after all views are bound.
        buttonPlzSetzen.setOnClickListener(plzSetHandler);
        buttonLogout.setOnClickListener(logoutHandler);
        buttonOpenDebug.setOnClickListener(openDebugHandler);
        buttonOpenDebug.setOnClickListener(openDebugHandler);

        // With no account, the method returns before the name fields, username, font size, theme
        // and overnight settings are set.
        Account account = AccountsHelper.getAccount(context);
        
        if(account==null) return rootView;

        AccountManager accountManager = AccountManager.get(context);
        // The company name comes from the "mandantName" user data and the courier number field
        // shows the "name" user data.
        myKurierFirma.setText(accountManager.getUserData(account, "mandantName"));
        myKurierNr.setText(accountManager.getUserData(account, "name"));
        username = accountManager.getUserData(account, "username");
 
        
        if(sharedPrefs.getBoolean("fontsizeBig", false)){
    		// Only views collected in the two lists are enlarged. For example, the address scan
    		// button grows only if "address_scan_status" put it in the list.
    		for(android.widget.TextView text : textViews) { ((AppActivity)getActivity()).increaseTextsize(text); }
    		for(android.widget.Button btn : buttons) { ((AppActivity)getActivity()).increaseTextsize(btn); }
    	}
		// The black-and-white theme grays the listed buttons, including optional ones whose
		// wrappers may be hidden. The debug, pickup, delivery, imprint and settings buttons keep
		// their backgrounds.
		if(sharedPrefs.getBoolean("themeBW", false)){
			ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
			scrollView.setBackgroundResource(R.color.my_mec_background_bw);
			((TextView) rootView.findViewById(R.id.myKurierNr)).setTextColor(getResources().getColor(R.color.my_mec_kurier_color_bw));
			buttonPlzSetzen.setBackgroundResource(R.drawable.btn_gray);
			buttonLogout.setBackgroundResource(R.drawable.btn_gray);
			buttonOpenSearchScan.setBackgroundResource(R.drawable.btn_gray);
			buttonOpenLoadingScan.setBackgroundResource(R.drawable.btn_gray);
			buttonOpenUnloadingScan.setBackgroundResource(R.drawable.btn_gray);
            buttonOpenCourierTime.setBackgroundResource(R.drawable.btn_gray);
            buttonOpenSimpleOrderTransfer.setBackgroundResource(R.drawable.btn_gray);
            buttonOpenSelfDispoScan.setBackgroundResource(R.drawable.btn_gray);
            // Both collected text views turn black, and the postal code field gets a white
            // background even when stop-district mode has hidden it.
            for(android.widget.TextView tv : textViews) { tv.setTextColor(Color.BLACK); }
            myTxtPlz.setBackgroundColor(Color.WHITE);
		}
		
		// The overnight workflow hides the search, loading and unloading buttons themselves, but
		// for pickup and delivery it hides each button's parent. That cast requires those parents
		// to be LinearLayouts.
		if(sharedPrefs.getBoolean("overnightWorkflow", false)){
			buttonOpenSearchScan.setVisibility(View.GONE);
			buttonOpenLoadingScan.setVisibility(View.GONE);
			buttonOpenUnloadingScan.setVisibility(View.GONE);
			LinearLayout btnWrapperPU = (LinearLayout)buttonOpenPickup.getParent();
			btnWrapperPU.setVisibility(View.GONE);
			LinearLayout btnWrapperDEV = (LinearLayout)buttonOpenDelivery.getParent();
			btnWrapperDEV.setVisibility(View.GONE);
		}
		
		return rootView;
    }

}
