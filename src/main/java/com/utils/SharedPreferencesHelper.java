/*
 * Stores booleans, strings and ints in one private preferences file named
 * .defaultSharedPreferences and reads them back. It also declares the key constants for the values
 * kept there. Each save opens the file, writes one key and commits. With a null context, saves do
 * nothing and reads return the caller's default.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;

public class SharedPreferencesHelper {


    public static void saveBoolean(Context context, String key, boolean value) {
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, value);
            // commit writes to disk synchronously, blocking the calling thread, and its boolean
            // success result is discarded.
            editor.commit();
        }
    }

    public static boolean getSavedBoolean(Context context, String key, boolean defaultValue){
        boolean returnValue = defaultValue;
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            // The default is returned when the key is absent. A key stored with another type makes
            // getBoolean throw ClassCastException.
            returnValue = sharedPreferences.getBoolean(key, defaultValue);
        }

        return returnValue;
    }

    public static void saveString(Context context, String key, String value) {
        if(context != null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, value);
            // putString with a null value removes the key from the file.
            editor.commit();
        }
    }

    public static String getSavedString(Context context, String key, String defaultValue) {
        String returnValue = defaultValue;
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            returnValue  = sharedPreferences.getString(key, defaultValue);
        }

        return returnValue;
    }

    public static void saveInt(Context context, String key, int value) {
        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static int getSavedInt(Context context, String key, int defaultValue) {
        int returnValue = defaultValue;

        if(context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(".defaultSharedPreferences",
                    Context.MODE_PRIVATE);
            returnValue = sharedPreferences.getInt(key, defaultValue);
        }

        return returnValue;
    }

    private static final String KEYSTORE_ALIAS = "hookupsCityAliasz";
    private static KeyStore keyStore;

    /**
     * These keys begin with a dot and share one file with every other value saved through this
     * class.
     */
    public static final String PROFILE_KEY = ".profileKey";
    public static final String FACEBOOK_ID_KEY = ".facebookId";
    public static final String AUTH_TOKEN_KEY = ".authToken";
    public static final String IS_LOGGED_IN_FLAG_KEY = ".isLoggedIn";
    public static final String WEBVIEW_URL_KEY = ".webviewURL";
    public static final String USER_KEY = ".userKey";
    public static final String SWIPED_LEFT_CONFIRM_FLAG = ".swipedLeftConfirmed";
    public static final String SWIPED_RIGHT_CONFIRM_FLAG = ".swipedRightConfirmed";
    /**
     * This key starts with two dots, so it is a different entry from one spelled with a single
     * dot.
     */
    public static final String ADD_PROFILE_SWIPE_COUNT = "..addProfileSwipeCountKey";

    public static final String SWIPEGAME_FILTER_KEY = ".swipegameFilter";
    public static final String PUSH_TOKEN_KEY = ".pushToken";
    /**
     * Holds a %s placeholder, so formatting it with 42 yields .convertsationCache_42, one key per
     * formatted value.
     */
    public static final String CHAT_CACHE_KEY = ".convertsationCache_%s";

    public static final String SAVED_PROFILES_KEY = ".savedProfiles";
    public static final String MATCHED_PROFILES_KEY = ".matchedProfiles";

}
