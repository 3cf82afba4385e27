package testutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the local server, started in-process on the port that
 * R.string.base_url names. Each test starts from a clean server and clean app singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static LocalServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected static LocalServer server() {
        return server;
    }

    @Before
    public void setUpApp() throws Exception {
        HostNetwork.allowPatch();
        if (server == null) server = LocalServer.start(18080);
        server.reset();
        resetSingletons();
    }

    @After
    public void tearDownApp() {
        for (ActivityController<?> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed by the app
            }
        }
        // A request still on its way would reach the next test's server.
        waitForRequests();
    }

    /** Waits until every request the app has sent is answered and handed on. */
    protected static void waitForRequests() {
        waitUntil("the app's requests answered", () -> ((java.util.Set<?>) ProfileSteps.fieldOf(
                com.network.APIManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue(), "mCurrentRequests")).isEmpty());
    }

    /** Clears the app's and the stand-ins' process-wide singletons, as a fresh process would. */
    private static void resetSingletons() throws Exception {
        String[] names = {"com.network.APIManager", "com.syvitra.AppUserManager", "com.syvitra.GlobalDataManager",
                "com.syvitra.SwipegameDataManager", "com.syvitra.MatchesManager", "com.syvitra.ToastManager",
                "com.syvitra.UploadPhotoManager", "com.facebook.FacebookHelper", "com.utils.SingleShotLocationProvider",
                "com.chat.ConversationHelper", "com.google.firebase.database.FirebaseDatabase",
                "com.facebook.AccessToken", "com.facebook.login.LoginManager", "org.greenrobot.eventbus.EventBus"};
        for (String name : names) {
            Class<?> cls;
            try {
                cls = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : cls.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != cls) continue;
                f.setAccessible(true);
                Object old = f.get(null);
                if (old instanceof com.network.APIManager) ((com.network.APIManager) old).getRequestQueue().stop();
                if (!Modifier.isFinal(f.getModifiers())) f.set(null, null);
                else if (old != null) renew(old);
            }
        }
    }

    /** Gives a final singleton the fields of a freshly made instance. */
    private static void renew(Object instance) throws Exception {
        java.lang.reflect.Constructor<?> c = instance.getClass().getDeclaredConstructor();
        c.setAccessible(true);
        Object fresh = c.newInstance();
        for (Field f : instance.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            f.set(instance, f.get(fresh));
        }
    }

    /** Runs what the main looper has due now, and lets a little virtual time pass. */
    protected static void idle() {
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    /** Lets virtual time pass on the main looper (animations, timers, delayed posts). */
    protected static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until the condition holds: network answers arrive from Volley's threads. */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        fail("timed out waiting for " + what);
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent());
    }

    /** Waits for the app to start an activity, checks which, and brings it up as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        final Intent[] started = new Intent[1];
        waitUntil("an activity start", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return launch(expected, started[0]);
    }

    protected static Intent nextStartedIntent() {
        idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static AlertDialog waitForDialog() {
        waitUntil("a popup", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String messageOf(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static <V extends View> V view(Activity activity, int id) {
        V v = activity.findViewById(id);
        assertNotNull("view " + id, v);
        return v;
    }

    protected static void click(View v) {
        v.performClick();
        idle();
    }

    /** Logs in from the login options as the data file's account Dana and brings up the main menu. */
    protected com.ui.activities.MainMenuActivity openMainMenuAsDana() {
        final com.ui.activities.LoginOptionsActivity options = launch(com.ui.activities.LoginOptionsActivity.class);
        waitUntil("the login options", () -> options.findViewById(com.casualhookup.android.R.id.login_options_layout).getVisibility() == View.VISIBLE);
        click(view(options, com.casualhookup.android.R.id.login));
        com.ui.activities.LoginActivity login = next(com.ui.activities.LoginActivity.class);
        ((TextView) view(login, com.casualhookup.android.R.id.username)).setText("dana.local");
        ((TextView) view(login, com.casualhookup.android.R.id.password)).setText("Local123");
        click(view(login, com.casualhookup.android.R.id.login_button));
        com.ui.activities.MainMenuActivity menu = next(com.ui.activities.MainMenuActivity.class);
        idle();
        return menu;
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> shownTexts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shownTexts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
