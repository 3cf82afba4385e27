/*
 * Event object pairing a failed APIRequest with its listener; both start null.
 */
package com.obvara;

import com.network.APIRequest;
import com.network.APIRequestListener;

public class NoInternetEvent {
    public APIRequest failedRequest;
    public APIRequestListener listener;
}
