/*
 * Opens the login for a result when there is no account or the isLoggedIn flag is off, and
 * otherwise builds the tabs. Each tab tag maps to its own Stack of BaseFragment in mStacks;
 * pushFragments, onTabChanged and onBackPressed put the top of the current tab's stack into the
 * one content container. The broadcast receiver turns sync and permission broadcasts into sync
 * requests, permission prompts and badge recounts. Fragments share status state with the activity:
 * the signature string, the Base64 photo list, and photoMode, which selectImage sets before the
 * camera result reaches onActivityResult.
 */
package de.mibelix.mec;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import de.mibelix.mec.auth.AccountGeneral;
import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.helper.LogoutHelper;
import de.mibelix.mec.sync.OrderService;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.Order;
import de.mibelix.mec.sync.db.dao.Photo;
import de.mibelix.mec.utils.ThemeUtils;

/**
 * Main activity: opens the login when no courier is logged in, then shows the tabs (orders,
 * offers, menu), each with its own stack of fragments in one content container. It also holds the
 * signature and the photos of the status being edited, and receives the app's broadcasts.
 */
public class AppActivity extends Activity implements TabHost.OnTabChangeListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the login result from the
     * camera result by them.
     */
    private static final int REQUEST_LOGIN = 10;
    private static final int REQUEST_PHOTO = 11;

    private TabHost mTabHost;
    /**
     * Keyed by the tab constant as a string. addTab creates one empty stack per tab, so a tab that
     * was never added, such as offers with showoffer off, has no entry and get returns null.
     */
    private final HashMap<String, Stack<BaseFragment>> mStacks = new HashMap<String, Stack<BaseFragment>>();
    /**
     * Tag of the tab on screen; null until showTabs runs onTabChanged, which is why openDetail and
     * onBackPressed check it.
     */
    private String mCurrentTab;

    /**
     * Base64 PNG stored by SignatureFragment on confirm; starts as an empty string.
     */
    private String signature = "";
    /**
     * Base64 JPEG photos taken in photoMode 0 for the status being edited; savePhotos or
     * clearPhotos empties it.
     */
    private final ArrayList<String> photos = new ArrayList<String>();
    /**
     * Order key stored with photos taken in mode 1; setOrder_uuid_photo must set it before
     * selectImage(1).
     */
    private String order_uuid_photo;
    /**
     * Written by selectImage and read only when the camera result arrives, so it must stay
     * unchanged in between.
     */
    private int photoMode;

    /**
     * Index of the offers tab in the tab widget, or -1 while it does not exist; updateOfferCount
     * skips the label then.
     */
    private int offerTab = -1;
    /**
     * Last badge values, kept so fragments can read them through the getters.
     */
    private int sync_number;
    private int offer_number;

    /**
     * Registered in onCreate and unregistered in onDestroy. A SYNC_PROGRESS intent counts only
     * once step reaches count: step 3 of count 3 recounts and broadcasts SYNC_FINISHED, while step
     * 2 of 3 is ignored. A missing extra reads as 0, so a progress intent with neither extra
     * counts as finished (0 >= 0).
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AppConstants.REQUEST_PERMISSION.equals(action)) {
                // Lets code without an activity ask for runtime permissions; the answer comes back
                // to onRequestPermissionsResult with the request code from the extra, or 0 if it
                // is missing.
                requestPermissions(intent.getStringArrayExtra("permissions"), intent.getIntExtra("requestCode", 0));
            } else if (OrderService.SYNC_MANUAL.equals(action)) {
                requestManualSync("de.mibelix.mec.provider.order");
            } else if ("mec_service_sync_manual_status".equals(action)) {
                requestManualSync("de.mibelix.mec.provider.status");
            } else if (OrderService.LIST_RELOAD.equals(action)) {
                recount();
            } else if (OrderService.SYNC_START.equals(action)) {
                // Stays until recount's updateSyncCount replaces the subtitle.
                getActionBar().setSubtitle(R.string.sync_running);
            } else if (OrderService.SYNC_PROGRESS.equals(action)
                    && intent.getIntExtra("step", 0) >= intent.getIntExtra("count", 0)) {
                recount();
                sendBroadcast(new Intent(OrderService.SYNC_FINISHED));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Several screens call the server on the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        // The theme is chosen before super.onCreate and setContentView; themeBW true selects theme
        // 1, otherwise theme 0.
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        ThemeUtils.setcTheme(prefs.getBoolean("themeBW", false) ? 1 : 0);
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app);

        // The receiver is registered before the login branch, so broadcasts arrive whether or not
        // the tabs exist yet.
        IntentFilter filter = new IntentFilter(AppConstants.REQUEST_PERMISSION);
        filter.addAction(OrderService.SYNC_MANUAL);
        filter.addAction("mec_service_sync_manual_status");
        filter.addAction(OrderService.LIST_RELOAD);
        filter.addAction(OrderService.SYNC_START);
        filter.addAction(OrderService.SYNC_PROGRESS);
        registerReceiver(receiver, filter);

        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found with findViewById needs setup() before any addTab.
        mTabHost.setup();

        // Both an account and the isLoggedIn flag are required. Otherwise the tabs are built only
        // after the login returns RESULT_OK, and a detail extra in the launch intent is not
        // opened.
        if (AccountsHelper.getAccount(this) == null || !prefs.getBoolean("isLoggedIn", false)) {
            Intent login = new Intent(this, LoginActivity.class);
            login.putExtra(LoginActivity.ARG_ACCOUNT_TYPE, AccountGeneral.ACCOUNT_TYPE);
            login.putExtra(LoginActivity.ARG_AUTH_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
            login.putExtra(LoginActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
            startActivityForResult(login, REQUEST_LOGIN);
        } else {
            showTabs();
            // Runs after showTabs because openDetail returns early while mCurrentTab is still
            // null.
            openDetail(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Logout runs only when the activity is really finishing while logged in. A true noLogout
        // flag skips exactly one logout and is reset, so the next finish logs out again.
        unregisterReceiver(receiver);
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        if (isFinishing() && prefs.getBoolean("isLoggedIn", false)) {
            if (prefs.getBoolean("noLogout", false))
                prefs.edit().putBoolean("noLogout", false).commit();
            else
                new LogoutHelper(this).logout();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity can also open an order detail.
        openDetail(intent);
    }

    private void showTabs() {
        // Tabs are added in the order orders, offers (only if showoffer, which defaults to true),
        // menu. The listener is attached afterwards and onTabChanged is called directly for the
        // current tab, to fill the container the first time.
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        addTab(AppConstants.TAB_A, R.string.btn_orders);
        if (prefs.getBoolean("showoffer", true))
            addTab(AppConstants.TAB_B, R.string.label_offers);
        addTab(AppConstants.TAB_C, R.string.tab_menu);
        mTabHost.setOnTabChangedListener(this);
        onTabChanged(mTabHost.getCurrentTabTag());
        recount();
        updateAppIcon();
    }

    private void addTab(int tab, int label) {
        // The tab constant as a string serves as both the TabHost tag and the mStacks key.
        String tag = String.valueOf(tab);
        mStacks.put(tag, new Stack<BaseFragment>());
        // Read before mTabHost.addTab, when the tab count equals the new tab's index: 1 if only
        // orders exists.
        if (tab == AppConstants.TAB_B)
            offerTab = mTabHost.getTabWidget().getTabCount();
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(label)).setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // An empty placeholder; the visible screen is the fragment that pushFragments puts
                // into R.id.realtabcontent.
                return new View(AppActivity.this);
            }
        }));
    }

    /**
     * Offers get OfferFragment, menu gets MyFragment, and any other tag gets the list root. The
     * overnightWorkflow preference is read on each call, so a changed workflow applies to the next
     * root built.
     */
    private BaseFragment rootFragment(String tag) {
        if (tag.equals(String.valueOf(AppConstants.TAB_B)))
            return new OfferFragment();
        if (tag.equals(String.valueOf(AppConstants.TAB_C)))
            return new MyFragment();
        if (getSharedPreferences("mec_prefs", Context.MODE_PRIVATE).getBoolean("overnightWorkflow", false))
            return new OvernightFragment();
        return new ListFragment();
    }

    @Override
    public void onTabChanged(String tag) {
        mCurrentTab = tag;
        // An empty stack gets a new root pushed onto it; otherwise the top is shown again without
        // a push, so each tab keeps its history across tab switches.
        Stack<BaseFragment> stack = mStacks.get(tag);
        if (stack.isEmpty())
            pushFragments(rootFragment(tag), false, true);
        else
            pushFragments(stack.lastElement(), false, false);
    }

    /**
     * Shows the fragment in the current tab; with shouldAdd it goes on that tab's stack first.
     */
    public void pushFragments(BaseFragment fragment, boolean shouldAnimate, boolean shouldAdd) {
        // shouldAdd false is for a fragment already on the stack, so it is not pushed twice.
        // mCurrentTab must be set before any call.
        if (shouldAdd)
            mStacks.get(mCurrentTab).push(fragment);
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (shouldAnimate)
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // replace takes the previous fragment out of the container, but its instance stays in the
        // stack so back can show it again.
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    /**
     * Asks the current screen first; otherwise goes back one screen in the current tab. At a
     * tab's root the app goes to the background.
     */
    @Override
    public void onBackPressed() {
        // Before the tabs exist, for example while the login is open, back keeps its default
        // behavior.
        Stack<BaseFragment> stack = mCurrentTab == null ? null : mStacks.get(mCurrentTab);
        if (stack == null || stack.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // The top fragment returns true when it has handled back itself.
        if (stack.lastElement().onBackPressed())
            return;
        // moveTaskToBack keeps the activity alive instead of finishing it, which would trigger the
        // logout in onDestroy.
        if (stack.size() == 1) {
            moveTaskToBack(true);
            return;
        }
        // The current screen is dropped and the new top is shown again with a fade, without
        // another push.
        stack.pop();
        pushFragments(stack.lastElement(), true, false);
    }

    public void clearFragmentStack() {
        // Pops down to the root and shows it. The current tab's stack must not be empty, because
        // lastElement throws on an empty stack.
        Stack<BaseFragment> stack = mStacks.get(mCurrentTab);
        while (stack.size() > 1)
            stack.pop();
        pushFragments(stack.lastElement(), false, false);
    }

    public void openListTabAction() {
        // Switching the tab runs onTabChanged through the listener, which also updates
        // mCurrentTab.
        mTabHost.setCurrentTabByTag(String.valueOf(AppConstants.TAB_A));
    }

    /**
     * The list tab starts again from its root, which the overnight workflow makes the
     * OvernightFragment.
     */
    public void switchWorkflow(boolean overnightWorkflow) {
        // The root is chosen from the overnightWorkflow preference, not from the argument, so the
        // preference must be saved before this call. Clearing the stack makes onTabChanged build a
        // fresh root. If another tab is showing, the rebuild waits until the list tab is selected.
        String tag = String.valueOf(AppConstants.TAB_A);
        mStacks.get(tag).clear();
        if (tag.equals(mCurrentTab))
            onTabChanged(tag);
    }

    private void openDetail(Intent intent) {
        // The extra carries an order number. Nothing happens when it is missing or empty, or
        // before the tabs exist.
        String orderNumber = intent.getStringExtra("detailFragment");
        if (orderNumber == null || orderNumber.isEmpty() || mCurrentTab == null)
            return;
        Order order = MecDbHelper.getInstance(this).getOrderByOrder(orderNumber);
        // Only the uuid is checked, so an Order with a null uuid ends here.
        if (order.getUuid() == null)
            return;
        // The list tab is selected first so that the detail is pushed onto the list tab's stack,
        // not the stack of the tab currently shown.
        openListTabAction();
        Bundle args = new Bundle();
        args.putString("uuid", order.getUuid());
        // The detail opens with mode 5 and the order's uuid.
        args.putInt("mode", 5);
        DetailFragment detail = new DetailFragment();
        detail.setArguments(args);
        pushFragments(detail, true, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN) {
            // A cancelled login finishes the activity, so the tabs never appear without a login.
            if (resultCode == RESULT_OK)
                showTabs();
            else
                finish();
        } else if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            // An ACTION_IMAGE_CAPTURE intent without an output URI returns a small bitmap in the
            // "data" extra. Here it is compressed to JPEG at quality 80 and Base64-encoded.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            String photo = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
            // In mode 0 the photo waits in memory and a broadcast tells the status screen. In mode
            // 1 it is stored at once with sync 1, and the badges are recounted.
            if (photoMode == 0) {
                photos.add(photo);
                sendBroadcast(new Intent(OrderService.STATUS_PHOTOS_LIST_UPDATED));
            } else {
                Photo orderPhoto = new Photo();
                orderPhoto.photo = photo;
                orderPhoto.order = order_uuid_photo;
                orderPhoto.sync = 1;
                MecDbHelper.getInstance(this).addPhoto(orderPhoto);
                recount();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only with at least one result and every result granted; an empty
        // array, as from a cancelled request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted = granted && result == PackageManager.PERMISSION_GRANTED;
        if (requestCode == AppConstants.PERMISSION_CAMERA_PHOTO && granted) {
            startCamera();
        } else if (requestCode == AppConstants.PERMISSION_SETTINGS_LOCATION
                || requestCode == AppConstants.PERMISSION_SETTINGS_STATUS_LOCATION) {
            // A location result reaches the settings screen only if that screen is still the top
            // of the current tab.
            BaseFragment top = mStacks.get(mCurrentTab).lastElement();
            if (top instanceof SettingsFragment) {
                if (granted)
                    ((SettingsFragment) top).locationPermissionGranted(requestCode);
                else
                    ((SettingsFragment) top).locationPermissionDenied(requestCode);
            }
        }
    }

    private void requestManualSync(String authority) {
        // Expedited manual sync of one authority for the app's account; the receiver uses it for
        // the order and status authorities.
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(AccountGeneral.MANUAL_SYNC, true);
        Account account = AccountsHelper.getAccount(this);
        ContentResolver.requestSync(account, authority, extras);
    }

    /**
     * The badges: rows waiting for upload, and the open offers.
     */
    private void recount() {
        MecDbHelper db = MecDbHelper.getInstance(this);
        // The upload count feeds the subtitle, and the offer count feeds the offers tab label.
        updateSyncCount(db.getAllOpenSyncData());
        updateOfferCount(db.getAllOffers().size());
    }

    public int getSync_number() {
        return sync_number;
    }

    public int getOffer_number() {
        return offer_number;
    }

    public void updateSyncCount(int count) {
        sync_number = count;
        // A count of 0 clears the subtitle; 3 shows the sync_pending text formatted with 3.
        getActionBar().setSubtitle(count > 0 ? getString(R.string.sync_pending, count) : null);
    }

    public void updateOfferCount(int count) {
        offer_number = count;
        // Without an offers tab the count is only stored.
        if (offerTab < 0)
            return;
        // android.R.id.title is the TextView in the default tab indicator. Count 2 gives the
        // offers label followed by " (2)"; 0 gives the plain label.
        TextView title = (TextView) mTabHost.getTabWidget().getChildTabViewAt(offerTab).findViewById(android.R.id.title);
        title.setText(getString(R.string.label_offers) + (count > 0 ? " (" + count + ")" : ""));
    }

    /**
     * The action bar icon shows whether the position is shared (geo status or tracking on).
     */
    public void updateAppIcon() {
        SharedPreferences prefs = getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
        // The icon is ic_launcher2 if either geo_status or geo_tracking is on, otherwise logo_bw.
        boolean geo = prefs.getBoolean("geo_status", false) || prefs.getBoolean("geo_tracking", false);
        getActionBar().setIcon(geo ? R.drawable.ic_launcher2 : R.drawable.logo_bw);
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public ArrayList<String> getPhotos() {
        // Returns the live list, so callers read and change the same photos that savePhotos
        // stores.
        return photos;
    }

    public void clearPhotos() {
        photos.clear();
    }

    /**
     * Stores the status photos for the upload under the order number and the status uuid, then
     * empties the list for the next status.
     */
    public void savePhotos(String orderNumber, String statusUuid) {
        MecDbHelper db = MecDbHelper.getInstance(this);
        for (String image : photos) {
            Photo photo = new Photo();
            photo.photo = image;
            // Status photos store the order number given here; mode 1 photos store
            // order_uuid_photo instead and have no status.
            photo.order = orderNumber;
            photo.status = statusUuid;
            photo.sync = 1;
            db.addPhoto(photo);
        }
        photos.clear();
    }

    public void setOrder_uuid_photo(String orderNumber) {
        order_uuid_photo = orderNumber;
    }

    /**
     * Takes a photo with the camera: mode 0 for the status being edited, mode 1 for the order set
     * by setOrder_uuid_photo.
     */
    public void selectImage(int mode) {
        // The mode is stored before the permission check, so it holds through the request until
        // onRequestPermissionsResult calls startCamera.
        photoMode = mode;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, AppConstants.PERMISSION_CAMERA_PHOTO);
            return;
        }
        startCamera();
    }

    private void startCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    }

    public void increaseTextsize(TextView view, int... step) {
        // The step is optional and defaults to 2 sp. It is converted to pixels and added to the
        // current size, which getTextSize reports in pixels. At a scaled density of 2.0, 2 sp adds
        // 4 px.
        int sp = step.length > 0 ? step[0] : 2;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() + px);
    }

    public void shortenLongText(ArrayList<TextView> views) {
        for (TextView view : views) {
            // Each view stays on one line and is cut with an ellipsis at the end.
            view.setSingleLine(true);
            view.setEllipsize(TextUtils.TruncateAt.END);
        }
    }

    /**
     * The screen's width in inches.
     */
    public double getScreenWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by the horizontal dots per inch gives inches: 1080 px at 420 xdpi is
        // about 2.57.
        return metrics.widthPixels / metrics.xdpi;
    }

    public void clearFocusAndKeyboard() {
        // Without a focused view there is nothing to clear and no keyboard to hide.
        View view = getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
