package de.mibelix.mec.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

public class GPSLocation {

	Context mContext;

	// flag for GPS status
	boolean isGPSEnabled = false;
	
	// flag for network status
	boolean isNetworkEnabled = false;
	
	boolean isGPSGranted = false;
	
	boolean isNetworkGranted = false;
	
	Location location; // location
	double latitude = 0.0; // latitude
	double longitude = 0.0; // longitude
	
	// Declaring a Location Manager
	LocationManager locationManager;
	
	/**
	 * Reads the last known location right away; without a fix the getters return 0.0.
	 */
	public GPSLocation(Context context) {
		this.mContext = context;
		getLocation();
	}
	
	/**
	 * On API 23+ both coarse and fine permission are required. Provider state comes from the last
	 * getLocation call and is not re-read here.
	 */
	public boolean canGetLocation() {
		// für API level 23 ist es notwendig, ausdrücklich zu prüfen, ob die Berechtigung erteilt wurde oder nicht
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!(mContext.checkSelfPermission(
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
				&& mContext.checkSelfPermission(
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		)) {
			return false;
		} else {
			return this.isGPSEnabled || this.isNetworkEnabled;
		}
	}
	
	/**
	 * Funktion, um Latitude abzufragen.
	 */
	public double getLatitude(){
		// Never requests a new fix; returns the stored value, 0.0 until some fix was seen.
		if(location != null)
			latitude = location.getLatitude();
	
		return latitude;
	}
	
	/**
	 * Funktion, um Longitude abzufragen.
	 */
	public double getLongitude(){
		if(location != null)
			longitude= location.getLongitude();
	
		return longitude;
	}
	
	/**
	 * Prefers GPS and asks the network provider only when GPS gave no fix. Exceptions are printed
	 * and the stored location, possibly null, is returned.
	 */
	public Location getLocation() {
	
		try {
			locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			
			// für API level 23 ist es notwendig, ausdrücklich zu prüfen, ob die Berechtigung erteilt wurde oder nicht
			isNetworkGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
					mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			// GPS needs fine permission; the network provider accepts either coarse or fine.
			isGPSGranted = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mContext.checkSelfPermission(
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			
			// getting GPS status
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			// getting network status
			isNetworkEnabled = locationManager.isProviderEnabled(
					LocationManager.NETWORK_PROVIDER);
			
			// With both providers off, the location from an earlier call is kept unchanged.
			if (isGPSEnabled || isNetworkEnabled) {
				// First get location from GPS Provider
				if(isGPSEnabled && isGPSGranted) {
					if(locationManager!=null){
						location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if(location!=null){
							latitude = location.getLatitude();
							longitude = location.getLongitude();
						}
					}
				}
				
				// fall back to the Network Provider
				if(isNetworkEnabled && isNetworkGranted) {
					// Also skipped when GPS is off but an earlier call already stored a location.
					if(location==null) {
						if(locationManager!=null){
							location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if(location!=null){
								latitude = location.getLatitude();
								longitude = location.getLongitude();
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return location;
	}
	
}
