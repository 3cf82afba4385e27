package com.chat;

import com.syvitra.AppUserManager;

import java.io.Serializable;
import java.util.Map;

/**
 * A conversation between two users. It is stored once for each of them, at
 * conversations/<me>/<other> and conversations/<other>/<me>, and both copies carry the same id.
 */
public class FirebaseConversation implements Serializable {
    /**
     * "<creatorId>&<otherId>"; the messages are stored under it.
     */
    public String id;
    /**
     * User id to name, for both members.
     */
    public Map<String, String> users;
    /**
     * Time of the last message, in seconds.
     */
    public long timestamp;
    public String lastMessage;
    public Map<String, Boolean> usersTyping;
    /**
     * User id to the time, in seconds, that user last had the conversation open.
     */
    public Map<String, Long> lastSeen;

    /**
     * The member that is not the logged-in user.
     */
    public String getOtherId() {
        String myId = AppUserManager.getInstance().getProfile().getId();
        for (String userId : users.keySet()) {
            if (!userId.equals(myId)) {
                return userId;
            }
        }
        return null;
    }
}
