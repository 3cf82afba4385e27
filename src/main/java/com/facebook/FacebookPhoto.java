package com.facebook;

import java.io.Serializable;

/**
 * A Graph API photo; source is its image URL.
 */
public class FacebookPhoto implements Serializable {
    public String id;
    public String source;
    public String albumId;

    public String getSmallImageUrl() {
        return source;
    }
}
