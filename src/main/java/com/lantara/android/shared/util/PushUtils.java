/*
 * Wraps the static Firebase lookup so callers get the current token in one call.
 */
package com.lantara.android.shared.util;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The push notification token sent with login and signup.
 */
public class PushUtils {

    /**
     * The token Firebase holds for this install, the one DRFirebaseInstanceIDService hands on
     * when it is refreshed. Null until Firebase has obtained one.
     */
    public static String getToken() {
        // The token is read anew on each call and not cached here, so a refreshed token is
        // returned without extra work.
        return FirebaseInstanceId.getInstance().getToken();
    }
}
