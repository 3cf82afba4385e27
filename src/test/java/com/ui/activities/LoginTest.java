/*
 * Tests log-in by username or email and password, and the forgotten password page. The helpers
 * open the log-in page from the options screen, fill its two fields and tap, and read then dismiss
 * each error popup so the next attempt starts with no dialog open. The tests then check the main
 * menu, the saved log-in flag, the push token and the reset requests recorded by the test server.
 */
package com.ui.activities;

import android.app.AlertDialog;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.syvitra.AppUserManager;
import com.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import testutil.AccountSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Log-in with a username or email and password, and the forgotten password page. */
public class LoginTest extends AccountSteps {

    private LoginActivity openLogin() {
        click(view(openLoginOptions(), R.id.login));
        return next(LoginActivity.class);
    }

    /**
     * It only fills and taps; callers wait for the resulting screen or popup themselves.
     */
    private static void logIn(LoginActivity login, String user, String password) {
        ((TextView) view(login, R.id.username)).setText(user);
        ((TextView) view(login, R.id.password)).setText(password);
        click(view(login, R.id.login_button));
    }

    private static String popupMessageThenOk() {
        AlertDialog popup = waitForDialog();
        String message = messageOf(popup);
        // Tapping OK closes the popup, so the next attempt can open its own dialog.
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        return message;
    }

    @Test
    public void logInWithEmailOpensTheMainMenuAndSendsThePushToken() {
        // The account's username is "dana.local", so mixed case in the email must still match it.
        logIn(openLogin(), "Dana@Example.com", "Local123");
        next(MainMenuActivity.class);
        assertEquals("p1", AppUserManager.getInstance().getProfile().getId());
        assertTrue(SharedPreferencesHelper.getSavedBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", false));
        // The token the app sends must equal the one Firebase reports on the device.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server().account("dana.local").get("pushToken"));
    }

    @Test
    public void logInRefusesBadInputAndWrongPassword() {
        LoginActivity login = openLogin();
        // Each refusal is checked in turn on the same page: a space in the username, then an email
        // without a dot after the @, an empty password, and a password that differs only in case.
        logIn(login, "dana local", "Local123");
        assertEquals("The username cannot contain \" \".", popupMessageThenOk());
        logIn(login, "dana@example", "Local123");
        assertEquals(string(R.string.enter_valid_email), popupMessageThenOk());
        logIn(login, "dana.local", "");
        assertEquals(string(R.string.login_enter_password), popupMessageThenOk());
        logIn(login, "dana.local", "local123");
        assertEquals(string(R.string.login_refused_message), popupMessageThenOk());
        // A four-letter top-level domain is an email like any other: the server refuses an unknown one.
        logIn(login, "dana@example.info", "Local123");
        assertEquals(string(R.string.login_refused_message), popupMessageThenOk());
        // None of the refused attempts may start another screen or set the log-in flag.
        assertNull(nextStartedIntent());
        assertFalse(SharedPreferencesHelper.getSavedBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", false));
    }

    @Test
    public void forgotPasswordLinkSendsTheResetThenGoesBack() {
        click(view(openLogin(), R.id.forgot_password));
        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        ((TextView) view(forgot, R.id.email)).setText(" dana@example.com ");
        click(view(forgot, R.id.send_button));
        AlertDialog popup = waitForDialog();
        assertEquals(string(R.string.password_reset_message), messageOf(popup));
        assertEquals(Collections.singletonList("dana@example.com"), server().resetRequests());
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        // OK on the confirmation popup closes the page.
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordTakesALongTopLevelDomainAndSendsOneResetForTwoTaps() {
        openLoginOptions();
        // The page is opened directly; openLoginOptions still runs first for whatever setup it
        // does.
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        ((TextView) view(forgot, R.id.email)).setText("nobody@example.info");
        click(view(forgot, R.id.send_button));
        // An unknown email gets the "no email" popup and records no reset.
        assertEquals(string(R.string.no_email_message), popupMessageThenOk());
        ((TextView) view(forgot, R.id.email)).setText("dana@example.com");
        // The lock is held across both taps, so the second tap lands while the first request is
        // still pending.
        synchronized (server()) { // the server answers only after both taps
            click(view(forgot, R.id.send_button));
            click(view(forgot, R.id.send_button));
        }
        waitForDialog();
        waitForRequests();
        // Only one reset is recorded, so the second tap sends nothing while the first request is
        // still pending.
        assertEquals(Collections.singletonList("dana@example.com"), server().resetRequests());
    }

    @Test
    public void forgotPasswordRefusesAnUnknownEmail() {
        openLoginOptions();
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class);
        ((TextView) view(forgot, R.id.email)).setText("nobody@example.com");
        click(view(forgot, R.id.send_button));
        assertEquals(string(R.string.no_email_message), popupMessageThenOk());
        assertTrue(server().resetRequests().isEmpty());
        // After a refusal the page stays open for another try.
        assertFalse(forgot.isFinishing());
    }
}
