/*
 * Event object carrying a keypad height, counterpart to KeyboardShowEvent.
 */
package com.obvara;

public class KeyboardHideEvent {
    public int keypadHeight;

    public KeyboardHideEvent(int keypadHeight) {
        this.keypadHeight = keypadHeight;
    }
}
