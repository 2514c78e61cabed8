/*
 * Records status changes of the account's user as BoteStatus rows in the local database. The
 * username is read once at construction and is empty when no account exists. setBoteStatus turns a
 * known numeric code into a German label, fills in time, zip and, optionally, coordinates, and
 * stores the row.
 */
package de.mibelix.mec.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import de.mibelix.mec.gps.GPSLocation;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.BoteStatus;

public class BoteStatusHelper {
    private String username;
    private Context mContext;

    public BoteStatusHelper(Context context) {
        mContext = context;

        Account account = AccountsHelper.getAccount(context);

        if(account == null) {
            username = "";
        } else {
            username = AccountManager.get(context).getUserData(account, "username");
        }
    }

    public void setBoteStatus(int statusCode) {
        // Records the status with an empty zip.
        setBoteStatus(statusCode, "");
    }

    public void setBoteStatus(int statusCode, String zip) {
        SharedPreferences shared_prefs = mContext.getSharedPreferences(
                "mec_prefs",
                Context.MODE_PRIVATE
        );
        MecDbHelper dbHelper = new MecDbHelper(mContext);
        // GPSLocation reads the last known location as soon as it is built, so this happens even
        // for codes rejected below.
        GPSLocation gps_location = new GPSLocation(mContext);

        BoteStatus bote_status = new BoteStatus();

        switch(statusCode) {
            case 76:
                bote_status.setText("Arbeitsbeginn");
                break;
            case 78:
                bote_status.setText("Arbeitsende");
                break;
            case 80:
                bote_status.setText("Pausenbeginn");
                break;
            case 82:
                bote_status.setText("Pausenende");
                break;
            case 85:
                bote_status.setText("Feierabend");
                break;
            case 100:
                bote_status.setText("frei");
                break;

            case 101:
                bote_status.setText("aktiv");
                break;
            // Unknown codes return without writing anything.
            default:
                return;
        }


        bote_status.setBote(username);
        bote_status.setTime(System.currentTimeMillis());
        bote_status.setCode("" + statusCode);
        bote_status.setPlz(zip);
        bote_status.setSync(1);
        // Coordinates stay empty unless the "geo_status" preference is true and canGetLocation
        // reports both location permissions plus an enabled provider; with no last known fix they
        // become "0.0".
        bote_status.setLongitude("");
        bote_status.setLatitude("");

        if(shared_prefs.getBoolean("geo_status", false) == true && gps_location.canGetLocation() == true) {
            bote_status.setLongitude( String.valueOf( gps_location.getLongitude() ) );
            bote_status.setLatitude( String.valueOf( gps_location.getLatitude() ) );
        }

        dbHelper.addBoteStatus(bote_status);
    }
}
