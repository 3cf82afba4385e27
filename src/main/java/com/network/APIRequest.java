/*
 * Builds one HTTP call to the backend and sends it through the shared Volley queue. The
 * constructors first flatten String[] values into indexed keys, then turn the map into an encoded
 * query string for GET or a JSON body for other methods. run checks connectivity, prefixes the
 * base address to relative paths and adds token and User-Agent headers. It then stores any token
 * the server returns in GlobalDataManager and hands the raw JSON text to the listener.
 */
package com.network;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obvara.NoInternetEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvitra.GlobalDataManager;
import com.utils.DetectConnection;
import com.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {
    private int method;
    private String url;
    private JSONObject params;
    /**
     * When false, run prefixes url with the base_url resource; only the constructors that take an
     * explicit absEndpointPath flag can set it true.
     */
    private boolean absEndpointPath = false;
    /**
     * A non-empty map here replaces every default header in getHeaders.
     */
    private Map<String, String> customHeader;
    private boolean needsAuth = false;

    private static final String platformName = "DARAAndroidMobileApp";


    public APIRequest(int method, String url, String params, boolean needsAuth) {
        this(method, url,needsAuth, false);

        try {
            // A malformed string only prints the stack trace and leaves params null.
            this.params = new JSONObject(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public APIRequest(int method, String url, Map<String, Object> params, boolean needsAuth) {
        this(method, url, params, needsAuth, false);
    }


    public APIRequest(int method, String url,  boolean needsAuth, boolean absEndpointPath) {
        this.method = method;
        this.absEndpointPath = absEndpointPath;
        this.url = url;
        this.needsAuth = needsAuth;
    }

    public APIRequest(int method, String url,  Map<String, Object> params, boolean needsAuth, boolean absEndpointPath) {
        this(method, url, needsAuth, absEndpointPath);

        // processParms changes the caller's map in place, so String[] entries are already gone
        // before Gson serializes it.
        processParms(params);
        Gson gson = new GsonBuilder().setExclusionStrategies(new AnnotationExclusionStrategy()).create();
        // GET requests carry their parameters in the query string
        if (method == Request.Method.GET) {
            StringBuilder queryString = new StringBuilder();
            JsonObject obj = gson.toJsonTree(params).getAsJsonObject();
            // '?' is added only when there are entries. Every pair ends with '&', so {a:1,
            // tags:[x,y]} gives "?a=1&tags=x,y&". Values are URL-encoded, so {q:"a b"} gives
            // "?q=a%20b&". String[] values were already split by processParms.
            if (!obj.entrySet().isEmpty()) queryString.append('?');
            for (Map.Entry<String, JsonElement> el : obj.entrySet()) {
                JsonElement value = el.getValue();
                queryString.append(el.getKey()).append("=");
                if (!value.isJsonArray()) {
                    queryString.append(Uri.encode(value.getAsString())).append("&");
                } else {
                    JsonArray array = value.getAsJsonArray();
                    String element;
                    for (int i = 0; i < array.size(); i++) {
                        try{
                            element = array.get(i).getAsString();
                        }catch (Exception e){
                            // Nested objects or arrays make getAsString throw, so their JSON text
                            // is encoded instead, e.g. {"k":1} becomes %7B%22k%22%3A1%7D.
                            element = array.get(i).toString();
                        }
                        queryString.append(Uri.encode(element));
                        if (i != array.size() - 1) queryString.append(",");
                    }
                    queryString.append("&");
                }
            }
            this.absEndpointPath = absEndpointPath;
            this.url = url + queryString;
        } else {
            try {
                // Non-GET methods send the whole map as a JSON body, and url stays exactly as
                // passed in.
                this.params = new JSONObject(gson.toJson(params));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public String getHostUrl(Context context) {
        return APIManager.getInstance(context).getBaseUrl();
    }

    // Flattens String[] values into indexed keys such as key[0], key[1]
    public void processParms(Map<String, Object> params) {
        // Null or empty maps are left untouched.
        if (params != null && !params.isEmpty()) {
            boolean arrayFound = false;
            ArrayList<String> removableKeys = new ArrayList<>();
            HashMap<String, Object> newParams = new HashMap<>();

            for (String key : params.keySet()) {
                if (params.get(key) instanceof String[]) {
                    arrayFound = true;
                    String[] array = (String[]) params.get(key);
                    for (int i = 0; i < array.length; i++) {
                        String newKey = key + "[" + i + "]";
                        newParams.put(newKey, array[i]);
                    }
                    removableKeys.add(key);
                }
            }
            // Removal waits until the keySet loop ends, because changing the map during that
            // iteration would throw ConcurrentModificationException.
            for (String key : removableKeys) {
                params.remove(key);
            }
            params.putAll(newParams);
            // The replacement values are plain Strings, so the second pass finds no arrays and
            // stops; e.g. {ids:["a","b"]} becomes {ids[0]:"a", ids[1]:"b"}.
            if (arrayFound) {
                processParms(params);
            }
        }
    }

    public void run(Context context, APIRequestListener listener) {
        run(context, listener, true);
    }

    public void run(final Context context, final APIRequestListener listener, boolean showLoader) {

        // When offline, the listener is not called; instead a NoInternetEvent carrying this
        // request and its listener is posted on the default EventBus.
        if (!DetectConnection.checkInternetConnection(context)) {
            NoInternetEvent event = new NoInternetEvent();
            event.failedRequest = this;
            event.listener = listener;
            EventBus.getDefault().post(event);

            return;
        }

        if (!absEndpointPath) {
            // The field itself is overwritten with the full address. Endpoint paths have no
            // leading slash, so the join relies on base_url supplying its own separator.
            url = getHostUrl(context) + this.url;
        }

        CustomJsonRequest jsonReq = new CustomJsonRequest(method, url, params, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                JSONObject headers;
                try {
                    // The response JSON is expected to hold a headers object; if it is missing,
                    // the JSONException is printed and the listener is still called.
                    headers = (JSONObject) response.get("headers");
                    if (headers.has("x-token")) {
                        // The returned token replaces the stored one, so later needsAuth requests
                        // and photo uploads send it.
                        GlobalDataManager.getInstance().saveToken(String.valueOf(headers.get("x-token")));
                        Log.d("NETWORK DEBUG", "New Token saved");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    Log.d("NETWORK DEBUG", String.valueOf(response));
                    // The listener receives the whole response object as text, headers included.
                    listener.onSuccess(String.valueOf(response));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The listener is told first; the server's error body is only logged here.
                if (listener != null)
                    listener.onFailed(error);
                if (null != error && null != error.networkResponse && null != error.networkResponse.data) {
                    String errorBody = new String(error.networkResponse.data);

                    Log.d("NETWORK DEBUG", "SERVER ERROR: "+ errorBody);
                }

            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params;
                // A non-empty custom map is returned as is, with no token or User-Agent added.
                if (customHeader != null && !customHeader.isEmpty()) {
                    params = customHeader;
                } else {
                    params = new HashMap<>();

                    if(needsAuth){
                        // The token is read at send time, so a token saved by an earlier response
                        // is picked up.
                        params.put("X-TOKEN", GlobalDataManager.getInstance().getToken());
                        Log.d("NETWORK DEBUG", "Using Token");
                    }



                    if (!Utils.isNullOrEmpty(GlobalDataManager.getInstance().getUserAgentString())){
                        params.put("User-Agent", GlobalDataManager.getInstance().getUserAgentString());
                    }
                }
                return params;
            }
        };

        // Volley runs the request off the main thread and, by default, delivers both callbacks on
        // the main thread.
        APIManager.getInstance(context).getRequestQueue().add(jsonReq);
    }

    public void setCustomHeader(Map<String, String> customHeader) {
        this.customHeader = customHeader;
    }
}
