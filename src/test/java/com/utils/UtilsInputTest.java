/*
 * Checks the text rules in Utils with Robolectric's application context, which supplies the
 * message strings. It covers whole-text regex matching, the first failing rule for names,
 * usernames and passwords, and the clock text for a time today.
 */
package com.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The input rules the account pages rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsInputTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isMatchNeedsTheWholeTextToMatch() {
        // A partial match is not enough, so "robin h" fails [a-z]+ because of the space. A pattern
        // that cannot compile gives false instead of throwing.
        assertTrue(Utils.isMatch("robin_h.1", "^[a-zA-Z0-9-_.]{5,20}$"));
        assertFalse(Utils.isMatch("robin h", "[a-z]+"));
        assertFalse(Utils.isMatch("robin", "(["));
    }

    @Test
    public void nameMessagesGiveTheFirstFault() {
        assertEquals("", Utils.getErrorMessageForName(context, "Anne-Marie Lee"));
        // "A" has 1 character, and the 28-letter text is one over the limit of 27.
        assertEquals("The name must be at least 2 characters long.", Utils.getErrorMessageForName(context, "A"));
        assertEquals("The name can be at most 27 characters long.", Utils.getErrorMessageForName(context, "Abcdefghijklmnopqrstuvwxyzab"));
        assertEquals("The name cannot contain \"é\".", Utils.getErrorMessageForName(context, "Renée"));
    }

    @Test
    public void usernameMessagesGiveTheFirstFault() {
        assertEquals("", Utils.getErrorMessageForUsername(context, "dana-local_1.x"));
        // "d@na" is both too short and holds a refused character, and the length message wins, so
        // length is checked first.
        assertEquals("The username must be at least 5 characters long.", Utils.getErrorMessageForUsername(context, "d@na"));
        assertEquals("The username can be at most 20 characters long.", Utils.getErrorMessageForUsername(context, "abcdefghijklmnopqrstu"));
        assertEquals("The username cannot contain \"@\".", Utils.getErrorMessageForUsername(context, "dana@local"));
    }

    @Test
    public void passwordMessagesGiveTheFirstFault() {
        assertEquals("", Utils.getErrorMessageForPassword(context, "Secret1!"));
        // Worked lengths: 7 characters is too short and 17 too long. "secret1~" lacks an uppercase
        // letter and holds "~", and the uppercase message comes back, so that rule precedes the
        // character check.
        assertEquals("The password must be at least 8 characters long.", Utils.getErrorMessageForPassword(context, "Secre1!"));
        assertEquals("The password can be at most 16 characters long.", Utils.getErrorMessageForPassword(context, "Secret1234567890x"));
        assertEquals("The password needs a lowercase letter.", Utils.getErrorMessageForPassword(context, "SECRET123"));
        assertEquals("The password needs an uppercase letter.", Utils.getErrorMessageForPassword(context, "secret1~"));
        assertEquals("The password needs a number.", Utils.getErrorMessageForPassword(context, "Secretive"));
        assertEquals("The password cannot contain \"~\".", Utils.getErrorMessageForPassword(context, "Secret1~"));
    }

    @Test
    public void sameDayTimeHasTwoDigitMinutes() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        // The time is passed in epoch seconds; the hour has no leading zero while the minutes are
        // padded to two digits.
        assertEquals("9:05", Utils.getTimeText(today.getTimeInMillis() / 1000));
    }
}
