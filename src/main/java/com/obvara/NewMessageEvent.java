/*
 * Event object carrying only the id of the conversation concerned.
 */
package com.obvara;

public class NewMessageEvent {
    public String conversationId;

    public NewMessageEvent(String conversationId) {
        this.conversationId = conversationId;
    }
}
