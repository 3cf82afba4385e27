/*
 * Keeps one process-wide Volley request queue and reads the server base address from the base_url
 * string resource. APIRequest and the photo uploader both reach it through getInstance. Later
 * calls reuse the first instance and ignore their own context.
 */
package com.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.casualhookup.android.R;

public class APIManager {
    private static APIManager ourInstance;


    private RequestQueue requestQueue;
    private Context context;

    public APIManager(Context context){
        this.context = context;
        requestQueue = getRequestQueue();
    }

    public String getBaseUrl() {
        return context.getString(R.string.base_url);
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
        {
            requestQueue = Volley.newRequestQueue(context);
        }

        return this.requestQueue;
    }

    public static APIManager getInstance(Context context) {

        if (ourInstance == null) ourInstance = new APIManager(context);
        return ourInstance;
    }
}
