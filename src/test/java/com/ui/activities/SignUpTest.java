package com.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.utils.SharedPreferencesHelper;
import com.zenmenia.Profile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import testutil.AccountSteps;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: sign-up through its pages, the checks each page makes, and the terms page. */
public class SignUpTest extends AccountSteps {

    @Test
    public void signUpFromTheLoginOptionsOpensTheMainMenuWithTheNewAccount() {
        NUPActivity nup = signUpToUsernamePage("Robin Hale", "Robin@Example.com", 31);
        // The username is proposed from the email and the age.
        assertEquals("Robin31", ((TextView) view(nup, R.id.username)).getText().toString());
        ((TextView) view(nup, R.id.password)).setText("Secret123");
        click(view(nup, R.id.continue_button));
        next(MainMenuActivity.class);

        Map<String, Object> account = server().account("robin31");
        assertEquals("Robin Hale", account.get("name"));
        assertEquals("robin@example.com", account.get("email"));
        assertEquals(31, account.get("age"));
        assertEquals("female", account.get("gender"));
        assertEquals("straight", account.get("orientation"));
        assertEquals("Secret123", account.get("password"));
        assertEquals(40.7128, (Double) account.get("lat"), 1e-6);
        assertEquals("robin31", AppUserManager.getInstance().getProfile().getUsername());
        assertTrue(SharedPreferencesHelper.getSavedBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", false));
    }

    @Test
    public void nameEmailAgePageRefusesBadNameBadEmailNoAgeAndAnEmailInUse() {
        openLoginOptions();
        Profile profile = new Profile();
        profile.setGender("male");
        EALActivity eal = launch(EALActivity.class, new Intent().putExtra(".myUserProfileExtra", profile));
        assertEquals("", ((TextView) view(eal, R.id.age)).getText().toString());

        fillNameEmailAge(eal, "R2 D2", "r2@example.com", 0);
        assertEquals("The name cannot contain \"2\".", popupMessageThenOk());
        fillNameEmailAge(eal, "Robin", "robin@example", 0);
        assertEquals(string(R.string.enter_valid_email), popupMessageThenOk());
        fillNameEmailAge(eal, "Robin", "robin@example.com", 0);
        assertEquals(string(R.string.enter_age_message), popupMessageThenOk());
        fillNameEmailAge(eal, "Robin", "Dana@Example.com", 30);
        assertEquals(string(R.string.email_already_in_use), popupMessageThenOk());
        assertNull(nextStartedIntent());
    }

    @Test
    public void usernamePasswordPageRefusesBadUsernameWeakPasswordAndATakenUsername() {
        openLoginOptions();
        NUPActivity nup = launch(NUPActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        fillUsernamePassword(nup, "rob", "Secret123");
        assertEquals(string(R.string.username_too_short), messageText(nup));
        fillUsernamePassword(nup, "robin.h", "secret123");
        assertEquals(string(R.string.password_needs_uppercase), messageText(nup));
        fillUsernamePassword(nup, "Dana.Local", "Secret123");
        waitUntil("the check's answer", () -> messageText(nup).equals(string(R.string.username_already_in_use)));
        assertNull(nextStartedIntent());
        assertNull(server().account("robin@example.com"));
    }

    @Test
    public void locationPageTakesATapAfterAnInterruptedPromptAndOnlyOneDuringARetry() {
        openLoginOptions();
        LocationRequestActivity location = launch(LocationRequestActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        allowLocation();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(view(location, R.id.continue_button));
        nextStartedIntent(); // the system's permission prompt
        // The prompt is interrupted: its answer comes with empty arrays.
        location.onRequestPermissionsResult(1000, new String[0], new int[0]);

        // The label request fails, and Continue is tapped again while its retry looks for a fix.
        allowLocation();
        String token = GlobalDataManager.getInstance().getToken();
        GlobalDataManager.getInstance().saveToken("unknown");
        click(view(location, R.id.continue_button));
        giveLocationFix();
        AlertDialog popup = waitForDialog();
        GlobalDataManager.getInstance().saveToken(token);
        idleFor(1000);
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        idleFor(1000);
        click(view(location, R.id.continue_button));
        idleFor(1000);
        giveLocationFix();
        next(EALActivity.class);
        waitForRequests();
        assertNull(nextStartedIntent());
    }

    @Test
    public void termsLinkShowsTheTermsPage() {
        openLoginOptions();
        NUPActivity nup = launch(NUPActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        click(view(nup, R.id.tos_text));
        TOSActivity tos = next(TOSActivity.class);
        String url = shadowOf((WebView) view(tos, R.id.webview)).getLastLoadedUrl();
        assertEquals(string(R.string.tos_url), url);
    }

    static Profile robin() {
        Profile profile = new Profile();
        profile.setName("Robin");
        profile.setEmail("robin@example.com");
        profile.setAge("31");
        profile.setGender("female");
        profile.setOrientation("straight");
        return profile;
    }

    private static String popupMessageThenOk() {
        AlertDialog popup = waitForDialog();
        String message = messageOf(popup);
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        return message;
    }
}
