package de.mibelix.mec.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import de.mibelix.mec.LoginActivity;

/**
 * The account Authenticator (mostly boilerplate).
 * <p>
 * Allows the Android framework to access the mec account
 * via the AccountManager.
 * <p>
 * Note that the Authenticator interacts with the AccountManager,
 * not the app itself - the app does not communicate directly with
 * the Authenticator.
 */
public class Authenticator extends AbstractAccountAuthenticator {

  private final Context mContext;
  private String TAG = "Authenticator";

  public Authenticator(Context context) {
    super(context);
    this.mContext = context;
  }

  /**
   * The user has requested to add a new account to the system. We return an intent that launches the login screen.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
  	 Log.d("mec", TAG + "> addAccount");

    // The extra names are literal strings, so any reader must use the same spelling.
    // IS_ADDING_ACCOUNT is set only on this path, not in getAuthToken.
    final Intent intent = new Intent(mContext, LoginActivity.class);
    intent.putExtra("ACCOUNT_TYPE", accountType);
    intent.putExtra("AUTH_TYPE", authTokenType);
    intent.putExtra("IS_ADDING_ACCOUNT", true);
    // Passing the response along lets the login screen report its result back to the original
    // AccountManager caller.
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,response);

    final Bundle bundle = new Bundle();
    // A bundle holding KEY_INTENT makes AccountManager start this activity instead of receiving an
    // account result.
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
	  return null;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
    return null;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
    // Extract the username and password from the Account Manager, and ask the server for an appropriate AuthToken.
	  Log.d("mec", TAG + "> getAuthToken");

    // Only the two token types defined in AccountGeneral are served. Anything else gets an error
    // bundle and no token.
    if (!authTokenType.equals(AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY) &&
        !authTokenType.equals(AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS)) {
      final Bundle result = new Bundle();
      result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
      return result;
    }


    final AccountManager am = AccountManager.get(mContext);

    // Returns the cached token without network access. It is null when nothing is cached or the
    // token was invalidated.
    String authToken = am.peekAuthToken(account, authTokenType);
    Log.d("mec", TAG + "> peekAuthToken returned - " + authToken);

    // Lets give another try to authenticate the user
    if (TextUtils.isEmpty(authToken)) {
      // A stored password allows a silent sign-in. With no password stored, the method falls
      // through to the login screen.
      final String password = am.getPassword(account);
      if (password != null) {
        try {
          Log.d("mec", TAG + "> re-authenticating with the existing password");
          // This blocks on the network, which is acceptable because AccountManager calls
          // authenticators off the main thread. Every exception is swallowed, so a failed sign-in
          // also ends at the login prompt.
          User user = AccountGeneral.sServerAuthenticate.userSignIn(account.name, password, mContext);
          if(user!= null) {
        	  // A User with a null or empty session token leaves authToken empty, which again
        	  // leads to the login intent below.
        	  authToken = user.getSessionToken();
        	  user.getObjectId();
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    
    // If we get an authToken - we return it
    if (!TextUtils.isEmpty(authToken)) {
      Bundle bundle = new Bundle();
      // A successful result needs all three keys: account name, account type and token.
      bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
      bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
      return bundle;
    }

    
    // If we get here, then we couldn't access the user's password - so we need to re-prompt them for their credentials. We do that by creating
    // an intent to display our LoginActivity.
    final Intent intent = new Intent(mContext, LoginActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,response);
    intent.putExtra("ACCOUNT_TYPE", account.type);
    intent.putExtra("AUTH_TYPE", authTokenType);
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
      return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
    } else if (AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType)) {
      return AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
    } else {
      // Unknown types get a generated label rather than null.
      return authTokenType + " (Label)";
    }
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
    // This call is used to query whether the Authenticator supports specific features. We don't expect to get called, so we always return false (no) for any queries.
   final Bundle result = new Bundle();
    // Every feature query is answered with false.
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
    return result;
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException {
    return null;
  }
}
