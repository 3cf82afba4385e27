package com.syvitra;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.zenmenia.Profile;
import com.zenmenia.RelationResponse;
import com.zenmenia.network.RelationsData;
import com.obvara.MatchedProfilesFetchedEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.network.APIRequest;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.utils.SharedPreferencesHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Singleton class used for handling and storing data related to previous matches.
 */
public class MatchesManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final MatchesManager ourInstance = new MatchesManager();

    /**
     * Map of previously matched profiles identified by their ID's.
     */
    private Map<String, Profile> matchedProfiles = new HashMap<>();

    /**
     * Gets the singleton manager instance.
     * @return Singleton instance.
     */
    public static MatchesManager getInstance() {
        return ourInstance;
    }

    private MatchesManager() {
    }

    /**
     * Requests profiles from the API to which you and the user have a mutual match.
     * Updates the in-memory map of the profiles if the map has been updated after the request.
     * @param context Current application context.
     */
    public void fetchMatchedProfiles(final Context context) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("search", "matched");
        APIRequest getRelationsRequest = new APIRequest(Request.Method.GET, "api/v1/me/profile/relations", params, true);
        getRelationsRequest.run(context, new TypedAPIRequestListener<BaseResponse<RelationsData>>(new TypeToken<BaseResponse<RelationsData>>(){}) {
            @Override
            public void onSuccess(BaseResponse<RelationsData> response) {
                HashMap<String, Profile> newMatches = new HashMap<>();
                for (RelationResponse data : response.data.relations) {
                    // A relation counts as matched only when both bits of mask 5 are set. For
                    // example, state 7 or 5 passes, while 4 or 1 does not.
                    if ((data.getState() & 5) == 5) {
                        // Keyed by profile id, so repeated relations for one profile collapse into
                        // the last one seen.
                        newMatches.put(data.getProfile().getId(), data.getProfile());
                    }
                }
                // Equal size plus no unseen key means the key sets are identical. The map is then
                // replaced silently, refreshing profile contents without an event. Any size change
                // always posts the event.
                if (newMatches.keySet().size() == matchedProfiles.keySet().size()) {
                    boolean haveNewKey = false;
                    for (String key : newMatches.keySet()) {
                        if (!matchedProfiles.containsKey(key)) {
                            haveNewKey = true;
                            break;
                        }
                    }
                    matchedProfiles = newMatches;
                    if (haveNewKey) {
                        EventBus.getDefault().post(new MatchedProfilesFetchedEvent());
                    }
                } else {
                    matchedProfiles = newMatches;
                    EventBus.getDefault().post(new MatchedProfilesFetchedEvent());
                }
            }

            @Override
            public void onFailed(VolleyError error) {
            }
        });
    }

    /**
     * Retrieves the currently fetched profiles and places them in a list.
     * @return List of currently fetched profiles.
     */
    public ArrayList<Profile> getMatchedProfilesList() {
        ArrayList<Profile> profileList = new ArrayList<>();
        // Order follows HashMap iteration, so it is neither sorted nor stable across updates.
        for (String id: matchedProfiles.keySet()) {
            profileList.add(matchedProfiles.get(id));
        }
        return profileList;
    }

    /**
     * Retrieves the matched profile map.
     * @return The matched profile map.
     */
    public HashMap<String, Profile> getMatchedProfiles() {
        // The cast holds because every assignment stores a HashMap. The live map is returned, so
        // changes made by callers affect this manager.
        return (HashMap<String, Profile>) matchedProfiles;
    }

    /**
     * Loads previously fetched profiles from shared preferences.
     * @param context Current application context.
     */
    public void loadProfilesFromCache(Context context) {
        String savedProfiles = SharedPreferencesHelper.getSavedString(context, ".matchedProfiles", "");
        Type type = new TypeToken<HashMap<String, Profile>>(){}.getType();
        // An empty or missing entry makes Gson return null, which is replaced so matchedProfiles
        // is never null.
        matchedProfiles = new Gson().fromJson(savedProfiles, type);
        if (matchedProfiles == null) {
            matchedProfiles = new HashMap<>();
        }
    }

    /**
     * Saves the local matched profile map to shared preferences.
     * @param context Current application context.
     */
    public void saveProfilesToCache(Context context) {
        SharedPreferencesHelper.saveString(context, ".matchedProfiles", new Gson().toJson(matchedProfiles));
    }

    /**
     * Removes a profile from the local saved profiles map and saves the change to shared preferences.
     * @param context Current application context.
     * @param id ID of the profile to remove.
     */
    public void deleteCachedProfile(Context context, String id) {
        if (matchedProfiles.containsKey(id)) {
            matchedProfiles.remove(id);
            saveProfilesToCache(context);
        }
    }

    /**
     * Clears the saved matched profiles from the local in-memory map and from shared preferences.
     * @param context Current application context.
     */
    public void clearProfileCache(Context context){
        // Stores "{}" rather than removing the key. Loading it later gives an empty map.
        matchedProfiles.clear();
        SharedPreferencesHelper.saveString(context, ".matchedProfiles", new Gson().toJson(matchedProfiles));
    }
}
