package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import de.mibelix.mec.gps.GPSTracker;
import de.mibelix.mec.sync.db.MecDbHelper;
import de.mibelix.mec.sync.db.dao.BoteStatus;
import de.mibelix.mec.sync.db.dao.History;

public class MenuJobsTest extends AppTestBase {

    private BaseFragment menu(AppActivity activity) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(AppConstants.TAB_C));
        return (BaseFragment) top(activity);
    }

    private void click(AppActivity activity, int id) {
        view(activity, id).performClick();
        top(activity);
    }

    /** A form post to the stand-in, as another device or an earlier login of the courier sent it. */
    protected void post(String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
            assertEquals(200, connection.getResponseCode());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void logoutSendsPendingChangesRemovesTheAccountAndReturnsToTheLogin() {
        prefs().edit().putString("deviceToken", "token-101").commit();
        AppActivity activity = login("mec-101", "kurier101");
        Account account = account();
        // The token as an earlier login with push on registered it.
        post("/sync/pushdevice", "username=mec-101&uuid=token-101");
        History pending = new History();
        pending.setOrder("100001");
        pending.setUuid("pu-100001");
        pending.setCode("10");
        pending.setText("abgeholt");
        pending.setTstamp(new DateTime());
        pending.setCurierTime("-1");
        pending.setBoteZeit("");
        pending.setSync(1);
        MecDbHelper.getInstance(app).addHistory(pending);
        menu(activity);
        click(activity, R.id.btnLogout);
        waitUntil(activity::isFinishing);

        waitUntil(() -> server.pushDevices("mec-101").isEmpty());
        assertEquals("10", server.history("100001").get(0).get("code").getAsString());
        assertEquals(0, AccountManager.get(app).getAccountsByType("de.mibelix.mec").length);
        assertFalse(prefs().getBoolean("isLoggedIn", true));
        assertFalse(ContentResolver.getSyncAutomatically(account, "de.mibelix.mec.provider.order"));
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        BoteStatus feierabend = MecDbHelper.getInstance(app).getBoteStatusForSync().get(0);
        assertEquals("85", feierabend.getCode());
        assertEquals("mec-101", feierabend.getBote());
        AppActivity again = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
