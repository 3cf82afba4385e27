/*
 * Reaches the settings from the own profile tab's top-right icon and tests the password change
 * screen and logging out. Each password attempt goes through fill, which types the current, new
 * and repeated password and taps Set. Outcomes are read from the popup and from the server's
 * stored account password.
 */
package com.ui.fragments;

import android.view.View;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.ui.activities.ChangePasswordActivity;
import com.ui.activities.LoginOptionsActivity;
import com.ui.activities.MainMenuActivity;
import com.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testutil.AppTestBase;

import static testutil.ProfileSteps.fieldOf;
import static testutil.ProfileSteps.serverField;
import static testutil.ProfileSteps.topView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The settings of the own profile: change the password, log out. */
public class SettingsFragmentTest extends AppTestBase {
    /**
     * Set by openSettings to the main menu it opened.
     */
    private MainMenuActivity menu;

    private View openSettings() {
        menu = openMainMenuAsDana();
        menu.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        // On the own profile, the top-right icon leads to the settings.
        click(topView(menu, ProfileFragment.class).findViewById(R.id.top_right_icon));
        return topView(menu, SettingsFragment.class);
    }

    private static void fill(ChangePasswordActivity screen, String old, String password, String retype) {
        ((TextView) view(screen, R.id.old_password)).setText(old);
        ((TextView) view(screen, R.id.password)).setText(password);
        ((TextView) view(screen, R.id.retype_password)).setText(retype);
        click(view(screen, R.id.set_button));
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        click(openSettings().findViewById(R.id.change_password));
        ChangePasswordActivity screen = next(ChangePasswordActivity.class);
        fill(screen, "Local123", "Newpass99", "Newpass99");
        assertEquals("Your password has been changed.", messageOf(waitForDialog()));
        assertEquals("Newpass99", fieldOf(serverField("p1", "account"), "password"));
    }

    @Test
    public void secondTapWhileThePasswordIsBeingSetSendsNothingMore() throws Exception {
        click(openSettings().findViewById(R.id.change_password));
        ChangePasswordActivity screen = next(ChangePasswordActivity.class);
        // Both taps go in while the test holds the server's monitor. The test then waits for the
        // popup and for all requests, and the latest popup must still be the success message.
        synchronized (server()) { // the server answers only after both taps
            fill(screen, "Local123", "Newpass99", "Newpass99");
            click(view(screen, R.id.set_button));
        }
        waitForDialog();
        waitForRequests();
        idle();
        assertEquals("Your password has been changed.", messageOf(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void passwordChecksRefuseWithTheirPopups() throws Exception {
        click(openSettings().findViewById(R.id.change_password));
        ChangePasswordActivity screen = next(ChangePasswordActivity.class);
        // Each attempt breaks one rule. The first new password has no uppercase letter, the second
        // retype differs in its last digit, and the third uses a wrong current password. The popup
        // is dismissed between attempts, and the server keeps the old password after all three.
        fill(screen, "Local123", "abcdef12", "abcdef12");
        assertEquals("The password needs an uppercase letter.", messageOf(waitForDialog()));
        waitForDialog().dismiss();
        fill(screen, "Local123", "Abcdef12", "Abcdef13");
        assertEquals("The passwords do not match.", messageOf(waitForDialog()));
        waitForDialog().dismiss();
        fill(screen, "Wrong123", "Abcdef12", "Abcdef12");
        assertEquals("The current password is not correct.", messageOf(waitForDialog()));
        assertEquals("Local123", fieldOf(serverField("p1", "account"), "password"));
    }

    @Test
    public void logOutGoesBackToTheLoginOptionsLoggedOut() {
        View settings = openSettings();
        String danasToken = com.syvitra.GlobalDataManager.getInstance().getToken();
        click(settings.findViewById(R.id.log_out));
        final LoginOptionsActivity options = next(LoginOptionsActivity.class);
        // The read defaults to true, so the assertion proves that false was stored, not merely
        // that the key is absent.
        assertFalse(SharedPreferencesHelper.getSavedBoolean(RuntimeEnvironment.getApplication(), ".isLoggedIn", true));
        waitUntil("the login buttons", () -> options.findViewById(R.id.login_options_layout).getVisibility() == View.VISIBLE);
        // A token different from the one read before logging out shows that the token was
        // replaced.
        assertNotEquals(danasToken, com.syvitra.GlobalDataManager.getInstance().getToken());
        assertTrue(options.findViewById(R.id.login).getVisibility() == View.VISIBLE);
    }
}
