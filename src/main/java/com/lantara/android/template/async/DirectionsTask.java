/*
 * Turns the routes array into a list with one single-map list per route. It keeps only the
 * duration value of each route's first leg and drops everything else.
 */
package com.lantara.android.template.async;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parses a Google Directions JSON answer. Despite the name it runs no task of its own; ParserTask
 * calls it on its background thread.
 */
public class DirectionsTask
{
    /**
     * Returns one list per route. The first map of each list holds "duration", the duration of
     * the route's first leg in whole seconds as text (its callers parse it as an int), e.g. "720". An answer without routes (ZERO_RESULTS) gives an
     * empty list; one without a "routes" array throws.
     */
    public List<List<HashMap<String, String>>> parse(JSONObject jObject) throws JSONException
    {
        List<List<HashMap<String, String>>> routes = new ArrayList<>();

        // Two routes give two lists, each holding just its duration map.
        JSONArray jRoutes = jObject.getJSONArray("routes");
        for (int i = 0; i < jRoutes.length(); i++)
        {
            JSONArray jLegs = jRoutes.getJSONObject(i).getJSONArray("legs");

            HashMap<String, String> duration = new HashMap<>();
            // getString returns the numeric value as text, so 720 becomes "720". A route with no
            // legs throws JSONException here.
            duration.put("duration", jLegs.getJSONObject(0).getJSONObject("duration").getString("value"));

            List<HashMap<String, String>> path = new ArrayList<>();
            path.add(duration);
            routes.add(path);
        }
        return routes;
    }
}
