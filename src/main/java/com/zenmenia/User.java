/*
 * Gson model of an account, with the "_id", "profile" and "device" JSON keys mapped onto id,
 * profileId and deviceId. meta holds any extra JSON values, and only label and email have getters.
 */
package com.zenmenia;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class User {
    @SerializedName("_id")
    private String id;
    private String label;
    private String email;
    private String username;

    public Map<String, Object> meta;

    private String source;
    @SerializedName("profile")
    private String profileId;
    @SerializedName("device")
    private String deviceId;

    public String getLabel() {
        return label;
    }

    public String getEmail() {
        return email;
    }

}
