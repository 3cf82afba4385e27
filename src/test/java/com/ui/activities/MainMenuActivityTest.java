/*
 * Tests the main menu's tabs, its back stack of tabs, match pushes and notification links, and the
 * location sent on resume. Each tab keeps its own fragment stack read through tabStacker, while
 * navStack holds earlier tabs for Back. The helpers select a tab or press Back, then run the main
 * looper so fragment transactions and delayed work finish before the assertions.
 */
package com.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.google.firebase.messaging.RemoteMessage;
import com.syvitra.PushMessagingService;
import com.ui.fragments.ChatFragment;
import com.ui.fragments.ConversationsFragment;
import com.ui.fragments.ProfileFragment;
import com.ui.fragments.SwipegameFragment;
import com.zenmenia.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import testutil.AppTestBase;
import testutil.SwipeSteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainMenuActivityTest extends AppTestBase {

    private static Fragment top(MainMenuActivity menu) {
        // The fragment on top of the selected tab's own stack.
        return menu.tabStacker.getCurrentTopFragment();
    }

    private static void select(MainMenuActivity menu, int position) {
        // The tab listener does the switch; idle then runs the fragment transactions it queues.
        menu.mainTabs.getTabAt(position).select();
        idle();
    }

    private static void back(MainMenuActivity menu) {
        // Back may post delayed work, so 500 ms of looper time pass before checking.
        menu.onBackPressed();
        idleFor(500);
    }

    @Test
    public void tabsShowTheirRootsAndBackWalksTheTabHistory() {
        MainMenuActivity menu = openMainMenuAsDana();
        // The deck must be loaded before a card can be tapped to open its profile.
        SwipeSteps.deck(menu);
        assertTrue(top(menu) instanceof SwipegameFragment);
        SwipeSteps.tap(menu.getSwipegameFragment().swipeView);
        assertTrue(top(menu) instanceof ProfileFragment);
        select(menu, MainMenuActivity.SWIPEGAME_TAB_POSITION); // reselecting resets the tab
        assertTrue(top(menu) instanceof SwipegameFragment);

        select(menu, MainMenuActivity.PROFILE_TAB_POSITION);
        assertTrue(top(menu) instanceof ProfileFragment);
        select(menu, MainMenuActivity.CHAT_TAB_POSITION);
        assertTrue(top(menu) instanceof ConversationsFragment);

        // Back walks the tab history: chat, then profile, then the swipe game, and one more Back
        // closes the menu.
        back(menu);
        assertEquals(MainMenuActivity.PROFILE_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        assertTrue(top(menu) instanceof ProfileFragment);
        back(menu);
        assertEquals(MainMenuActivity.SWIPEGAME_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        assertTrue(top(menu) instanceof SwipegameFragment);
        back(menu);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theTabHistoryHoldsEachTabOnceMostRecentOnTop() {
        MainMenuActivity menu = openMainMenuAsDana();
        select(menu, MainMenuActivity.PROFILE_TAB_POSITION);
        select(menu, MainMenuActivity.CHAT_TAB_POSITION);
        select(menu, MainMenuActivity.PROFILE_TAB_POSITION);
        // The history holds swipe game, profile and chat once each, with chat, the tab left last,
        // at the end.
        assertEquals("[.swipegameTab, .profileTab, .chatTab]", menu.navStack.toString());
        back(menu); // to chat; the profile tab left is not kept twice
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        // Going back to chat also drops the profile entry, so only the swipe game is left below
        // it.
        assertEquals("[.swipegameTab]", menu.navStack.toString());
        back(menu);
        assertEquals(MainMenuActivity.SWIPEGAME_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        assertTrue(menu.navStack.isEmpty());
    }

    @Test
    public void aMatchPushShowsTheToastAndATapOpensThatProfile() {
        MainMenuActivity menu = openMainMenuAsDana();
        select(menu, MainMenuActivity.PROFILE_TAB_POSITION);
        // The service is created under Robolectric and given the message directly, with no
        // Firebase delivery.
        PushMessagingService service = Robolectric.setupService(PushMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("type", "match");
        data.put("url", "app://match?profileId=p4");
        data.put("receiver", "p1");
        service.onMessageReceived(new RemoteMessage(data));
        View toast = view(menu, R.id.toast);
        // The toast takes the match's name from the p4 profile, which arrives asynchronously, so
        // the test polls for it.
        waitUntil("the match toast", () -> "You and Sophie are a match!".equals(((TextView) view(menu, R.id.toast_subtitle)).getText().toString()));
        assertEquals(View.VISIBLE, toast.getVisibility());

        toast.performClick();
        idleFor(500);
        // Tapping the toast switches to the chat tab and pushes the p4 profile on top of it.
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        Fragment profile = top(menu);
        assertTrue(profile instanceof ProfileFragment);
        assertEquals("p4", ((Profile) profile.getArguments().getSerializable(".userProfileExtra")).getId());
        // Back leaves the profile, then returns to the tab the tap left.
        back(menu);
        back(menu);
        assertEquals(MainMenuActivity.PROFILE_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
    }

    private static Intent link(Class<?> cls, String type, String profileId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra("url", "app://" + type + "?profileId=" + profileId);
        intent.putExtra("type", type);
        intent.putExtra("receiver", "p1");
        return intent;
    }

    @Test
    public void notificationLinksOpenTheMatchOrTheChat() throws Exception {
        openMainMenuAsDana();
        // A notification starts a new process: the splash screen has no profile in memory yet.
        java.lang.reflect.Field profile = com.syvitra.AppUserManager.class.getDeclaredField("profile");
        profile.setAccessible(true);
        profile.set(com.syvitra.AppUserManager.getInstance(), null);
        launch(SplashScreenActivity.class, link(SplashScreenActivity.class, "match", "p5"));
        // With no profile, the splash screen goes through the log-in options before the main menu.
        next(LoginOptionsActivity.class);
        MainMenuActivity menu = next(MainMenuActivity.class);
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        // A match link passes only the profile id, while a message link passes a whole Profile
        // object.
        assertEquals("p5", top(menu).getArguments().getString(".userProfileIdExtra"));
        // The profile screen fetches p5 after opening, so the test polls until its name is shown.
        waitUntil("Liam's profile", () -> String.join("|", shownTexts(top(menu).getView())).contains("Liam"));

        launch(LoginOptionsActivity.class, link(LoginOptionsActivity.class, "message", "p5"));
        MainMenuActivity chat = next(MainMenuActivity.class);
        waitUntil("the chat", () -> top(chat) instanceof ChatFragment);
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, chat.mainTabs.getSelectedTabPosition());
        assertEquals("p5", ((Profile) top(chat).getArguments().getSerializable(".userProfileExtra")).getId());

        // A link with no query opens the chat list.
        MainMenuActivity list = launch(MainMenuActivity.class, new Intent().putExtra("url", "app://match").putExtra("type", "match"));
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, list.mainTabs.getSelectedTabPosition());
        assertTrue(top(list) instanceof ConversationsFragment);

        // A message link whose profile cannot be fetched leaves the tabs working.
        MainMenuActivity unknown = launch(MainMenuActivity.class, link(MainMenuActivity.class, "message", "p404"));
        // The failed fetch must finish before the tabs are tried.
        waitForRequests();
        select(unknown, MainMenuActivity.SWIPEGAME_TAB_POSITION);
        select(unknown, MainMenuActivity.CHAT_TAB_POSITION);
        assertTrue(top(unknown) instanceof ConversationsFragment);
    }

    @Test
    public void onResumeSendsTheLocationFix() {
        // Permissions and a GPS provider are set up before the menu opens, so its onResume can ask
        // for updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainMenuActivity menu = openMainMenuAsDana();
        assertNotNull(menu);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setTime(System.currentTimeMillis());
        // The simulated fix goes to the listeners registered through the shadowed manager.
        shadowOf(lm).simulateLocation(fix);
        // The upload is asynchronous, so the test polls until the server holds a latitude within
        // 0.001 of the fix.
        waitUntil("the location on the server", () -> server().locationOf("p1") != null
                && Math.abs(server().locationOf("p1")[0] - 40.7128) < 0.001);
        assertEquals(-74.0060, server().locationOf("p1")[1], 0.001);
    }
}
