/*
 * Checks that an account given a label other than native is sent to a web view in three ways:
 * right after sign-up, on a relaunch with the saved log-in, and after a log-in by hand. Each time,
 * shownPage confirms that the web view loaded exactly the URL passed in its intent extra. Every
 * later page is compared with the first one seen.
 */
package com.ui.activities;

import android.webkit.WebView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testutil.AccountSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts whose label is not "native" live in a web view. */
public class WebViewAccountTest extends AccountSteps {

    /**
     * Takes the next started WebViewActivity, reads the URL from its intent extra and asserts that
     * the web view actually loaded it, so callers get back a URL known to be on screen.
     */
    private String shownPage() {
        WebViewActivity web = next(WebViewActivity.class);
        String url = web.getIntent().getStringExtra(".webviewUrlExtra");
        assertEquals(url, shadowOf((WebView) view(web, R.id.webview)).getLastLoadedUrl());
        return url;
    }

    @Test
    public void webAccountOpensItsPageAfterSignUpAutoLogInAndLogIn() {
        server().setNewAccountLabel("partner");
        NUPActivity nup = signUpToUsernamePage("Sam", "sam@example.com", 40);
        fillUsernamePassword(nup, "sam.web", "Secret123");
        String page = shownPage();
        assertTrue(page, page.startsWith("http://localhost:18080/register/"));
        // The same URL must also be kept in shared preferences; the relaunch below is expected to
        // show it again.
        assertEquals(page, SharedPreferencesHelper.getSavedString(RuntimeEnvironment.getApplication(), ".webviewURL", ""));

        // Started again: the saved log-in goes to the same page.
        launch(LoginOptionsActivity.class);
        assertEquals(page, shownPage());

        // Logged out, then in by hand.
        SharedPreferencesHelper.saveBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", false);
        // The saved logged-in flag is cleared before the options open, so this log-in is done by
        // hand.
        click(view(openLoginOptions(), R.id.login));
        LoginActivity login = next(LoginActivity.class);
        ((TextView) view(login, R.id.username)).setText("sam.web");
        ((TextView) view(login, R.id.password)).setText("Secret123");
        click(view(login, R.id.login_button));
        assertEquals(page, shownPage());
    }
}
