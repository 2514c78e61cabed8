/*
 * Gives the Android account framework its binder by building a new Authenticator on each onBind
 * call.
 */
package de.mibelix.mec.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This Service handles Authentication requests.
 */
public class AuthenticatorService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return new Authenticator(this).getIBinder();
  }
}
