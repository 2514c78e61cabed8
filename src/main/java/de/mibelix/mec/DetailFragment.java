/*
 * Shows the detail screen for one stored order, looked up through the "uuid" argument, as four
 * collapsible sections: general customer data, the address list, packages, and prices.
 * onCreateView loads the order from MecDbHelper and fills the header and each section. It then
 * wires each section bar to toggle that section and its flag, opens sections according to the
 * "mode" argument, and finally applies the large-font and black-and-white settings. Three inner
 * ArrayAdapters draw their rows from list fields, which the populate methods refill in place
 * before the adapters are attached. Address rows lead on to status, scan, map and dialer screens;
 * orderHasPuStatus gates the status and scan actions.
 */
package de.mibelix.mec;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.mibelix.mec.component.Button;
import de.mibelix.mec.enums.ScanType;
import de.mibelix.mec.models.RgPos;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Delivery;
import de.mibelix.mec.sync.db.dao.History;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Pks;
import de.mibelix.mec.sync.db.dao.Poskk;
import de.mibelix.mec.sync.db.dao.Posvk;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class DetailFragment extends BaseFragment {

    /**
     * Looked up only when the order's preDispo is 1, so both stay null otherwise; the
     * black-and-white theme code at the end of onCreateView checks for that before styling them.
     */
    Button btnSaveOffer, btnDiscardOffer;
    LinearLayout generalView;
    TextView titleFahrzeug;
    TextView titleProduct;
    LinearLayout viewScheck;
    Button btnSaveScheck;
    TextView txtScheck;
    ImageView generalImageTel;
    ListView pricePosKKView;
    ListView pricePosVKView;
    LinearLayout priceView;

    /**
     * Backing list of the address adapter, which wraps this same instance. The populate methods
     * clear and refill it rather than replacing it, and the collapse keys refer to positions in
     * it.
     */
    List<Delivery> adrForView = new ArrayList<Delivery>();
    /**
     * Every address of the order before the scan filter is applied. Only populateScannedAddress
     * fills it, and orderHasPuStatus reads it when scan data is present, so addresses hidden by
     * the filter still count there.
     */
    List<Delivery> unfilteredAdr = new ArrayList<Delivery>();
    List<Pks> pksForView = new ArrayList<Pks>();
    /**
     * Set by a row's scan button just before the address is handed to the scan screen.
     */
    Delivery scanAddress;
    Pks pkForScan;

    /**
     * Backing lists of the two price adapters. populatePRICE clears each one and puts a synthetic
     * bold header row first, so a list of size 1 holds nothing but its header.
     */
    ArrayList<RgPos> rgPosKKForView = new ArrayList<RgPos>();
    ArrayList<RgPos> rgPosVKForView = new ArrayList<RgPos>();


    TextView titleADR;
    TextView titlePKS;
    TextView titlePrice;

    ListView adrGridView;
    ListView pksListView;
    LinearLayout GeneralBarRight, GeneralBar;
    LinearLayout AddressBar;
    LinearLayout PksBar;
    LinearLayout PriceBar;
    TextView txtAddressMarkerClose;
    TextView txtGeneralMarkerClose;
    TextView txtPksMarkerClose;
    TextView txtPriceMarkerClose;

    ImageView generalImageNotice;

    ImageView imageAdrBarIcon;
    ImageView imagePksBarIcon;
    ImageView imagePriceBarIcon;

    MecDbHelper db;
    SharedPreferences settings;

    Order currentOrder;
    /**
     * Open state of each section. The bar click handlers flip these, and the mode handling near
     * the end of onCreateView sets them to true for the sections that open on entry.
     */
    boolean isGeneralActive = false;
    boolean isPksActive = false;
    boolean isAddressActive = false;
    boolean isPriceActive = false;
    /**
     * Set when the "mode" argument is 6. The address adapter reads it while drawing rows and then
     * hides every row's action buttons.
     */
    boolean infoOnly = false;
    /**
     * Cached in onCreateView from the trimmed phone and mobile numbers. Together they decide
     * whether the phone icon is shown and which number a tap dials.
     */
    boolean emptyKdpatel = false;
    boolean emptyKdpafunk = false;
    /**
     * Value of the "address_scan_data" argument, or "" when it is absent. When non-empty, the
     * address list shows only addresses whose name2 equals it, and the row buttons change
     * behaviour.
     */
    String addressScanData = "";
    /**
     * Keys of the form "Adr" plus list position for the address rows shown collapsed. Because they
     * are keyed by position, they follow indexes in adrForView, not address identities.
     */
    ArrayList<String> collapsedAddresses = new ArrayList<>();
    Locale locale = new Locale("de", "DE");
    /**
     * German currency format, for example 1234.5 is shown as "1.234,50 €"; onCreateView sets
     * HALF_UP rounding on it before any price is drawn.
     */
    NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);

    private static final int PU_SCAN = 100;
    private static final int DL_SCAN = 101;
    private static final int PUDL_SCAN = 102;
    private static final int EDIT_SCAN = 103;

    /**
     * Registers syncFinishedReceiver for OrderService.SYNC_FINISHED broadcasts only while the
     * fragment is resumed; onPause removes it again.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter syncFinishedFilter = new IntentFilter(OrderService.SYNC_FINISHED);
        getActivity().registerReceiver(syncFinishedReceiver, syncFinishedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it keeps a pause from crashing in that case.
        try {
            getActivity().unregisterReceiver(syncFinishedReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view;
        // If the layout cannot be inflated, the fragment navigates back and returns no view at
        // all.
        try {
            view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        } catch (InflateException e) {
            getActivity().onBackPressed();
            return null;
        }
        // Collects every text view that the large-font setting should enlarge, so one loop near
        // the end of the method can resize all of them.
        ArrayList<TextView> textViewList = new ArrayList<TextView>();

        // HALF_UP makes amounts that lie exactly half a cent between two values round upward
        // instead of to the even neighbour.
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);

        db = MecDbHelper.getInstance(getActivity().getApplicationContext());

        // The arguments bundle must carry "uuid"; the rest of the screen depends on the order that
        // this key finds.
        String orderUuid = getArguments().getString("uuid");

        Order order = db.getOrderByUuid(orderUuid);
        // When no order matches, the fragment navigates back but still returns the inflated view,
        // and the remaining setup is skipped.
        if (order == null) {
            getActivity().onBackPressed();
            return view;
        }
        currentOrder = order;

        // The same "mec_prefs" store is read throughout for the theme, font size, workflow and
        // price display switches.
        settings = getSharedPreferences("mec_prefs", 0);

        TextView dashOrderNr = view.findViewById(R.id.dashOrderNr);
        TextView dashOrderDate = view.findViewById(R.id.dashOrderDate);
        TextView dashOrderTime = view.findViewById(R.id.dashOrderTime);
        dashOrderNr.setText(order.getOovorder());
        dashOrderDate.setText(currentOrder.getOovpudate().toString("dd.MM.YYYY"));
        // Shows the pickup window as from-time "bis" to-time, taken from the order's two pickup
        // time fields.
        dashOrderTime.setText(currentOrder.getOovputimev().toString("HH:mm") + " bis " + currentOrder.getOovputimeb().toString("HH:mm"));


        TextView txtPicName = view.findViewById(R.id.txtPicName);
        TextView txtpicStr = view.findViewById(R.id.txtPicAddress);
        TextView txtpicCity = view.findViewById(R.id.txtPicZipCity);

        TextView txtDlName = view.findViewById(R.id.txtDlName);
        TextView txtdlStr = view.findViewById(R.id.txtDlAddress);
        TextView txtdlCity = view.findViewById(R.id.txtDlZipCity);


        textViewList.add(txtPicName);
        textViewList.add(txtpicStr);
        textViewList.add(txtpicCity);
        textViewList.add(txtDlName);
        textViewList.add(txtdlStr);
        textViewList.add(txtdlCity);

        txtPicName.setText(order.getOovpuname1());


        txtpicStr.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtpicStr.setText(order.getOovpustrasse() + " " + order.getOovpuhaus());
        txtpicCity.setText(order.getOovpuplz() + " " + order.getOovpuort());

        txtDlName.setText(order.getOovdlname1());
        txtdlStr.setText(order.getOovdlstrasse() + " " + order.getOovdlhaus());
        txtdlCity.setText(order.getOovdlplz() + " " + order.getOovdlort());

        FrameLayout orderDetailTopBar = view.findViewById(R.id.orderDetailTopBar);
        // Any touch on the top bar navigates back. The listener returns false, so the touch is not
        // consumed.
        orderDetailTopBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getActivity().onBackPressed();
                return false;
            }

        });


        TextView imageAddressCountTitleLine = view.findViewById(R.id.imageAddressCountTitleLine);
        TextView imageBarTitleLine = view.findViewById(R.id.imageBarTitleLine);

        textViewList.add(imageAddressCountTitleLine);
        textViewList.add(imageBarTitleLine);

        // The cash marker in the title line appears only for orders with the oovbar flag, the same
        // flag that shows the cash sum bar further down.
        if (!order.getOovbar()) {
            imageBarTitleLine.setVisibility(View.GONE);
        }

        titleFahrzeug = view.findViewById(R.id.txtGeneralFahrzeugTitleLine);
        titleProduct = view.findViewById(R.id.txtGeneralProductTitleLine);

        textViewList.add(titleFahrzeug);
        textViewList.add(titleProduct);

        // The product title comes from the long text of the first Poskk position; an order without
        // positions gets an empty title.
        if (order.getPoskk().size() > 0) {
            titleProduct.setText(order.getPoskk().get(0).getTextLg());
        } else {
            titleProduct.setText("");
        }
        titleFahrzeug.setText(order.getOovfahrzg());

        // The count is the number of delivery stops plus the pickup address, for example 3 stops
        // show "4". Without stops it is fixed at "2": pickup plus the single delivery address.
        // This matches the rows that populateAddress builds.
        int addressCount = 0;
        if (order.getDeliverys().size() > 0) {
            addressCount = order.getDeliverys().size() + 1;
            imageAddressCountTitleLine.setText(String.valueOf(addressCount));
        } else {
            imageAddressCountTitleLine.setText("2");
        }

        ImageView dashboardButton = view.findViewById(R.id.dashboardButton);
        // Opens the dashboard for the same order by pushing a new DashboardFragment with its uuid.
        dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch to dashboard
                Bundle passBundle = new Bundle();
                passBundle.putString("uuid", currentOrder.getUuid());

                BaseFragment newFragment = new DashboardFragment();
                newFragment.setArguments(passBundle);
                mActivity.pushFragments(newFragment, true, true);
            }
        });

        ImageView makePhoto = view.findViewById(R.id.ivImage);
        // Stores the order number, not the uuid, on the activity before asking it to select an
        // image, so the activity knows which order the photo belongs to.
        makePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppActivity) getActivity()).setOrder_uuid_photo(currentOrder.getOovorder());
                ((AppActivity) getActivity()).selectImage(1);
            }
        });


        LinearLayout offerBar = view.findViewById(R.id.offerBar);
        // The offer bar with accept and reject buttons exists only for orders whose preDispo is 1.
        // Both handlers write a history entry, update the order, broadcast a list reload and a
        // manual sync, and then navigate back.
        int preDispo = order.getPreDispo();
        if (preDispo == 1) {
            offerBar.setVisibility(View.VISIBLE);
            final EditText txtAngenommen = view.findViewById(R.id.txtAngenommen);

            btnSaveOffer = view.findViewById(R.id.saveOffer);
            btnDiscardOffer = view.findViewById(R.id.discardOffer);

            btnSaveOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting records a history entry with code "5" and the courier time typed
                    // into txtAngenommen, and marks it with sync 1 so that the next sync sends it.
                    MecDbHelper db = MecDbHelper.getInstance(getActivity().getApplicationContext());

                    History history = new History();

                    history.setOrder(currentOrder.getOovorder());
                    history.setUuid(currentOrder.getOovdluuid());
                    history.setType(1);
                    history.setRank(0);
                    history.setCurierTime(txtAngenommen.getText().toString());
                    history.setTstamp(new DateTime());
                    history.setLongitude("");
                    history.setLatitude("");
                    history.setText("angenommen");
                    history.setBoteZeit(DateTime.now().toString("HH:mm"));
                    history.setCode("5");
                    history.setSigning("");
                    history.setDeliveryName("");
                    history.setSync(1);
                    db.addHistory(history);

                    // preDispo 0 ends the offer state: the bar no longer appears, and the address
                    // rows stop hiding their buttons for this order.
                    currentOrder.setPreDispo(0);
                    currentOrder.setSync(1);
                    db.updateOnlyOrder(currentOrder);

                    Toast toast = Toast.makeText(getActivity(), "Auftrag angenommen", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();

                    // The list reload is broadcast before the manual sync, so the order list
                    // refreshes from the local database without waiting for the sync.
                    Intent listUpdate = new Intent(OrderService.LIST_RELOAD);
                    getActivity().getApplicationContext().sendBroadcast(listUpdate);

                    Intent intent = new Intent(OrderService.SYNC_MANUAL);
                    getActivity().getApplicationContext().sendBroadcast(intent);

                    getActivity().onBackPressed();
                }
            });

            btnDiscardOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rejecting mirrors accepting but records code "7" with an empty courier time,
                    // and sets preDispo to 3 instead of 0.
                    MecDbHelper db = MecDbHelper.getInstance(getActivity().getApplicationContext());

                    History history = new History();

                    history.setOrder(currentOrder.getOovorder());
                    history.setUuid(currentOrder.getOovdluuid());
                    history.setType(1);
                    history.setRank(0);
                    history.setCurierTime("");
                    history.setTstamp(new DateTime());
                    history.setLongitude("");
                    history.setLatitude("");
                    history.setText("abgelehnt (Kurier)");
                    history.setCode("7");
                    history.setSigning("");
                    history.setBoteZeit(DateTime.now().toString("HH:mm"));
                    history.setDeliveryName("");
                    history.setSync(1);
                    db.addHistory(history);

                    currentOrder.setPreDispo(3);
                    currentOrder.setSync(1);
                    db.updateOnlyOrder(currentOrder);

                    Toast toast = Toast.makeText(getActivity(), "Auftrag abgelehnt", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();

                    Intent listUpdate = new Intent(OrderService.LIST_RELOAD);
                    getActivity().getApplicationContext().sendBroadcast(listUpdate);

                    Intent intent = new Intent(OrderService.SYNC_MANUAL);
                    getActivity().getApplicationContext().sendBroadcast(intent);

                    getActivity().onBackPressed();
                }
            });
        }


        TextView txtGeneralCustomer = view.findViewById(R.id.txtGeneralCustomer);
        TextView txtGeneralAnsprech = view.findViewById(R.id.txtGeneralAnsprech);
        TextView txtGeneralTel = view.findViewById(R.id.txtGeneralTel);
        TextView txtGeneralFunk = view.findViewById(R.id.txtGeneralFunk);
        TextView txtGeneralRef = view.findViewById(R.id.txtGeneralRef);
        TextView txtStrecke = view.findViewById(R.id.txtStrecke);

        textViewList.add(txtGeneralCustomer);
        textViewList.add(txtGeneralAnsprech);
        textViewList.add(txtGeneralTel);
        textViewList.add(txtGeneralFunk);
        textViewList.add(txtGeneralRef);
        textViewList.add(txtStrecke);

        txtGeneralCustomer.setText(currentOrder.getOovrgname1() + " " + currentOrder.getOovrgkdnr());

        String salutation;
        // A kdpasex of 0 gives "Hr. "; any other value gives "Fr. ".
        if (order.getKdpasex() == 0) {
            salutation = "Hr. ";
        } else {
            salutation = "Fr. ";
        }
        txtGeneralAnsprech.setText(salutation + order.getKdpanname() + ", " + order.getKdpavname());
        txtGeneralTel.setText(order.getKdpatel());
        txtGeneralFunk.setText(currentOrder.getKdpafunk());
        txtGeneralRef.setText(order.getOovparttext());

        // The distance is stored as text with a decimal point; swapping in a comma gives the
        // German form, for example "12.5" becomes "12,5 km".
        txtStrecke.setText(currentOrder.getOovstrecke().replace(".", ",") + " km");

        //General
        generalView = view.findViewById(R.id.generalView);
        txtGeneralMarkerClose = view.findViewById(R.id.txtGeneralMarkerClose);
        GeneralBarRight = view.findViewById(R.id.GeneralBarRight);
        generalImageNotice = view.findViewById(R.id.generalImageNotice);
        generalImageTel = view.findViewById(R.id.generalImageTel);

        textViewList.add(txtGeneralMarkerClose);

        // Opens the notice screen for this order. The listener returns false, so the touch is not
        // consumed.
        generalImageNotice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                BaseFragment newFragment = new NoticeFragment();
                Bundle passBundle = new Bundle();
                passBundle.putString("uuid", currentOrder.getUuid());
                newFragment.setArguments(passBundle);
                mActivity.pushFragments(newFragment, true, true);
                return false;
            }

        });

        // The notice icon is switched to the highlighted image when the order has notices. Without
        // notices only the black-and-white theme changes it; otherwise the layout's own image
        // stays.
        if (currentOrder.getNotices().size() > 0) {
            generalImageNotice.setImageResource(R.drawable.general_icons_notice);
        } else {
            if (settings.getBoolean("themeBW", false)) {
                generalImageNotice.setImageResource(R.drawable.notices_bw);
            }
        }

        // Trimming makes whitespace-only numbers count as empty. These calls expect both fields to
        // be non-null strings.
        emptyKdpatel = currentOrder.getKdpatel().trim().isEmpty();
        emptyKdpafunk = currentOrder.getKdpafunk().trim().isEmpty();

        if (emptyKdpatel && emptyKdpafunk) {
            generalImageTel.setVisibility(View.GONE);
        } else {
            // The phone icon exists only when at least one number is set. On API 23 and above the
            // CALL_PHONE permission is checked at tap time; earlier versions grant it at install,
            // so granted stays true.
            generalImageTel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean granted = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                        }
                    }

                    if (granted) {
                        // With exactly one number set, that number is dialed directly. With both
                        // set, a chooser lists "Telefon" at index 0 and "Mobil" at index 1, and
                        // which == 1 picks the mobile number.
                        if (emptyKdpatel) {
                            dialNumber(currentOrder.getKdpafunk().trim());
                        } else if (emptyKdpafunk) {
                            dialNumber(currentOrder.getKdpatel().trim());
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(R.string.alert_select_tel_number_title);
                            String[] items = {"Telefon:\n" + currentOrder.getKdpatel().trim(), "Mobil:\n" + currentOrder.getKdpafunk().trim()};
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 1) {
                                        dialNumber(currentOrder.getKdpafunk().trim());
                                    } else {
                                        dialNumber(currentOrder.getKdpatel().trim());
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Without the permission, the request goes to the activity as a
                        // REQUEST_PERMISSION broadcast carrying the permission and its request
                        // code. Nothing is dialed on this tap.
                        Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);
                        intent.putExtra("permissions", new String[]{Manifest.permission.CALL_PHONE});
                        intent.putExtra("requestCode", AppConstants.PERMISSION_CALL_PHONE);
                        mActivity.sendBroadcast(intent);
                    }

                }
            });
        }

        // Rows for the phone, mobile and reference fields are removed when their value is empty,
        // so no blank labels show.
        if (emptyKdpatel) {
            view.findViewById(R.id.generalTabTel).setVisibility(View.GONE);
        }

        if (emptyKdpafunk) {
            view.findViewById(R.id.generalTabFunk).setVisibility(View.GONE);
        }

        if (currentOrder.getOovparttext().isEmpty()) {
            view.findViewById(R.id.generalTabRef).setVisibility(View.GONE);
        }

        // Black-and-white styling for the collapsed general bar on entry; each bar's close branch
        // repeats it because that branch first applies the colour defaults.
        if (settings.getBoolean("themeBW", false)) {
            GeneralBarRight.setBackgroundResource(R.color.dashboard_divider_background_bw);
            titleFahrzeug.setTextColor(Color.BLACK);
            titleProduct.setTextColor(Color.BLACK);
        }

        // Closing restores white titles and the normal divider background, then reapplies the
        // black-and-white look when that theme is on. Opening shows the phone icon only if some
        // number exists, matching the check made at setup.
        GeneralBarRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isGeneralActive) {
                    generalView.setVisibility(View.GONE);
                    txtGeneralMarkerClose.setVisibility(View.GONE);
                    generalImageNotice.setVisibility(View.GONE);
                    generalImageTel.setVisibility(View.GONE);
                    titleFahrzeug.setTextColor(Color.WHITE);
                    titleProduct.setTextColor(Color.WHITE);
                    GeneralBarRight.setBackgroundResource(R.color.dashboard_divider_background);
                    isGeneralActive = false;
                    if (settings.getBoolean("themeBW", false)) {
                        GeneralBarRight.setBackgroundResource(R.color.dashboard_divider_background_bw);
                        titleFahrzeug.setTextColor(Color.BLACK);
                        titleProduct.setTextColor(Color.BLACK);
                    }
                } else {
                    generalView.setVisibility(View.VISIBLE);
                    txtGeneralMarkerClose.setVisibility(View.VISIBLE);
                    generalImageNotice.setVisibility(View.VISIBLE);
                    if (!emptyKdpatel || !emptyKdpafunk) {
                        generalImageTel.setVisibility(View.VISIBLE);
                    }
                    titleFahrzeug.setTextColor(getResources().getColor(R.color.general_text_color));
                    titleProduct.setTextColor(getResources().getColor(R.color.general_text_color));
                    GeneralBarRight.setBackgroundResource(R.color.dashboard_pks_background_open);
                    isGeneralActive = true;
                }
            }
        });

        //ADR(ESSEN)
        titleADR = view.findViewById(R.id.txtAddressTitleLine);
        adrGridView = view.findViewById(R.id.addressView);
        txtAddressMarkerClose = view.findViewById(R.id.txtAdrMarkerClose);
        imageAdrBarIcon = view.findViewById(R.id.imageAdrBarIcon);

        // A missing key gives "", which selects the full address list.
        addressScanData = getArguments().getString("address_scan_data", "");

        if (addressScanData.isEmpty()) {
            populateAddress();
        } else {
            populateScannedAddress();
        }

        textViewList.add(titleADR);
        textViewList.add(txtAddressMarkerClose);

        AddressBar = view.findViewById(R.id.AddressBar);
        if (settings.getBoolean("themeBW", false)) {
            AddressBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
            titleADR.setTextColor(Color.BLACK);
        }
        AddressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAddressActive) {
                    adrGridView.setVisibility(View.GONE);
                    txtAddressMarkerClose.setVisibility(View.GONE);
                    imageAdrBarIcon.setImageResource(R.drawable.dashboard_icon_address);
                    AddressBar.setBackgroundResource(R.color.dashboard_divider_background);
                    titleADR.setTextColor(Color.WHITE);
                    isAddressActive = false;
                    if (settings.getBoolean("themeBW", false)) {
                        AddressBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
                        titleADR.setTextColor(Color.BLACK);
                    }
                } else {
                    adrGridView.setVisibility(View.VISIBLE);
                    txtAddressMarkerClose.setVisibility(View.VISIBLE);
                    imageAdrBarIcon.setImageResource(R.drawable.dashboard_address_gray);
                    titleADR.setTextColor(getResources().getColor(R.color.general_text_color));
                    AddressBar.setBackgroundResource(R.color.dashboard_pks_background_open);
                    isAddressActive = true;
                }
            }
        });

        // In the overnight workflow, addresses at station 3 start collapsed. This has to run after
        // the list is populated because it reads adrForView, and the key is the address's index in
        // that list.
        if (settings.getBoolean("overnightWorkflow", false)) {
            for (Delivery one : adrForView) {
                if (one.getStation() == 3) {
                    String collapseKey = "Adr" + String.valueOf(adrForView.indexOf(one));
                    if (!collapsedAddresses.contains(collapseKey)) {
                        collapsedAddresses.add(collapseKey);
                    }
                }
            }
        }

        //PKS
        titlePKS = view.findViewById(R.id.txtPksTitleLine);
        // Shows the package count and total weight with a decimal comma, for example 3 packages
        // totalling 12.5 give "PACKSTÜCKE (3 / 12,5KG)".
        titlePKS.setText("PACKST\u00dcCKE (" + String.valueOf(order.getPks().size()).replace(".", ",") + " / " + String.valueOf(order.getGesGewicht()).replace(".", ",") + "KG)");

        textViewList.add(titlePKS);

        pksListView = view.findViewById(R.id.pksListView);
        txtPksMarkerClose = view.findViewById(R.id.txtPksMarkerClose);
        imagePksBarIcon = view.findViewById(R.id.imagePksBarIcon);

        // populatePKS attaches its adapter to pksListView, so it has to run after that view has
        // been looked up.
        populatePKS();

        textViewList.add(txtPksMarkerClose);

        PksBar = view.findViewById(R.id.PksBar);
        if (settings.getBoolean("themeBW", false)) {
            PksBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
            titlePKS.setTextColor(Color.BLACK);
        }

        //auf und Zuklappen
        PksBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPksActive) {
                    pksListView.setVisibility(View.GONE);
                    txtPksMarkerClose.setVisibility(View.GONE);
                    imagePksBarIcon.setImageResource(R.drawable.dashboard_icon_pks);
                    PksBar.setBackgroundResource(R.color.dashboard_divider_background);
                    titlePKS.setTextColor(Color.WHITE);
                    isPksActive = false;
                    if (settings.getBoolean("themeBW", false)) {
                        PksBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
                        titlePKS.setTextColor(Color.BLACK);
                    }
                } else {
                    pksListView.setVisibility(View.VISIBLE);
                    txtPksMarkerClose.setVisibility(View.VISIBLE);
                    imagePksBarIcon.setImageResource(R.drawable.dashboard_pks_grid_icon);
                    PksBar.setBackgroundResource(R.color.dashboard_pks_background_open);
                    titlePKS.setTextColor(getResources().getColor(R.color.general_text_color));
                    isPksActive = true;
                }
            }
        });

        viewScheck = view.findViewById(R.id.viewScheck);
        btnSaveScheck = view.findViewById(R.id.btnSaveScheck);
        txtScheck = view.findViewById(R.id.txtCheck);
        TextView txtPriceScheck = view.findViewById(R.id.infoBelegNummerText);

        // The editor for the receipt number is shown only when the showeditscheck setting is on.
        if (settings.getBoolean("showeditscheck", false)) {
            viewScheck.setVisibility(View.VISIBLE);
        } else {
            viewScheck.setVisibility(View.GONE);
        }

        txtScheck.setText(currentOrder.getOovscheck());

        final RelativeLayout infoBelegNummer = view.findViewById(R.id.infoBelegNummer);

        // Saving writes the typed number to the order, marks it for sync and stores it. It then
        // copies the number into the info row and makes that row visible, clears the input, hides
        // the keyboard and broadcasts a manual sync.
        btnSaveScheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentOrder.setOovscheck(txtScheck.getText().toString());
                currentOrder.setSync(1);

                db.updateOnlyOrder(currentOrder);

                txtPriceScheck.setText(txtScheck.getText().toString());
                infoBelegNummer.setVisibility(View.VISIBLE);
                txtScheck.setText("");

                Toast toast = Toast.makeText(getActivity(), "BELEGNR. gespeichert", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();

                // hide the keyboard
                InputMethodManager keyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // sync the edited order
                Intent intent = new Intent(OrderService.SYNC_MANUAL);
                getActivity().getApplicationContext().sendBroadcast(intent);
            }
        });

        //PRICE
        pricePosKKView = view.findViewById(R.id.rgPosKKList);
        pricePosVKView = view.findViewById(R.id.rgPosVKList);

        priceView = view.findViewById(R.id.priceView);

        TextView txtPriceInfo = view.findViewById(R.id.txtPriceInfo);
        TextView txtrkInfo = view.findViewById(R.id.txtrkInfo);
        TextView infoBelegNummerLabel = view.findViewById(R.id.infoBelegNummerLabel);
        TextView txtPriceInhalt = view.findViewById(R.id.txtPriceInhalt);
        TextView txtPriceInhaltLabel = view.findViewById(R.id.txtPriceInhaltLabel);
        TextView infoSendungsNummeText = view.findViewById(R.id.infoSendungsNummeText);
        TextView infoSendungsNummerLabel = view.findViewById(R.id.infoSendungsNummerLabel);

        textViewList.add(txtPriceInfo);
        textViewList.add(txtrkInfo);
        textViewList.add(txtPriceScheck);
        textViewList.add(infoBelegNummerLabel);
        textViewList.add(txtPriceInhalt);
        textViewList.add(txtPriceInhaltLabel);
        textViewList.add(infoSendungsNummeText);
        textViewList.add(infoSendungsNummerLabel);

        // Each info row is hidden when its field is null or empty; otherwise the field text fills
        // it.
        if (currentOrder.getOovmmkurier() == null || currentOrder.getOovmmkurier().isEmpty()) {
            view.findViewById(R.id.kurierInfoWrapper).setVisibility(View.GONE);
        } else {
            txtPriceInfo.setText(currentOrder.getOovmmkurier());
        }

        if (currentOrder.getOovrkinfo() == null || currentOrder.getOovrkinfo().isEmpty()) {
            view.findViewById(R.id.rkInfoWrapper).setVisibility(View.GONE);
        } else {
            // Only the line-break forms "<br/>" and "<br />" become new lines here; other forms
            // stay as text.
            txtrkInfo.setText("Rollkarteninfo:\n" + currentOrder.getOovrkinfo().replace("<br/>", "\n").replace("<br />", "\n"));
        }

        txtPriceScheck.setText(currentOrder.getOovscheck());

        txtPriceInhalt.setText(currentOrder.getOovinhalt());
        infoSendungsNummeText.setText(currentOrder.getOovpodextern());

        if (currentOrder.getOovscheck() == null || currentOrder.getOovscheck().isEmpty()) {
            infoBelegNummer.setVisibility(View.GONE);
        }

        if (currentOrder.getOovpodextern() == null || currentOrder.getOovpodextern().isEmpty()) {
            view.findViewById(R.id.infoSendungsNummer).setVisibility(View.GONE);
        }

        // The cash-on-delivery block appears when either the goods or the transport amount is
        // positive. Payment type 1 adds "(Bar)", 2 adds "(V-Scheck)", and any other value leaves
        // the layout's text. Its views join the font list only when shown.
        if (currentOrder.getOovnachnware() > 0 || currentOrder.getOovnachntrans() > 0) {
            view.findViewById(R.id.cashOnDeliveryWrapper).setVisibility(View.VISIBLE);
            TextView txtCod = view.findViewById(R.id.txtCod);
            TextView txtCodPaymentType = view.findViewById(R.id.txtCodPaymentType);
            txtCod.setText("Nachnahme: " + currentOrder.getCodSum());
            if (currentOrder.getOovnachnzart() == 1) {
                txtCodPaymentType.setText("(Bar)");
            } else if (currentOrder.getOovnachnzart() == 2) {
                txtCodPaymentType.setText("(V-Scheck)");
            }
            textViewList.add(txtCod);
            textViewList.add(txtCodPaymentType);
        }

        TextView sumBar = view.findViewById(R.id.sumBar);
        // Gross comes from omkhdbarprice and net from the VK net sum; VAT is their difference. For
        // example, gross 119 and net 100 show "Bar Netto: 100,00 € MwSt: 19,00 € Brutto: 119,00
        // €".
        if (order.getOovbar()) {
            double gross = order.getOmkhdbarprice().doubleValue();
            double net = order.getPosVKSumNetto();
            sumBar.setVisibility(View.VISIBLE);
            sumBar.setText("Bar Netto: " + numberFormat.format(net) + " MwSt: " + numberFormat.format(gross - net) + " Brutto: " + numberFormat.format(gross));
        }

        // populatePRICE must run first. A VK list of size 1 or less holds at most the "Service:"
        // header, so the whole VK block is hidden.
        populatePRICE();
        if (rgPosVKForView.size() <= 1) {
            view.findViewById(R.id.rgPosVkWrapper).setVisibility(View.GONE);
        }

        titlePrice = view.findViewById(R.id.txtPriceTitleLine);
        txtPriceMarkerClose = view.findViewById(R.id.txtPriceMarkerClose);
        imagePriceBarIcon = view.findViewById(R.id.imagePriceIcon);

        textViewList.add(titlePrice);
        textViewList.add(txtPriceMarkerClose);

        PriceBar = view.findViewById(R.id.PricesBar);
        if (settings.getBoolean("themeBW", false)) {
            PriceBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
            titlePrice.setTextColor(Color.BLACK);
        }

        // Same toggle pattern as the other bars, here for the price section.
        PriceBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPriceActive) {
                    priceView.setVisibility(View.GONE);
                    txtPriceMarkerClose.setVisibility(View.GONE);
                    imagePriceBarIcon.setImageResource(R.drawable.dashboard_icon_price);
                    PriceBar.setBackgroundResource(R.color.dashboard_divider_background);
                    titlePrice.setTextColor(Color.WHITE);
                    isPriceActive = false;
                    if (settings.getBoolean("themeBW", false)) {
                        PriceBar.setBackgroundResource(R.color.dashboard_divider_background_bw);
                        titlePrice.setTextColor(Color.BLACK);
                    }
                } else {
                    priceView.setVisibility(View.VISIBLE);
                    txtPriceMarkerClose.setVisibility(View.VISIBLE);
                    imagePriceBarIcon.setImageResource(R.drawable.dashboard_price_icon_grey);
                    PriceBar.setBackgroundResource(R.color.dashboard_pks_background_open);
                    titlePrice.setTextColor(getResources().getColor(R.color.general_text_color));
                    isPriceActive = true;
                }
            }
        });

        // handle which sections to open
        int mode = 0;


        // Without a "mode" argument the mode is 0. Mode 6 becomes 5, so all sections open, and
        // infoOnly is set to hide the row buttons.
        if (getArguments().containsKey("mode")) {
            mode = getArguments().getInt("mode");

            if (mode == 6) {
                infoOnly = true;
                mode = 5;
            }
        }

        // Modes 0 and 1 open general, 2 the addresses, 3 the prices and 4 the packages; 5 opens
        // all four. Each branch repeats the open branch of that bar's click handler, including
        // setting its flag.
        if (mode == 0 || mode == 1 || mode == 5) {
            generalView.setVisibility(View.VISIBLE);
            txtGeneralMarkerClose.setVisibility(View.VISIBLE);
            generalImageNotice.setVisibility(View.VISIBLE);
            if (!emptyKdpatel || !emptyKdpafunk) {
                generalImageTel.setVisibility(View.VISIBLE);
            }
            titleFahrzeug.setTextColor(getResources().getColor(R.color.general_text_color));
            titleProduct.setTextColor(getResources().getColor(R.color.general_text_color));
            GeneralBarRight.setBackgroundResource(R.color.dashboard_pks_background_open);
            isGeneralActive = true;
        }
        if (mode == 2 || mode == 5) {
            adrGridView.setVisibility(View.VISIBLE);
            txtAddressMarkerClose.setVisibility(View.VISIBLE);
            imageAdrBarIcon.setImageResource(R.drawable.dashboard_address_gray);
            titleADR.setTextColor(getResources().getColor(R.color.general_text_color));
            AddressBar.setBackgroundResource(R.color.dashboard_pks_background_open);
            isAddressActive = true;
        }
        if (mode == 3 || mode == 5) {
            priceView.setVisibility(View.VISIBLE);
            txtPriceMarkerClose.setVisibility(View.VISIBLE);
            imagePriceBarIcon.setImageResource(R.drawable.dashboard_price_icon_grey);
            PriceBar.setBackgroundResource(R.color.dashboard_pks_background_open);
            titlePrice.setTextColor(getResources().getColor(R.color.general_text_color));
            isPriceActive = true;
        }
        if (mode == 4 || mode == 5) {
            pksListView.setVisibility(View.VISIBLE);
            txtPksMarkerClose.setVisibility(View.VISIBLE);
            imagePksBarIcon.setImageResource(R.drawable.dashboard_pks_grid_icon);
            PksBar.setBackgroundResource(R.color.dashboard_pks_background_open);
            titlePKS.setTextColor(getResources().getColor(R.color.general_text_color));
            isPksActive = true;
        }

        // This local settings object reads the same "mec_prefs" store as the field.
        SharedPreferences settings = getActivity().getSharedPreferences("mec_prefs", 0);
        // In the overnight workflow, mode 5 leaves the general section closed. Because
        // isGeneralActive is already true, the simulated click runs the close branch of the bar
        // handler. callOnClick is used above API 15 and performClick otherwise.
        if (isGeneralActive && mode == 5 && settings.getBoolean("overnightWorkflow", false)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                GeneralBarRight.callOnClick();
            } else {
                GeneralBarRight.performClick();
            }
        }

        //hide the important info header if all fields (rkInfo, mmKurier, podext, check, rgpos) are empty
        if (!db.orderHasVisiblePosVK(currentOrder.getOovorder()) &&
                (currentOrder.getOovrkinfo() == null || currentOrder.getOovrkinfo().isEmpty()) &&
                (currentOrder.getOovmmkurier() == null || currentOrder.getOovmmkurier().isEmpty()) &&
                (currentOrder.getOovpodextern() == null || currentOrder.getOovpodextern().isEmpty()) &&
                (currentOrder.getOovscheck() == null || currentOrder.getOovscheck().isEmpty())) {
            view.findViewById(R.id.importantInfoWrapper).setVisibility(View.GONE);
        }

        // Large font enlarges every collected view, and the three header views get the extra
        // argument 3. Text is shortened when getScreenWidth is at most 4.6. The general bar grows
        // by half, for example 60 px becomes 90.
        if (settings.getBoolean("fontsizeBig", false)) {
            for (TextView v : textViewList) {
                ((AppActivity) getActivity()).increaseTextsize(v);
            }
            ((AppActivity) getActivity()).increaseTextsize(dashOrderNr, 3);
            ((AppActivity) getActivity()).increaseTextsize(dashOrderDate, 3);
            ((AppActivity) getActivity()).increaseTextsize(dashOrderTime, 3);

            if (((AppActivity) getActivity()).getScreenWidth() <= 4.6) {
                ((AppActivity) getActivity()).shortenLongText(textViewList);
            }

            // increase general bar height
            GeneralBar = view.findViewById(R.id.GeneralBar);
            ViewGroup.LayoutParams params = GeneralBar.getLayoutParams();
            params.height = (int) (1.5 * params.height);
        }

        // The black-and-white theme recolours the top bar, the delivery texts, icons, marker
        // strips and buttons. The offer buttons are styled only if they were looked up, that is
        // when preDispo was 1.
        if (settings.getBoolean("themeBW", false)) {
            FrameLayout orderDetailTopBarBW = view.findViewById(R.id.orderDetailTopBar);
            orderDetailTopBarBW.setBackgroundResource(R.drawable.dropshadow_dashboard_top_bw);
            ImageView imgLayoutBW = view.findViewById(R.id.myOrdersListViewDetLeft);

            txtDlName.setTextColor(getResources().getColor(R.color.list_view_dl_color_bw));
            txtdlStr.setTextColor(getResources().getColor(R.color.list_view_dl_color_bw));
            txtdlCity.setTextColor(getResources().getColor(R.color.list_view_dl_color_bw));
            txtStrecke.setTextColor(getResources().getColor(R.color.list_view_dl_color_bw));

            dashboardButton.setBackgroundResource(R.color.dashboard_divider_background_bw);
            imgLayoutBW.setImageResource(R.drawable.dashboard_icon_bw);
            generalImageTel.setImageResource(R.drawable.general_icons_tel_bw);
            txtGeneralMarkerClose.setBackgroundResource(R.color.dashboard_divider_background_bw);
            ImageView imgCar = view.findViewById(R.id.imageView9);
            imgCar.setImageResource(R.drawable.general_car_bw);
            txtAddressMarkerClose.setBackgroundResource(R.color.dashboard_divider_background_bw);
            txtPksMarkerClose.setBackgroundResource(R.color.dashboard_divider_background_bw);
            txtPriceMarkerClose.setBackgroundResource(R.color.dashboard_divider_background_bw);
            btnSaveScheck.setBackgroundResource(R.drawable.btn_gray);
            if (btnSaveOffer != null) {
                btnSaveOffer.setBackgroundResource(R.drawable.btn_gray);
            }
            if (btnDiscardOffer != null) {
                btnDiscardOffer.setBackgroundResource(R.drawable.btn_gray);
            }
        }

        return view;
    }

    private BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * Replaces the package rows with the order's current packages and attaches a fresh adapter
     * over pksForView.
     */
    private void populatePKS() {
        pksForView.clear();
        pksForView.addAll(currentOrder.getPks());
        PksListViewAdapter pksListViewAdapter = new PksListViewAdapter();
        pksListView.setAdapter(pksListViewAdapter);
    }


    /**
     * The KK list always starts with a bold synthetic row carrying the net courier sum. The
     * individual Poskk positions follow only when showrgposkk is on.
     */
    private void populatePRICE() {
        rgPosKKForView.clear();
        Poskk poskk = new Poskk();
        poskk.setTextLg("Preis Kurier Netto");
        poskk.setAddSub("+");
        // Going through Double.toString gives the float closest to the double's shortest decimal
        // text, for example 123.45 becomes "123.45" and then 123.45f.
        poskk.setValue(Float.valueOf(Double.toString(currentOrder.getPosKKSumNetto())));
        poskk.setBold(true);
        rgPosKKForView.add(poskk);

        if (settings.getBoolean("showrgposkk", false)) {
            rgPosKKForView.addAll(currentOrder.getPoskk());
        }
        RgPosListViewAdapter rgPosListViewAdapter = new RgPosListViewAdapter(rgPosKKForView);
        pricePosKKView.setAdapter(rgPosListViewAdapter);

        rgPosVKForView.clear();

        // The VK list starts with a bold "Service:" row with no price, followed by the positions
        // the database reports as visible for this order number.
        Posvk posvk = new Posvk();
        posvk.setTextLg("Service:");
        posvk.setBold(true);
        rgPosVKForView.add(posvk);
        rgPosVKForView.addAll(db.getAllVisiblePosVk(currentOrder.getOovorder()));
        rgPosListViewAdapter = new RgPosListViewAdapter(rgPosVKForView);
        pricePosVKView.setAdapter(rgPosListViewAdapter);
    }


    /**
     * The pickup address always comes first. The order's own delivery address is added only when
     * there are no delivery stops; otherwise the stops follow. So position 0 is the pickup row.
     */
    private void populateAddress() {
        adrForView.clear();
        adrForView.add(currentOrder.getPuAddress());
        if (currentOrder.getDeliverys().size() == 0) {
            adrForView.add(currentOrder.getDlAddress());
        }
        adrForView.addAll(currentOrder.getDeliverys());
        AdrListViewAdapter adrListViewAdapter = new AdrListViewAdapter();
        adrGridView.setAdapter(adrListViewAdapter);
    }

    /**
     * Builds the same full list into unfilteredAdr, then keeps only the addresses whose name2
     * equals the scan data exactly, case included. With no match the address list is empty. name2
     * has to be non-null for the equals call.
     */
    private void populateScannedAddress() {
        adrForView.clear();
        unfilteredAdr.clear();
        unfilteredAdr.add(currentOrder.getPuAddress());
        if (currentOrder.getDeliverys().size() == 0) {
            unfilteredAdr.add(currentOrder.getDlAddress());
        }
        unfilteredAdr.addAll(currentOrder.getDeliverys());

        for (Delivery adr : unfilteredAdr) {
            if (adr.getName2().equals(addressScanData)) {
                adrForView.add(adr);
            }
        }

        AdrListViewAdapter adrListViewAdapter = new AdrListViewAdapter();
        adrGridView.setAdapter(adrListViewAdapter);
    }

    // adapter for the address grid
    private class AdrListViewAdapter extends ArrayAdapter<Delivery> {
        public AdrListViewAdapter() {
            super(getActivity(), R.layout.address_grid_row, adrForView);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Delivery address = adrForView.get(position);

            // The history entry found by the address uuid supplies the signature; the code expects
            // a result with a non-null signing string.
            History signature = db.getHistoryByUuid(address.getUuid());

            View rowView;

            try {
                // If inflation runs out of memory, the recycled view passed in is returned instead
                // of a new row.
                rowView = getActivityLayoutInflater().inflate(R.layout.address_grid_row, parent, false);
            } catch (OutOfMemoryError e) {
                Log.d("mec", "" + e.getStackTrace());
                return convertView;
            }

            ImageView signingImage = rowView.findViewById(R.id.imageViewSigning);
            if (!signature.getSigning().isEmpty()) {
                try {
                    // The signing text is a Base64-encoded image, decoded into a mutable bitmap.
                    // If decoding runs out of memory the image is hidden, as it is when there is
                    // no signature.
                    byte[] decodedString = Base64.decode(signature.getSigning(), Base64.DEFAULT);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                    signingImage.setImageBitmap(decodedByte);

                } catch (OutOfMemoryError e) {
                    signingImage.setVisibility(View.INVISIBLE);
                }
            } else {
                signingImage.setVisibility(View.INVISIBLE);
            }

            // A row counts as finished in three cases: the main pickup address (rank 0, type 1)
            // once the order's pickup status is at least 2; the main delivery address of an order
            // with no stops once its delivery status is above 2; or any address whose own status
            // is at least 2.
            boolean statusFinished = false;

            if (address.getRank() == 0 && address.getType() == 1 && currentOrder.getOovpustatus() >= 2) {
                statusFinished = true;
            }

            if (address.getRank() == 0 && address.getType() == 2 && currentOrder.getDeliverys().size() == 0 && currentOrder.getOovdlstatus() > 2) {
                statusFinished = true;
            }

            if (address.getStatus() >= 2) {
                statusFinished = true;
            }

            ArrayList<TextView> textViews = new ArrayList<>();
            TextView txtTime = rowView.findViewById(R.id.txtTime);
            txtTime.setText(address.getDate().toString("dd.MM.YYYY") + " | " +
                    address.getTimev().toString("HH:mm") + " - " + address.getTimeb().toString("HH:mm"));
            TextView txtName1 = rowView.findViewById(R.id.txtName1);
            txtName1.setText(address.getName1());
            TextView txtAddress = rowView.findViewById(R.id.txtAddress);
            txtAddress.setText(address.getStrasse() + " " + address.getHaus());
            TextView txtZip = rowView.findViewById(R.id.txtZip);
            txtZip.setText(address.getPlz() + " " + address.getOrt());
            textViews.add(txtTime);
            textViews.add(txtName1);
            textViews.add(txtAddress);
            textViews.add(txtZip);

            TextView txtName2 = rowView.findViewById(R.id.txtName2);
            TextView txtZusatz = rowView.findViewById(R.id.txtZusatz);
            TextView txtTel = rowView.findViewById(R.id.txtTel);
            TextView txtHinweiss = rowView.findViewById(R.id.txtHinweiss);
            textViews.add(txtName2);
            textViews.add(txtZusatz);
            textViews.add(txtTel);
            textViews.add(txtHinweiss);

            // Type2 values 2 and 3 get their own station image; other values keep the layout
            // default.
            ImageView imgStationBottom = rowView.findViewById(R.id.adrType2);
            if (address.getType2() == 2) {
                imgStationBottom.setImageResource(R.drawable.fahne_gray);
            }
            if (address.getType2() == 3) {
                imgStationBottom.setImageResource(R.drawable.pudl_gray);
            }

            // Opens a map app with a geo query of the form "street house, zip city". Failures,
            // such as having no app that handles geo URIs, are only logged.
            imgStationBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("geo:0,0?q=" + address.getStrasse() + " " + address.getHaus() + ", " + address.getPlz() + " " + address.getOrt()));
                        startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The optional rows stay hidden in the layout and appear only when their field is
            // non-empty.
            if (!address.getName2().isEmpty()) {
                TableRow adrRowName2 = rowView.findViewById(R.id.adrRowName2);
                adrRowName2.setVisibility(View.VISIBLE);
                txtName2.setText(address.getName2());
            }

            if (!address.getTel().isEmpty()) {
                TableRow adrRowTel = rowView.findViewById(R.id.adrRowTel);
                ImageView imgTel = rowView.findViewById(R.id.imgTel);
                adrRowTel.setVisibility(View.VISIBLE);
                txtTel.setText(address.getTel());
                // Same permission pattern as the general phone icon, but it dials the address's
                // own number. The listener returns false, so the touch is not consumed.
                imgTel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean granted = true;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (mActivity.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                granted = false;
                            }
                        }

                        if (granted) {
                            String uri = "tel:" + address.getTel().trim();
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(AppConstants.REQUEST_PERMISSION);
                            intent.putExtra("permissions", new String[]{Manifest.permission.CALL_PHONE});
                            intent.putExtra("requestCode", AppConstants.PERMISSION_CALL_PHONE);
                            mActivity.sendBroadcast(intent);
                        }

                        return false;
                    }
                });
            }

            if (!address.getZusatz().isEmpty()) {
                TableRow adrRowZusatz = rowView.findViewById(R.id.adrRowZusatz);
                adrRowZusatz.setVisibility(View.VISIBLE);
                txtZusatz.setText(address.getZusatz());
            }

            if (!address.getHinweis().isEmpty()) {
                TableRow adrRowHinweiss = rowView.findViewById(R.id.adrRowHinweiss);
                adrRowHinweiss.setVisibility(View.VISIBLE);
                // The regex turns every "<br>", "<br/>" and "<br />" form, with any spaces before
                // an optional slash, into CRLF. For example "a<br />b" becomes "a", a line break,
                // then "b".
                txtHinweiss.setText(address.getHinweis().replaceAll("<br(\\s*)(/?)>", "\r\n"));
            }

            // Finished rows switch to black text with the phone in the courier colour, and show a
            // status row. Each listed status code maps to a label followed by the time, "Uhr" and
            // the status name; unlisted codes keep the layout's text.
            if (statusFinished) {
                txtZip.setTextColor(getResources().getColor(R.color.black));
                txtTime.setTextColor(getResources().getColor(R.color.black));
                txtName1.setTextColor(getResources().getColor(R.color.black));
                txtAddress.setTextColor(getResources().getColor(R.color.black));
                txtZusatz.setTextColor(getResources().getColor(R.color.black));
                txtName2.setTextColor(getResources().getColor(R.color.black));
                txtHinweiss.setTextColor(getResources().getColor(R.color.black));
                txtTel.setTextColor(getResources().getColor(R.color.my_mec_kurier_color));

                TableRow adrRowStatus = rowView.findViewById(R.id.adrRowStatus);
                adrRowStatus.setVisibility(View.VISIBLE);
                TextView txtStatus = rowView.findViewById(R.id.txtStatus);
                adrRowStatus.setBackgroundResource(R.color.set_pu_status_bar_bgcolor_status);

                textViews.add(txtStatus);

                if (address.getStatus() == 9) {
                    txtStatus.setText("Fehlanfahrt Abholung \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 10) {
                    txtStatus.setText("abgeholt (Absender) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 20) {
                    txtStatus.setText("abgeholt (Depot) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 25) {
                    txtStatus.setText("beladen \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 104) {
                    txtStatus.setText("abgeholt (Auftrag disponiert) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 40) {
                    txtStatus.setText("Zur\u00fcck an Absender \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 93) {
                    txtStatus.setText("ausgeliefert (Empf\u00e4nger) Nachnahme kassiert \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 80) {
                    txtStatus.setText("ausgeliefert (Empf\u00e4nger) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 81) {
                    txtStatus.setText("ausgeliefert (Nachbar) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 83) {
                    txtStatus.setText("im Briefkasten \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 84) {
                    txtStatus.setText("Fehlanfahrt Zustellung \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 85) {
                    txtStatus.setText("ausgeliefert (sicher abgestellt) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 30) {
                    txtStatus.setText("ausgeliefert (im Depot) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 86) {
                    txtStatus.setText("nicht ausgeliefert (Adresse nicht gefunden) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 87) {
                    txtStatus.setText("nicht ausgeliefert (Empf. an Adresse nicht gefunden) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 88) {
                    txtStatus.setText("nicht ausgeliefert (Empf\u00e4nger nicht da) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 89) {
                    txtStatus.setText("nicht ausgeliefert (Annahme verweigert) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 90) {
                    txtStatus.setText("nicht ausgeliefert (Zeit \u00fcberschritten) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 91) {
                    txtStatus.setText("nicht ausgeliefert (Firma geschlossen) \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 92) {
                    txtStatus.setText("entladen \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                if (address.getStatus() == 105) {
                    txtStatus.setText("Adresse erreicht \n" + address.getStatusTime() + " Uhr " + address.getStatusName());
                }
                txtStatus.setTextColor(getResources().getColor(R.color.black));
            }

            final Button btnSetStatus = rowView.findViewById(R.id.btnSetStatus);
            final Button btnScan = rowView.findViewById(R.id.btnScan);
            // Rows have no action buttons in info-only mode or while the order is still an offer
            // (preDispo 1). Otherwise the status label depends on type2: 1 gives "Abholstatus", 2
            // gives "Zustellstatus", anything else "Status setzen".
            if (infoOnly || currentOrder.getPreDispo() == 1) {
                rowView.findViewById(R.id.adrButtonRow).setVisibility(View.GONE);
            } else {
                switch (address.getType2()) {
                    case 1:
                        btnSetStatus.setText("Abholstatus");
                        break;
                    case 2:
                        btnSetStatus.setText("Zustellstatus");
                        break;
                    default:
                        btnSetStatus.setText("Status setzen");
                }

                // In scan mode the scan button becomes INVISIBLE, so it keeps its space, and the
                // status button is relabelled.
                if (!addressScanData.isEmpty()) {
                    btnScan.setVisibility(View.INVISIBLE);
                    btnSetStatus.setText("Adressen Status");
                }

                btnSetStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In scan mode the address date is combined with its from-time, with
                        // seconds zeroed. If the tap comes before that moment, a confirm dialog
                        // appears first. For example, with a window starting at 14:30, a tap at
                        // 14:10 asks, while a tap at 14:30 opens directly.
                        if (!addressScanData.isEmpty()) {
                            DateTime now = new DateTime();
                            DateTime date = address.getDate();
                            DateTime time = address.getTimev();
                            DateTime scanDateTime = new DateTime().withDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth()).withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0);
                            // show confirm dialog
                            if (now.isBefore(scanDateTime)) {
                                openAddressScanStatusConfirmDialog(address);
                                return;
                            }
                        }

                        openSetStatusFragment(address);
                    }
                });

                btnScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scanning is allowed for pickup addresses (type2 1) or once the order has
                        // a pickup status; otherwise the second alert text appears. The order and
                        // address go along as Serializable, and the scan type follows type2. Other
                        // type2 values pass no scan type.
                        scanAddress = address;
                        if (address.getType2() == 1 || orderHasPuStatus()) {
                            BaseFragment newFragment = new ScanFragment();
                            Bundle passBundle = new Bundle();
                            passBundle.putSerializable("order", currentOrder);
                            passBundle.putSerializable("address", scanAddress);

                            switch (address.getType2()) {
                                case 1:
                                    passBundle.putSerializable("scanType", ScanType.PICKUP);
                                    break;
                                case 2:
                                    passBundle.putSerializable("scanType", ScanType.DELIVERY);
                                    break;
                                case 3:
                                    passBundle.putSerializable("scanType", ScanType.PICKUP_OR_DELIVERY);
                                    break;
                            }

                            newFragment.setArguments(passBundle);
                            mActivity.pushFragments(newFragment, true, true);
                        } else {
                            openNoPuStatusAlert(true);
                        }
                    }
                });
            }

            Button btnAdrCollapse = rowView.findViewById(R.id.btnAdrCollapse);
            LinearLayout adrRowCollapse = rowView.findViewById(R.id.adrRowCollapse);
            final TableLayout adrTable = rowView.findViewById(R.id.adrTable);
            TextView txtAdrCollapsed = rowView.findViewById(R.id.txtAdrCollapsed);

            // The int addition runs before the string concatenation, so position 2 gives "3.
            // Adresse", not "21. Adresse".
            txtAdrCollapsed.setText(position + 1 + ". Adresse");

            // A collapsed row hides its address table and shows the one-line header; an expanded
            // row hides the header instead.
            String collapseKey = "Adr" + String.valueOf(position);
            if (collapsedAddresses.contains(collapseKey)) {
                adrTable.setVisibility(View.GONE);
            } else {
                adrRowCollapse.setVisibility(View.GONE);
            }

            // Both the collapsed header and the collapse button toggle the same position key.
            adrRowCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(position);
                }
            });

            btnAdrCollapse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleCollapse(position);
                }
            });

            // Row text views are enlarged here because they are created per row, after the
            // fragment-wide font pass has already run.
            if (settings.getBoolean("fontsizeBig", false)) {
                for (TextView v : textViews) {
                    ((AppActivity) getActivity()).increaseTextsize(v);
                }
            }
            if (settings.getBoolean("themeBW", false)) {
                btnScan.setBackgroundResource(R.drawable.btn_gray);
                btnSetStatus.setBackgroundResource(R.drawable.btn_gray);
            }

            return rowView;
        }

        /**
         * Adds or removes this position's key, then notifyDataSetChanged redraws every row, which
         * applies the new visibility on re-inflation.
         */
        private void toggleCollapse(int position) {
            String collapseKey = "Adr" + String.valueOf(position);
            if (collapsedAddresses.contains(collapseKey)) {
                collapsedAddresses.remove(collapseKey);
            } else {
                collapsedAddresses.add(collapseKey);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Picks the status screen by the first matching rule: the main pickup address, then the main
     * delivery address of an order without stops, then by type2 (1, 2, 3) when the order has
     * stops. If nothing matches, nothing opens. Pickup screens always open; the others need
     * orderHasPuStatus, otherwise the alert appears.
     */
    private void openSetStatusFragment(Delivery address) {
        BaseFragment newFragment = null;
        Bundle passBundle = new Bundle();
        passBundle.putString("uuid", currentOrder.getUuid());
        passBundle.putString("adr_uuid", address.getUuid());
        // The scan data is passed on so the status screen can tell it was reached from a scan.
        passBundle.putString("address_scan_data", addressScanData);
        boolean isPu = false;
        if (address.getRank() == 0 && address.getType() == 1) {
            newFragment = new setPuStatus();
            isPu = true;
        } else if (address.getRank() == 0 && address.getType() == 2 && currentOrder.getDeliverys().size() == 0) {
            newFragment = new setDlStatus();
        } else if (address.getType2() == 1 && currentOrder.getDeliverys().size() >= 1) {
            newFragment = new setAddressPuStatus();
            isPu = true;
        } else if (address.getType2() == 2 && currentOrder.getDeliverys().size() >= 1) {
            newFragment = new setAddressDlStatus();
        } else if (address.getType2() == 3 && currentOrder.getDeliverys().size() >= 1) {
            newFragment = new setAddressPuDlStatus();
        }
        if (isPu || orderHasPuStatus()) {
            if (newFragment != null) {
                newFragment.setArguments(passBundle);
                mActivity.pushFragments(newFragment, true, true);
            }

        } else {
            openNoPuStatusAlert();
        }
    }

    /**
     * The no-argument form shows the first alert text; the scan button passes true for the second.
     */
    private void openNoPuStatusAlert() {
        openNoPuStatusAlert(false);
    }

    private void openNoPuStatusAlert(boolean all) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.no_pu_status_alert_title);
        if(!all) {
            builder.setMessage(R.string.no_pu_status_alert_message);
        }
        else {
            builder.setMessage(R.string.no_pu_status_alert_message_2);
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        // If showing fails, for example because the activity window is gone, the exception message
        // appears as a toast instead of crashing.
        try {
            alert.show();
        } catch (Exception e) {
            Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Confirming opens the status screen for the address and then closes the dialog; cancel only
     * closes it.
     */
    private void openAddressScanStatusConfirmDialog(final Delivery address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.alert_address_scan_status_time_title);
        builder.setMessage(R.string.alert_address_scan_status_time_message);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                openSetStatusFragment(address);
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
            Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Codes 10, 20, 25 and 105 are the statuses the address rows label as picked up from the
     * sender, picked up at the depot, loaded, and address reached. Without stops, the order's own
     * pickup status decides. With stops, any address carrying one of these codes is enough, and in
     * scan mode the unfiltered list is checked.
     */
    private boolean orderHasPuStatus() {
        Log.d("mec/test", "");

        if (currentOrder.getDeliverys().isEmpty()) {
            return currentOrder.getOovpustatus() == 10 ||
                    currentOrder.getOovpustatus() == 20 ||
                    currentOrder.getOovpustatus() == 25 ||
                    currentOrder.getOovpustatus() == 105;
        }

        if (addressScanData.isEmpty()) {
            for (Delivery adr : adrForView) {
                if (adr.getStatus() == 10 ||
                        adr.getStatus() == 20 ||
                        adr.getStatus() == 25 ||
                        adr.getStatus() == 105)
                    return true;
            }
        } else {
            for (Delivery adr : unfilteredAdr) {
                if (adr.getStatus() == 10 ||
                        adr.getStatus() == 20 ||
                        adr.getStatus() == 25 ||
                        adr.getStatus() == 105)
                    return true;
            }
        }
        return false;
    }

    // adapter for the package list
    private class PksListViewAdapter extends ArrayAdapter<Pks> {

        public PksListViewAdapter() {
            super(getActivity(), R.layout.pks_list_row, pksForView);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Pks pks = pksForView.get(position);
            try {
                View rowView = getActivityLayoutInflater().inflate(R.layout.pks_list_row, parent, false);
                TextView listPksPos = rowView.findViewById(R.id.listPksPos);
                TextView listPksCode = rowView.findViewById(R.id.listPksCode);
                TextView listPksWeight = rowView.findViewById(R.id.listPksWeight);
                TextView listPksSize = rowView.findViewById(R.id.listPksSize);

                listPksPos.setText(String.valueOf(position + 1));

                // Math.round rounds halves up, for example 40.4, 30.6 and 20.5 show as "40 x 31 x
                // 21".
                listPksSize.setText(Math.round(pks.getLang()) + " x " + Math.round(pks.getBreit()) + " x " + Math.round(pks.getHoch()));

                listPksWeight.setText(String.valueOf(pks.getGewicht()).replace(".", ",") + "KG");

                // An empty package number is replaced by a placeholder text, so the code column is
                // never blank.
                String pksNr = pks.getSubPodExt();
                if (pksNr.isEmpty()) {
                    pksNr = "Keine Paket Nr";
                }

                listPksCode.setText(pksNr);

                return rowView;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    // adapter for the price grid
    private class RgPosListViewAdapter extends ArrayAdapter<RgPos> {
        protected ArrayList<RgPos> prices;

        public RgPosListViewAdapter(ArrayList<RgPos> prices) {
            super(getActivity(), R.layout.price_grid_row, prices);
            this.prices = prices;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = getActivityLayoutInflater().inflate(R.layout.price_grid_row, parent, false);
            RgPos price = prices.get(position);

            TextView rgPosName = rowView.findViewById(R.id.rgPosName);
            TextView rgPosPrice = rowView.findViewById(R.id.rgPosPrice);

            // VK rows show only their text in red with no price. KK rows get a colon after the
            // name and a formatted price, with a leading minus when addSub is "-", for example
            // 12.5 becomes "-12,50 €". The display_no_price setting blanks that price.
            if (price instanceof Posvk) {
                rgPosName.setText(((Posvk) price).getTextLg());
                rgPosName.setTextColor(getResources().getColor(R.color.red));
                rgPosPrice.setTextColor(getResources().getColor(R.color.red));
                rgPosPrice.setText("");
            } else if (price instanceof Poskk) {
                Poskk poskk = (Poskk) price;
                rgPosName.setText(poskk.getTextLg() + ":");

                if (!settings.getBoolean("display_no_price", false)) {
                    if ("-".equals(poskk.getAddSub())) {
                        rgPosPrice.setText("-" + numberFormat.format(poskk.getValue()));
                    } else {
                        rgPosPrice.setText(numberFormat.format(poskk.getValue()));
                    }
                } else {
                    rgPosPrice.setText("");
                }

                // The large-font setting is applied only to KK rows here.
                if (settings.getBoolean("fontsizeBig", false)) {
                    ((AppActivity) getActivity()).increaseTextsize(rgPosName);
                    ((AppActivity) getActivity()).increaseTextsize(rgPosPrice);
                }
            }

            // A non-empty overwrite text replaces whatever price was set above, including the
            // blank price of VK rows and the one blanked by display_no_price.
            if (!price.getOverwritePrice().isEmpty()) {
                rgPosPrice.setText(price.getOverwritePrice());
            }

            // Bold keeps the current typeface family and makes both columns bold, as the synthetic
            // header rows request.
            if (price.getBold()) {
                rgPosName.setTypeface(rgPosName.getTypeface(), Typeface.BOLD);
                rgPosPrice.setTypeface(rgPosPrice.getTypeface(), Typeface.BOLD);
            }

            return rowView;
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number already filled in; the user still places the
     * call there.
     */
    private void dialNumber(String number) {
        String uri = "tel:" + number;
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        startActivity(intent);
    }
}
