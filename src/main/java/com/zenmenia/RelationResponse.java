/*
 * Response model pairing an integer relation state with the related Profile.
 */
package com.zenmenia;

public class RelationResponse {
    private int state;
    Profile profile;

    public Profile getProfile() {
        return profile;
    }


    public int getState() {
        return state;
    }

}
