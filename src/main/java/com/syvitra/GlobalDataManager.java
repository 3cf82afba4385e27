package com.syvitra;

import android.content.Context;
import android.location.Location;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.chat.ConversationHelper;
import com.zenmenia.SwipegameFilter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.squareup.picasso.Picasso;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Singleton for session-wide state: auth token, location, swipegame filter, Picasso and the
 * WebView user agent.
 */
public class GlobalDataManager {

    private static final GlobalDataManager ourInstance = new GlobalDataManager();
    /**
     * The last known location of the user.
     */
    private Location location;
    private String token;
    private long lastLocationUpdateTime = 0;
    /**
     * Set only by init. The token and filter methods read and write preferences through it, so
     * they need init to have run first.
     */
    Context context;
    private SwipegameFilter swipegameFilter;
    private Picasso picasso;
    private String userAgentString;
    /**
     * A ratable swipegame counter.
     */
    private int ratingSwipes = RATE_US_COUNT;
    private static final int RATE_US_COUNT = 30;

    public static GlobalDataManager getInstance() {
        return ourInstance;
    }

    private GlobalDataManager() {
    }

    public void init(Context context) {
        this.context = context;
        Runtime rt = Runtime.getRuntime();
        rt.maxMemory();
        // Built once. Repeated init calls keep the same Picasso instance.
        if (picasso == null) {
            picasso = new Picasso.Builder(context).build();
        }
        try {
            // Any exception here is swallowed and userAgentString stays null, so callers must
            // accept a null user agent.
            userAgentString = new WebView(context).getSettings().getUserAgentString();
        } catch(Exception e) {

        }
    }

    /**
     * Gets the currently held authentication token in memory.
     * @return Currently held authentication token.
     */
    public String getToken() {
        return token;
    }

    /**
     * Gets the currently held authentication token from shared preferences.
     * @return Currently held authentication token from shared preferences, or an empty string on failure.
     */
    public String getSavedToken() {
        try {
            // Also replaces the in-memory token with the saved one. On an exception the in-memory
            // token keeps its old value and "" is returned.
            token = SharedPreferencesHelper.getSavedString(
                    context, ".authToken", "");
        } catch (Exception e ) {
            e.printStackTrace();
            return "";
        }
        return token;
    }

    /**
     * Sets the authentication token key held in memory and saves it to shared preferences.
     * @param token The new authentication token key.
     */
    public void saveToken(String token) {
        // Preferences are written before memory. An empty string is what logout stores to mean no
        // token.
        SharedPreferencesHelper.saveString(
                context, ".authToken", token);
        this.token = token;
    }

    /**
     * Gets the last known location of the current user.
     * @return Last known location of the user.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Sets the location of the current user.
     * @param location The new location value for the user.
     */
    public void setLocation(Location location) {
        this.location = location;
        // Wall-clock milliseconds. Stays 0 until the first location arrives, and logout does not
        // reset it.
        lastLocationUpdateTime = System.currentTimeMillis();
    }

    /**
     * Clears all locally saved logged in user data and logs out this session.
     * @param context The current application context.
     */
    public void logout(Context context) {
        // Clears conversation, swipegame and matched-profile data before dropping the logged-in
        // flag and token. The rating counter and filter are kept.
        ConversationHelper.getInstance().clearCache();
        SwipegameDataManager.getInstance().clearSwipegameData(context);
        MatchesManager.getInstance().clearProfileCache(context);
        SharedPreferencesHelper.saveBoolean(
                context, ".isLoggedIn", false);
        saveToken("");
        location = null;
        System.gc();
    }

    /**
     * Clears the push notification token saved on the API.
     * @param context Current application context.
     */
    public void clearPushToken(Context context) {
        // Sends an empty token. Both callbacks ignore the result, so a failed request is not
        // retried.
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put("token", "");
        APIRequest sendTokenRequest = new APIRequest(
                Request.Method.PUT, "api/v1/me/device", p, true);
        sendTokenRequest.run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {

            }

            @Override
            public void onFailed(VolleyError error) {

            }
        });
    }

    /**
     * Retrieves the currently applied filter for the swipegame screen.
     * @return Currently applied filter for the swipegame screen.
     */
    public SwipegameFilter getSwipegameFilter() {
        return swipegameFilter;
    }

    /**
     * Sets the swipegame filter variables to be applied on the swipegame screen.
     * @param swipegameFilter Filter object containing the new values.
     */
    public void setSwipegameFilter(SwipegameFilter swipegameFilter) {
        this.swipegameFilter = swipegameFilter;
    }

    /**
     * Saves the current swipegame filter object to shared preferences.
     */
    public void saveSwipegameFilter() {
        // The key ends with the profile id so each user keeps their own filter. A profile must be
        // set, because its id is read without a null check.
        SharedPreferencesHelper.saveString(context, ".swipegameFilter" +
                AppUserManager.getInstance().getProfile().getId(), new Gson().toJson(swipegameFilter));
    }

    /**
     * Loads the previously applied swipegame filter data from shared preferences.
     */
    public void loadSwipegameFilter() {
        if (AppUserManager.getInstance().getProfile() != null) {
            // With no profile this does nothing. A missing entry yields a default filter built
            // from the current profile.
            String strFilter = SharedPreferencesHelper.getSavedString(context, ".swipegameFilter" + AppUserManager.getInstance().getProfile().getId(), null);
            if (Utils.isNullOrEmpty(strFilter)) {
                this.swipegameFilter = new SwipegameFilter(AppUserManager.getInstance().getProfile());
            } else {
                Type type = new TypeToken<SwipegameFilter>() {
                }.getType();
                this.swipegameFilter = new Gson().fromJson(strFilter, type);
            }
        }
    }

    /**
     * Retrieves the Picasso instance responsible for loading images.
     * @return Picasso instance responsible for loading images.
     */
    public Picasso getPicasso() {
        return picasso;
    }

    /**
     * Returns the time of the last location update.
     * @return Timestamp of the last location update.
     */
    public long getLastLocationUpdateTime() {
        return lastLocationUpdateTime;
    }

    /**
     * Returns the prompt for rating iterator.
     * @return Prompt for rating iterator.
     */
    public int getRatingSwipes() {
        return ratingSwipes;
    }

    /**
     * Sets the value for the prompt for rating iterator.
     * @param ratingSwipes Value to set for the prompt for rating iterator.
     */
    public void setRatingSwipes(int ratingSwipes) {
        this.ratingSwipes = ratingSwipes;
    }

    /**
     * Returns the user agent string.
     * @return User agent string.
     */
    public String getUserAgentString() {
        return userAgentString;
    }

}
