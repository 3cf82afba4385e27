package com.syvitra;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.Profile;
import com.zenmenia.Swipe;
import com.zenmenia.SwipegameFilter;
import com.obvara.SwipegameProfilesFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.Enums;
import com.utils.NetworkImageWrapper;
import com.utils.SharedPreferencesHelper;
import com.utils.Utils;
import com.obrora.swipeview.SwipeView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * swipegameProfiles is the ordered deck of ids and cachedProfiles holds their profiles, persisted
 * under ".savedProfiles". ignoreBuffer keeps up to 10 recently removed ids so fetches do not
 * return them again. cachedSwipes holds swipes not yet sent.
 */
public class SwipegameDataManager implements SwipeView.SwipeViewDataSource {

    private static final SwipegameDataManager ourInstance = new SwipegameDataManager();
    private Map<String, Profile> cachedProfiles = new HashMap<>();
    private List<String> swipegameProfiles = new ArrayList<>();
    private List<String> ignoreBuffer = new ArrayList<>();
    private List<String> usedProfiles = new ArrayList<>();
    private SwipegameFilter lastUsedFilter;
    private List<Swipe> cachedSwipes = new ArrayList<>();
    /**
     * Flag variable for the out of swipes status.
     */
    private boolean outOfSwipes = false;
    /**
     * Time when the swipecountdown last tick will be fired.
     */
    private long countdownEnd;
    /**
     * The maximum value of items in the buffer we use to prevent buffered items from loading in fast succession.
     */
    private static final int MAX_IGNORE_BUFFER_SIZE = 10;


    public static SwipegameDataManager getInstance() {
        return ourInstance;
    }

    @Override
    public void pop() {
        // Drops the top of the deck, and does nothing on an empty deck. The profile object stays
        // in cachedProfiles.
        if (!swipegameProfiles.isEmpty()) {
            swipegameProfiles.remove(0);
        }
    }

    @Override
    public void revert(Profile profile) {
        // Re-inserted at the front so the reverted profile is shown next. An already cached object
        // for the id is kept.
        swipegameProfiles.add(0, profile.getId());
        if (!cachedProfiles.keySet().contains(profile.getId())) {
            cachedProfiles.put(profile.getId(), profile);
        }
    }

    /**
     * Gets the currently fetched profiles as list.
     * @return List of profiles.
     */
    @Override
    public ArrayList<Profile> getProfileList() {
        ArrayList<Profile> profileList = new ArrayList<>();
        for (String id: swipegameProfiles) {
            // Ids without a cached profile are skipped, so the list can be shorter than the deck.
            if (getCachedProfile(id) != null) {
                profileList.add(getCachedProfile(id));
            }
        }
        return profileList;
    }

    /**
     * Returns a map of all currently loaded swipegame profiles.
     * @return Map of all currently loaded swipegame profiles.
     */
    public HashMap<String, Profile> getSwipegameProfiles() {
        // The cast holds because every assignment stores a HashMap. The live map is returned, not
        // a copy.
        return (HashMap<String, Profile>) cachedProfiles;
    }

    /**
     * Empties the local profiles cache and it's saved copy in shared preferences.
     * @param context Current application context.
     */
    public void clearProfileCache(Context context){
        swipegameProfiles.clear();
        cachedProfiles.clear();
        SharedPreferencesHelper.saveString(context, ".savedProfiles", new Gson().toJson(cachedProfiles));
    }

    /**
     * Fetches new profiles from the API cycled through the buffer of previously fetched profiles.
     * @param context Current application context.
     */
    public void fetchSwipegameProfiles(Context context) {
        fetchSwipegameProfiles(context, true);
    }

    /**
     * Fetches some data from the API if the filter has been changed since the last query or the force variable is set.
     * @param context Current application context.
     * @param force Force the pull of data even if no filter change has taken place.
     */
    public void fetchSwipegameProfiles(final Context context, boolean force) {
        SwipegameFilter filter = GlobalDataManager.getInstance().getSwipegameFilter();
        if (filter == null) {
            filter = new SwipegameFilter();
        }
        // A copy is stored so that later changes to the shared filter object still compare as a
        // change. A null shared filter falls back to a default one.
        if (!filter.equals(lastUsedFilter) || force) {
            lastUsedFilter = new SwipegameFilter(filter);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("filter[age][0]", filter.minAge);
            // A maximum age of 65 goes out as an upper bound of 100. Other values go out
            // unchanged.
            if (filter.maxAge == 65) {
                params.put("filter[age][1]", 100);
            } else {
                params.put("filter[age][1]", filter.maxAge);
            }
            // Up to 10 is sent as is. Above that, the value is rounded down to a multiple of 5, so
            // 23 becomes 20 and 15 stays 15.
            int dst = filter.maxDistance <= 10 ? filter.maxDistance : (filter.maxDistance - (filter.maxDistance % 5));
            params.put("filter[distance]", dst);
            // Ids already in the deck plus recently removed ones are sent as the ignore list.
            ArrayList<String> ignore = new ArrayList<>(swipegameProfiles);
            ignore.addAll(ignoreBuffer);
            String[] ign = new String[ignore.size()];
            ign = ignore.toArray(ign);
            params.put("ignore", ign);
            Log.d("SWIPEGAME DEBUG", "FETCHING SWIPE PROFILES WITH PARAMS: ");
            for (String key : params.keySet()) {
                Log.d("SWIPEGAME DEBUG", key + params.get(key));
                if (key.equals("ignore")) {
                    ign = (String[]) params.get(key);
                    if (ign != null) {
                        for (int i = 0; i < ign.length; i++) {
                            if (!Utils.isNullOrEmpty(ign[i])) {
                                Log.d("SWIPEGAME DEBUG", ign[i]);
                            }
                        }
                    }
                }
            }
            APIRequest profilesRequest = new APIRequest(Request.Method.GET, "api/v1/profiles", params, true);
            profilesRequest.run(context, new TypedAPIRequestListener<BaseResponse<ArrayList<Profile>>>(new TypeToken<BaseResponse<ArrayList<Profile>>>() {
            }) {
                @Override
                public void onSuccess(BaseResponse<ArrayList<Profile>> response) {
                    if (response.meta != null) {
                        if (response.meta.containsKey("timestamp")) {
                            // Compared with System.currentTimeMillis() in isOutOfSwipes, so the
                            // value is treated as epoch milliseconds. The cast expects numeric
                            // meta values to arrive as Double.
                            countdownEnd = ((Double)response.meta.get("timestamp")).longValue();
                        }
                        if (response.meta.containsKey("left")) {
                            int valLeft = ((Double)response.meta.get("left")).intValue();
                            // Only exactly 0 sets the flag. A missing "left" keeps the previous
                            // value.
                            outOfSwipes = valLeft == 0;
                        }
                    }
                    if (response.data != null) {
                        // Every returned profile is cached, including ones the relation check
                        // below keeps out of the deck.
                        addProfilesToCache(context, response.data);
                        for (Profile p: response.data) {
                            Log.d("SWIPEGAME DEBUG", "RECEIVED ID: " + p.getId() + " NAME= " + p.getName() + " RELATION= " + p.getRelation());
                            // Only profiles with neither bit of mask 3 set join the deck and get
                            // their image preloaded. For example, relation 4 joins, while 1, 2 or
                            // 3 do not.
                            if ((p.getRelation() & 3) == 0) {
                                addProfileId(p.getId());
                                if (p.getImages() != null && !p.getImages().isEmpty()) {
                                    NetworkImageWrapper.preloadImage(context, p.getImages().get(0).getUrl());
                                }
                            }
                        }
                    }
                    // Posted on every success, even when no profile was added.
                    EventBus.getDefault().post(new SwipegameProfilesFetchedEvent());
                }

                @Override
                public void onFailed(VolleyError error) {
                    // A 429 body is parsed with the same envelope to pick up the countdown and
                    // remaining count. The event is posted on any failure so listeners stop
                    // waiting.
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429) {
                        if (error.networkResponse.data != null) {
                            String val = new String(error.networkResponse.data);
                            Type type = new TypeToken<BaseResponse<ArrayList<Profile>>>() {}.getType();
                            BaseResponse<ArrayList<Profile>> errResponse = new Gson().fromJson(val, type);
                            if (errResponse != null && errResponse.meta != null) {
                                if (errResponse.meta.containsKey("timestamp")) {
                                    countdownEnd = ((Double)errResponse.meta.get("timestamp")).longValue();
                                }
                                if (errResponse.meta.containsKey("left")) {
                                    int valLeft = ((Double)errResponse.meta.get("left")).intValue();
                                    outOfSwipes = valLeft == 0;
                                }
                            }
                        }
                    }
                    EventBus.getDefault().post(new SwipegameProfilesFetchedEvent());
                }
            });
        }
    }

    /**
     * Adds a profile ID to the list of profile id's.
     * The ID will be added to the collection only if it's an unprocessed profile or doesn't
     * exist in the current collection.
     * @param id ID to add to the list.
     */
    public void addProfileId(String id) {
        // Duplicates and ids still in the ignore buffer are not added.
        boolean found = false;
        for (String profileId : swipegameProfiles) {
            if (profileId.equals(id)) {
                found = true;
                break;
            }
        }
        if ((ignoreBuffer == null || ignoreBuffer.isEmpty() || !ignoreBuffer.contains(id)) && !found) {
            swipegameProfiles.add(id);
        }
    }

    /**
     * Creates and caches a swipe object for the specified swipe type and profile id.
     * @param type Type of swipe that was performed.
     * @param id ID of the profile onto which the swipe was performed.
     */
    public void registerSwipe(Enums.SwipeType type, String id) {
        cachedSwipes.add(new Swipe(type, id));
    }

    /**
     * Sends all of the in-memory swipes to the API.
     * @param context Current application context.
     */
    public void sendSwipes(Context context) {
        if (cachedSwipes != null && !cachedSwipes.isEmpty()) {
            // The list is copied and then cleared, so sending works on a snapshot. Failed swipes
            // are re-added by sendSwipe's failure callback.
            ArrayList<Swipe> cacheCopy = new ArrayList<>(cachedSwipes);
            cachedSwipes.clear();
            for (final Swipe swipe : cacheCopy) {
                sendSwipe(context, swipe);
            }
        }
    }

    /**
     * Sends the swipe data to the API for processing.
     * @param context Current application context.
     * @param swipe A single swipe to send.
     */
    public void sendSwipe(final Context context, final Swipe swipe) {
        // Each swipe goes out in its own request as a one-element list.
        ArrayList<Swipe> currentSwipes = new ArrayList<>();
        currentSwipes.add(swipe);
        HashMap<String, Object> p = new HashMap<>();
        p.put("swipes", currentSwipes);
        APIRequest sendSwipesRequest = new APIRequest(Request.Method.POST, "api/v1/me/profile/relations", p, true);
        // Empties the whole pending list before the request is sent. On failure, only this swipe
        // is put back.
        clearSwipesCache();
        sendSwipesRequest.run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The response body is unused. Success only persists the profile cache.
                SharedPreferencesHelper.saveString(context, ".savedProfiles", new Gson().toJson(cachedProfiles));
            }

            @Override
            public void onFailed(VolleyError error) {
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 429) {
                    // Leaves countdownEnd untouched, so isOutOfSwipes reports true only while an
                    // earlier countdown is still in the future.
                    outOfSwipes = true;
                }
                // Any failure re-queues the swipe for the next sendSwipes call.
                cachedSwipes.add(swipe);
            }
        });
    }

    /**
     * Clears the swipes cache.
     */
    public void clearSwipesCache() {
        cachedSwipes.clear();
    }


    /**
     * Adds all the loaded profiles to the local persistent cache.
     * @param context Current application context.
     * @param profiles List of profiles to add to the cache.
     */
    public void addProfilesToCache(Context context, List<Profile> profiles) {
        if (cachedProfiles == null) {
            cachedProfiles = new HashMap<>();
        }
        for (Profile p : profiles) {
            // An existing entry with the same id is overwritten. The whole map is then rewritten
            // to preferences on each call.
            cachedProfiles.put(p.getId(), p);
        }
        SharedPreferencesHelper.saveString(context, ".savedProfiles", new Gson().toJson(cachedProfiles));
    }

    /**
     * Gets the cache copy of a profile identified by the ID.
     * @param id ID of the profile to retrieve.
     * @return Profile object of the profile.
     */
    public Profile getCachedProfile(String id) {
        if (cachedProfiles != null && cachedProfiles.containsKey(id)) {
            return cachedProfiles.get(id);
        }
        return null;
    }


    /**
     * Deletes a profile from the local swipegame cache and optionally from shared preferences.
     * @param context Current application context.
     * @param id ID of the profile to remove.
     * @param applyToPreferences Specifies whether or not to remove the profile from shared preferences.
     */
    public void deleteCachedProfile(Context context, String id, boolean applyToPreferences) {
        if (cachedProfiles.containsKey(id)) {
            cachedProfiles.remove(id);
            if (applyToPreferences) {
                SharedPreferencesHelper.saveString(context, ".savedProfiles", new Gson().toJson(cachedProfiles));
            }
        }
        if (swipegameProfiles.contains(id)) {
            swipegameProfiles.remove(id);
        }
        //Append this profile to ignore buffer
        ignoreBuffer.add(0,id);
        if (ignoreBuffer.size() == MAX_IGNORE_BUFFER_SIZE + 1) {
            ignoreBuffer.remove(MAX_IGNORE_BUFFER_SIZE);
        }
    }

    /**
     * Loads all previously saved profiles from the shared preferences.
     * @param context Current application context.
     */
    public void loadProfilesFromCache(Context context) {
        String savedProfiles = SharedPreferencesHelper.getSavedString(context, ".savedProfiles", "");
        Type type = new TypeToken<HashMap<String, Profile>>(){}.getType();
        // An empty entry gives null and leaves the deck unchanged. Otherwise the deck is rebuilt
        // in HashMap key order, not the order profiles were shown in.
        cachedProfiles = new Gson().fromJson(savedProfiles, type);
        if (cachedProfiles == null) {
            cachedProfiles = new HashMap<>();
        } else {
            swipegameProfiles = new ArrayList<>();
            for (String id : cachedProfiles.keySet()) {
                swipegameProfiles.add(id);
            }
        }
    }

    /**
     * Removes the loaded profiles that do not match the current swipegame filter.
     * @param context Current application context.
     */
    public void applyFilter(Context context) {
        // A filter must be set and every deck id must have a cached profile, because both are
        // dereferenced without checks.
        SwipegameFilter filter = GlobalDataManager.getInstance().getSwipegameFilter();
        Iterator<String> iterator = swipegameProfiles.iterator();
        while (iterator.hasNext()) {
            String id = iterator.next();
            Profile p = getCachedProfile(id);
            if (p.getAge() < filter.minAge || p.getAge() > filter.maxAge || p.getDistance() > filter.maxDistance ) {
                // Removing through the iterator first means deleteCachedProfile no longer finds
                // the id in the deck, so it does not modify the list being iterated. Removed ids
                // also enter the ignore buffer.
                iterator.remove();
                deleteCachedProfile(context, id, false);
            }
        }
        // Preferences are written once here instead of once per removed profile.
        SharedPreferencesHelper.saveString(context, ".savedProfiles", new Gson().toJson(cachedProfiles));
    }

    /**
     * Sets the out of swipe state of the user.
     * @param state The state to set.
     */
    public void setOutOfSwipes(boolean state) {
        outOfSwipes = state;
    }

    /**
     * Gets the out of swipe state of the user.
     * @return True if the user is out of swipes and the countdown has not ended yet.
     */
    public boolean isOutOfSwipes() {
        // Both conditions are required. Once the countdown has passed this returns false, even
        // though the flag itself is never reset here.
        return (countdownEnd > System.currentTimeMillis() && outOfSwipes);
    }

    /**
     * Returns the countdown end timestamp.
     *
     * @return countdown end timestamp.
     */
    public long getCountdownEnd() {
        return countdownEnd;
    }

    /**
     * Clears the cached swipes and profiles and resets the countdown and out of swipes state.
     */
    public void clearSwipegameData(Context context) {
        clearSwipesCache();
        clearProfileCache(context);
        // A countdownEnd of 0 makes isOutOfSwipes false whatever the flag says.
        countdownEnd = 0;
        outOfSwipes = false;
    }

    public SwipegameFilter getLastUsedFilter() {
        return lastUsedFilter;
    }

}
