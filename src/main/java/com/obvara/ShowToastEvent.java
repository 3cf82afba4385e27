package com.obvara;

/**
 * Carries the data of the next toast to show.
 */
public class ShowToastEvent {
    public String data;

    public ShowToastEvent(String data) {
        this.data = data;
    }
}
