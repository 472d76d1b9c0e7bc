// Part of the Google Places stand-in (see Places.java): the place list read once from
// places.json on the class path (stubs/data/places.json).
package com.google.android.libraries.places.api;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class PlaceData {

    static final class Record {
        String id;
        String name;
        String address;
        double latitude;
        double longitude;
        List<String> types;
    }

    private static final class FileContent {
        List<Record> places;
    }

    private static List<Record> sPlaces;

    private PlaceData() {
    }

    /**
     * The file is read on the first call only, and every client gets that same list; a missing
     * file throws IllegalStateException on each call.
     */
    static synchronized List<Record> get() {
        if (sPlaces == null) {
            InputStream in = PlaceData.class.getResourceAsStream("/places.json");
            if (in == null) {
                throw new IllegalStateException("places.json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                sPlaces = new Gson().fromJson(reader, FileContent.class).places;
            } catch (IOException e) {
                throw new IllegalStateException("places.json could not be read", e);
            }
        }
        return sPlaces;
    }
}
