package com.obvara;

/**
 * An event class for when the keypad is shown and
 * listening to it from elsewhere is needed
 */
public class KeyboardShowEvent {
    /**
     * The height in pixels reported when the keypad shows.
     */
    public int keypadHeight;

    public KeyboardShowEvent(int keypadHeight) {
        this.keypadHeight = keypadHeight;
    }

}
