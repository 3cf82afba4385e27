package com.obvara;

/**
 * Posted sticky with the picture to show on the top swipe card.
 */
public class PictureIndexEvent {
    public int index;

    public PictureIndexEvent(int index) {
        this.index = index;
    }
}
