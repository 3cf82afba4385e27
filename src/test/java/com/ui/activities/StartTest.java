/*
 * Launches the app from its splash activity and follows it to the login options screen. It checks
 * that the three sign-in choices become visible and that a device token is stored by the time they
 * do.
 */
package com.ui.activities;

import android.view.View;

import com.casualhookup.android.R;

import org.junit.Test;

import testutil.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The app started as Android's launcher starts it reaches the login options. */
public class StartTest extends AppTestBase {
    @Test
    public void splashLeadsToLoginOptionsAfterTheDeviceTokenCall() {
        launch(SplashScreenActivity.class);
        final LoginOptionsActivity options = next(LoginOptionsActivity.class);
        // Polls until the whole options layout is visible, because the button checks below are
        // only meaningful after it has appeared.
        waitUntil("the login options", () -> options.findViewById(R.id.login_options_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, options.findViewById(R.id.facebook_login).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.signup).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.login).getVisibility());
        assertNotNull("device token saved", com.syvitra.GlobalDataManager.getInstance().getToken());
    }
}
