/*
 * Volley hands parseNetworkResponse the raw bytes and headers; the body is decoded and parsed, the
 * headers are folded into the same JSONObject, and the result goes to the listener with the cache
 * entry Volley derives from those headers.
 */
package com.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

/**
 * A JSON object request whose result also carries the HTTP response headers, under the key
 * "headers" with lower-case names. An empty body is read as {}.
 */
public class CustomJsonRequest extends JsonObjectRequest {

    public CustomJsonRequest(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Falls back to UTF-8 when the Content-Type header names no charset.
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // new JSONObject("") throws, so a blank or whitespace-only body, as with a 204,
            // becomes an empty object.
            JSONObject result = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject headers = new JSONObject();
            if (response.headers != null) {
                for (Map.Entry<String, String> header : response.headers.entrySet()) {
                    if (header.getKey() != null) {
                        // Locale.US lower-casing lets callers look headers up in one case whatever
                        // the server sends and whatever the device locale is; two names differing
                        // only in case keep whichever value the map yields last.
                        headers.put(header.getKey().toLowerCase(Locale.US), header.getValue());
                    }
                }
            }
            // A body field that is itself named headers is overwritten here.
            result.put("headers", headers);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // A bad charset or malformed JSON reaches the error listener as a ParseError instead
            // of throwing.
            return Response.error(new ParseError(e));
        }
    }
}
