/*
 * Builds one history row recording that a scan captured either a package number (code 102, from a
 * Pks) or a shipment number (code 101, from an Order). It stores the row through MecDbHelper with
 * its sync flag set to 1. Both writers fill the row the same way: uuid, type and rank come from
 * the optional Delivery or default to empty and zero, and the timestamp is now. Coordinates are
 * added only when geo status is on and a location is available. The shorter overloads pass no
 * delivery.
 */
package de.mibelix.mec.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;

public class PkStatusWriter {

	public static void writeStatus102(Activity activity, Pks pk) {
		writeStatus102(activity, pk, null);
	}

	public static void writeStatus102(Activity activity, Pks pk,
			Delivery delivery) {
		// dbHelper for status history entry
		MecDbHelper dbHelper = MecDbHelper.getInstance(activity
				.getApplicationContext());

		History status102 = new History();

		// set order id from Pk
		status102.setOrder(pk.getOrder());
		// set delivery/rank stuff from given delivery or use defaults
		if (delivery != null) {
			status102.setUuid(delivery.getUuid());
			status102.setType(delivery.getType());
			status102.setRank(delivery.getRank());
		} else {
			status102.setUuid("");
			status102.setType(0);
			status102.setRank(0);
		}
		status102.setCurierTime("-1");

		status102.setTstamp(new DateTime());
		status102.setLongitude("");
		status102.setLatitude("");
		SharedPreferences prefs = activity.getSharedPreferences("mec_prefs",
				Context.MODE_PRIVATE);
		GPSLocation gps = new GPSLocation(activity.getApplicationContext());
		// GPS Location (geostatus)
		if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
			status102.setLongitude(String.valueOf(gps.getLongitude()));
			status102.setLatitude(String.valueOf(gps.getLatitude()));
		} else {
			if (prefs.getBoolean("geo_status", false)) {
				// location not available: turn off geo status and tracking
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("geo_status", false);
				editor.putBoolean("geo_tracking", false);
				editor.commit();
			}
		}

		status102.setCode("102");
		// For a package with subkey 3 the text reads "Packstück 3: Nummer erfasst".
		status102.setText("Packst\u00fcck " + pk.getSubkey() + ": Nummer erfasst");
		status102.setPodext(pk.getSubPodExt());
		status102.setScanned(1);

		// add current time
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localtime = sdf.format(new Date());
		status102.setBoteZeit(localtime);

		status102.setSync(1);

		dbHelper.addHistory(status102);

	}

	public static void writeStatus101(Activity activity, Order order) {
		writeStatus101(activity, order, null);
	}

	public static void writeStatus101(Activity activity, Order order,
			Delivery delivery) {
		MecDbHelper dbHelper = MecDbHelper.getInstance(activity
				.getApplicationContext());

		History status101 = new History();

		// Unlike writeStatus102, which takes the order from the Pks, the order here is the Order's
		// own oovorder value; setScanned is not called for code 101 rows.
		status101.setOrder(order.getOovorder());

		if (delivery != null) {
			status101.setUuid(delivery.getUuid());
			status101.setType(delivery.getType());
			status101.setRank(delivery.getRank());
		} else {
			status101.setUuid("");
			status101.setType(0);
			status101.setRank(0);
		}
		status101.setCurierTime("-1");

		status101.setTstamp(new DateTime());
		status101.setLongitude("");
		status101.setLatitude("");
		SharedPreferences prefs = activity.getSharedPreferences("mec_prefs",
				Context.MODE_PRIVATE);
		GPSLocation gps = new GPSLocation(activity.getApplicationContext());
		// GPS Location (geostatus)
		if (prefs.getBoolean("geo_status", false) && gps.canGetLocation()) {
			status101.setLongitude(String.valueOf(gps.getLongitude()));
			status101.setLatitude(String.valueOf(gps.getLatitude()));
		} else {
			if (prefs.getBoolean("geo_status", false)) {
				// location not available: turn off geo status and tracking
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("geo_status", false);
				editor.putBoolean("geo_tracking", false);
				editor.commit();
			}
		}

		status101.setCode("101");
		status101.setText("Sendungsnummer erfasst");
		status101.setPodext(order.getOovpodextern());

		// add current time
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localtime = sdf.format(new Date());
		status101.setBoteZeit(localtime);

		status101.setSync(1);

		dbHelper.addHistory(status101);
	}

}
