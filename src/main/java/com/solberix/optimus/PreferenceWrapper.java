/*
 * Saves and reads app settings in the default SharedPreferences of the given Context through
 * static getter and setter pairs, each tied to one fixed key. Writes go through apply(), so a read
 * right after a set already sees the new value while the disk write happens in the background.
 * Boolean getters default to false when nothing was saved, and string getters default to the text
 * of their own key.
 */
package com.solberix.optimus;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class PreferenceWrapper {

    /**
     * Key names under which values are stored; renaming one leaves values saved under the old name
     * unreachable.
     */
    private static final String HAS_DATA = "hasData";
    private static final String RN15_ON = "isRN15Active";
    private static final String RESOURCE_ID = "resourceId";
    private static final String URL_SERVER = "urlServer";
    private static final String URL_TOA_LOCATION_API = "toaURL";
    private static final String AUTH_TOA_LOCATION_API = "auth";
    private static final String OPTIMUS_TOKEN = "optimusToken";

    /**
     * apply() updates the in-memory preferences at once and persists asynchronously, without
     * reporting a write failure to the caller.
     */
    private static void saveBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(key, value)
                .apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(key, defaultValue);
    }

    private static void saveString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, value)
                .apply();
    }

    /**
     * Returns defaultValue when the key is absent; saving null through putString removes the key,
     * so the getter then returns the default again.
     */
    private static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(key, defaultValue);
    }

    /**
     * False both when the flag was saved as false and when it was never saved.
     */
    public static boolean getHasData(Context context) {
        return getBoolean(context, HAS_DATA, false);
    }

    public static void setHasData(Context context, boolean hasDataValue) {
        saveBoolean(context, HAS_DATA, hasDataValue);
    }
    public static boolean getIsRN15Active(Context context) {
        return getBoolean(context, RN15_ON, false);
    }

    public static void setIsRN15Active(Context context, boolean value) {
        saveBoolean(context, RN15_ON, value);
    }

    public static void setResourceId(Context context, String value) {
        saveString(context, RESOURCE_ID, value);
    }

    public static String getResourceId(Context context) {
        // With no saved id the result is the key text itself, e.g. "resourceId", never null or
        // empty, so an unset value is recognised only by comparing with that text.
        return getString(context, RESOURCE_ID, RESOURCE_ID);
    }

    public static void setUrlServer(Context context, String value) {
        saveString(context, URL_SERVER, value);
    }

    public static String getUrlServer(Context context) {
        // Same default rule as the other string getters: an unset URL comes back as "urlServer".
        return getString(context, URL_SERVER, URL_SERVER);
    }

    public static void setLocationURL(Context context, String value) {
        saveString(context, URL_TOA_LOCATION_API, value);
    }

    public static String getLocationURL(Context context) {
        // Unset returns "toaURL" as the fallback.
        return getString(context, URL_TOA_LOCATION_API, URL_TOA_LOCATION_API);
    }

    public static void setLocationAuth(Context context, String value) {
        saveString(context, AUTH_TOA_LOCATION_API, value);
    }

    public static String getLocationAuth(Context context) {
        // Unset returns "auth" as the fallback.
        return getString(context, AUTH_TOA_LOCATION_API, AUTH_TOA_LOCATION_API);
    }

    public static void setOptimusToken(Context context, String value) {
        saveString(context, OPTIMUS_TOKEN, value);
    }

    public static String getOptimusToken(Context context) {
        // Unset returns "optimusToken" as the fallback.
        return getString(context, OPTIMUS_TOKEN, OPTIMUS_TOKEN);
    }

}
