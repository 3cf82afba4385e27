/*
 * Wrapper whose profile field holds the MeDataResponse of a response.
 */
package com.zenmenia.network;

import com.zenmenia.MeDataResponse;

public class MeData {
    public MeDataResponse profile;
}
