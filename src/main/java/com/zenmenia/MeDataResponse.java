/*
 * Response model for the current user's profile, filled by Gson from JSON, with the "_id" key
 * mapped onto id. Label and email are not stored here but read through the nested user object.
 */
package com.zenmenia;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MeDataResponse {
    private String name;
    private String username;
    private String gender;
    private String orientation;
    private String preferance;
    private ArrayList<String> traits;
    private ArrayList<String> swipes;
    private ArrayList<String> matches;
    ArrayList<ProfileImage> images;
    private String birthday;
    /**
     * Stays 0 when the JSON has no age, since an int cannot be null.
     */
    private int age;
    @SerializedName("_id")
    private String id;
    private UserLocation location;
    private User user;

    private String bio;

    public User getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Throws NullPointerException when the response carried no user object; getEmail below does
     * the same.
     */
    public String getLabel() {
        return user.getLabel();
    }

    public String getEmail() {
        // retrieve email from the user object
        return user.getEmail();
    }

    public int getAge() {
        return age;
    }

    public ArrayList<String> getMatches() {
        return matches;
    }

    public String getId() {
        return id;
    }

    public UserLocation getLocation() {
        return location;
    }

    public ArrayList<ProfileImage> getImages() {
        return images;
    }

    public String getGender() {
        return gender;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getPreferance() {
        return preferance;
    }

    public String getBio(){
        return bio;
    }
}
