// Stands in for LoginManager of the Facebook SDK (com.facebook.login). A small, plain stand-in for
// the sign-in service, which is not used here: members sign in with the app's own server, so there
// is no Facebook session, and logOut() does nothing (it clears nothing).
package com.facebook.login;

public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Does nothing: there is no Facebook session to end. */
    public void logOut() {
    }
}
