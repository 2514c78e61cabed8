/*
 * Builds the settings screen, loads each switch's saved state from the "mec_prefs" shared
 * preferences and wires listeners that write changes back. The fragment handles the user password
 * change and the push, theme, font size and workflow options, and starts or stops the GPSTracker
 * service with automatic geo sync for the account. For location, onCreateView may broadcast a
 * permission request, and locationPermissionGranted or locationPermissionDenied then finishes or
 * undoes the switch that asked. Saved states are restored before listeners are attached, so
 * showing the screen does not repeat the side effects of a toggle.
 */
package de.mibelix.mec;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.component.Button;
import de.mibelix.mec.component.TextView;
import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.Notification;
import de.mibelix.mec.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Settings screen for the signed-in account; fields set in onCreateView are read later by the
 * listeners and by the permission callbacks.
 */
public class SettingsFragment extends BaseFragment {

	/**
	 * The three password inputs are read by passChangeHandler and cleared only after a successful
	 * change.
	 */
	private EditText myTxtOldPass;
	private EditText myTxtNewPass;
	private EditText myTxtNewPass2;
	/**
	 * Application context taken in onCreateView; the password change call and the dev server and
	 * permission broadcast paths use it.
	 */
	Context context;
	/**
	 * Account user name, set in onCreateView only when an account exists, otherwise left null;
	 * passed to the password change call and to the Notification helper.
	 */
	String username;
	
	/**
	 * Kept as fields because locationPermissionGranted and locationPermissionDenied uncheck them
	 * after a location permission request.
	 */
	private Switch geoStatus;
	private Switch geoTracking;
	
	/**
	 * Checks the password form in order: all three fields must be filled, then the two new entries
	 * must match, and only then is the server asked to change the password. For example, new "abc"
	 * with repeat "abd" gets the mismatch toast and no server call.
	 */
	OnClickListener passChangeHandler = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String oldPass = myTxtOldPass.getText().toString();
			String newPass = myTxtNewPass.getText().toString();
			String newPass2 = myTxtNewPass2.getText().toString();

			if (!oldPass.isEmpty() && !newPass.isEmpty() && !newPass2.isEmpty()) {

				// Prüfung ob neues Passwort gleich wiederholung neues Passwort

				// wenn alles o.k. Passwort ändern ...
				if (newPass.equals(newPass2)) {
					// The result decides which toast is shown; an exception skips the toast
					// entirely and is only logged.
					try {
						boolean passChange = AccountGeneral.sServerAuthenticate
								.userPasswordChange(username, myTxtOldPass
										.getText().toString(), myTxtNewPass.getText().toString(), context);
						Toast toast = Toast.makeText(getActivity()
								.getApplicationContext(),
								passChange ? "Password erfolgreich geändert" : "Fehler bei Passwortänderung",
								Toast.LENGTH_LONG);
						toast.setGravity(Gravity.TOP, 0, 0);
						toast.show();
						// Fields are cleared only on success, so after a failure the user can
						// correct the input without retyping everything.
						if(passChange == true){
							myTxtOldPass.setText("");
							myTxtNewPass.setText("");
							myTxtNewPass2.setText("");
						}
						
					} catch (Exception ev) {
						// The catch logs under the "mec" tag and the user gets no message for this
						// case.
						Log.e("mec", ev.getMessage());
					}
				} else {
					// Mismatched new passwords are reported at the top of the screen, like the
					// other form messages.
					Toast toast = Toast.makeText(getActivity()
							.getApplicationContext(),
							"Bitte zweimal das gleiche neue Passwort eingeben",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.TOP, 0, 0);
					toast.show();
				}
			} else {
				// Reached when any of the three fields is empty; the empty check runs before the
				// match check.
				Toast toast = Toast.makeText(getActivity()
						.getApplicationContext(), "Bitte alle Felder ausfüllen",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 0);
				toast.show();
			}
		}
	};

	/**
	 * Inflates the layout and sets up the password section first, which works even with no
	 * account. It then returns early if there is no account; otherwise it fills in the account
	 * data, restores every switch and the spinner from prefs, attaches listeners, and last applies
	 * the large font and black-and-white styling.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container,
				false);

		// Stored in the field so the listeners and the permission paths use the application
		// context rather than the activity.
		context = getActivity().getApplicationContext();

		// Standard mode switches off any tab or list navigation another screen may have set on the
		// shared action bar.
		getActivity().getActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);

		// Collects every label and switch (Switch is a TextView subclass) so the font size and
		// colour changes at the end can be applied in one loop.
		final ArrayList<android.widget.TextView> textviews = new ArrayList<android.widget.TextView>();

		final TextView myKurierNr = (TextView) view.findViewById(R.id.myKurierNr);
		final TextView myKurierFirma = (TextView) view
				.findViewById(R.id.myKurierFirma);

		textviews.add(myKurierNr);
		textviews.add(myKurierFirma);

		myTxtOldPass = (EditText) view.findViewById(R.id.txtPassword);
		myTxtNewPass = (EditText) view.findViewById(R.id.txtPassword2);
		myTxtNewPass2 = (EditText) view.findViewById(R.id.txtPassword3);
		Button btnSubmitPass = (Button) view
				.findViewById(R.id.btnSubmitPassChange);
		
		Button btnOpenChangePass = (Button) view.findViewById(R.id.btnOpenPassChange);

		btnSubmitPass.setOnClickListener(passChangeHandler);
		
		final LinearLayout changePass = (LinearLayout) view.findViewById(R.id.changePass);
		android.widget.TextView lblPasswordChange = (android.widget.TextView) view.findViewById(R.id.lblPasswordChange);
		android.widget.TextView lblPassword = (android.widget.TextView) view.findViewById(R.id.lblPassword);
		android.widget.TextView lblPassword2 = (android.widget.TextView) view.findViewById(R.id.lblPassword2);
		android.widget.TextView lblPassword3 = (android.widget.TextView) view.findViewById(R.id.lblPassword3);
		
		textviews.add(lblPasswordChange);
		textviews.add(lblPassword);
		textviews.add(lblPassword2);
		textviews.add(lblPassword3);
		
		
		// The password form starts hidden; btnOpenChangePass toggles it between GONE and VISIBLE.
		changePass.setVisibility(View.GONE);

		btnOpenChangePass.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (changePass.getVisibility() == View.GONE) {
					changePass.setVisibility(View.VISIBLE);
				} else if (changePass.getVisibility() == View.VISIBLE) {
					changePass.setVisibility(View.GONE);
				}
			}
		});

		// With no account there is no user data to show and no account for geo sync, so the method
		// returns after the password section is wired. The switches then keep their layout
		// defaults and get no listeners.
		final Account account = AccountsHelper.getAccount(getActivity()
				.getApplicationContext());
		
		if (account == null) {
			return view;
		}
		
		// The mandant name from the account user data is shown as the company and also decides
		// whether the dev server switch becomes active.
		String mandant = AccountManager.get(getActivity().getApplicationContext()).getUserData(account, "mandantName");
		
		myKurierFirma.setText(mandant);
		myKurierNr.setText(AccountManager.get(
				getActivity().getApplicationContext()).getUserData(account,
				"name"));
		// Needed by passChangeHandler and the Notification helper; read after the null account
		// check, so it is only set when an account exists.
		username = AccountManager.get(getActivity().getApplicationContext()).getUserData(account,
				"username");
		
		// Every setting on this screen lives in this one private "mec_prefs" file under the keys
		// read below.
		SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
		
		geoStatus = (Switch) view.findViewById(R.id.switchGeoStatus);
		geoTracking = (Switch) view.findViewById(R.id.switchGeoTracking);
		final Switch pushSwitch = (Switch) view.findViewById(R.id.switchPush);
        final Switch fontSizeSwitch = (Switch) view.findViewById(R.id.switchFontsize);
        final Switch theme = 		(Switch) view.findViewById(R.id.switchTheme);
        final Switch overnightWorkflow = (Switch) view.findViewById(R.id.switchOvWorkflow);
        final Switch apiDevServer = (Switch) view.findViewById(R.id.switchApiServer);
        final Switch openHideAddress = (Switch) view.findViewById(R.id.switchOpenHideAddress);
        final Switch instantScan     = (Switch) view.findViewById(R.id.switchInstantScan);
        final Switch dateSwipe       = (Switch) view.findViewById(R.id.switchDateSwipe);
        final Spinner photosDialog	 = (Spinner) view.findViewById(R.id.selectPhotosDialog);
        
        // The dev server switch gets a listener only for mandants whose name starts with "bamboo".
        // Its checked state is still restored from prefs for everyone, before that listener is
        // set, so opening the screen does not reset the sync markers.
        apiDevServer.setChecked(prefs.getBoolean("apiDevServer", false));
        // Visibility and the listener are only set for mandants with this prefix; for other
        // mandants the restored checked state stays without any effect.
        if(mandant.startsWith("bamboo")) {
        	apiDevServer.setVisibility(View.VISIBLE);
        	
        	apiDevServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    
                	Context context = getActivity().getApplicationContext();
                	SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                	
                	// The new value is committed before the sync markers are cleared.
                	SharedPreferences.Editor editor = prefs.edit();
                	editor.putBoolean("apiDevServer", isChecked);
    				editor.commit();
                	
                	// Setting lastSync, lastSyncOffer and lastSyncRollkarte to "0" discards the
                	// sync progress from the previous server, so the next sync starts from scratch
                	// against the newly chosen one.
                	AccountManager.get(SettingsFragment.this.context).setUserData(account, "lastSync", "0");
                	AccountManager.get(SettingsFragment.this.context).setUserData(account, "lastSyncOffer", "0");
                	AccountManager.get(SettingsFragment.this.context).setUserData(account, "lastSyncRollkarte", "0");
                }
    
            });
        }
        
        // The switches are added here so that the font and colour pass at the end also covers
        // them.
        textviews.add(geoStatus);
        textviews.add(geoTracking);
        textviews.add(pushSwitch);
        textviews.add(fontSizeSwitch);
        textviews.add(theme);
        textviews.add(overnightWorkflow);
        textviews.add(apiDevServer);
        textviews.add(openHideAddress);
        textviews.add(instantScan);
        textviews.add(dateSwipe);
        textviews.add((android.widget.TextView) view.findViewById(R.id.lblPhotosDialog));
        
        // Reset the geo settings when no location can be obtained
        if(!new GPSLocation(getActivity().getApplicationContext()).canGetLocation()){
        	// Unchecking at this point runs before any listener is attached, so no service is
        	// stopped; the prefs are also cleared so the restore below reads false.
        	geoTracking.setChecked(false);
        	geoStatus.setChecked(false);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putBoolean("geo_status", false);
        	editor.putBoolean("geo_tracking", false);
            editor.commit();
        }
        
        // All switches are restored before their listeners are set; setChecked would otherwise
        // fire the listener and start the tracker or rewrite prefs just by opening the screen.
        geoStatus.setChecked(prefs.getBoolean("geo_status", false));
        geoTracking.setChecked(prefs.getBoolean("geo_tracking", false));
        fontSizeSwitch.setChecked(prefs.getBoolean("fontsizeBig", false));
        theme.setChecked(prefs.getBoolean("themeBW", false));
        overnightWorkflow.setChecked(prefs.getBoolean("overnightWorkflow", false));
        openHideAddress.setChecked(prefs.getBoolean("openHideAddress", false));
        instantScan.setChecked(prefs.getBoolean("instantScan", false));
        dateSwipe.setChecked(prefs.getBoolean("dateSwipe", false));
       
        // The status and tracking switches share the same logic and differ only in their pref key
        // and in the request code they send. Either one starts or stops the same GPSTracker
        // service and sets the same automatic geo sync.
        geoStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // The pref is written before the permission check, so a switch that is turned on
                // but still waiting for permission is already stored as on until a permission
                // callback unchecks it.
                Context context = getActivity().getApplicationContext();
    			SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("geo_status", isChecked);
                editor.commit();
                

                // lets start or stop the geo tracking
                if (isChecked) {

                	// check if we have location permission
					// if not, request it
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            			// From API 23 on, both fine and coarse location must be granted at runtime
            			// before the tracker is started.
            			if(mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            				mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            				
            				getActivity().startService(new Intent(getActivity(), GPSTracker.class));
    	                	ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", true);
            				
        				} else {
        					// The permission request is sent as a broadcast carrying the
        					// permission list and PERMISSION_SETTINGS_STATUS_LOCATION. That code
        					// later tells the callbacks to uncheck geoStatus rather than
        					// geoTracking.
        					Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);
        					intent.putExtra("permissions", new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        					intent.putExtra("requestCode", AppConstants.PERMISSION_SETTINGS_STATUS_LOCATION);
        					SettingsFragment.this.context.sendBroadcast(intent);
        				}  
                	} else {
                	
	                	// Below API 23 location permissions are granted at install, so the tracker
	                	// starts right away.
	                	getActivity().startService(new Intent(getActivity(), GPSTracker.class));
	                	ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", true);
                	}
                    
                } else {
                	
                    // Turning off either switch stops the shared tracker service and its geo sync,
                    // even if the other switch is still on.
                    getActivity().stopService(new Intent(getActivity(), GPSTracker.class));
                	ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", false);
                }
                
                // Called on every toggle so the activity's icon reflects the new geo state.
                mActivity.updateAppIcon();
            }
        });
        
        // Same flow as geoStatus, with the "geo_tracking" key and PERMISSION_SETTINGS_LOCATION as
        // the request code.
        geoTracking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                
            	Log.d("mec/test", "GEO CHECK " + (isChecked ? "Y" : "N"));
                Context context = getActivity().getApplicationContext();
    			SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
    			SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("geo_tracking", isChecked);
                editor.commit();

                // lets start or stop the geo tracking
                if (isChecked) {
					
                	// check if we have location permission
					// if not, request it
            		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            			if(mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            				mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        		
            				getActivity().startService(new Intent(getActivity(), GPSTracker.class));
    	                	ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", true);
            				
        				} else {
        					Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);
        					intent.putExtra("permissions", new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        					intent.putExtra("requestCode", AppConstants.PERMISSION_SETTINGS_LOCATION);
        					SettingsFragment.this.context.sendBroadcast(intent);
        				}  
                	} else {
                	
                		getActivity().startService(new Intent(getActivity(), GPSTracker.class));
                		ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", true);
                		
                	}
                    
                } else {
                	
                	getActivity().stopService(new Intent(getActivity(), GPSTracker.class));
                	ContentResolver.setSyncAutomatically(account, "de.mibelix.mec.provider.geo", false);
                }
                
                mActivity.updateAppIcon();
            }
        });
        
        // The two info buttons each open a plain dialog with a title, a message and an OK button
        // that only closes it.
        ImageButton btn_info_geo_status = (ImageButton) view.findViewById(R.id.btn_info_geo_status);
        ImageButton btn_info_geo_tracking = (ImageButton) view.findViewById(R.id.btn_info_geo_tracking);
        
        btn_info_geo_status.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				
	        	builder.setTitle(R.string.geo_status_info_title);
	        	builder.setMessage(R.string.geo_status_info_message);

	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	        	});
	        	
	        	builder.create().show();
			}
		});
        
        btn_info_geo_tracking.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				
	        	builder.setTitle(R.string.geo_tracking_info_title);
	        	builder.setMessage(R.string.geo_tracking_info_message);

	        	builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
	        	});
	        	
	        	builder.create().show();
			}
		});
        
        // Without the "dispo_map" pref the whole geo tracking row is hidden; its switch was still
        // restored and given its listener above.
        if (prefs.getBoolean("dispo_map", false) == false) {
        
        	LinearLayout layout_geo_tracking_wrapper = (LinearLayout) view.findViewById(R.id.settings_geo_tracking_wrapper);
        	layout_geo_tracking_wrapper.setVisibility(View.GONE);
        }
        
        // Only saves the flag; the larger text is applied below when the screen is built, so it
        // shows on the next visit.
        fontSizeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Context context = getActivity().getApplicationContext();
				SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("fontsizeBig", isChecked);
				editor.commit();
			}
		});
		
		// Theme id 1 is black-and-white and 0 is the normal theme, so checking the switch passes
		// 1.
		theme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Context context = getActivity().getApplicationContext();
				SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("themeBW", isChecked);
				// Both flags are committed in one write before ThemeUtils is called, so whatever
				// that call triggers already sees the stored values.
				editor.putBoolean("noLogout", true);
				editor.commit();
				ThemeUtils.changeToAppTheme(getActivity(), isChecked ? 1 : 0);
			}

		});
		
		overnightWorkflow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 @Override
             public void onCheckedChanged(CompoundButton buttonView,
                     boolean isChecked) {
                 // Uses the same "mec_prefs" file through the fragment's own getSharedPreferences,
                 // then tells the activity to switch its workflow right away.
                 SharedPreferences.Editor editor = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE).edit();
                 editor.putBoolean("overnightWorkflow", isChecked);
                 editor.commit();		
                 mActivity.switchWorkflow(isChecked);
             }
		});
		
		// Without Play Services the push switch is disabled. Otherwise it shows as checked only
		// when a non-empty registration id is stored. This runs before the listener is set, so it
		// does not trigger enable or disable.
		Notification pushNotify = new Notification(getActivity().getApplicationContext(), username);
    	if (pushNotify.checkPlayServices() == false) {
    		pushSwitch.setEnabled(false);
    	} else {
    		if (pushNotify.getRegistrationId(getActivity().getApplicationContext()).isEmpty()) {
    			pushSwitch.setChecked(false);
    		} else {
    			pushSwitch.setChecked(true);
    		}
    	}
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

            	// A new helper is made on each toggle with the current username; turning the
            	// switch on or off registers or unregisters push notifications through it, and
            	// nothing is written to "mec_prefs" here.
            	Notification pushNotify = new Notification(getActivity().getApplicationContext(), username);

            	if (isChecked) {
            		pushNotify.enableNotification();
            	} else {
            		pushNotify.disableNotification();
            	}

            }

        });
        
        // Like instantScan and dateSwipe below, this switch only stores its flag; other screens
        // read it.
        openHideAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
            	Context context = getActivity().getApplicationContext();
            	SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean("openHideAddress", isChecked);
            	editor.commit();
            }

        });
        instantScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("instantScan", isChecked);
                editor.commit();
            }

        });
        
         
        dateSwipe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("dateSwipe", isChecked);
                editor.commit();
            }

        });
         
        // The stored value is the list index: 0 "Fragen", 1 "Immer", 2 "Niemals". Choosing "Immer"
        // stores 1, and reordering this array would change what saved values mean.
        String[] settings = {"Fragen", "Immer", "Niemals"};
        ArrayAdapter<String> dialogs = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_dropdown_item, settings);
        photosDialog.setAdapter(dialogs);
        // The selection is restored before the listener is attached, with 0 as the default when
        // nothing is stored.
        photosDialog.setSelection(prefs.getInt("photosDialog", 0));
        photosDialog.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Context context = getActivity().getApplicationContext();
                final SharedPreferences prefs = context.getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                // The position is written as an int under "photosDialog", which is the same key
                // the restore above reads.
                editor.putInt("photosDialog", position);
                editor.commit(); 
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
           
        });
		
		// Runs after every view is in the list, so every collected label and switch is enlarged in
		// one pass.
		if(prefs.getBoolean("fontsizeBig", false)==true){
			for(android.widget.TextView t : textviews){
				((AppActivity) getActivity()).increaseTextsize(t);
			}	
		}
		// Black-and-white mode sets the scroll background and the courier number colour, then
		// turns every collected text black.
		if(prefs.getBoolean("themeBW", false)==true){
			((ScrollView) view.findViewById(R.id.scrollView)).setBackgroundResource(R.color.my_mec_background_bw);
			((TextView) view.findViewById(R.id.myKurierNr)).setTextColor(getResources().getColor(R.color.my_mec_kurier_color_bw));
			for(android.widget.TextView t : textviews){
				t.setTextColor(Color.BLACK);
			}
		}

		return view;
	}

	
	/**
	 * Handles a granted location permission. The tracker and geo sync start only if a location can
	 * actually be obtained. Otherwise the switch matching the request code is unchecked, and its
	 * listener then stores false, stops the tracker and turns off geo sync.
	 */
	public void locationPermissionGranted(int requestCode) {
		
		// A new GPSLocation is checked here because the permission alone does not mean location
		// providers are available.
		if (new GPSLocation(getActivity().getApplicationContext()).canGetLocation()) {
			
			getActivity().startService(new Intent(getActivity(), GPSTracker.class));
			ContentResolver.setSyncAutomatically(AccountsHelper.getAccount(getActivity().getApplicationContext()), "de.mibelix.mec.provider.geo", true);
			
		} else {
			
			// A code other than the two settings codes leaves both switches unchanged.
			if (requestCode == AppConstants.PERMISSION_SETTINGS_LOCATION) geoTracking.setChecked(false);
			else if (requestCode == AppConstants.PERMISSION_SETTINGS_STATUS_LOCATION) geoStatus.setChecked(false);
		}
		
		mActivity.updateAppIcon();
	}
	
	/**
	 * Undoes the switch that asked for permission; the setChecked(false) fires its listener, which
	 * saves false, stops the tracker and disables geo sync.
	 */
	public void locationPermissionDenied(int requestCode) {
		
		if (requestCode == AppConstants.PERMISSION_SETTINGS_LOCATION) geoTracking.setChecked(false);
		else if (requestCode == AppConstants.PERMISSION_SETTINGS_STATUS_LOCATION) geoStatus.setChecked(false);
		
		// Refreshed even for an unknown request code, when no switch was changed.
		mActivity.updateAppIcon();
	}
	
}
