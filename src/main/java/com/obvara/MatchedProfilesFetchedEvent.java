package com.obvara;

/**
 * Posted when the set of matched profiles has changed after a fetch.
 */
public class MatchedProfilesFetchedEvent {
}
