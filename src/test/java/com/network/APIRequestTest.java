/*
 * Checks that a GET APIRequest appends its parameters to the URL, percent-encoded as UTF-8, and
 * reads the URL back through reflection.
 */
package com.network;

import com.android.volley.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static testutil.ProfileSteps.fieldOf;

/** The query string a GET request carries. */
@RunWith(RobolectricTestRunner.class)
public class APIRequestTest {

    @Test
    public void getValuesAreEncodedInTheQuery() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("search", "Zoë & Jo=1");
        APIRequest request = new APIRequest(Request.Method.GET, "api/v1/profiles", params, true);
        // Spaces become %20 rather than +, ë becomes its two UTF-8 bytes, and the query ends with
        // a trailing ampersand.
        assertEquals("api/v1/profiles?search=Zo%C3%AB%20%26%20Jo%3D1&", fieldOf(request, "url"));
    }
}
