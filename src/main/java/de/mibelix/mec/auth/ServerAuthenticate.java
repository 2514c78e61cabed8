/*
 * Declares the three backend account calls; ParseComServer implements them, and
 * AccountGeneral.sServerAuthenticate holds the one instance that Authenticator signs in through.
 */
package de.mibelix.mec.auth;

import android.content.Context;

/**
 * Authentication calls against the backend server.
 */
public interface ServerAuthenticate {
    public User userSignUp(final String name, final String email, final String pass, String authType) throws Exception;
    public User userSignIn(final String user, final String pass, final Context context) throws Exception;
    public boolean userPasswordChange(final String user, final String oldPassword, final String newPassword, final Context context) throws Exception;
}
