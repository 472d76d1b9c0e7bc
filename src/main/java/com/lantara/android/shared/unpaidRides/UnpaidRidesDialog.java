/*
 * Shows the unpaid-ride groups in an alert dialog with a fixed title, one row per group through
 * UnpaidRidesAdapter. newInstance serialises the list to JSON in the fragment arguments, onCreate
 * parses it back, and onCreateDialog builds the rows from the parsed list. Because the list is
 * rebuilt from the arguments, it is still there when the fragment is recreated.
 */
package com.lantara.android.shared.unpaidRides;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lantara.android.shared.model.UnpaidRides;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class UnpaidRidesDialog extends DialogFragment  {

    private static final String EXTRA_UNPAIDRIDES = "extra_unpaidrides";

    private List<UnpaidRides> unpaidRidesList = new ArrayList<UnpaidRides>();

    public static UnpaidRidesDialog newInstance(List<UnpaidRides> rides) {
        UnpaidRidesDialog dialog = new UnpaidRidesDialog();

        Gson gson = new Gson();
        Bundle args = new Bundle();
        args.putString(EXTRA_UNPAIDRIDES, gson.toJson(rides));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle ss) {
        super.onCreate(ss);
        // Get the arguments
        String rides = getArguments().getString(EXTRA_UNPAIDRIDES);
        // If the argument is absent, the list stays the empty one from the field initialiser and
        // the dialog shows no rows.
        if ( rides != null ) {
            Gson gson = new Gson();
            // The TypeToken carries the generic element type, so Gson builds UnpaidRides objects
            // rather than untyped maps.
            unpaidRidesList = gson.fromJson(rides, new TypeToken<ArrayList<UnpaidRides>>(){}.getType());
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Unpaid Rides");
        builder.setAdapter(new UnpaidRidesAdapter(getContext(), unpaidRidesList), null);
        return builder.create();
    }
}
