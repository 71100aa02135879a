// Stand-in for Firebase's push-token service (not served here): only getInstance().getToken().
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase's push-token service, which is not served here. It gives this app
 * process one random registration token, the way the real service gives each installation one;
 * only the members the app calls exist.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
