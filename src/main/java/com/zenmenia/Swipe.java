/*
 * Swipe request model holding the swipe type's string value and the target profile id.
 */
package com.zenmenia;

import com.utils.Enums;

public class Swipe {
    private String type;
    public String profile;

    public Swipe(Enums.SwipeType swipeType,String profileId) {
        this.type = swipeType.getStringValue();
        this.profile = profileId;
    }

    public String getType() {
        return type;
    }

}
