/*
 * Parses a directions response string on a background thread, using DirectionsTask to turn the
 * JSON object into a list of routes, each a list of string maps. On the main thread it passes one
 * "duration" value to the listener. If parsing fails or gives no routes, the listener is never
 * called.
 */
package com.lantara.android.template.async;

import android.os.AsyncTask;

import com.lantara.android.template.listeners.IGetRideDirectionsListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>>
{
    private IGetRideDirectionsListener mListener;

    public ParserTask(IGetRideDirectionsListener listener)
    {
        super();
        mListener = listener;
    }

    @Override
    public List<List<HashMap<String, String>>> doInBackground(String... jsonData)
    {

        JSONObject jObject;
        // Stays null when the JSON is malformed or parse throws; onPostExecute treats null as "no
        // result".
        List<List<HashMap<String, String>>> routes = null;

        try
        {
            jObject = new JSONObject(jsonData[0]);


            DirectionsTask directionsJSONParser = new DirectionsTask();
            routes = directionsJSONParser.parse(jObject);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        return routes;
    }

    @Override
    public void onPostExecute(List<List<HashMap<String, String>>> result)
    {

        String duration = "";

        if (result == null || result.size() < 1)
        {
            return;
        }

        // Traversing through all the routes
        for (int i = 0; i < result.size(); i++)
        {
            duration = result.get(i).get(0).get("duration");
        }

        if (mListener != null)
        {
            mListener.GetRideDirectionsComplete(duration);
        }
    }
}
