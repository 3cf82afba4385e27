package com.syvitra;

import android.content.Context;

import com.ui.activities.MainMenuActivity;
import com.utils.Enums;
import com.zenmenia.Profile;
import com.zenmenia.SwipegameFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testutil.AppTestBase;
import testutil.SwipeSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SwipegameDataManagerTest extends AppTestBase {
    private final SwipegameDataManager deck = SwipegameDataManager.getInstance();
    private Context context;

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (Profile p : deck.getProfileList()) ids.add(p.getId());
        return ids;
    }

    private void logIn() {
        MainMenuActivity menu = openMainMenuAsDana();
        SwipeSteps.deck(menu);
        waitForRequests(); // the log-in's second fetch of the deck, too
        context = menu.getApplicationContext();
    }

    private void setFilter(int minAge, int maxAge, int maxDistance) {
        SwipegameFilter f = GlobalDataManager.getInstance().getSwipegameFilter();
        f.minAge = minAge;
        f.maxAge = maxAge;
        f.maxDistance = maxDistance;
    }

    private void fetchExpecting(boolean force, String... expected) {
        deck.fetchSwipegameProfiles(context, force);
        waitUntil("the deck " + Arrays.toString(expected), () -> ids().equals(Arrays.asList(expected)));
    }

    @Test
    public void onlyProfilesTheUserHasNotSwipedJoinTheDeckAndNoneTwice() {
        logIn();
        // Dana liked Liam (p5) and passed Olivia (p3): both come back from the server and are cached.
        assertEquals(Arrays.asList("p2"), ids());
        assertTrue(deck.getSwipegameProfiles().keySet().containsAll(Arrays.asList("p3", "p5")));

        setFilter(18, 65, 100);
        fetchExpecting(false, "p2", "p4", "p6", "p7", "p8"); // Los Angeles is over 100 miles away

        deck.deleteCachedProfile(context, "p4", true);
        // A removed profile is ignored until ten later ones push it out of the buffer.
        fetchExpecting(true, "p2", "p6", "p7", "p8");
        for (int i = 0; i < 10; i++) deck.deleteCachedProfile(context, "gone" + i, false);
        fetchExpecting(true, "p2", "p6", "p7", "p8", "p4");
    }

    @Test
    public void theFilterRoundsDistancesAndApplyingItDropsWhatNoLongerFits() {
        logIn();
        setFilter(18, 65, 14); // over 10 miles, distance goes out rounded down to a multiple of 5
        fetchExpecting(false, "p2", "p4", "p6", "p7"); // Grace, 14 miles away, is left out

        setFilter(18, 30, 100);
        deck.applyFilter(context);
        assertEquals(Arrays.asList("p2", "p7"), ids());
        setFilter(18, 65, 100);
        fetchExpecting(false, "p2", "p7", "p8"); // the dropped ones stay ignored; Grace now fits
    }

    @Test
    public void aSwipeRefusedForTheLimitIsKeptAndMarksTheUserOutOfSwipes() {
        server().setSwipeLimit(1);
        logIn();
        assertFalse(deck.isOutOfSwipes());
        server().setSwipeLimit(0);
        deck.registerSwipe(Enums.SwipeType.RIGHT, "p2");
        deck.sendSwipes(context);
        waitUntil("the refusal", deck::isOutOfSwipes);
        assertTrue(deck.getCountdownEnd() > System.currentTimeMillis());

        server().setSwipeLimit(50);
        deck.sendSwipes(context);
        waitUntil("the swipe on the server", () -> "right".equals(server().swipeOf("p1", "p2")));
    }
}
