/*
 * Checks the profile screen on top of the main menu's tab stack in each way it is reached: the own
 * profile tab, a match link that relaunches the main menu, a tapped swipe card, and a fetch the
 * server cannot answer. Report and block go through the top-right options and their popups. Each
 * outcome is checked in three places: the local server's stored fields, the match and conversation
 * singletons, and which fragment ends up on top.
 */
package com.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.google.firebase.database.FirebaseDatabase;
import com.syvitra.MatchesManager;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.AppTestBase;

import static testutil.ProfileSteps.fieldOf;
import static testutil.ProfileSteps.pickItem;
import static testutil.ProfileSteps.serverField;
import static testutil.ProfileSteps.text;
import static testutil.ProfileSteps.top;
import static testutil.ProfileSteps.topView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** View a profile, report and block from it, message a match from it. */
public class ProfileFragmentTest extends AppTestBase {

    /** Opens the main menu as Dana a second time, as a "match" notification about the person does. */
    private MainMenuActivity openFromMatchLink(String profileId) {
        // The first launch brings up the main menu as usual. The Intent below then reopens
        // MainMenuActivity with extras shaped like a match notification, with p1 as receiver and
        // the profile id inside the url.
        openMainMenuAsDana();
        Intent link = new Intent();
        link.putExtra("url", "app://match?profileId=" + profileId);
        link.putExtra("type", "match");
        link.putExtra("receiver", "p1");
        return launch(MainMenuActivity.class, link);
    }

    @Test
    public void profileTabShowsOwnProfileWithApprovedPicturesOnly() {
        final MainMenuActivity menu = openMainMenuAsDana();
        menu.mainTabs.getTabAt(MainMenuActivity.PROFILE_TAB_POSITION).select();
        View v = topView(menu, ProfileFragment.class);
        assertEquals("Dana, 29", text(v, R.id.user_info));
        assertEquals("Coffee, climbing and old films.", text(v, R.id.description));
        // The own profile shows an empty distance, while another user's profile shows a miles
        // value, as the link test checks.
        assertEquals("", text(v, R.id.user_distance));
        assertEquals(View.VISIBLE, v.findViewById(R.id.edit_profile_button).getVisibility());
        // Dana's second picture was rejected (status -1): the gallery leaves it out.
        assertEquals(1, ((com.obrora.ScrollableGalleryView) v.findViewById(R.id.picture_gallery)).getPicturesView().getAdapter().getItemCount());
    }

    @Test
    public void linkOpensAnotherProfileFromTheServerAndBackClosesIt() {
        final MainMenuActivity menu = openFromMatchLink("p9");
        View v = topView(menu, ProfileFragment.class);
        waitUntil("Lucas fetched", () -> text(v, R.id.user_info).equals("Lucas, 41"));
        assertEquals("Surfer on the other coast.", text(v, R.id.description));
        // Only the form is checked, digits followed by " miles", not a fixed number.
        assertTrue(text(v, R.id.user_distance), text(v, R.id.user_distance).matches("\\d+ miles.*"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.like_button).getVisibility());
        // Back pops the profile and leaves the conversations list, so the link opened the profile
        // over the chat tab.
        menu.onBackPressed();
        topView(menu, ConversationsFragment.class);
    }

    @Test
    public void aProfileTheServerCannotGiveShowsTheErrorAndAsksAgain() {
        final MainMenuActivity menu = openFromMatchLink("p99"); // no longer on the server
        topView(menu, ProfileFragment.class);
        final android.app.AlertDialog error = waitForDialog();
        assertEquals("Something went wrong. Please try again.", messageOf(error));
        // Tapping the positive button asks the server again, and p99 fails again, so a second,
        // distinct dialog appears with the same text.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        android.app.AlertDialog again = waitForDialog();
        assertNotSame(error, again);
        assertEquals("Something went wrong. Please try again.", messageOf(again));
    }

    @Test
    public void cardOpensItsProfileAndBackAnimatesItBackIntoTheCard() throws Exception {
        final MainMenuActivity menu = openMainMenuAsDana();
        final SwipegameFragment game = menu.getSwipegameFragment();
        // The deck fills asynchronously, so the test waits for the swipe view and a first card
        // before reading the card's data.
        waitUntil("a card", () -> game.swipeView != null && !game.swipeView.getDataSet().isEmpty());
        Profile card = game.swipeView.getDataSet().get(0);
        click(game.swipeView);
        View v = topView(menu, ProfileFragment.class);
        assertEquals(card.getName() + ", " + card.getAge(), text(v, R.id.user_info));
        assertEquals(View.VISIBLE, v.findViewById(R.id.like_button).getVisibility());
        idleFor(500);
        menu.onBackPressed();
        assertTrue(top(menu) instanceof ProfileFragment); // still shrinking back into the card
        // After another second the closing has finished and the swipe game is back on top with the
        // same card first, so opening a profile does not use up the card.
        idleFor(1000);
        topView(menu, SwipegameFragment.class);
        assertEquals(card.getId(), game.swipeView.getDataSet().get(0).getId());
    }

    @Test
    public void reportFromACardSendsThePickedReasonThenBlockTakesTheCardOffTheDeck() throws Exception {
        final MainMenuActivity menu = openMainMenuAsDana();
        final SwipegameFragment game = menu.getSwipegameFragment();
        waitUntil("a card", () -> game.swipeView != null && !game.swipeView.getDataSet().isEmpty());
        final Profile card = game.swipeView.getDataSet().get(0);
        click(game.swipeView);
        final View v = topView(menu, ProfileFragment.class);
        idleFor(500);
        // The top-right icon reveals the options view that holds the report and block entries.
        click(v.findViewById(R.id.top_right_icon));
        assertEquals(View.VISIBLE, v.findViewById(R.id.fake_options_menu).getVisibility());
        assertEquals("Report " + card.getName(), text(v, R.id.profile_report));
        click(v.findViewById(R.id.profile_report));
        pickItem(1); // photos
        android.app.AlertDialog offer = waitForDialog();
        assertEquals(String.format("Do you also want to block %1$s? %1$s will no longer be able to contact you.", card.getName()), messageOf(offer));
        // The server's received reports are read by field name through fieldOf. Exactly one
        // arrives, and its JSON carries severity 5, the picked reason text, the reporter p1 and
        // the card's id.
        List<?> reports = (List<?>) fieldOf(server(), "reports");
        assertEquals(1, reports.size());
        assertTrue(reports.get(0).toString(), reports.get(0).toString().matches(".*\"severity\":5,\"reason\":\"Report photos\",\"from\":\"p1\",\"profile\":\"" + card.getId() + "\".*"));
        // Accepting the offer puts the card's id into p1's blocked list on the server. Once the
        // profile closes, no card in the deck has that id.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("blocked on the server", () -> ((Collection<?>) serverField("p1", "blocked")).contains(card.getId()));
        idleFor(1000);
        topView(menu, SwipegameFragment.class);
        for (Profile p : game.swipeView.getDataSet()) assertNotEquals(card.getId(), p.getId());
    }

    @Test
    public void blockAMatchRemovesTheMatchAndTheConversation() throws Exception {
        // Seeds a conversation between p1 and p5 straight into the Firebase path
        // conversations/p1/p5, stamped in seconds, so the chat data exists before the menu opens.
        Map<String, String> users = new HashMap<>();
        users.put("p1", "Dana");
        users.put("p5", "Liam");
        FirebaseConversation c = new FirebaseConversation();
        c.id = "p5&p1";
        c.users = users;
        c.timestamp = System.currentTimeMillis() / 1000;
        c.lastMessage = "Hi Dana";
        FirebaseDatabase.getInstance().getReference("conversations/p1/p5").setValue(c);
        final MainMenuActivity menu = openFromMatchLink("p5");
        final View v = topView(menu, ProfileFragment.class);
        waitUntil("Liam shown", () -> text(v, R.id.user_info).equals("Liam, 27"));
        // The block is tapped only once both the match and the conversation have loaded. Their
        // later absence then shows that the block removed them, not that they never arrived.
        waitUntil("the match and the conversation", () -> MatchesManager.getInstance().getMatchedProfiles().containsKey("p5")
                && ConversationHelper.getInstance().getConversationWithUserId("p5") != null);
        click(v.findViewById(R.id.top_right_icon));
        click(v.findViewById(R.id.profile_block));
        android.app.AlertDialog ask = waitForDialog();
        assertEquals("Do you want to block Liam?", messageOf(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("blocked on the server", () -> ((Collection<?>) serverField("p1", "blocked")).contains("p5"));
        waitUntil("match and conversation gone", () -> !MatchesManager.getInstance().getMatchedProfiles().containsKey("p5")
                && ConversationHelper.getInstance().getConversationWithUserId("p5") == null);
        // After the block no conversation is left, the profile is no longer on top, and the chat
        // tab shows its empty-list view.
        assertTrue(ConversationHelper.getInstance().getConversationsAsList().isEmpty());
        assertNotEquals(ProfileFragment.class, top(menu).getClass());
        assertEquals(View.VISIBLE, ChatTest.openChatTab(menu).getView().findViewById(R.id.no_conversations).getVisibility());
    }

    @Test
    public void messageButtonOfAMatchOpensTheChatWithThem() {
        final MainMenuActivity menu = openFromMatchLink("p5");
        final View v = topView(menu, ProfileFragment.class);
        // The button's visibility is polled because the profile and match data arrive
        // asynchronously.
        waitUntil("Liam matched", () -> v.findViewById(R.id.message_button).getVisibility() == View.VISIBLE);
        click(v.findViewById(R.id.message_button));
        View chat = topView(menu, ChatFragment.class);
        // The chat must be selected in both the tab stacker and the tab bar, and Back from the
        // chat lands on that tab's conversations list.
        assertEquals(MainMenuActivity.CHAT_TAB_TAG, menu.tabStacker.getCurrentTabName());
        assertEquals(MainMenuActivity.CHAT_TAB_POSITION, menu.mainTabs.getSelectedTabPosition());
        waitUntil("the chat to Liam", () -> text(chat, R.id.username).equals("Liam"));
        menu.onBackPressed();
        topView(menu, ConversationsFragment.class);
    }
}
