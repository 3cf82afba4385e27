/*
 * Drives the swipe game under Robolectric as a user would. deck waits for the swipe game's cards
 * to arrive, drag and tap send finger touch sequences to a view, confirmTutorial answers the
 * first-swipe popup, and shown flattens the visible text for assertions. Each step ends by idling
 * the main looper, so animations and posted work finish in virtual time before the test checks
 * state.
 */
package testutil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obrora.swipeview.SwipeView;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.Profile;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps of the swipe game and main menu tests. */
public final class SwipeSteps {
    private SwipeSteps() {
    }

    public static SwipeView deck(MainMenuActivity menu) {
        // All three checks are needed: the fragment, its SwipeView and a non-empty data set each
        // appear at a different moment after the server answers.
        AppTestBase.waitUntil("the deck", () -> menu.getSwipegameFragment() != null
                && menu.getSwipegameFragment().swipeView != null
                && !menu.getSwipegameFragment().swipeView.getDataSet().isEmpty());
        return menu.getSwipegameFragment().swipeView;
    }

    public static List<String> deckIds(SwipeView swipeView) {
        List<String> ids = new ArrayList<>();
        for (Profile p : swipeView.getDataSet()) ids.add(p.getId());
        return ids;
    }

    /** Drags the top card sideways by dx pixels, as a finger would, once its picture has loaded. */
    public static void drag(View v, float dx) {
        // Reads private fields by reflection, so the view's own class must declare both dragState
        // and DRAG_STATE_IDLE.
        AppTestBase.waitUntil("the top card at rest", () -> ProfileSteps.fieldOf(v, "dragState").equals(ProfileSteps.fieldOf(v, "DRAG_STATE_IDLE")));
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The move is split in half steps 10 ms apart; for a 400 px wide view and dx 300, the
        // finger goes down at x 200, then moves to 350 and 500, and lifts at 500.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppTestBase.idleFor(500);
    }

    /** A tap on the view, as a finger would. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        AppTestBase.idleFor(500);
    }

    /** Answers the first-swipe tutorial popup with its positive button (pass or like). */
    public static void confirmTutorial() {
        AlertDialog d = AppTestBase.waitForDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears the latest dialog, so a later waitForDialog can't return this same popup.
        ShadowAlertDialog.reset();
        AppTestBase.idleFor(500);
    }

    public static String shown(View v) {
        // For example, the texts Dana and 29 give "Dana|29".
        return String.join("|", AppTestBase.shownTexts(v));
    }
}
