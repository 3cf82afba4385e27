/*
 * Robolectric tests that store chat data through ChatTest's helpers, then check ChatHelper's
 * message list and the main menu's unread dot. Events counts MessagesFetchedEvent and
 * NewMessageEvent posts on the default EventBus. idle() and waitUntil let the asynchronous work
 * settle before each assertion, and the first test unregisters Events when it is done.
 */
package com.chat;

import android.view.View;

import com.obvara.MessagesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.ui.activities.MainMenuActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testutil.AppTestBase;

import static com.ui.fragments.ChatTest.NOW;
import static com.ui.fragments.ChatTest.db;
import static com.ui.fragments.ChatTest.storeConversation;
import static com.ui.fragments.ChatTest.storeMessage;
import static org.junit.Assert.assertEquals;

/** The rules the chat rests on: message order and fetches, and the unread rule. */
public class ChatRulesTest extends AppTestBase {

    public static class Events {
        int fetched;
        int arrived;

        @Subscribe
        public void onFetched(MessagesFetchedEvent event) {
            fetched++;
        }

        @Subscribe
        public void onArrived(NewMessageEvent event) {
            arrived++;
        }
    }

    @Test
    public void onePageIsFetchedAtATimeMessagesOfOneTimeKeepTheirOrderAndNewOnesGoFirst() {
        // Four early messages, two of them sharing time 600, then 41 later ones, f0 to f40 at
        // times 1000 to 1040: 45 in all.
        storeMessage("c", "p5", "b", 500);
        storeMessage("c", "p1", "a", 100);
        storeMessage("c", "p5", "s1", 600);
        storeMessage("c", "p1", "s2", 600);
        for (int i = 0; i < 41; i++) {
            storeMessage("c", "p5", "f" + i, 1000 + i);
        }
        FirebaseConversation conversation = new FirebaseConversation();
        conversation.id = "c";
        ChatHelper helper = new ChatHelper(RuntimeEnvironment.getApplication(), conversation);
        Events events = new Events();
        EventBus.getDefault().register(events);
        idle();
        // Listening from the start yields one new-message event once the helper settles, before
        // any page is requested.
        assertEquals(1, events.arrived);

        // A second call while a page is on its way fetches nothing more, and the end of the
        // messages posts no further event.
        helper.fetchMessages(false);
        helper.fetchMessages(false);
        idle();
        assertEquals(1, events.fetched);
        helper.fetchMessages(false);
        idle();
        // Newest first: positions 41 to 44 hold the four early messages, and s2, stored after s1
        // at the same time 600, comes before it.
        assertEquals(contents("s2", "s1", "b", "a"), contents(helper).subList(41, 45));
        helper.fetchMessages(false);
        idle();
        assertEquals(2, events.fetched);

        storeMessage("c", "p5", "new", 2000);
        idle();
        assertEquals(2, events.arrived);
        // The message at 2000 posts a second arrival event and goes to the top, giving 46 messages
        // with a still last.
        assertEquals(46, helper.getMessagesAsSortedList().size());
        assertEquals("new", first(helper));
        assertEquals("a", last(helper));

        // A forced fetch starts again from the newest page: the 46 loaded messages shrink to 20,
        // with new still first.
        helper.fetchMessages(true);
        idle();
        assertEquals(20, helper.getMessagesAsSortedList().size());
        assertEquals("new", first(helper));
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void unreadDotFollowsTheLastMessageAndLastSeen() {
        // Liam's conversation at NOW - 60 was seen by Dana at NOW - 60, so it counts as read and
        // the dot stays hidden.
        storeConversation("p5", "Liam", NOW - 60, "Hey", NOW - 60);
        MainMenuActivity menu = openMainMenuAsDana();
        waitUntil("Liam's conversation", () -> ConversationHelper.getInstance().getConversationWithUserId("p5") != null);
        assertEquals(View.INVISIBLE, menu.unreadMessagesIndicator.getVisibility());

        // Mia's copy has her own lastSeen only.
        storeConversation("p2", "Mia", NOW - 120, "Hi", null);
        // With no lastSeen of Dana's (p1), Mia's message is unread, whatever Mia's own lastSeen
        // says.
        db("conversations/p1/p2/lastSeen/p2").setValue(NOW);
        waitUntil("the dot for Mia", () -> menu.unreadMessagesIndicator.getVisibility() == View.VISIBLE);
        // Dana's lastSeen of NOW - 100 is after Mia's message at NOW - 120, so that conversation
        // is read.
        db("conversations/p1/p2/lastSeen/p1").setValue(NOW - 100);
        waitUntil("the dot cleared", () -> menu.unreadMessagesIndicator.getVisibility() == View.INVISIBLE);
        // Liam's timestamp moves to NOW - 59, one past Dana's lastSeen of NOW - 60, which is
        // enough to show the dot.
        db("conversations/p1/p5/timestamp").setValue(NOW - 59);
        waitUntil("the dot for Liam", () -> menu.unreadMessagesIndicator.getVisibility() == View.VISIBLE);
        // Deleting all of Dana's conversations hides the dot.
        db("conversations/p1").setValue(null);
        waitUntil("no conversations, no dot", () -> menu.unreadMessagesIndicator.getVisibility() == View.INVISIBLE);
    }

    private static List<String> contents(ChatHelper helper) {
        List<String> out = new ArrayList<>();
        for (FirebaseMessage m : helper.getMessagesAsSortedList()) out.add(m.content);
        return out;
    }

    private static List<String> contents(String... items) {
        List<String> out = new ArrayList<>();
        for (String item : items) out.add(item);
        return out;
    }

    private static String first(ChatHelper helper) {
        return contents(helper).get(0);
    }

    private static String last(ChatHelper helper) {
        List<String> all = contents(helper);
        return all.get(all.size() - 1);
    }
}
