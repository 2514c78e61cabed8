/*
 * Runs the app once and dumps what is visible on its login screen to standard output. print walks
 * the decor view tree depth-first and skips hidden branches. It writes each TextView's class and
 * text, indented two spaces per level, and then does the same for the latest dialog if that dialog
 * is showing.
 */
package de.mibelix.mec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.mibelix.mec.sync.MecServerAccessor;
import syncserver.SyncServer;

/**
 * The app's host for a start by hand (README): starts the sync stand-in, points the app at it,
 * launches AppActivity as the launcher does, follows it to LoginActivity and prints what the
 * screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        SyncServer server = SyncServer.start(Integer.getInteger("port", 0));
        MecServerAccessor.MEC_SERVER_URL_PROD = server.url();
        MecServerAccessor.MEC_SERVER_URL_DEV = server.url();
        System.out.println("Sync stand-in: " + server.url());
        AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The login screen is built from the very intent AppActivity started for a result, so it
        // receives the same extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivityForResult().intent).setup().get();
        print(login);
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children, because the recursion below is
        // never reached.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in parentheses instead. For example, an empty name
            // field prints "EditText: (hint)", and "(null)" when it has no hint.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
