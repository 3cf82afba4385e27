/*
 * Plays the swipe deck against the local server's swipes. Each test first edits server state:
 * cleared or preset swipes, the swipe limit, the rating count or dropped pictures. It then opens
 * the main menu and drags or taps the top card through SwipeSteps helpers. A negative drag is a
 * left swipe and a positive one a right swipe, as the swipes recorded on the server show. A swipe
 * can raise a popup that confirmTutorial accepts and whose Cancel undoes the swipe.
 */
package com.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.obrora.ScrollableGalleryView;
import com.obrora.swipeview.ProfileCardView;
import com.obrora.swipeview.SwipeView;
import com.squareup.picasso.Picasso;
import com.syvitra.GlobalDataManager;
import com.syvitra.MatchesManager;
import com.ui.activities.MainMenuActivity;
import com.utils.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import testutil.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.ProfileSteps.fieldOf;
import static testutil.SwipeSteps.confirmTutorial;
import static testutil.SwipeSteps.deck;
import static testutil.SwipeSteps.deckIds;
import static testutil.SwipeSteps.drag;
import static testutil.SwipeSteps.shown;
import static testutil.SwipeSteps.tap;

public class SwipegameFragmentTest extends AppTestBase {

    @Test
    public void swipesPostRelationsAndATappedCardOpensItsProfile() {
        server().setSwipe("p1", "p3", null); // Olivia back in Dana's deck: [Mia, Olivia]
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        assertEquals(Arrays.asList("p2", "p3"), deckIds(swipeView));
        assertTrue(shown(swipeView.getFirstCard()), shown(swipeView.getFirstCard()).contains("Mia, 24"));
        assertEquals(2, swipeView.getFirstCard().getPicturesGallery().getPicturesView().getAdapter().getItemCount());

        // After the leftward drag and the popup, the server records "left" from p1 on p2, and p3's
        // card comes to the top.
        drag(swipeView, -250);
        confirmTutorial();
        waitUntil("the left swipe on the server", () -> "left".equals(server().swipeOf("p1", "p2")));
        assertTrue(shown(swipeView.getFirstCard()).contains("Olivia, 31"));

        // The tap opens the top card's profile, and its like button acts as a right swipe. The
        // game returns to the top and shows its empty-deck layout, since both cards are used.
        tap(swipeView);
        ProfileFragment profile = (ProfileFragment) menu.tabStacker.getCurrentTopFragment();
        assertTrue(shown(profile.getView()), shown(profile.getView()).contains("Olivia"));
        click(view(menu, R.id.like_button));
        idleFor(500);
        confirmTutorial();
        waitUntil("the right swipe on the server", () -> "right".equals(server().swipeOf("p1", "p3")));
        assertTrue(menu.tabStacker.getCurrentTopFragment() instanceof SwipegameFragment);
        waitUntil("the empty deck", () -> menu.getSwipegameFragment().noOneAroundLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSwipeUndoneBeforeTheNextPictureLoadsBringsTheCardBack() throws Exception {
        server().setSwipe("p1", "p3", null);
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        // The second card's gallery is read by field name, so the test can wait until p3's picture
        // is on screen there before swiping.
        ScrollableGalleryView second = ((ProfileCardView) fieldOf(swipeView, "secondCard")).getPicturesGallery();
        waitUntil("Olivia's picture on the second card", () -> second.getTopVisibleBitmap() != null);
        // The top card fetches Olivia's picture anew, and Picasso holds it until the swipe is undone.
        Picasso picasso = GlobalDataManager.getInstance().getPicasso();
        // Dropping that URL from Picasso's cache makes the card that moves to the top fetch it
        // again. Pausing the looper of Picasso's dispatcher thread keeps that fetch from finishing
        // while the swipe is undone.
        picasso.invalidate(swipeView.getDataSet().get(1).getImages().get(0).getUrl());
        ShadowLooper pictures = shadowOf(((HandlerThread) fieldOf(fieldOf(picasso, "dispatcher"), "dispatcherThread")).getLooper());
        pictures.pause();
        try {
            drag(swipeView, -250);
            waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Cancel undoes the swipe
            idleFor(500);
        } finally {
            pictures.unPause();
        }
        // The undo is done only when p2's card is back at x offset 0 and the drag state equals the
        // idle constant, both read by field name. The deck order must then be unchanged.
        waitUntil("Mia's card back at rest", () -> swipeView.getFirstCard().getTranslationX() == 0
                && fieldOf(swipeView, "dragState").equals(fieldOf(swipeView, "DRAG_STATE_IDLE")));
        assertEquals(Arrays.asList("p2", "p3"), deckIds(swipeView));
    }

    @Test
    public void aRightSwipeOnSomeoneWhoLikedTheUserIsAMatch() {
        server().setSwipe("p1", "p3", null);
        server().setSwipe("p3", "p1", "right");
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        // With p5 among the matches, the match data has loaded before any swipe is judged.
        waitUntil("Liam among the matches", () -> MatchesManager.getInstance().getMatchedProfiles().containsKey("p5"));
        View overlay = view(menu, R.id.matches_overlay);

        // A right swipe on p2 shows the match overlay and adds p2 to the matches. Keep playing
        // hides the overlay, and the swipe still reaches the server.
        drag(swipeView, 250);
        confirmTutorial();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(MatchesManager.getInstance().getMatchedProfiles().containsKey("p2"));
        click(view(menu, R.id.keep_playing));
        assertEquals(View.GONE, overlay.getVisibility());
        waitUntil("the right swipe on the server", () -> "right".equals(server().swipeOf("p1", "p2")));

        // The second right swipe, on p3, who was preset to like p1, waits until p3's card rests on
        // top. The overlay's chat button then switches to the chat tab and hides the overlay.
        waitUntil("Olivia's card", () -> swipeView.getFirstCard().getTranslationX() == 0 && deckIds(swipeView).get(0).equals("p3"));
        drag(swipeView, 250);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(view(menu, R.id.chat));
        waitUntil("the chat", () -> menu.tabStacker.getCurrentTopFragment() instanceof ChatFragment);
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void withNoSwipesLeftTheCountdownShows() {
        server().setSwipeLimit(0);
        MainMenuActivity menu = openMainMenuAsDana();
        waitUntil("the out-of-swipes state", () -> menu.getSwipegameFragment() != null
                && menu.getSwipegameFragment().outOfSwipesLayout.getVisibility() == View.VISIBLE);
        // Worked numbers: 12 h plus 3 s starts near 12:00:03, and about 1.1 s is idled, giving
        // 12:00:01 or 12:00:02, while 11:59 allows a slower run.
        idleFor(1100);
        // The server's period is 12 hours; the app adds a 3 s buffer.
        String timer = ((TextView) view(menu, R.id.timer_text)).getText().toString();
        assertTrue(timer, timer.matches("(11:59|12:00):\\d\\d"));
        assertEquals(View.GONE, menu.getSwipegameFragment().swipeView.getVisibility());

        click(view(menu, R.id.out_of_swipes_button));
        assertTrue(menu.tabStacker.getCurrentTopFragment() instanceof ConversationsFragment);
        waitUntil("the conversations list shown", () -> menu.getConversationsFragment().isVisible());
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
    }

    @Test
    public void theFilterIsSavedAndReloadsTheDeck() {
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        assertEquals(Arrays.asList("p2"), deckIds(swipeView)); // Dana's own window: 24 to 34, 15 miles
        SwipegameFragment game = menu.getSwipegameFragment();

        shadowOf(menu).clickMenuItem(R.id.action_filter);
        idleFor(500);
        assertEquals("Between 24 and 34", game.ageRangeView.getText().toString());
        // Setting the second age thumb and the first distance thumb to 1000 shows "65+" and later
        // saves maxAge 65 and maxDistance 100.
        game.ageRangeSlider.getThumb(1).setValue(1000);
        game.distanceRangeSlider.getThumb(0).setValue(1000);
        assertEquals("Between 24 and 65+", game.ageRangeView.getText().toString());
        // Confirming reloads the deck with p4, p6 and p8 besides p2. The filter is stored as JSON
        // in shared preferences under a key ending in the user id p1.
        shadowOf(menu).clickMenuItem(R.id.action_filter_check);
        idleFor(500);

        waitUntil("the wider deck", () -> deckIds(swipeView).containsAll(Arrays.asList("p2", "p4", "p6", "p8")));
        String saved = SharedPreferencesHelper.getSavedString(RuntimeEnvironment.getApplication(), ".swipegameFilter" + "p1", "");
        assertTrue(saved, saved.contains("\"maxAge\":65") && saved.contains("\"maxDistance\":100"));
    }

    @Test
    public void aUserWithoutPicturesIsAskedForOneOnTheThirdSwipe() {
        server().dropPictures("p1");
        server().setSwipe("p1", "p3", null);
        server().setSwipe("p1", "p5", null);
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        View overlay = view(menu, R.id.add_picture_overlay);
        drag(swipeView, -250);
        confirmTutorial();
        // Trace: i = 0 checks the overlay after swipe one and makes swipe two, and i = 1 checks
        // after swipe two and makes swipe three. The overlay must therefore appear exactly on the
        // third swipe.
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, overlay.getVisibility());
            waitUntil("the next card", () -> swipeView.getFirstCard().getTranslationX() == 0);
            drag(swipeView, -250);
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(view(menu, R.id.later));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void afterTheSettingsSwipeCountTheRatePromptShows() {
        server().setRatingSwipes(1);
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeView swipeView = deck(menu);
        drag(swipeView, -250);
        confirmTutorial();
        // With the rating count at 1, the first swipe opens the rate dialog. Its wait button stays
        // disabled until 120.5 s of looper time have passed.
        Dialog rate = ShadowDialog.getLatestDialog();
        Button waitButton = rate.findViewById(R.id.wait);
        assertTrue(rate.isShowing());
        assertFalse(waitButton.isEnabled());
        idleFor(120_500);
        assertTrue(waitButton.isEnabled());

        Button rateButton = rate.findViewById(R.id.rate_us);
        final Intent[] store = new Intent[1];
        // The click is repeated inside the poll until an activity start is recorded. The started
        // Intent must open the store page for this app's own package, and the dialog must close.
        waitUntil("the store intent", () -> {
            rateButton.performClick();
            return (store[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        assertEquals("market://details?id=" + RuntimeEnvironment.getApplication().getPackageName(), store[0].getDataString());
        assertFalse(rate.isShowing());
    }
}
