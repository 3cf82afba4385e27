package com.obvara;

/**
 * Posted when a page of chat messages has been fetched.
 */
public class MessagesFetchedEvent {
}
