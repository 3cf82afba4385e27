package testutil;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.ui.activities.EALActivity;
import com.ui.activities.GenderActivity;
import com.ui.activities.LocationRequestActivity;
import com.ui.activities.LoginOptionsActivity;
import com.ui.activities.NUPActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the account screens (sign-up pages, location fix), shared by the account tests. */
public abstract class AccountSteps extends AppTestBase {

    protected LoginOptionsActivity openLoginOptions() {
        final LoginOptionsActivity options = launch(LoginOptionsActivity.class);
        waitUntil("the login options", () -> options.findViewById(R.id.login_options_layout).getVisibility() == View.VISIBLE);
        return options;
    }

    /** Location on, permission granted, as a user who allows it. */
    protected static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager lm = locationManager();
        lm.setLocationEnabled(true);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Waits for the app to ask for a fix and gives it one near the seed people (New York). */
    protected static void giveLocationFix() {
        final ShadowLocationManager lm = locationManager();
        waitUntil("a location request", () -> !lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                || !lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        String provider = lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        Location fix = new Location(provider);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        lm.simulateLocation(fix);
        idle();
    }

    /** GenderActivity: picks the spinner rows and goes on to the location page. */
    protected LocationRequestActivity chooseGender(GenderActivity gender, int orientationRow, int genderRow) {
        ((AppCompatSpinner) view(gender, R.id.orientation_spinner)).setSelection(orientationRow);
        ((AppCompatSpinner) view(gender, R.id.gender_spinner)).setSelection(genderRow);
        idle();
        click(view(gender, R.id.continue_button));
        return next(LocationRequestActivity.class);
    }

    /** LocationRequestActivity: Continue, a fix, the label call, then the name/email/age page. */
    protected EALActivity allowLocationAndGo(LocationRequestActivity location) {
        allowLocation();
        click(view(location, R.id.continue_button));
        giveLocationFix();
        return next(EALActivity.class);
    }

    /** EALActivity: fills the fields (age through the app's age picker; 0 leaves it as it is) and taps Continue. */
    protected static void fillNameEmailAge(EALActivity eal, String name, String email, int age) {
        ((TextView) view(eal, R.id.name)).setText(name);
        ((TextView) view(eal, R.id.email)).setText(email);
        if (age > 0) {
            click(view(eal, R.id.age));
            Dialog picker = ShadowDialog.getLatestDialog();
            ((NumberPicker) picker.findViewById(R.id.age_picker)).setValue(age);
            click(picker.findViewById(R.id.done));
            assertEquals(String.valueOf(age), ((TextView) view(eal, R.id.age)).getText().toString());
        }
        click(view(eal, R.id.continue_button));
    }

    /** NUPActivity: fills username and password and taps Sign up. */
    protected static void fillUsernamePassword(NUPActivity nup, String username, String password) {
        ((TextView) view(nup, R.id.username)).setText(username);
        ((TextView) view(nup, R.id.password)).setText(password);
        click(view(nup, R.id.continue_button));
    }

    /** Sign-up from the options' button to the username page, with the given name, email and age. */
    protected NUPActivity signUpToUsernamePage(String name, String email, int age) {
        click(view(openLoginOptions(), R.id.signup));
        EALActivity eal = allowLocationAndGo(chooseGender(next(GenderActivity.class), 0, 1));
        fillNameEmailAge(eal, name, email, age);
        return next(NUPActivity.class);
    }

    protected static String messageText(NUPActivity nup) {
        return ((TextView) view(nup, R.id.message_view)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
