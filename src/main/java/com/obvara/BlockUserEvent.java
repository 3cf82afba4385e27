package com.obvara;

/**
 * Use this event to indicate that a user should be blocked
 */
public class BlockUserEvent {

    /**
     * The id of the profile to block.
     */
    public String profileId;

    public BlockUserEvent(String profileId) {
        this.profileId = profileId;
    }

}
