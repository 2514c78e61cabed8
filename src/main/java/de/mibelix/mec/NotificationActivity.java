/*
 * Empty Activity subclass with no members, so it behaves exactly like a plain Activity.
 */
package de.mibelix.mec;

import android.app.Activity;

public class NotificationActivity extends Activity {

}
