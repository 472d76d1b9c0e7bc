package com.lantara.android.shared.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.lantara.android.sdk.model.LantaraError;
import com.lantara.android.sdk.util.ErrorUtils;
import com.lantara.android.shared.R;

/**
 * API request error handling helper class.
 *
 */
public class ErrorHelper {

    /**
     * Lets a screen take over payment and account errors before the generic handling below runs.
     */
    public interface Callback {
        /**
         * Callback method called on app specific error.
         *
         * @param context Activity context.
         * @param errorId Error type.
         * @param error Serialized LantaraError object from the backend.
         * @return false if handleError function should still attempt to handle the error, true if
         * the app has handled the error.
         */
        boolean onAppSpecificError(Context context, @Nullable String errorId, LantaraError error);
    }

//	----------------------------------------------------------------------------------------------
//	Public methods
//	----------------------------------------------------------------------------------------------

    /**
     * Handle a network request error.
     *
     * @param context Activity context.
     * @param e VolleyError object from the API call.
     */
    public static void handleError(Context context, VolleyError e) {
        handleError(context, e, null);
    }

    /**
     * Handle a network request error.
     *
     * @param context Activity context.
     * @param e VolleyError object from the API call.
     * @param callback Callback method called on app specific error.
     */
    public static void handleError(Context context, VolleyError e, @Nullable Callback callback) {
        handleError(context, e, callback, null);
    }

    /**
     * Handle a network request error.
     *
     * @param context Activity context.
     * @param e VolleyError object from the API call.
     * @param callback Callback method called on app specific error.
     * @param errorId Error type.
     */
    public static void handleError(
        Context context,
        VolleyError e,
        @Nullable Callback callback,
        @Nullable String errorId)
    {
        // A null result means no backend error was parsed; errorMsg then stays null and only the
        // exception type decides what is shown.
        LantaraError lantaraError = ErrorUtils.getLantaraError(e);
        String errorMsg = null;

        if (lantaraError != null) {
            int errorCode = lantaraError.getStatus();
            // Only these codes reach the callback, and 9001 is handled here before it. Any other
            // code goes straight to the backend message.
            if (errorCode == CardUtils.CODE_OUTSTANDING_BALANCE ||
                errorCode == CardUtils.CODE_NO_CARD ||
                errorCode == CardUtils.CODE_CARD_EXPIRED ||
                errorCode == CardUtils.CODE_CARD_FAILED ||
                errorCode == CardUtils.CODE_CREATE_CHARGE_FAILED ||
                errorCode == ErrorUtils.CODE_CHARGE_FLAGGED ||
                errorCode == CardUtils.CODE_GENERAL_PAYMENT_FAILURE ||
                errorCode == CardUtils.CODE_BOOKING_HOLD_FAILED ||
                errorCode == CardUtils.CODE_BOOKING_PREPAY_FAILED ||
                errorCode == ErrorUtils.CODE_DENIED ||
                errorCode == ErrorUtils.CODE_SESSION_NOT_FOUND ||
                errorCode == ErrorUtils.CODE_OFFLINE ||
                errorCode == ErrorUtils.CODE_RIDE_NOT_AVAILABLE ||
                errorCode == ErrorUtils.CODE_OUTDATED) {
                // Codes the app may handle itself; 9001 means the app version is outdated
                if (errorCode == ErrorUtils.CODE_OUTDATED) {
                    showOutDatedDialog(context);
                    return;
                } else if (callback != null &&
                    callback.onAppSpecificError(context, errorId, lantaraError)) {
                    // A callback returning true ends handling here; false lets the session, toast
                    // or dialog handling below run.
                    return;
                }
            }
            errorMsg = lantaraError.getError();

        }

        // Auth failures reset the session and refresh, except a wrong API key, which falls through
        // to the error dialog.
        if (e instanceof AuthFailureError && (lantaraError == null ||
            lantaraError.getStatus() != CardUtils.CODE_APIKEYWRONG)) {
            SessionUtils.invalidateAuthDataAndRefresh(context);
        } else if ((e instanceof TimeoutError || e instanceof NoConnectionError) &&
            lantaraError == null) {
            // These toasts appear only when no backend error was parsed; with one, the dialog
            // shows its message instead.
            int errorText = (e instanceof TimeoutError) ? R.string.error_timeout_message :
                R.string.no_network_connection;
            Toast.makeText(context, context.getString(errorText), Toast.LENGTH_LONG).show();
        } else {
            // Falls back to a generic message naming the app when the backend gave none.
            if (android.text.TextUtils.isEmpty(errorMsg)) {
                errorMsg = context.getString(R.string.handle_error_text,
                    context.getString(R.string.app_name));
            }
            new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.error))
                .setMessage(errorMsg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        }
    }

    //	----------------------------------------------------------------------------------------------
    //	Private methods
    //	----------------------------------------------------------------------------------------------

    /**
     * Show a dialog to inform the user that their app is out of date.
     *
     * @param context Activity context.
     */
    private static void showOutDatedDialog(Context context) {
        // Tapping OK also opens the store listing for this package.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.version_outdated))
            .setMessage(context.getString(R.string.version_outdated_text,
                context.getString(R.string.app_name)))
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The market link opens the store app; when no app handles it, the web
                        // Play Store link is tried.
                        context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.url_market,
                                    context.getPackageName()))));
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                Uri.parse(context.getString(R.string.url_play_store,
                                    context.getPackageName()))));
                    }
                }
            })
            .show();
    }
}
