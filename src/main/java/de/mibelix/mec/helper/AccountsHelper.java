/*
 * Finds the app's account of type "de.mibelix.mec" by index and stores the last one found as JSON
 * in the "mec_prefs" preferences. When GET_ACCOUNTS is not granted on API 23 or later, it
 * broadcasts a permission request and falls back to that stored copy.
 */
package de.mibelix.mec.helper;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;

import de.mibelix.mec.AppConstants;

public class AccountsHelper {

    public static Account getAccount(Context context) {
        // Uses index 0, the first account.
        return getAccount(context, 0);
    }

    public static Account getAccount(Context context, int number) {

        Account[] accounts = {};
        SharedPreferences shared_prefs = context.getSharedPreferences(
            "mec_prefs",
            Context.MODE_PRIVATE
        );
        Gson gson = new Gson();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);

            intent.putExtra("permissions", new String[] {Manifest.permission.GET_ACCOUNTS});
            intent.putExtra("requestCode", AppConstants.PERMISSION_GET_ACCOUNTS);

            context.sendBroadcast(intent);

            // Without the permission only the stored account can be returned; with nothing stored,
            // the empty array makes the method return null below.
            if(!shared_prefs.getString("accountJson", "").isEmpty())
                return gson.fromJson( shared_prefs.getString("accountJson", ""), Account.class);
        } else {
            accounts = AccountManager.get(context).getAccountsByType("de.mibelix.mec");
        }

        // number must not be negative; with two accounts, 1 returns the second, while 2 gives 2 -
        // 1 < 2 and returns null.
        if(accounts.length == 0 || accounts.length - 1 < number)
            return null;

        SharedPreferences.Editor editor = shared_prefs.edit();
        editor.putString("accountJson", gson.toJson(accounts[number]));
        // commit writes synchronously, so the stored copy is on disk before the account is
        // returned.
        editor.commit();



        return accounts[number];
    }
}
