/*
 * Tests sign-up through its pages: the name, email and age page, the username and password page,
 * the location page and the terms page. Some tests put their own handlers in front of the test
 * server's API paths, to return gateway error pages or to hold a request until a latch opens. The
 * answered list records those paths, and the @After method removes each one so the next test gets
 * normal answers. The location tests drive the shadowed LocationManager: they switch providers on
 * or off, grant or deny permissions, and deliver fixes.
 */
package com.ui.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syvitra.AppUserManager;
import com.syvitra.GlobalDataManager;
import com.utils.SharedPreferencesHelper;
import com.zenmenia.Profile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import testutil.AccountSteps;

import android.content.Intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ProfileSteps.fieldOf;

/** Sign-up through its pages, the checks each page makes, and the terms page. */
public class SignUpTest extends AccountSteps {
    /**
     * Paths given a handler by answerFirst and not yet given back by answerNormally.
     */
    private final List<String> answered = new ArrayList<>();

    @After
    public void answerNormallyAgain() throws Exception {
        // The loop runs over a copy because answerNormally removes each path from answered as it
        // goes.
        for (String path : new ArrayList<>(answered)) answerNormally(path);
    }

    @Test
    public void signUpFromTheLoginOptionsOpensTheMainMenuWithTheNewAccount() {
        NUPActivity nup = signUpToUsernamePage("Robin Hale", "Robin@Example.com", 31);
        // The username is proposed from the email and the age.
        assertEquals("Robin31", ((TextView) view(nup, R.id.username)).getText().toString());
        ((TextView) view(nup, R.id.password)).setText("Secret123");
        click(view(nup, R.id.continue_button));
        next(MainMenuActivity.class);

        // The server stores the username lowercased, and the email lowercased too.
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
        // A profile with only a gender is enough to open the page directly.
        Profile profile = new Profile();
        profile.setGender("male");
        EALActivity eal = launch(EALActivity.class, new Intent().putExtra(".myUserProfileExtra", profile));
        // The age field starts empty.
        assertEquals("", ((TextView) view(eal, R.id.age)).getText().toString());

        // The checks run in order: the name must have no digits, then the email needs a dot after
        // the @, then an age is required, and last the server checks the email. Each popup is
        // dismissed before the next try.
        fillNameEmailAge(eal, "R2 D2", "r2@example.com", 0);
        assertEquals("The name cannot contain \"2\".", popupMessageThenOk());
        fillNameEmailAge(eal, "Robin", "robin@example", 0);
        assertEquals(string(R.string.enter_valid_email), popupMessageThenOk());
        fillNameEmailAge(eal, "Robin", "robin@example.com", 0);
        assertEquals(string(R.string.enter_age_message), popupMessageThenOk());
        // The email is in use despite differing in case from Dana's stored one.
        fillNameEmailAge(eal, "Robin", "Dana@Example.com", 30);
        assertEquals(string(R.string.email_already_in_use), popupMessageThenOk());
        // No refusal may move on to another page.
        assertNull(nextStartedIntent());
    }

    @Test
    public void usernamePasswordPageRefusesBadUsernameWeakPasswordAndATakenUsername() {
        openLoginOptions();
        NUPActivity nup = launch(NUPActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        // Errors on this page show in its message view, not in a popup: first a username too short
        // at three letters, then a password with no uppercase letter.
        fillUsernamePassword(nup, "rob", "Secret123");
        assertEquals(string(R.string.username_too_short), messageText(nup));
        fillUsernamePassword(nup, "robin.h", "secret123");
        assertEquals(string(R.string.password_needs_uppercase), messageText(nup));
        fillUsernamePassword(nup, "Dana.Local", "Secret123");
        // The taken username differs only in case, and the check is a server call, so the test
        // polls for its answer.
        waitUntil("the check's answer", () -> messageText(nup).equals(string(R.string.username_already_in_use)));
        assertNull(nextStartedIntent());
        assertNull(server().account("robin@example.com"));
    }

    @Test
    public void emailWithALongTopLevelDomainIsCheckedAndAnErrorPageOffersOneRetryAtATime() throws Exception {
        // checks counts requests that reach the error page; the latch holds every one after the
        // first.
        AtomicInteger checks = new AtomicInteger();
        CountDownLatch answerRetries = new CountDownLatch(1);
        HttpHandler errorPage = errorPage(checks);
        // The first check is answered at once, so the popup appears; any retry waits for the
        // latch.
        answerFirst("auth/check", exchange -> {
            if (checks.get() > 0) await(answerRetries);
            errorPage.handle(exchange);
        });
        EALActivity eal = openNameEmailAgePage();
        // A four-letter top-level domain passes the page's own email check.
        fillNameEmailAge(eal, "Robin", "robin@example.info", 30);
        AlertDialog popup = waitForDialog();
        assertEquals(string(R.string.something_went_wrong), messageOf(popup));
        // Retry, and Continue tapped again while the retried check runs.
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        click(view(eal, R.id.continue_button));
        answerRetries.countDown();
        waitForRequests();
        // Two checks in all, the first and one retry, show that the extra tap sent none.
        assertEquals(2, checks.get());
    }

    @Test
    public void nameEmailAgePageWaitsForTheLabelCallAfterTheLocationFix() throws Exception {
        CountDownLatch answerLabel = new CountDownLatch(1);
        // The label request is held until the latch opens, after Continue has been tapped again.
        answerFirst("auth/label", exchange -> {
            await(answerLabel);
            server().handle(exchange);
        });
        EALActivity eal = openNameEmailAgePage();
        allowLocation();
        fillNameEmailAge(eal, "Robin", "robin@example.com", 30);
        giveLocationFix();
        click(view(eal, R.id.continue_button));
        answerLabel.countDown();
        // The page moves on only once, after the held answer arrives.
        next(NUPActivity.class);
        waitForRequests();
        // No second page is started by the extra tap.
        assertNull(nextStartedIntent());
    }

    @Test
    public void continueWorksAgainAfterAnInterruptedLocationPermissionPrompt() {
        EALActivity eal = openNameEmailAgePage();
        allowLocation();
        // Location is set up and then the permissions are denied, so Continue has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        fillNameEmailAge(eal, "Robin", "robin@example.com", 30);
        waitForRequests();
        // Under Robolectric the permission request shows up as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStartedIntent().getAction());
        // The prompt is interrupted: its answer comes with no permissions and no results.
        eal.onRequestPermissionsResult(1000, new String[0], new int[0]);
        AlertDialog popup = waitForDialog();
        assertEquals(string(R.string.location_not_available), messageOf(popup));
        // Dismissing with the negative button must leave Continue able to start over.
        click(popup.getButton(AlertDialog.BUTTON_NEGATIVE));
        allowLocation();
        click(view(eal, R.id.continue_button));
        giveLocationFix();
        next(NUPActivity.class);
    }

    @Test
    public void usernamePasswordPageShowsTheGenericErrorForErrorPages() throws Exception {
        openLoginOptions();
        NUPActivity nup = launch(NUPActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        // The check path returns a 502 HTML page, which must show the generic error rather than
        // fail on parsing.
        answerFirst("auth/check", errorPage(new AtomicInteger()));
        fillUsernamePassword(nup, "robin.h", "Secret123");
        waitUntil("the check's answer", () -> messageText(nup).equals(string(R.string.generic_server_error)));

        // The check path is given back before the sign-up path is overridden, so only sign-up
        // fails in the second half.
        answerNormally("auth/check");
        answerFirst("auth/signup", errorPage(new AtomicInteger()));
        ((TextView) view(nup, R.id.message_view)).setText("");
        fillUsernamePassword(nup, "robin.h", "Secret123");
        waitUntil("the signup's answer", () -> messageText(nup).equals(string(R.string.generic_server_error)));
        assertNull(nextStartedIntent());
        // A failed sign-up leaves no account on the server.
        assertNull(server().account("robin.h"));
    }

    @Test
    public void locationPageTakesATapAfterAnInterruptedPromptAndOnlyOneDuringARetry() {
        openLoginOptions();
        LocationRequestActivity location = launch(LocationRequestActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        allowLocation();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(view(location, R.id.continue_button));
        // The prompt's intent is taken off the queue so the final null check sees only later
        // starts.
        nextStartedIntent(); // the system's permission prompt
        // The prompt is interrupted: its answer comes with empty arrays.
        location.onRequestPermissionsResult(1000, new String[0], new int[0]);

        // The label request fails, and Continue is tapped again while its retry looks for a fix.
        allowLocation();
        String token = GlobalDataManager.getInstance().getToken();
        // The saved token is swapped out to make the label request fail, then restored once the
        // popup shows so the retry can pass.
        GlobalDataManager.getInstance().saveToken("unknown");
        click(view(location, R.id.continue_button));
        giveLocationFix();
        AlertDialog popup = waitForDialog();
        GlobalDataManager.getInstance().saveToken(token);
        // Each idle lets the retry's location request start before the next tap.
        idleFor(1000);
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        idleFor(1000);
        // This tap lands while the retry is looking for a fix, and must not start a second
        // request.
        click(view(location, R.id.continue_button));
        idleFor(1000);
        giveLocationFix();
        next(EALActivity.class);
        waitForRequests();
        // Only one name, email and age page is started for the retry and the extra tap.
        assertNull(nextStartedIntent());
    }

    @Test
    public void termsLinkShowsTheTermsPage() {
        openLoginOptions();
        NUPActivity nup = launch(NUPActivity.class, new Intent().putExtra(".myUserProfileExtra", robin()));
        // Tapping the terms text opens the terms page, whose web view must load the URL from
        // resources.
        click(view(nup, R.id.tos_text));
        TOSActivity tos = next(TOSActivity.class);
        String url = shadowOf((WebView) view(tos, R.id.webview)).getLastLoadedUrl();
        assertEquals(string(R.string.tos_url), url);
    }

    @Test
    public void locationPageGoesOnWhenGpsGivesNoFixInTime() {
        click(view(openLoginOptions(), R.id.signup));
        LocationRequestActivity location = chooseGender(next(GenderActivity.class), 0, 1);
        allowLocation();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the network provider off, only GPS is asked, and it never gives a fix.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(view(location, R.id.continue_button));
        waitUntil("a GPS request", () -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // After 5000 ms with no fix the page moves on anyway.
        idleFor(5000);
        next(EALActivity.class);

        // With the network on too, the timed-out GPS request gives way to the fallback's own.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(view(location, R.id.continue_button));
        waitUntil("a GPS request", () -> !shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        idleFor(5000);
        // Exactly one listener is left between the two providers, so the timed-out GPS request
        // does not linger next to the fallback.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size()
                + shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        giveLocationFix();
        next(EALActivity.class);
    }

    @Test
    public void locationPageTakesANetworkFixRightAfterAnother() {
        click(view(openLoginOptions(), R.id.signup));
        LocationRequestActivity location = chooseGender(next(GenderActivity.class), 0, 1);
        allowLocation();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, every fix comes from the network provider.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(view(location, R.id.continue_button));
        giveLocationFix();
        next(EALActivity.class);
        // Back on the page, Continue asks for a fix again.
        click(view(location, R.id.continue_button));
        giveLocationFix();
        next(EALActivity.class);
    }

    /**
     * Package-private so other tests in this package can open the later pages with a complete
     * profile.
     */
    static Profile robin() {
        Profile profile = new Profile();
        profile.setName("Robin");
        profile.setEmail("robin@example.com");
        profile.setAge("31");
        profile.setGender("female");
        profile.setOrientation("straight");
        return profile;
    }

    private EALActivity openNameEmailAgePage() {
        openLoginOptions();
        Profile profile = new Profile();
        profile.setGender("male");
        return launch(EALActivity.class, new Intent().putExtra(".myUserProfileExtra", profile));
    }

    /** Has handler answer the app's requests to an API path before the local server, as a gateway in front of it would. */
    private void answerFirst(String path, HttpHandler handler) throws Exception {
        ((HttpServer) fieldOf(server(), "http")).createContext("/api/v1/" + path, handler);
        // Recorded so the @After method can give the path back.
        answered.add(path);
    }

    private void answerNormally(String path) throws Exception {
        ((HttpServer) fieldOf(server(), "http")).removeContext("/api/v1/" + path);
        // Removes one entry for the path, matching the one added.
        answered.remove(path);
    }

    /** Holds a request back until the test lets it through. */
    private static void await(CountDownLatch latch) throws IOException {
        try {
            // The wait gives up after 15 seconds and then lets the request through anyway, so a
            // test that never opens the latch does not hang.
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // HttpHandler.handle may throw only IOException, so the interrupt is wrapped in one.
            throw new IOException(e);
        }
    }

    /** A gateway whose server is down: status 502 and an HTML page. */
    private static HttpHandler errorPage(AtomicInteger count) {
        return exchange -> {
            // Each request is counted before it is answered, so counts are ready when the popup
            // shows.
            count.incrementAndGet();
            // The request body is read in full before the reply.
            exchange.getRequestBody().readAllBytes();
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // The length passed is the page's byte count, so the reply has a fixed length.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        };
    }

    /**
     * Reads the popup's message and closes it with OK, so the next try starts with no dialog open.
     */
    private static String popupMessageThenOk() {
        AlertDialog popup = waitForDialog();
        String message = messageOf(popup);
        click(popup.getButton(AlertDialog.BUTTON_POSITIVE));
        return message;
    }
}
