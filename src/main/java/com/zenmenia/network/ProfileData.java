/*
 * Wrapper whose profile field holds the single Profile of a response.
 */
package com.zenmenia.network;

import com.zenmenia.Profile;

public class ProfileData {
    public Profile profile;
}
