/*
 * Event object carrying a single FirebaseConversation that has been added.
 */
package com.obvara;

import com.chat.FirebaseConversation;

public class ConversationsAddedEvent {
    public FirebaseConversation conversation;

    public ConversationsAddedEvent(FirebaseConversation conversation) {
        this.conversation = conversation;
    }
}
