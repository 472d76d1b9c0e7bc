/*
 * Sends a refreshed Firebase instance ID token to the backend. onTokenRefresh reads the new token,
 * logs it and passes it to sendRegistrationToServer. That method waits for SessionUtils to report
 * a valid session, then queues an update-session request carrying the token on the shared Volley
 * queue. A successful response's Session is stored through SessionUtils.setAuthData, and a failure
 * is only logged.
 */
package com.lantara.android.template;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.SessionUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class DRFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private final String TAG = DRFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(final String token) {
        // The request is built only inside onSessionValid, so the token goes out only once that
        // callback fires; nothing in this class retries it.
        SessionUtils.validateSession(this, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {

                VolleyHelper.getInstance(DRFirebaseInstanceIDService.this).addToRequestQueue(
                        RequestHelper.getInstance(DRFirebaseInstanceIDService.this).BuildUpdateSessionRequest(
                                token,
                                new Response.Listener<Session>() {
                                    @Override
                                    public void onResponse(Session session) {

                                        // The Session returned for the new token is saved as the
                                        // app's auth data.
                                        SessionUtils.setAuthData(DRFirebaseInstanceIDService.this, session);

                                        Log.d(TAG, "Refreshed token sent to server successfully");
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // No retry is scheduled here; the error is only logged.
                                        Log.d(TAG, "Error sending refreshed token to server");
                                    }
                                }));
            }
        });
    }
}
