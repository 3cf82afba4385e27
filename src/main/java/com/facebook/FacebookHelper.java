/*
 * Wraps the Facebook SDK to log in with read permissions and to gather the user's albums and their
 * photos into an in-memory map keyed by album id. One lazily created instance holds both the
 * CallbackManager that login registers on and the album map that getFacebookPhotos fills. Photos
 * reach each album from separate photo-request callbacks, so getPhotosSmallUrls and getAlbumsList
 * show complete results only after requestBatchCallback has fired. getAlbumCoverUrl builds a
 * picture URL from the current access token.
 */
package com.facebook;

import android.app.Activity;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookHelper {
    /**
     * Created on the first getInstance call and then reused for the rest of the process.
     */
    private static FacebookHelper ourInstance = null;
    private CallbackManager callbackManager;
    /**
     * A repeated album id replaces the earlier entry; nothing here removes entries, so albums from
     * earlier calls stay in the map.
     */
    private Map<String, FacebookAlbum> facebookAlbums = new HashMap<>();

    private FacebookHelper() {
    }

    /**
     * init runs straight after construction, so callbackManager is set before any caller can reach
     * it.
     */
    public static FacebookHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new FacebookHelper();
            ourInstance.init();
        }
        return ourInstance;
    }

    /**
     * Public, so calling it again swaps in a new CallbackManager; login registers on whichever
     * manager is current at that moment.
     */
    public void init() {
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * The hosting activity must forward its activity results to this manager, or the login
     * callback never fires.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * The callback is registered before login starts so the result has somewhere to go when the
     * login activity returns.
     */
    public void login(Activity activity, List<String> userPermissions, FacebookCallback<LoginResult> loginResultCallBack) {
        LoginManager.getInstance().registerCallback(callbackManager, loginResultCallBack);
        LoginManager.getInstance().logInWithReadPermissions(activity, userPermissions);
    }

    /**
     * Runs in two stages: it lists albums, then sends one photo request per album as a single
     * batch. requestBatchCallback fires once, after the whole batch, or with an empty batch when
     * there are no albums or the album stage fails.
     */
    public void getFacebookPhotos(GraphRequestBatch.Callback requestBatchCallback) {
        final GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/albums",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.d("FACEBOOK LOGIN", "ALBUMS RESPONSE: " + response.getRawResponse());
                        // On an error response this is null, so the get("data") below throws and
                        // the outer catch reports an empty batch.
                        JSONObject json = response.getJSONObject();
                        try {
                            Type type = new TypeToken<ArrayList<FacebookAlbum>>() {
                            }.getType();
                            JSONArray jsonArray = (JSONArray) json.get("data");
                            ArrayList<FacebookAlbum> albums = new Gson().fromJson(jsonArray.toString(), type);

                            List<GraphRequest> photoRequests = new ArrayList<>();
                            // Each album goes into the map before its photos arrive; the photo
                            // callback later adds photos to this same object, so readers see it
                            // fill in over time.
                            for (final FacebookAlbum album : albums) {
                                if (facebookAlbums == null) facebookAlbums = new HashMap<>();
                                facebookAlbums.put(album.id, album);
                                // Each photo request asks for the source, id and photo fields of
                                // one album.
                                GraphRequest req = new GraphRequest(
                                        AccessToken.getCurrentAccessToken(),
                                        "/" + album.id + "/photos?fields=source,id,photo",
                                        null,
                                        HttpMethod.GET,
                                        new GraphRequest.Callback() {
                                            public void onCompleted(GraphResponse response) {
                                                Log.d("FACEBOOK LOGIN", "ALBUMS PHOTO RESPONSE: " + response.getRawResponse());

                                                try {
                                                    JSONObject json = response.getJSONObject();
                                                    Type type = new TypeToken<ArrayList<FacebookPhoto>>() {
                                                    }.getType();
                                                    JSONArray jsonArray = (JSONArray) json.get("data");
                                                    ArrayList<FacebookPhoto> photos = new Gson().fromJson(jsonArray.toString(), type);
                                                    for (FacebookPhoto photo : photos) {
                                                        // Each photo is tagged with its album id, and the
                                                        // album's list is created only when at least one
                                                        // photo arrives, so an album with no photos keeps a
                                                        // null list.
                                                        photo.albumId = album.id;
                                                        if (album.photos == null) album.photos = new ArrayList<>();
                                                        album.photos.add(photo);
                                                    }
                                                } catch (Exception e) {
                                                    // An error response has no JSON object; the
                                                    // album keeps no photo list.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                );
                                photoRequests.add(req);
                            }
                            // With zero albums no batch runs and requestBatchCallback gets the empty
                            // batch at once.
                            if (!photoRequests.isEmpty()) {
                                // The album requests go out together, and requestBatchCallback
                                // runs once after the whole batch has completed rather than once
                                // per album.
                                GraphRequestBatch photoRequestsBatch = new GraphRequestBatch(photoRequests);
                                photoRequestsBatch.addCallback(requestBatchCallback);
                                photoRequestsBatch.executeAsync();
                            } else {
                                requestBatchCallback.onBatchCompleted(new GraphRequestBatch(photoRequests));
                            }
                        } catch (Exception e) {
                            // Any failure in the album stage, such as a missing "data" array,
                            // still delivers an empty batch, so the caller always gets exactly one
                            // callback.
                            e.printStackTrace();
                            requestBatchCallback.onBatchCompleted(new GraphRequestBatch(new ArrayList<GraphRequest>()));
                        }
                    }
                }
        );
        // Returns at once; both stages finish later on the SDK's callbacks.
        request.executeAsync();
    }


    /**
     * Flattens every album's photos into one list in HashMap order, which is not fixed, so albums
     * do not appear in any set sequence.
     */
    public ArrayList<String> getPhotosSmallUrls() {
        ArrayList<String> ret = new ArrayList<>();
        for (FacebookAlbum album : facebookAlbums.values()) {
            // albums without photos never get a list assigned
            if (album.photos == null) continue;
            for (FacebookPhoto photo : album.photos) {
                ret.add(photo.getSmallImageUrl());
            }
        }
        return ret;
    }

    /**
     * The list is a new copy, so changing it leaves the map alone, but the album objects in it are
     * shared with the map.
     */
    public ArrayList<FacebookAlbum> getAlbumsList() {
        ArrayList<FacebookAlbum> ret = new ArrayList<>(facebookAlbums.values());
        return ret;
    }

    public String getAlbumCoverUrl(String albumId) {
        // Requires a current access token; if there is none, getToken throws NullPointerException.
        // A host such as Robolectric may point the graph elsewhere with "facebook.graph.url".
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + albumId + "/picture?type=small&access_token=" + AccessToken.getCurrentAccessToken().getToken();
    }
}
