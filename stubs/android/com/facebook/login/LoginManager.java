// Stand-in for the Facebook sign-in SDK (not served here): only LoginManager.getInstance().logOut().
package com.facebook.login;

/**
 * Stand-in for the Facebook sign-in SDK's LoginManager, which this build does not ship. It holds
 * no Facebook session, so logging out has nothing to end; only the members the app calls exist.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
    }
}
