/*
 * Checks the start of the app: logging in as mec-101 must add exactly one account of type
 * de.mibelix.mec, turn courier_time_tracking on and show three tabs opening on ListFragment with
 * orders in both the new and in-progress lists. An empty password must be refused with a toast and
 * add no account.
 */
package de.mibelix.mec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {

    @Test
    public void loginOpensTheTabsWithTheCouriersOrders() {
        AppActivity activity = login("mec-101", "kurier101");

        assertEquals(1, AccountManager.get(app).getAccountsByType("de.mibelix.mec").length);
        assertTrue(prefs().getBoolean("courier_time_tracking", false));
        assertEquals(3, ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
        assertTrue(top(activity) instanceof ListFragment);
        ListView newOrders = (ListView) view(activity, R.id.myOrdersListViewNew);
        ListView inProgress = (ListView) view(activity, R.id.myOrdersListViewInProgress);
        assertTrue(newOrders.getAdapter().getCount() > 0);
        assertTrue(inProgress.getAdapter().getCount() > 0);
    }

    @Test
    public void anEmptyPasswordIsRefused() {
        // The activity is set up without logging in, and startAtLogin yields the login screen on
        // which the credentials are typed.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        LoginActivity login = startAtLogin(controller);
        typeLogin(login, "mec-101", "");
        assertEquals("Passwort eingeben", ShadowToast.getTextOfLatestToast());
        assertNull(account());
    }
}
