/*
 * Downloads the text at a URL on a background thread, then on the main thread passes the body to a
 * new ParserTask that parses it and reports to the listener. Any failure during the download is
 * swallowed and an empty string is passed on instead. Nothing is parsed when no listener was
 * given.
 */
package com.lantara.android.template.async;

import android.os.AsyncTask;

import com.lantara.android.template.listeners.IGetRideDirectionsListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MapsDownloadTask extends AsyncTask<String, Void, String>
{
    private final IGetRideDirectionsListener mListener;

    public MapsDownloadTask (IGetRideDirectionsListener listener)
    {
        this.mListener = listener;
    }

    @Override
    public String doInBackground (String... url)
    {

        String data = "";

        try
        {
            // Only the first URL argument is fetched.
            data = downloadUrl (url [0]);
        }
        catch (Exception e)
        { }
        return data;
    }

    @Override
    public void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if (mListener != null)
        {
            // A fresh ParserTask is built for each result, because an AsyncTask instance can be
            // executed only once.
            ParserTask parserTask = new ParserTask (mListener);
            parserTask.execute (result);
        }
    }

    private String downloadUrl (String strUrl) throws IOException
    {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try
        {
            // lantara.directions.base, when set, replaces the Google host (e.g. a local server).
            URL url = new URL(strUrl.replace("https://maps.googleapis.com", System.getProperty("lantara.directions.base", "https://maps.googleapis.com")));

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            StringBuffer sb = new StringBuffer();

            String line = "";
            // readLine drops line breaks, so the lines are joined with no separators.
            while ((line = br.readLine()) != null)
            {
                sb.append(line);
            }

            data = sb.toString();

            br.close();

        }
        catch (Exception e)
        { }
        finally
        {
            // Either is null when the connection failed before it was made.
            if (iStream != null) iStream.close();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return data;
    }



}
