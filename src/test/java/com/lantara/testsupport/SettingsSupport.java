/*
 * Drives a Robolectric-hosted activity from tests. rider registers a user against the server that
 * TestServer starts and stores the resulting Session in the app. tap and tapPreference click a
 * view or a preference row and then call Await.until once, and type sets text directly.
 * dialogMessage and closeDialog read and dismiss whatever dialog ShadowDialog recorded last. The
 * helpers hold no state of their own; the shared state is the app's stored session and
 * Robolectric's record of the latest dialog, so a caller reads dialogMessage after the tap that
 * opens a dialog and calls closeDialog before expecting the next one.
 */
package com.lantara.testsupport;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.Session;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;


import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/**
 * Taps and typing for the settings-side job tests (SettingsJobsTest): preference rows of the
 * framework PreferenceFragment, text fields, the latest dialog, and riders with a chosen e-mail.
 */
public final class SettingsSupport {

    private SettingsSupport() {
    }

    /** A rider signed up with this e-mail through the app's own request, logged in as AppRun.rider. */
    public static Session rider(String email) {
        // TestServer.start runs first so the base-URL system properties are already set when the
        // request is built.
        TestServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // The e-mail has to be new to the running server: a second signup with the same address is
        // answered with a user-exists error rather than a Session, as AccountApiTest checks.
        Session s = Await.<Session>send(r -> RequestHelper.getInstance(app).BuildEmailSignupRequest(email,
                AppRun.PASSWORD, "Nia", "Sands", "+12423675599", null, r, r)).response;
        // Stores the tokens and then the user from the same Session, so the two stay in step.
        SessionUtils.setAuthData(app, s);
        UserUtils.setUser(app, s.getUser());
        return s;
    }

    /** Taps the view with this id (a button, a drawer row). */
    public static void tap(Activity activity, int id) {
        View v = activity.findViewById(id);
        // A missing id fails here with the id's resource entry name in the message, instead of
        // with a null pointer later; performClick returns false when the view has no click
        // listener.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        // The condition is always true, so this returns on Await's first check rather than waiting
        // for a state.
        Await.until(() -> true);
    }

    /** Taps the preference row with this key on the screen's preference list, as a finger does. */
    public static Preference tapPreference(Activity activity, int keyRes) {
        String key = activity.getString(keyRes);
        ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Walks the adapter, not the visible children, so a row scrolled out of view is found too;
        // items that are not Preferences are skipped, and the first row with a matching key wins.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // equals is called on the looked-up key, so rows without a key do not throw.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Builds the row's view with getView and clicks through the ListView, so the
                // list's item-click handling runs as it does for a touch.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Await.until(() -> true);
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Sets the text without key events and without calling Await. A missing id throws a
     * NullPointerException, and a view that is not an EditText throws a ClassCastException.
     */
    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The message of the dialog shown last (an AlertDialog, not a progress one), or null. */
    public static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, a dismissed one, a ProgressDialog, or one without
        // an android.R.id.message view. A progress dialog shown after a message dialog therefore
        // hides that message.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) {
            return null;
        }
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Dismisses the dialog shown last, so the next check sees only new ones. */
    public static void closeDialog() {
        // Only the latest dialog is dismissed; any older one still open stays open.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) {
            d.dismiss();
        }
        Await.until(() -> true);
    }

    /** The text of the view with this id inside a row view. */
    public static String text(View row, int id) {
        // The cast assumes a TextView, and a missing id throws a NullPointerException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
