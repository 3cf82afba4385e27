package com.syvitra;

import android.content.Context;

import com.zenmenia.Profile;
import com.zenmenia.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utils.NetworkImageWrapper;
import com.utils.SharedPreferencesHelper;

import java.lang.reflect.Type;

/**
 * Singleton class used for handling and storing application user related data.
 */
public class AppUserManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private static final AppUserManager ourInstance = new AppUserManager();

    /**
     * Holds the profile data for the currently logged in user.
     */
    private Profile profile;
    /**
     * Holds the user (account data) for the currently logged in user.
     */
    private User user;

    /**
     * Gets the singleton manager instance.
     * @return Singleton instance.
     */
    public static AppUserManager getInstance() {
        return ourInstance;
    }

    private AppUserManager() {
    }

    /**
     * Retrieves the saved user profile.
     * @return Logged in user profile.
     */
    public Profile getProfile() {
        return profile;
    }

    /**
     * Sets the current profile and preloads the main image.
     * @param context Current application context.
     * @param profile Profile to set.
     */
    public void setProfile(Context context, Profile profile) {
        // The profile is stored before the filter load because loadSwipegameFilter reads it back
        // through this manager. A null profile leaves the current swipegame filter as it was.
        this.profile = profile;
        // Only the first image is preloaded. A null profile or an empty image list skips
        // preloading.
        if (profile != null && !profile.getImages().isEmpty()) {
            NetworkImageWrapper.preloadImage(context, profile.getImages().get(0).getUrl());
        }
        GlobalDataManager.getInstance().loadSwipegameFilter();
    }

    /**
     * Retrieves the saved user data.
     * @return Logged in user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the current loggen in user.
     * @param user User to set.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Creates serialized data from the user data objects and serializes them to shared preferences.
     * @param context Current application context.
     */
    public void cacheUserProfile(Context context){
        // A null profile or user is written as the JSON text "null", which reads back as null and
        // is then skipped on restore.
        String jsonProfile = new Gson().toJson(profile);
        String jsonUser = new Gson().toJson(user);

        SharedPreferencesHelper.saveString(context, ".profileKey", jsonProfile);
        SharedPreferencesHelper.saveString(context, ".userKey", jsonUser);
    }

    /**
     * Unpacks serialized data from shared preferences back into the in-memory user data objects.
     * @param context Current application context.
     */
    public void getCachedUserProfile(Context context) {
        String savedProfile = SharedPreferencesHelper.getSavedString(context, ".profileKey", "");
        String savedUser = SharedPreferencesHelper.getSavedString(context, ".userKey", "");
        Type profileType = new TypeToken<Profile>(){}.getType();
        Type userType = new TypeToken<User>(){}.getType();

        // Gson returns null for the empty default, so with nothing cached the in-memory objects
        // stay as they are.
        Profile cachedProfile = new Gson().fromJson(savedProfile, profileType);
        User cachedUser = new Gson().fromJson(savedUser, userType);
        if (cachedProfile != null) {
            // Goes through setProfile so the image preload and filter reload also run for a
            // restored profile.
            setProfile(context, cachedProfile);
        }
        if (cachedUser != null) {
            setUser(cachedUser);
        }
    }
}
