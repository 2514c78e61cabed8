package de.mibelix.mec;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;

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
     * Delegates to the activity, so the fragment must be attached.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getActivity().getSharedPreferences(name, mode);
    }
}
