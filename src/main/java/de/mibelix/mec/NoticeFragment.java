/*
 * Shows one order's pickup and delivery header with its existing notes, and lets the user add a
 * new note to that order. onCreateView loads the order from the "uuid" argument, fills the header
 * views, binds the save and cancel handlers, and fills the note list through populateNotices,
 * whose adapter reads the shared noticesForView list. Saving stores a new Notice with status 10
 * through MecDbHelper, broadcasts a list reload and a manual sync request, then goes back. The
 * "mec_prefs" flags fontsizeBig and themeBW enlarge the text or switch to black text and gray
 * drawables once the views are filled.
 */
package de.mibelix.mec;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Notice;
import de.mibelix.mec.sync.db.dao.Order;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class NoticeFragment extends BaseFragment {

    public static final int SIGNATURE_ACTIVITY = 1;

    /**
     * List view for the notes; it must be assigned before populateNotices sets its adapter.
     */
    ListView noticeGridView;
    /**
     * Backing list for NoticeListViewAdapter. It is cleared and refilled in place, so the adapter
     * and getView always read the same list object.
     */
    List<Notice> noticesForView = new ArrayList<Notice>();
    TextView txtNotice;
    /**
     * Read from the account's user data and written as both user and partner of each new note; it
     * stays unset when no account exists.
     */
    String username;

    /**
     * Order loaded by uuid in onCreateView. populateNotices and saveHandler read it without a null
     * check.
     */
    protected Order order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notice, container, false);



        // Get Account and username
        Account account = AccountsHelper.getAccount(mActivity.getApplicationContext());
        // Without an account the bare layout is returned: no order is loaded, no fields are filled
        // and the buttons get no listeners.
        if (account == null) {
            return view;
        }
        AccountManager am = AccountManager.get(getActivity().getApplicationContext());
        username = am.getUserData(account, "username");

        MecDbHelper database = MecDbHelper.getInstance(getActivity().getApplicationContext());
        // The caller must pass a "uuid" argument that matches a stored order, because the order is
        // dereferenced directly below.
        String uuid = getArguments().getString("uuid");
        order = database.getOrderByUuid(uuid);

        // Collects every text view that the font-size and theme settings below must restyle.
        ArrayList<TextView> allTextViews = new ArrayList<TextView>();

        TextView dashOrderNr = (TextView) view.findViewById(R.id.dashOrderNr);
        TextView dashOrderDate = (TextView) view.findViewById(R.id.dashOrderDate);
        TextView dashOrderTime = (TextView) view.findViewById(R.id.dashOrderTime);

        dashOrderNr.setText(order.getOovorder());
        dashOrderDate.setText(order.getOovpudate().toString("dd.MM.YYYY"));
        // Joins the pickup window, e.g. 08:00 and 12:00 give "08:00 bis 12:00".
        dashOrderTime.setText(order.getOovputimev().toString("HH:mm") + " bis " + order.getOovputimeb().toString("HH:mm"));

        TextView txtPicName = (TextView) view.findViewById(R.id.txtPicName);
        TextView txtPicAddress = (TextView) view.findViewById(R.id.txtPicAddress);
        TextView txtPicZip = (TextView) view.findViewById(R.id.txtPicZip);

        TextView txtDlName = (TextView) view.findViewById(R.id.txtDlName);
        TextView txtDlAddress = (TextView) view.findViewById(R.id.txtDlAddress);
        TextView txtDlZip = (TextView) view.findViewById(R.id.txtDlZip);

        allTextViews.add(txtPicName);
        allTextViews.add(txtPicAddress);
        allTextViews.add(txtPicZip);

        allTextViews.add(txtDlName);
        allTextViews.add(txtDlAddress);
        allTextViews.add(txtDlZip);

        txtPicName.setText(order.getOovpuname1());
        txtPicAddress.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtPicZip.setText(order.getOovpuplz() + " " + order.getOovpuort());

        txtDlName.setText(order.getOovdlname1());
        txtDlAddress.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
        txtDlZip.setText(order.getOovdlplz() + " " + order.getOovdlort());


        Button btnCancel = (Button) view.findViewById(R.id.btnCancelStatus);
        Button btnSave = (Button) view.findViewById(R.id.btnSaveStatus);

        // Read once here and used by both the font-size and the theme block at the end of this
        // method.
        SharedPreferences settings = getSharedPreferences("mec_prefs", 0);

        btnSave.setOnClickListener(saveHandler);
        btnCancel.setOnClickListener(cancelHandler);

        final TextView txtTyp = (TextView) view.findViewById(R.id.txtTyp);
        allTextViews.add(txtTyp);

        txtNotice = (TextView) view.findViewById(R.id.txtNotice);
        allTextViews.add(txtNotice);

        // list with notices
        noticeGridView = (ListView) view.findViewById(R.id.noticeListView);
        // Runs after the order is loaded and noticeGridView is assigned, because populateNotices
        // needs both.
        populateNotices();

        // Each collected view is enlarged with the one-argument call; the three header fields use
        // the overload with 3 instead.
        if (settings.getBoolean("fontsizeBig", false)) {
            for (TextView textView : allTextViews) {
                ((AppActivity) getActivity()).increaseTextsize(textView);
            }
            ((AppActivity) getActivity()).increaseTextsize(dashOrderNr, 3);
            ((AppActivity) getActivity()).increaseTextsize(dashOrderDate, 3);
            ((AppActivity) getActivity()).increaseTextsize(dashOrderTime, 3);
        }
        // Black text, the bw top-bar shadow, bw icons and gray buttons replace the colored theme.
        if (settings.getBoolean("themeBW", false)) {
            for (TextView textView : allTextViews) {
                textView.setTextColor(Color.BLACK);
            }
            FrameLayout fl = (FrameLayout)view.findViewById(R.id.topBar);
            fl.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);
            ImageView iconView = (ImageView)view.findViewById(R.id.myOrdersListViewDetLeft);
            iconView.setImageResource(R.drawable.dashboard_icon_bw);
            ImageView iconNotice = (ImageView)view.findViewById(R.id.imgTyp);
            iconNotice.setImageResource(R.drawable.notices_bw);
            btnSave.setBackgroundResource(R.drawable.btn_gray);
            btnCancel.setBackgroundResource(R.drawable.btn_gray);
        }



        return view;
    }

    /**
     * Refills noticesForView from the order's notes and binds a new adapter on each call, so the
     * list shows the current order state.
     */
    private void populateNotices () {

        noticesForView.clear(); noticesForView.addAll(order.getNotices());
        NoticeListViewAdapter noticeListViewAdapter = new NoticeListViewAdapter();
        noticeGridView.setAdapter(noticeListViewAdapter);

    }


    /**
     * Adapter over noticesForView that colors each note by its status.
     */
    private class NoticeListViewAdapter extends ArrayAdapter<Notice> {

        public NoticeListViewAdapter() {
            super(getActivity(), R.layout.pks_grid_row, noticesForView);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            Notice view_notice = noticesForView.get(position);

            // Inflate the row view
            view = getActivityLayoutInflater().inflate(R.layout.notice_grid_row, parent, false);

            TextView NoticeTxt = (TextView) view.findViewById(R.id.noticeText);


            // The three status checks are independent. 10 gives a yellow "Offen:" prefix, 20 a
            // green "OK:" prefix and 30 a red prefix asking for contact; any other status leaves
            // the row text as the layout has it.
            if (view_notice.getStatus() == 10) {
                NoticeTxt.setTextColor(getResources().getColor(R.color.yellow));
                NoticeTxt.setText("Offen: " + view_notice.getTxt());
            }
            if (view_notice.getStatus() == 20) {
                NoticeTxt.setTextColor(getResources().getColor(R.color.green));
                NoticeTxt.setText("OK: " + view_notice.getTxt());
            }
            if (view_notice.getStatus() == 30) {
                NoticeTxt.setTextColor(getResources().getColor(R.color.red));
                NoticeTxt.setText("Nachfrage, bitte melden: " + view_notice.getTxt());

            }

            SharedPreferences settings = getSharedPreferences("mec_prefs", 0);
            // Under themeBW the status color is overridden with black, but the status prefix text
            // stays.
            if (settings.getBoolean("themeBW", false)) {
                NoticeTxt.setTextColor(Color.BLACK);
            }

            return view;
        }
    }

     /**
      * Cancel only goes back through the activity; nothing is stored.
      */
     View.OnClickListener cancelHandler = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Text that is empty or only whitespace is rejected with a toast shown at the top of
            // the screen, and the screen stays open.
            if (txtNotice.getText().toString().trim().isEmpty())
            {
                Toast toast = Toast.makeText(getActivity(), "Bitte Notiz eintragen", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            }
            else {
                MecDbHelper helper = MecDbHelper.getInstance(getActivity().getApplicationContext());
                Notice notice = new Notice();
                // The note is tied to the order number, not to the order uuid, and gets a random
                // uuid of its own.
                notice.setOrder(order.getOovorder());
                notice.setUuid(UUID.randomUUID().toString());
                notice.setArt("mec_notice");
                // Sync flag 1 and status 10 are fixed for every note made here; status 10 shows as
                // "Offen" in the list above.
                notice.setSync(1);
                DateTime dt = new DateTime();
                notice.setDate(dt);
                notice.setTxt(txtNotice.getText().toString());
                notice.setUser(username);
                notice.setStatus(10);
                notice.setPartner(username);
                // Stored before the broadcasts go out, so any receiver that reloads or syncs
                // already finds the new note.
                helper.addNotice(notice);

                // Broadcast senden, damit die Liste neu geladen wird
                Intent intent = new Intent(OrderService.LIST_RELOAD);
                // Both broadcasts go through the application context, so they do not depend on
                // this fragment's view.
                getActivity().getApplicationContext().sendBroadcast(intent);

                // Sync intent senden, um einen manuellen Sync anzustossen
                Intent intentSync = new Intent(OrderService.SYNC_MANUAL);
                getActivity().getApplicationContext().sendBroadcast(intentSync);

                // Leaves the screen after saving; this fragment's own list is not repopulated.
                getActivity().onBackPressed();
            }
        }
    };




}
