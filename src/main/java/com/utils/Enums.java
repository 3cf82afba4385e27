/*
 * Holds the enums for swipe direction, activity list kinds and deep link target kinds.
 */
package com.utils;

public class Enums {

    /**
     * Each constant stores its name in lowercase, which getStringValue returns.
     */
    public enum SwipeType {
        LEFT("left"),
        RIGHT("right");

        private String stringValue;
        SwipeType(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    public enum ActivityType {
        ALL,
        MATCHES,
        LIKES,
        VIEWS,
    }

    public enum DeepLinkTargetType {
        ACTIVITY,
        FRAGMENT
    }
}
