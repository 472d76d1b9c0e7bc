package com.lantara.android.shared.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.lantara.android.sdk.model.User;
import com.lantara.android.shared.R;
import com.lantara.android.shared.dialog.NumberPickerDialog;
import com.lantara.android.shared.dialog.PriceDialog;
import com.lantara.android.shared.dialog.ProfileDialog;

/**
 * Utility functions to build or show dialogs.
 *
 */
public class DialogUtils {

    /**
     * Builds a progress dialog to be shown later.
     *
     * @param context Pass this activity context into the progress dialog.
     * @return Progress dialog object contains the given context.
     */
    public static ProgressDialog BuildProgressDialog (Context context) {
        // Uses the loading string; the overload below appends the ellipsis.
        String message = context.getString(R.string.loading);
        return BuildProgressDialog(context, message);
    }

    /**
     * Show a price dialog with the given title and name.
     *
     * @param title Title of price dialog.
     * @param name Name shown in the price dialog's name field.
     * @param price Current price, in cents, to be shown in the price dialog.
     * @param currencyCode ISO 4217 code of the price's currency.
     * @param isTitleEditable Whether the name field is shown for editing.
     * @param callbackTag Tag handed back with the price to the host activity.
     * @param manager Fragment manager to show the price dialog with.
     */
    public static void ShowPriceDialog (String title, String name, int price,
        String currencyCode, boolean isTitleEditable, String callbackTag, FragmentManager manager) {
        PriceDialog priceDialog = PriceDialog.newInstance(title, name, price, currencyCode,
            isTitleEditable, callbackTag);
        // The tag lets the fragment manager find this dialog again.
        priceDialog.show(manager, "priceDialog");
    }

    /**
     * Show a profile dialog for the given user.
     *
     * @param user User to show contact information in profile dialog.
     * @param isDriver Whether the profile dialog shows the user's ratings.
     * @param manager Fragment manager to show the profile dialog with.
     */
    public static void ShowProfileDialog (User user, boolean isDriver, FragmentManager manager) {
        ProfileDialog profileDialog = ProfileDialog.newInstance(user, isDriver);
        profileDialog.show(manager, "profileDialog");
    }

    /**
     * Show a simple alert dialog with the given title and message.
     *
     * @param context Activity context.
     * @param title Title of dialog.
     * @param message Message of dialog.
     */
    public static void ShowSimpleDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    /**
     * Show a simple alert dialog with a title, message and linked phone numbers.
     *
     * @param context Activity context.
     * @param title Title of dialog.
     * @param message Message of dialog.
     */
    public static void ShowSimpleLinkedDialog(Context context, String title, String message) {
        // show() must run before the lookup below, because the message view only exists once the
        // dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show();
        TextView textView = dialog.findViewById(android.R.id.message);
        // The lookup can return null, so linking is skipped rather than failing.
        if (textView != null) {
            // Turns phone numbers in the message into tappable links.
            Linkify.addLinks(textView, Linkify.PHONE_NUMBERS);
        }
    }

    public static ProgressDialog BuildProgressDialog (Context context, String message) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // message must not be null; the ellipsis resource is always appended, so callers pass text
        // without one.
        message = message.concat(context.getString(R.string.symbol_ellipse));
        progressDialog.setMessage(message);
        // Indeterminate, since no progress value is ever set.
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }

    public static void showNumberPickerDialog(
        Context context,
        String title,
        int min,
        int max,
        NumberPickerDialog.Callback callback)
    {
        AlertDialog dialog = NumberPickerDialog.newInstance(
            context,
            title,
            min,
            max,
            callback);

        dialog.show();
    }
}
