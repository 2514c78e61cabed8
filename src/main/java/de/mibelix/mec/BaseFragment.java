package de.mibelix.mec;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import org.joda.time.DateTime;

public class BaseFragment extends Fragment {
    public AppActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This cast fails with ClassCastException unless the hosting activity is an AppActivity.
        mActivity = (AppActivity) getActivity();
    }

    public LayoutInflater getActivityLayoutInflater() {
        // getActivity() is null while detached, so call this only while attached.
        return (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * The status screens' date fields hold dd.MM.yyyy unless they were edited by hand.
     */
    public static boolean isDate(String text) {
        return text.matches("\\d{2}\\.\\d{2}\\.\\d{4}");
    }

    /**
     * The date a picker opens on: the field's, or today's when the field holds another shape.
     */
    public static String pickerDate(EditText txtDate) {
        String date = txtDate.getText().toString();
        return isDate(date) ? date : DateTime.now().toString("dd.MM.yyyy");
    }

    /**
     * Only dd.MM.yyyy gives a well-formed status time, so a save refuses other text in the date
     * field like a missing status: a toast asks for the shape and this returns false.
     */
    public boolean dateAccepted(EditText txtDate) {
        if (isDate(txtDate.getText().toString()))
            return true;
        Toast toast = Toast.makeText(getActivity(), "Bitte Datum als TT.MM.JJJJ eingeben", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
        return false;
    }

    /**
     * Delegates to the activity, so the fragment must be attached.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }
}
