/*
 * Shows a dialog where the rider edits notes and a promo code and, for round trips, picks a return
 * date and time and fills return-ride fields; saving writes all of it back into the ride and hands
 * it to the host. newInstance packs the ride and service level as JSON and the input lists as
 * parcelables, onCreate unpacks them and sorts the inputs by type, and onCreateView builds the
 * field views and preloads any earlier return ride. The switch, date picker and time picker share
 * returnDateCalendar and the visibility of the return section. saveRideDetails reads the same
 * fields back, builds a fresh return Ride and passes it to the Callback.
 */
package com.lantara.android.template;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.lantara.android.sdk.model.InputField;
import com.lantara.android.sdk.model.Ride;
import com.lantara.android.sdk.model.RideExtras;
import com.lantara.android.sdk.model.ServiceLevel;
import com.lantara.android.sdk.model.Surcharge;
import com.lantara.android.sdk.model.Transaction;
import com.lantara.android.sdk.model.temp.TempRide;
import com.lantara.android.shared.util.DateTimeUtils;
import com.lantara.android.template.fields.AirportCheckbox;
import com.lantara.android.template.fields.CheckboxField;
import com.lantara.android.template.fields.FieldFactory;
import com.lantara.android.template.fields.IField;
import com.lantara.android.template.fields.StepperField;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A dialog fragment that allows a user to enter extra ride details like flight info, how many
 * passengers etc.
 */
public class RideExtraDetailsDialog extends DialogFragment {

    /**
     * Argument keys for the two InputField lists; the ride and service level use their own literal
     * keys in newInstance and onCreate, which must stay matched.
     */
    private static final String EXTRA_RETURN_FIELDS = "inputFields";
    private static final String EXTRA_OPTIONAL_SURCHARGES_FIELDS = "optionalSurchargesFields";

    private static final String EXTRA_ROUNDTRIP = "roundTrip";

    private EditText mInstructionsView;
    private EditText mPromoView;
    private Switch mRoundTripView;
    private TextView mReturnDateView;
    /**
     * Holds the chosen return moment. It starts at the time onCreate ran; the date picker
     * overwrites the date and the time picker the hour and minute, so seconds and milliseconds
     * keep their creation values.
     */
    private Calendar returnDateCalendar;

    private LinearLayout mRoundTripContainer;
    private LinearLayout mRoundTripFieldsContainer;

    private TempRide mRide;
    private Callback mCallback;

    /**
     * Read from the arguments; when false the whole return section stays hidden and no return
     * fields are built.
     */
    private boolean roundTrip;

    private boolean showPassengersField;
    private boolean showAirportFields;

    private FieldFactory mFieldFactory;

    /**
     * Filled in onCreate from the return inputs by type, and stay null when no input of that type
     * was passed.
     */
    private InputField passengersInputField;
    private InputField airportCheckboxInputField;

    /**
     * Built in onCreateView only for round trips; saveRideDetails skips whichever is still null.
     */
    private IField passengersField;
    private IField airportCheckboxField;

    private ArrayList<InputField> fieldList;

    /**
     * One checkbox per optional surcharge, added in the order of optionalSurchargesInputFields;
     * saveRideDetails matches them to the service level's surcharges by position.
     */
    private ArrayList<IField> optionalSurchargesFields;
    private ArrayList<InputField> optionalSurchargesInputFields;

    private ServiceLevel mServiceLevel;

    /**
     * The ride and service level go in as Gson JSON strings and the input lists as parcelable
     * lists, so all of them survive fragment re-creation through the arguments bundle.
     */
    public static RideExtraDetailsDialog newInstance(TempRide ride,
                                                     ServiceLevel serviceLevel,
                                              boolean roundTrip,
                                              ArrayList<InputField> returnInputs,
                                              ArrayList<InputField> optionalSurcharges) {
        RideExtraDetailsDialog fragment = new RideExtraDetailsDialog();
        Bundle args = new Bundle();

        Gson gson = new Gson();
        String newRide = gson.toJson(ride);
        args.putString("com.lantara.android.extra.RIDE", newRide);

        String newService = gson.toJson(serviceLevel);
        args.putString("serviceLevel", newService);

        args.putBoolean(EXTRA_ROUNDTRIP, roundTrip);
        args.putParcelableArrayList(EXTRA_RETURN_FIELDS, returnInputs);
        args.putParcelableArrayList(EXTRA_OPTIONAL_SURCHARGES_FIELDS, optionalSurcharges);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing without a host callback. Empty notes or coupon are stored as null rather than
     * an empty string, and the return time is kept only when the dialog is a round trip and the
     * switch is on, otherwise cleared.
     */
    private void saveRideDetails() {
        if (mCallback == null) {
            return;
        }
        String customerNotes = mInstructionsView.getText().toString();
        String coupon = mPromoView.getText().toString();

        mRide.setCustomerNotes(
                TextUtils.isEmpty(customerNotes) ? null : customerNotes);
        mRide.setCouponCode(
                TextUtils.isEmpty(coupon) ? null : coupon);

        // round trip?
        mRide.setReturnTime(
                roundTrip && mRoundTripView.isChecked()
                        ? returnDateCalendar.getTime() : null);

        List<String> extrasNames = new ArrayList<>();
        List<Object> extrasValues = new ArrayList<>();

        // A new Ride becomes the return ride, so every earlier return value not set below is
        // dropped rather than merged.
        Ride ride = new Ride();

        if (passengersField != null) {
            ride.setPassengers(((StepperField)passengersField).getIntegerForField());
        }

        if (airportCheckboxField != null) {
            // Index 0 is the airline and index 1 the flight number, the same order onCreateView
            // uses to preload the field.
            String[] values = ((AirportCheckbox)airportCheckboxField).getStringsForField();
            extrasNames.add("Airline");
            extrasValues.add(values[0]);
            ride.setAirline(values[0]);

            extrasNames.add("Flight#");
            extrasValues.add(values[1]);
            ride.setFlightNumber(values[1]);
        }

        // Extras are attached only when the airport field added names, so a ride without it
        // carries no empty extras object.
        if (extrasNames.size() > 0 && extrasValues.size() > 0) {
            RideExtras extras = new RideExtras();
            extras.setNames(extrasNames);
            extras.setValues(extrasValues);
            ride.setExtras(extras);
        }

        List<Surcharge> optionalSurcharges = new ArrayList();

        // The position of each checkbox picks the surcharge at the same position in the service
        // level's list; for example a checked third box adds surcharge 2, so both lists must be in
        // the same order.
        int index = 0;
        for (IField field : optionalSurchargesFields) {
            if (field instanceof CheckboxField) {
                boolean isChecked = ((CheckboxField)field).getBooleanForField();
                if (isChecked) {
                    optionalSurcharges.add(mServiceLevel.getOptionalSurcharges().get(index));
                }
            }
            index++;
        }

        Transaction transaction = new Transaction();
        transaction.setOptionalSurcharges(optionalSurcharges);
        ride.setTransaction(transaction);

        mRide.setReturnRide(ride);

        mCallback.onRideExtraDetailsSaved(mRide);
        dismiss();
    }

    /**
     * The host context must implement Callback; otherwise attaching throws a ClassCastException
     * naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callbacks");
        }
    }

    /**
     * Unpacks what newInstance stored. With no arguments every field stays null, including the
     * surcharge lists that onCreateView and saveRideDetails iterate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // round trip pickup date
        returnDateCalendar = Calendar.getInstance();

        Bundle args = getArguments();

        if (args != null) {

            Gson gson = new Gson();

            String tempRideString = args.getString("com.lantara.android.extra.RIDE", null);
            if (tempRideString != null) {
                mRide = gson.fromJson(tempRideString, TempRide.class);
            }

            String serviceLevelString = args.getString("serviceLevel", null);
            if (tempRideString != null) {
                mServiceLevel = gson.fromJson(serviceLevelString, ServiceLevel.class);
            }

            roundTrip = args.getBoolean(EXTRA_ROUNDTRIP, false);

            optionalSurchargesFields = new ArrayList<>();
            optionalSurchargesInputFields = new ArrayList<>();

            // Only checkbox-type surcharge inputs are kept; inputs of any other type get no view
            // and no surcharge.
            ArrayList<Parcelable> surchargeInputs = args.getParcelableArrayList(EXTRA_OPTIONAL_SURCHARGES_FIELDS);
            for (Parcelable inputField : surchargeInputs) {
                InputField field = (InputField) inputField;
                if (field.getInputType() == InputField.InputType.Checkbox.getValue()) {
                    optionalSurchargesInputFields.add(field);
                }
            }

            // If several return inputs share a type, the last one in the list is the one used.
            ArrayList<Parcelable> inputs = args.getParcelableArrayList(EXTRA_RETURN_FIELDS);
            for (Parcelable inputField : inputs) {
                InputField field = (InputField) inputField;
                int inputType = field.getInputType();
                if (inputType == InputField.InputType.Passengers.getValue()) {
                    passengersInputField = field;
                }
                if (inputType == InputField.InputType.AirportCheckbox.getValue()) {
                    airportCheckboxInputField = field;
                }
            }

        }
    }

    /**
     * Builds the toolbar with close and save actions and, for round trips, the switch, return date
     * and the surcharge, passenger and airport fields, preloading each from the ride's existing
     * return values.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ride_extra_details, container, false);

        mFieldFactory = new FieldFactory();

        // toolbar
        Toolbar toolbar = view.findViewById(R.id.tb_lantara);
        toolbar.setTitle(getString(R.string.extra_details_caps));
        Drawable d = ContextCompat.getDrawable(getActivity(), com.lantara.android.shared.R.drawable.ic_close_24dp);
        d = DrawableCompat.wrap(d);
        DrawableCompat.setTint(d,
                ContextCompat.getColor(getActivity(), android.R.color.white));
        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Save runs saveRideDetails; close only dismisses, leaving the ride unchanged.
        toolbar.inflateMenu(R.menu.ride_extra_details);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.ride_extra_details_menuitem_save) {
                    saveRideDetails();
                    return true;
                }
                return false;
            }
        });

        // round trip info
        mRoundTripContainer
                = view.findViewById(R.id.ride_extra_details_linearlayout_roundtrip);
        mRoundTripFieldsContainer
                = view.findViewById(R.id.ride_extra_details_linearlayout_fields);

        if (roundTrip) {
            mRoundTripContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateDialog();
                }
            });
            // The return section starts disabled and hidden until a return time exists or the date
            // picker sets one.
            mRoundTripContainer.setEnabled(false);
            mRoundTripFieldsContainer.setVisibility(View.GONE);
            mReturnDateView = view.findViewById(R.id.ride_extra_details_textview_returndate);
            mRoundTripView = view.findViewById(R.id.ride_extra_details_switch_roundtrip);

            // Runs before the change listener is attached, so restoring the checked state does not
            // open the date picker.
            if (mRide.getReturnTime() != null) {
                returnDateCalendar.setTime(mRide.getReturnTime());
                mRoundTripView.setChecked(true);
                setRoundTripEnabled(true);
                setDateTime();
            }
            // Turning the switch on opens the date picker; turning it off hides the return
            // section, and the save step then drops the return time.
            mRoundTripView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        showDateDialog();
                    } else {
                        setRoundTripEnabled(false);
                    }
                }
            });

            // add optional surcharges
            for (InputField optionalSurchargeField : optionalSurchargesInputFields) {
                // A box is pre-checked when the earlier return ride holds a surcharge with the
                // same id.
                CheckboxField roundTripField = (CheckboxField) mFieldFactory.getField(optionalSurchargeField);
                optionalSurchargesFields.add(roundTripField);
                mRoundTripFieldsContainer.addView(roundTripField.buildView(getActivity()));

                if (mRide.getReturnRide() != null
                        && mRide.getReturnRide().getTransaction() != null
                        && mRide.getReturnRide().getTransaction().getOptionalSurcharges() != null) {
                    for (Surcharge surcharge : mRide.getReturnRide().getTransaction().getOptionalSurcharges()) {
                        if (surcharge.getId().equals(optionalSurchargeField.getId())) {
                            roundTripField.setIsChecked(true);
                        }
                    }
                }
            }

            // add passengers for round trip
            if (passengersInputField != null) {
                // The passenger count from the earlier return ride is written into the input as
                // its default before the field is built.
                if (mRide.getReturnRide() != null) {
                    passengersInputField.setDefaultValue(String.valueOf(mRide.getReturnRide().getPassengers()));
                }
                passengersField = mFieldFactory.getField(passengersInputField);
                mRoundTripFieldsContainer.addView(passengersField.buildView(getActivity()));
            }

            // add airport for round trip
            if (airportCheckboxInputField != null) {
                // Airline and flight number are loaded in that order, matching the indices
                // saveRideDetails reads.
                if (mRide.getReturnRide() != null) {
                    List<String> values = new ArrayList<>();
                    values.add(mRide.getReturnRide().getAirline());
                    values.add(mRide.getReturnRide().getFlightNumber());
                    airportCheckboxInputField.setValues(values);
                }
                airportCheckboxField = mFieldFactory.getField(airportCheckboxInputField);
                mRoundTripFieldsContainer.addView(airportCheckboxField.buildView(getActivity()));
            }

        } else {
            // One-way rides hide both the switch row and the return fields.
            mRoundTripContainer.setVisibility(View.GONE);
            mRoundTripFieldsContainer.setVisibility(View.GONE);
        }

        // driver instructions
        mInstructionsView = view.findViewById(
                R.id.ride_extra_details_edittext_driverinstructions);
        // Both texts are shown as stored in the ride, whether or not they were set earlier.
        mInstructionsView.setText(mRide.getCustomerNotes());
        // promo
        mPromoView = view.findViewById(R.id.ride_extra_details_edittext_promocode);
        mPromoView.setText(mRide.getCouponCode());

        return view;
    }

    /**
     * Enables the row that reopens the date picker and shows or hides the date text and the return
     * fields together.
     */
    private void setRoundTripEnabled(boolean enable) {
        mRoundTripContainer.setEnabled(enable);
        mReturnDateView.setVisibility(enable ? View.VISIBLE : View.GONE);
        mRoundTripFieldsContainer.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Skipped when the fragment is detached or not resumed, so no picker opens over a closing
     * dialog.
     */
    private void showDateDialog() {
        if (getActivity() == null || !isResumed()) return;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                setDate(year, monthOfYear, dayOfMonth);
            }
        };

        // The picker starts at today, not at the previously chosen return date.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), callBack, year, month, day);
        // Cancelling unchecks the switch, whose listener then hides the return section.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mRoundTripView.setChecked(false);
            }
        });
        dialog.show();
    }

    /**
     * Stores the picked day and shows it at once with the calendar's current hour and minute, then
     * opens the time picker at the present time; cancelling that picker keeps the date with the
     * earlier hour and minute.
     */
    private void setDate(int year, int month, int date) {
        returnDateCalendar.set(Calendar.YEAR, year);
        returnDateCalendar.set(Calendar.MONTH, month);
        returnDateCalendar.set(Calendar.DAY_OF_MONTH, date);
        setRoundTripEnabled(true);
        setDateTime();
        if (getActivity() == null || !isResumed()) return;
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener callBack = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                setTime(hourOfDay, minute);
            }
        };

        TimePickerDialog dialog = new TimePickerDialog(getActivity(), callBack, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        dialog.show();
    }

    /**
     * Shows the calendar as formatted date, a space, then formatted time.
     */
    private void setDateTime() {
        if (getActivity() == null) return;
        mReturnDateView.setText(
                String.format(
                        "%s %s",
                        DateTimeUtils.formatDate(getActivity(), returnDateCalendar.getTime()),
                        DateTimeUtils.formatTime(getActivity(), returnDateCalendar.getTime())
                )
        );
    }

    /**
     * Only hour and minute change; the date set by setDate stays.
     */
    private void setTime(int hourOfDay, int minute) {
        returnDateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        returnDateCalendar.set(Calendar.MINUTE, minute);
        setDateTime();
    }

    /**
     * The host receives the same TempRide instance the dialog edited.
     */
    public interface Callback {
        /**
         * @param ride A {@link TempRide} that the fragment has modified.
         */
        void onRideExtraDetailsSaved(TempRide ride);
    }
}
