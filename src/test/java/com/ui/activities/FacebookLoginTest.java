/*
 * Tests the Facebook log-in path from the log-in options screen, for an existing account and for a
 * sign-up, then checks the private birthday-to-age conversion. The sign-up test walks the gender,
 * name, email and age, and username and password pages, then reads the stored account from the
 * test server.
 */
package com.ui.activities;

import android.widget.TextView;

import com.casualhookup.android.R;
import com.syvitra.AppUserManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import testutil.AccountSteps;

import static org.junit.Assert.assertEquals;

/** Facebook log-in, with and without an account, and the birthday-to-age rule. */
public class FacebookLoginTest extends AccountSteps {

    @Test
    public void facebookUserWithAnAccountGoesToTheMainMenu() {
        // The property is set only around the tap and the wait for the main menu, and the finally
        // clears it even if next fails, so no other test runs with it set.
        System.setProperty("facebook.token", "dana-facebook-token");
        try {
            click(view(openLoginOptions(), R.id.facebook_login));
            next(MainMenuActivity.class);
        } finally {
            System.clearProperty("facebook.token");
        }
        // The check runs after the property is cleared, so it tests only the profile kept in
        // memory.
        assertEquals("p1", AppUserManager.getInstance().getProfile().getId());
    }

    @Test
    public void facebookUserWithoutAnAccountSignsUpWithItsNameEmailAndToken() {
        click(view(openLoginOptions(), R.id.facebook_login));
        EALActivity eal = allowLocationAndGo(chooseGender(next(GenderActivity.class), 1, 0));
        // The name and email pages arrive already filled from the Facebook data.
        assertEquals("Alex", ((TextView) view(eal, R.id.name)).getText().toString());
        assertEquals("alex.rivers@example.com", ((TextView) view(eal, R.id.email)).getText().toString());
        fillNameEmailAge(eal, "Alex", "alex.rivers@example.com", 33);
        NUPActivity nup = next(NUPActivity.class);
        ((TextView) view(nup, R.id.password)).setText("Secret123");
        click(view(nup, R.id.continue_button));
        next(MainMenuActivity.class);

        // The key follows the username rule shown in sign-up: the email's local part plus the age,
        // lowercased, so "alex.rivers" and 33 give "alex.rivers33".
        Map<String, Object> account = server().account("alex.rivers33");
        assertEquals("facebook", account.get("source"));
        assertEquals("fb1001", account.get("facebookId"));
        assertEquals("male", account.get("gender"));
        assertEquals("gay", account.get("orientation"));
    }

    @Test
    public void birthdayGivesTheAgeInFullYears() throws Exception {
        // get() returns the activity without running onCreate; the test only needs an instance to
        // call the method on.
        LoginOptionsActivity options = Robolectric.buildActivity(LoginOptionsActivity.class).get();
        // The method is private, so reflection is the only way to reach it.
        Method age = LoginOptionsActivity.class.getDeclaredMethod("getAgeFromBirthday", String.class);
        age.setAccessible(true);
        // Exactly 25 years ago today gives 25; a birthday one day or one month later has not come
        // round yet, so it gives 24.
        assertEquals("25", age.invoke(options, yearsAgo(25, Calendar.DATE, 0)));
        assertEquals("24", age.invoke(options, yearsAgo(25, Calendar.DATE, 1)));
        assertEquals("24", age.invoke(options, yearsAgo(25, Calendar.MONTH, 1)));
        // A date not in MM/dd/yyyy form gives an empty string.
        assertEquals("", age.invoke(options, "1990-12-31"));
    }

    /** The date years ago, moved by amount of field, as Facebook writes birthdays (MM/dd/yyyy). */
    private static String yearsAgo(int years, int field, int amount) {
        Calendar c = Calendar.getInstance();
        // The years are subtracted first, then the other field moves, so a test can land just
        // before or after the birthday.
        c.add(Calendar.YEAR, -years);
        c.add(field, amount);
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(c.getTime());
    }
}
