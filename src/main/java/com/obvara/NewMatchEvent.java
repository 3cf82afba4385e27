package com.obvara;

/**
 * Posted when a new match arrives. data is a URL that names the matched profile with
 * "profileId=<id>".
 */
public class NewMatchEvent {
    public String data;

    public NewMatchEvent(String data) {
        this.data = data;
    }
}
