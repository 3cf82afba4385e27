package com.zenmenia;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's profile, read from the server and cached as JSON. The JSON key "_id" (or "id") maps to
 * id; other fields use their own names as keys.
 */
public class Profile implements Serializable {
    @SerializedName(value = "_id", alternate = {"id"})
    private String id;
    private String name;
    private String username;
    private int age;
    private String gender;
    private String orientation;
    private String bio;
    private int distance;
    /**
     * Bit mask: 1 = I liked them, 2 = I passed them, 4 = they liked me.
     */
    private int relation;
    private ArrayList<ProfileImage> images;
    private Tracker tracker;
    private String email;
    private String facebookToken;

    /**
     * Swipe counts kept by the server for this profile.
     */
    public static class Tracker implements Serializable {
        public int total;
    }

    public Profile() {
    }

    public Profile(MeDataResponse me) {
        id = me.getId();
        name = me.getName();
        username = me.getUsername();
        gender = me.getGender();
        orientation = me.getOrientation();
        age = me.getAge();
        bio = me.getBio();
        images = me.getImages();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getAge() {
        return age;
    }

    /**
     * Empty or non-numeric text gives 0.
     */
    public void setAge(String age) {
        try {
            this.age = Integer.parseInt(age.trim());
        } catch (Exception e) {
            this.age = 0;
        }
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public int getDistance() {
        return distance;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public boolean isMatched() {
        return (relation & 5) == 5;
    }

    public boolean likedMe() {
        return (relation & 4) != 0;
    }

    /**
     * Never null: a missing list is replaced with an empty one that is kept.
     */
    public ArrayList<ProfileImage> getImages() {
        if (images == null) images = new ArrayList<>();
        return images;
    }

    /**
     * The first image is the avatar; null when there are no images.
     */
    public String getAvatar() {
        return getImages().isEmpty() ? null : images.get(0).getUrl();
    }

    public Tracker getTracker() {
        return tracker;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
