/*
 * Event object carrying one FirebaseConversation whose contents have changed.
 */
package com.obvara;

import com.chat.FirebaseConversation;

public class ConversationUpdatedEvent {
    public FirebaseConversation conversation;

    public ConversationUpdatedEvent(FirebaseConversation conversation) {
        this.conversation = conversation;
    }
}
