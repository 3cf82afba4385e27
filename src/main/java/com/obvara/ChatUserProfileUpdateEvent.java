package com.obvara;

/**
 * Carries the picture URL found for a chat user.
 */
public class ChatUserProfileUpdateEvent {
    public String id;
    public String url;

    public ChatUserProfileUpdateEvent(String id, String url) {
        this.id = id;
        this.url = url;
    }
}
