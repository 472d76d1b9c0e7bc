/*
 * Converts SDK model objects into org.json values for request bodies. createDeviceInfoObject maps
 * a DeviceInfo's getters onto fixed JSON keys, and createLatLngArray packs a coordinate pair into
 * a two-element array. createSurchargeObject returns an empty object without reading its argument.
 * Each method that puts values catches JSONException itself, prints the trace and returns what it
 * built so far.
 */
package com.lantara.android.sdk.util;

import com.lantara.android.sdk.model.DeviceInfo;
import com.lantara.android.sdk.model.Surcharge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body utilities
 *
 */
public class BodyUtils {

    private static final String KEY_TYPE          = "type";
    private static final String KEY_FRIENDLYNAME  = "friendlyName";
    private static final String KEY_HARDWARENAME  = "hardwareName";
    private static final String KEY_OSVERSION     = "osVersion";
    private static final String KEY_SOBRIOVERSION = "sobrioVersion";
    private static final String KEY_APPNAME       = "appName";
    private static final String KEY_DASHRIDESDKVERSION = "lantaraSdkVersion";

    /**
     * Takes a DeviceInfo and returns a JSONObject
     */
    public static JSONObject createDeviceInfoObject(DeviceInfo deviceInfo) {
        // Puts run in order, so a JSONException on one key leaves every later key out of the
        // returned object, and a null getter result drops that key rather than storing JSON null.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_TYPE, deviceInfo.getType());
            jsonObject.put(KEY_FRIENDLYNAME, deviceInfo.getFriendlyName());
            jsonObject.put(KEY_HARDWARENAME, deviceInfo.getHardwareName());
            jsonObject.put(KEY_OSVERSION, deviceInfo.getOsVersion());
            // The key name and the getter differ here: the app version goes out under
            // KEY_SOBRIOVERSION.
            jsonObject.put(KEY_SOBRIOVERSION, deviceInfo.getAppVersion());
            jsonObject.put(KEY_APPNAME, deviceInfo.getAppName());
            jsonObject.put(KEY_DASHRIDESDKVERSION, deviceInfo.getLantaraSDKVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Creates a double jsonarray with latitude and longitude
     */
    public static final JSONArray createLatLngArray(double lat, double lng) {
        // Order is fixed as latitude then longitude, so (52.5, 13.4) becomes [52.5,13.4]; a NaN or
        // infinite value throws, is printed, and yields a shorter array.
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(lat);
            jsonArray.put(lng);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Takes a Surcharge and returns a JSONObject
     */
    public static JSONObject createSurchargeObject(Surcharge surcharge) {
        return new JSONObject();
    }
}
