package com.facebook;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Graph API album; photos stays null until its photo request has answered.
 */
public class FacebookAlbum implements Serializable {
    public String id;
    public String name;
    public ArrayList<FacebookPhoto> photos;
}
