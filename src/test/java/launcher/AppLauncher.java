package launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.ui.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import testutil.AppTestBase;
import testutil.HostNetwork;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here, where Robolectric is its host: creates SplashScreenActivity as Android's
 * launcher would, brings up each activity the app starts, and prints the screen reached and the
 * texts it shows. Run by build/start.sh (the README's start command) once the local server is up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        HostNetwork.allowPatch();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        System.out.println("started: " + screen.getClass().getSimpleName());
        long quietUntil = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < quietUntil) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(cls, next).setup().get();
                System.out.println("started: " + cls.getSimpleName());
                quietUntil = System.currentTimeMillis() + 5000;
            }
        }
        System.out.println("screen reached: " + screen.getClass().getSimpleName());
        for (String text : AppTestBase.shownTexts(screen.getWindow().getDecorView())) {
            System.out.println("  shows: " + text);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  popup: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
    }
}
