package com.obvara;

/**
 * Posted when a fetch of swipe game profiles has ended.
 */
public class SwipegameProfilesFetchedEvent {
}
