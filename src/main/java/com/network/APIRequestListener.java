package com.network;

import com.android.volley.VolleyError;

/**
 * Receives the outcome of an APIRequest: the whole response JSON as text, or the error.
 */
public interface APIRequestListener {
    void onSuccess(String response);

    void onFailed(VolleyError error);
}
