package com.zenmenia.network;

import com.zenmenia.Profile;
import com.zenmenia.User;

/**
 * Reply to login and signup: JSON keys "user" and "profile".
 */
public class LabelData {
    private User user;
    private Profile profile;

    public User getUser() {
        return user;
    }

    public Profile getProfile() {
        return profile;
    }
}
