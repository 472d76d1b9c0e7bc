/*
 * Parses the raw country index with Gson and checks every entry. Each dial code must start with a
 * plus, and the package must hold a drawable named country_ plus the code in lower case.
 * getIdentifier returns 0 when no such drawable exists, which fails the test. A few expected codes
 * must also be present in the list.
 */
package com.lantara.android.shared;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantara.android.shared.model.LocaleCountry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The country picker's list: each entry parses and has the flag the button looks up by name
 * (a missing one would throw when the country is shown).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // this part on its own, without the app's start-up (TestTemplateApp)
public class CountryListTest {

    @Test
    public void everyCountryHasADialCodeAndAFlag() {
        Context context = RuntimeEnvironment.getApplication();
        // The TypeToken keeps the generic ArrayList type at runtime, so Gson builds LocaleCountry
        // objects rather than maps.
        List<LocaleCountry> countries = new Gson().fromJson(
                new InputStreamReader(context.getResources().openRawResource(R.raw.dr_locale_index)),
                new TypeToken<ArrayList<LocaleCountry>>() { }.getType());
        List<String> codes = new ArrayList<>();
        for (LocaleCountry country : countries) {
            codes.add(country.getCode());
            assertTrue(country.getName(), country.getDialCode().startsWith("+"));
            assertNotEquals(country.getCode(), 0, context.getResources().getIdentifier(
                    "country_" + country.getCode().toLowerCase(), "drawable", context.getPackageName()));
        }
        assertTrue(codes.containsAll(List.of("US", "CA", "GB", "BS")));
    }
}
