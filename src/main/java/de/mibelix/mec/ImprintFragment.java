/*
 * Shows the app's imprint: the version name with its build day, company and contact details from
 * the layout, a dial button and a privacy policy link. If the layout can't be inflated the screen
 * is left at once. On API 23 and up, a dial tap first checks the call permission; without it, the
 * tap sends a permission-request broadcast and stops. The link opens the URL from resources in
 * whatever app handles it. With the black-and-white theme preference, background, texts, logo,
 * divider and buttons are restyled.
 */
package de.mibelix.mec;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImprintFragment extends BaseFragment
{
    /**
     * View references are filled once in onCreateView and point into the view created there.
     */
    TextView appVersion;
    Button back_btn;
    Button privacy_policy_btn;
    TextView company_name;
    TextView address_p1;
    TextView address_p2;
    TextView email_address;
    View devider;

    LinearLayout main_layout;

    ImageView btn_dial_tel_num;

    TextView telephone_number;

    ImageView bamboo_logo;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;

        try {
            rootView = inflater.inflate(R.layout.fragment_imprint, container,false);
        } catch (InflateException e) {
            // Leave the screen if the layout can't be inflated
            getActivity().onBackPressed();
            // Returning null gives the fragment no view, and none of the setup below runs.
            return null;
        }

        main_layout                     = rootView.findViewById(R.id.imprint_layout);
        appVersion                      = rootView.findViewById(R.id.app_version);
        bamboo_logo                     = rootView.findViewById(R.id.bamboo_logo);
        devider                         = rootView.findViewById(R.id.horizontal_divider);
        company_name                    = rootView.findViewById(R.id.company_name);
        address_p1                      = rootView.findViewById(R.id.address_p1);
        address_p2                      = rootView.findViewById(R.id.address_p2);
        email_address                   = rootView.findViewById(R.id.email_address);
        telephone_number                = rootView.findViewById(R.id.telephone_number);
        btn_dial_tel_num                = rootView.findViewById(R.id.btn_dial_tel_num);
        back_btn                        = rootView.findViewById(R.id.btnBack);
        privacy_policy_btn              = rootView.findViewById(R.id.btnPrivacyPolicy);

        // fixed date shown next to the version
        Date date = new Date(BuildConfig.TIMESTAMP);
        // The build timestamp is read as milliseconds since the epoch and shown as
        // day.month.four-digit year in the device's default time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");

        // create the String of the app's version name with it
        appVersion.setText("App Version: " + BuildConfig.VERSION_NAME + " vom " + dateFormatter.format(date));

        back_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.onBackPressed();
            }
        });

        btn_dial_tel_num.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request permission to call, if it wasn't granted yet
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    // Without the grant, a broadcast carrying the wanted permission and the
                    // request code is sent and this tap ends without opening the dialer.
                    if(mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                    {
                        Intent permissionRequest = new Intent(AppConstants.REQUEST_PERMISSION);
                        permissionRequest.putExtra("permissions", new String[]{Manifest.permission.CALL_PHONE});
                        permissionRequest.putExtra("requestCode", AppConstants.PERMISSION_CALL_PHONE);
                        mActivity.sendBroadcast(permissionRequest);
                        return;
                    }
                }

                String tel = mActivity.getString(R.string.imprint_telephone);
                // ACTION_DIAL opens the dialer with the number from the string resource filled in;
                // the user places the call there.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tel));
                startActivity(intent);
            }
        });

        privacy_policy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from a string resource, and ACTION_VIEW lets the system choose the
                // app that opens it.
                String uri = getResources().getString(R.string.imprint_privacy_policy_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            }
        });

        // Same preference file and key as the dashboard, defaulting to false, so the normal
        // styling applies until the flag is set.
        SharedPreferences settings = getActivity().getSharedPreferences("mec_prefs", 0);
        boolean themeBW = settings.getBoolean("themeBW", false);

        if (themeBW == true)
        {
            // The colour is resolved once and reused for the divider and the texts.
            int black = getResources().getColor(R.color.black);

            main_layout.setBackgroundColor(getResources().getColor(R.color.white));

            bamboo_logo.setImageResource(R.drawable.logo_bw);

            devider.setBackgroundColor(black);

            appVersion.setTextColor(black);

            company_name.setTextColor(black);

            address_p1.setTextColor(black);

            address_p2.setTextColor(black);

            email_address.setTextColor(black);

            // Both buttons get the gray drawable, replacing their layout backgrounds.
            back_btn.setBackgroundResource(R.drawable.btn_gray);
            privacy_policy_btn.setBackgroundResource(R.drawable.btn_gray);
        }

        return rootView;
    }
}
