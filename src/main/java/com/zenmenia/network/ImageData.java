/*
 * Wrapper whose single image field holds the ProfileImage of a response.
 */
package com.zenmenia.network;

import com.zenmenia.ProfileImage;

public class ImageData {
    public ProfileImage image;
}
