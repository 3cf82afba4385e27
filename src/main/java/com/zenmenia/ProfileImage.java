package com.zenmenia;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One picture of a profile. A negative status means the picture was rejected.
 */
public class ProfileImage implements Serializable {
    @SerializedName(value = "_id", alternate = {"id"})
    private String id;
    private String url;
    private int status;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }
}
