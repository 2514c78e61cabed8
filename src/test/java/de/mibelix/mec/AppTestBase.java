package de.mibelix.mec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.mibelix.mec.helper.AccountsHelper;
import de.mibelix.mec.sync.MecServerAccessor;
import de.mibelix.mec.sync.db.MecDbHelper;
import syncserver.SyncServer;

/**
 * Runs the app in Robolectric against the sync stand-in on a free loopback port: the app is
 * pointed at it through MecServerAccessor's URLs, as the start class does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected SyncServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Singletons of the app outlive a test's Application; each test starts with none.
        for (String name : new String[] {"de.mibelix.mec.sync.db.MecDbHelper:mInstance",
                "de.mibelix.mec.sync.OrderService:sSyncAdapter", "de.mibelix.mec.sync.RollkarteService:sSyncAdapter",
                "de.mibelix.mec.sync.StatusService:sSyncAdapter", "de.mibelix.mec.sync.OfferService:sSyncAdapter",
                "de.mibelix.mec.sync.GeoService:sSyncAdapter"}) {
            Field field = Class.forName(name.split(":")[0]).getDeclaredField(name.split(":")[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        server = SyncServer.start(0);
        MecServerAccessor.MEC_SERVER_URL_PROD = server.url();
        MecServerAccessor.MEC_SERVER_URL_DEV = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE);
        prefs().edit().putBoolean("privacyPolicyAccepted", true).commit();
        // Robolectric's media player plays only sounds it knows the length of: the scanner's beep.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mec_prefs", Context.MODE_PRIVATE);
    }

    protected Account account() {
        return AccountsHelper.getAccount(app);
    }

    /**
     * Runs the main looper until the condition holds; the app's AsyncTasks and sync threads run
     * on their own threads meanwhile.
     */
    protected void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts AppActivity as the launcher does; it opens LoginActivity, which is returned.
     */
    protected LoginActivity startAtLogin(ActivityController<AppActivity> appController) {
        Intent intent = shadowOf(appController.get()).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    protected void typeLogin(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.txtUserName)).setText(username);
        ((TextView) login.findViewById(R.id.txtUserPass)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /**
     * Starts the app, logs the courier in through its login screen, hands the result back to
     * AppActivity, and runs an order sync as the sync framework would.
     */
    protected AppActivity login(String username, String password) {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        LoginActivity login = startAtLogin(controller);
        typeLogin(login, username, password);
        waitUntil(login::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        sync(de.mibelix.mec.sync.OrderService.class, "de.mibelix.mec.provider.order");
        return activity;
    }

    /**
     * Binds the sync service and starts its adapter through the binder, as the sync framework
     * does, and waits for it to finish.
     */
    protected void sync(Class<? extends Service> serviceClass, String authority) {
        Bundle extras = new Bundle();
        extras.putBoolean("manual_sync", true);
        Service service = Robolectric.buildService(serviceClass).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch done = new CountDownLatch(1);
        // The adapter takes starts only from the system, where the sync framework runs.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    done.countDown();
                }
            }, authority, account(), extras);
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        } finally {
            ShadowBinder.reset();
        }
        waitUntil(() -> done.getCount() == 0);
    }

    /**
     * The screen on top of the current tab.
     */
    protected Fragment top(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    protected View view(Activity activity, int id) {
        return top(activity).getView().findViewById(id);
    }

    protected void click(Activity activity, int id) {
        view(activity, id).performClick();
        top(activity);
    }

    /**
     * Taps one of AppActivity's tabs (AppConstants.TAB_A..) as the courier does.
     */
    protected void mainTab(AppActivity activity, int index) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        top(activity);
    }

    protected void menu(AppActivity activity) {
        mainTab(activity, AppConstants.TAB_C);
    }

    protected MecDbHelper db() {
        return MecDbHelper.getInstance(app);
    }
}
