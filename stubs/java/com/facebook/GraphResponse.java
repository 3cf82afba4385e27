package com.facebook;

/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook), part of the Facebook sign-in
 * stand-in: the answer of the local server's graph route to a GraphRequest.
 */

import org.json.JSONObject;

public class GraphResponse {

    private final String rawResponse;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /**
     * The body as JSON, or null when the request failed.
     */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * Null when the request succeeded.
     */
    public FacebookRequestError getError() {
        return error;
    }
}
