package com.lantara.android.sdk.util;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.LantaraError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class ErrorUtils {

    /** ###   ERROR STATUS CODES   ### */
    public static final int CODE_UNKNOWN                    = -1;
    public static final int CODE_FACEBOOKAUTHFAILED         = 2001;
    public static final int CODE_EMAILNOTVERIFIED           = 2002;
    public static final int CODE_NOGROUPSELECTED            = 2003;
    public static final int CODE_DRIVERNOTVERIFIED          = 2004;
    public static final int CODE_APIKEYWRONG                = 2005;

    public static final int CODE_OUTSTANDING_BALANCE        = 2102;
    public static final int CODE_NO_CARD                    = 2103;
    public static final int CODE_CARD_EXPIRED               = 2104;
    public static final int CODE_CARD_FAILED                = 2105;
    public static final int CODE_CREATE_CHARGE_FAILED       = 2115;
    public static final int CODE_CHARGE_FLAGGED             = 2116;

    public static final int CODE_BOOKING_HOLD_FAILED        = 3731;
    public static final int CODE_BOOKING_PREPAY_FAILED      = 3732;
    public static final int CODE_GENERAL_PAYMENT_FAILURE    = 3730;

    public static final int CODE_USEREXISTS                 = 3001;
    public static final int CODE_NOUSEREXISTS               = 3102;
    public static final int CODE_INVALIDPASSWORD            = 3101;

    public static final int CODE_DENIED                     = 4001;
    public static final int CODE_SESSION_NOT_FOUND          = 4002;
    public static final int CODE_OFFLINE                    = 4003;
    public static final int CODE_RIDE_NOT_AVAILABLE         = 4007;
    public static final int CODE_OUTDATED                   = 9001;

    public static final String DASHRIDEERROR_ERROR = "error";
    public static final String DASHRIDEERROR_STATUS = "status";

    /**
     * Returns the server's error body as a LantaraError, or null when there is no response, no
     * data, a body lacking either marker word, or a body that isn't JSON.
     */
    public static LantaraError getLantaraError(VolleyError error) {
        LantaraError lantaraError = null;
        if (error.networkResponse != null && error.networkResponse.data != null) {
            // Decoded with the platform default charset.
            String jsonError = new String(error.networkResponse.data);
            // This is a plain substring test, not a parse, so any body containing both "error" and
            // "status" anywhere is handed to Gson; a body Gson can't read gives null.
            if (!TextUtils.isEmpty(jsonError) && jsonError.contains(DASHRIDEERROR_ERROR) && jsonError.contains(DASHRIDEERROR_STATUS)) {
                Gson gson = new Gson();
                try {
                    lantaraError = gson.fromJson(jsonError, LantaraError.class);
                } catch (JsonSyntaxException e) {
                    lantaraError = null;
                }
            }
        }
        return lantaraError;
    }

}
