/*
 * Exercises the template's field factory, the stepper field's buttons, RecentPlace equality across
 * Gson, DirectionsTask's JSON parsing and RatingUtils, under Robolectric with a bare Application.
 * Each test feeds hand-built input straight to one class. Only the stepper test builds a real
 * view, against the application context.
 */
package com.lantara.android.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantara.android.sdk.model.InputField;
import com.lantara.android.template.async.DirectionsTask;
import com.lantara.android.template.fields.AirportCheckbox;
import com.lantara.android.template.fields.CheckboxField;
import com.lantara.android.template.fields.CouponField;
import com.lantara.android.template.fields.FieldFactory;
import com.lantara.android.template.fields.IField;
import com.lantara.android.template.fields.PickerField;
import com.lantara.android.template.fields.StepperField;
import com.lantara.android.template.fields.TextField;
import com.lantara.android.template.model.RecentPlace;
import com.lantara.android.template.utils.RatingUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules of the new template classes: field mapping, place equality, directions parsing, ratings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class TemplateRulesTest {

    /**
     * Builds an InputField of the given type and asks a new FieldFactory for it. Any field
     * returned must wrap that same InputField; a null result is passed on for the caller to
     * assert.
     */
    private static IField field(InputField.InputType type) {
        InputField input = new InputField();
        input.setInputType(type.getValue());
        IField f = new FieldFactory().getField(input);
        if (f != null) assertSame(input, f.getField());
        return f;
    }

    @Test
    public void factoryMapsEachInputTypeAndNullForTheRest() {
        assertTrue(field(InputField.InputType.Text) instanceof TextField);
        assertTrue(field(InputField.InputType.Stepper) instanceof StepperField);
        // Passengers maps to the same stepper field as Stepper.
        assertTrue(field(InputField.InputType.Passengers) instanceof StepperField);
        assertTrue(field(InputField.InputType.Checkbox) instanceof CheckboxField);
        assertTrue(field(InputField.InputType.Picker) instanceof PickerField);
        assertTrue(field(InputField.InputType.AirportCheckbox) instanceof AirportCheckbox);
        assertTrue(field(InputField.InputType.CouponCode) instanceof CouponField);
        // The factory must give null, not a field, for MultiSelect and Unknown.
        assertNull(field(InputField.InputType.MultiSelect));
        assertNull(field(InputField.InputType.Unknown));
    }

    @Test
    public void aStepperOneApartGivesEachButtonBackAtTheOtherLimit() {
        InputField input = new InputField();
        input.setInputType(InputField.InputType.Stepper.getValue());
        // With the range 1 to 2, every click lands on a limit. After each click, the button that
        // had reached the opposite limit must be clickable again.
        input.setMinValue(1);
        input.setMaxValue(2);
        View stepper = ((StepperField) new FieldFactory().getField(input)).buildView(RuntimeEnvironment.getApplication());
        View minus = stepper.findViewById(R.id.tv_stepperfield_minus);
        View plus = stepper.findViewById(R.id.tv_stepperfield_plus);
        plus.performClick(); // 2, the maximum
        minus.performClick(); // 1, the minimum
        assertTrue(plus.isClickable());
        plus.performClick();
        assertTrue(minus.isClickable());
        // The value goes 1, 2, 1, 2, so three clicks leave 2 shown.
        assertEquals("2", ((TextView) stepper.findViewById(R.id.tv_stepperfield_value)).getText().toString());
    }

    @Test
    public void recentPlaceEqualityByValueSurvivesGson() {
        Gson gson = new Gson();
        RecentPlace airport = new RecentPlace("Airport", "1 Runway Rd", new LatLng(25.04, -77.47));
        airport.setAirport(true);
        // A round trip through Gson must give an equal place with an equal hash code, and keep the
        // airport flag and the longitude intact.
        RecentPlace back = gson.fromJson(gson.toJson(airport), RecentPlace.class);
        assertEquals(airport, back);
        assertEquals(airport.hashCode(), back.hashCode());
        assertTrue(back.isAirport());
        assertEquals(-77.47, back.getLatLng().longitude, 0);

        // A typed place has no name and no coordinates, so equality must also hold with null
        // fields.
        RecentPlace typed = new RecentPlace(null, "5 Bay St", null);
        // The TypeToken carries the element type that a plain List.class would lose, so Gson
        // builds RecentPlace objects. contains then relies on equals.
        List<RecentPlace> stored = gson.fromJson(gson.toJson(Arrays.asList(airport, typed)),
                new TypeToken<List<RecentPlace>>(){}.getType());
        assertTrue(stored.contains(new RecentPlace(null, "5 Bay St", null)));
        // A latitude that differs in the second decimal, or a different address, must make two
        // places unequal.
        assertNotEquals(airport, new RecentPlace("Airport", "1 Runway Rd", new LatLng(25.05, -77.47)));
        assertNotEquals(typed, new RecentPlace(null, "6 Bay St", null));
    }

    @Test
    public void directionsGiveEachRoutesFirstLegDuration() throws JSONException {
        // A single leg whose duration value String.format fills in. The first route has two legs,
        // 420 then 120; the second route has one leg of 540.
        String leg = "{\"duration\":{\"text\":\"x mins\",\"value\":%s}}";
        JSONObject answer = new JSONObject("{\"status\":\"OK\",\"routes\":["
                + "{\"legs\":[" + String.format(leg, "420") + "," + String.format(leg, "120") + "]},"
                + "{\"legs\":[" + String.format(leg, "540") + "]}]}");
        // The result has one entry per route, and each route's first map holds its first leg's
        // duration. So 420 and 540 are read, and the second leg's 120 is never looked at.
        List<List<HashMap<String, String>>> routes = new DirectionsTask().parse(answer);
        assertEquals(2, routes.size());
        assertEquals("420", routes.get(0).get(0).get("duration"));
        assertEquals("540", routes.get(1).get(0).get("duration"));

        // ZERO_RESULTS with an empty routes array gives an empty list, not an exception.
        assertEquals(0, new DirectionsTask().parse(
                new JSONObject("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}")).size());
        try {
            new DirectionsTask().parse(new JSONObject("{\"status\":\"REQUEST_DENIED\"}"));
            // AssertionError is not a JSONException, so it escapes the catch and fails the test
            // whenever parse returns normally.
            throw new AssertionError("no routes must throw");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void ratingIsKeptPerRideAndMinusOneWhenNone() {
        // A ride id that was never rated reads as -1. Ids are kept apart, so rating ride-b does
        // not overwrite ride-a.
        assertEquals(-1, RatingUtils.getRating("ride-none"));
        RatingUtils.setRating("ride-a", 7);
        RatingUtils.setRating("ride-b", 10);
        assertEquals(7, RatingUtils.getRating("ride-a"));
        assertEquals(10, RatingUtils.getRating("ride-b"));
    }
}
