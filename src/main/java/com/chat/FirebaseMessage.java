package com.chat;

/**
 * One chat message, stored at messages/<conversationId>/<pushKey>.
 */
public class FirebaseMessage {
    /**
     * Id of the user who wrote it.
     */
    public String sender;
    /**
     * Seconds since the epoch.
     */
    public long timestamp;
    public String content;
}
