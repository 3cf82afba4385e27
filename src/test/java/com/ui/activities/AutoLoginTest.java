/*
 * Tests start-up with a saved log-in. The splash screen passes through the login options straight
 * to the main menu, and the app sends the current push token to the local server. An expired saved
 * token instead brings a session-timed-out dialog, then the login options.
 */
package com.ui.activities;

import android.app.AlertDialog;
import android.view.View;

import com.casualhookup.android.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import testutil.AccountSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** A saved log-in opens the app straight away, or says the session timed out. */
public class AutoLoginTest extends AccountSteps {

    @Test
    public void savedLogInSendsThePushTokenAndOpensTheMainMenu() throws Exception {
        openMainMenuAsDana();
        // The app starts again; the push service has since issued a new token.
        Field instance = FirebaseInstanceId.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing FirebaseInstanceId's static instance makes the next getInstance build a fresh
        // one, whose token the restarted app must send.
        instance.set(null, null);
        String newToken = FirebaseInstanceId.getInstance().getToken();

        launch(SplashScreenActivity.class);
        LoginOptionsActivity options = next(LoginOptionsActivity.class);
        next(MainMenuActivity.class);
        // The saved log-in skips the options.
        assertNotEquals(View.VISIBLE, options.findViewById(R.id.login_options_layout).getVisibility());
        waitUntil("the new push token on the server", () -> newToken.equals(server().account("dana.local").get("pushToken")));
    }

    @Test
    public void expiredSessionSaysSoThenShowsTheLoginOptions() {
        // These preferences make the app see a saved log-in whose token the local server rejects
        // as expired.
        SharedPreferencesHelper.saveBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", true);
        SharedPreferencesHelper.saveString(RuntimeEnvironment.getApplication(), ".authToken", "expired-token");
        LoginOptionsActivity options = launch(LoginOptionsActivity.class);
        AlertDialog popup = waitForDialog();
        assertEquals(string(R.string.session_timed_out), String.valueOf(shadowOf(popup).getTitle()));
        assertEquals(string(R.string.login_again), messageOf(popup));
        // Confirming the dialog is what brings up the login options.
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        waitUntil("the login options", () -> options.findViewById(R.id.login_options_layout).getVisibility() == View.VISIBLE);
    }
}
