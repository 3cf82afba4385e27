/*
 * Exercises the chat tab and the chat screen from p1's side against the Firebase Realtime
 * Database, writing the other users' halves directly into the tree. Each conversation is stored
 * twice, under conversations/p1/<other> and conversations/<other>/p1, and its messages live under
 * messages/<conversation id>. storeConversation, storeMessage and otherWrites write these paths,
 * and read fetches one value back by polling. Tests open the main menu, reach the list with
 * openChatTab and the chat with openChat, then inspect the laid-out rows through rows and
 * messageTexts.
 */
package com.ui.fragments;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.chat.FirebaseConversation;
import com.chat.FirebaseMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.syvitra.MatchesManager;
import com.ui.activities.MainMenuActivity;
import com.vanniktech.emoji.EmojiImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import testutil.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SwipeSteps.confirmTutorial;
import static testutil.SwipeSteps.deck;
import static testutil.SwipeSteps.drag;

/**
 * The chat tab and ChatFragment as Dana (p1) sees them. Liam's (p5) and Mia's (p2) sides are
 * written into the database stand-in's tree as their devices would.
 */
public class ChatTest extends AppTestBase {

    /**
     * Seconds since the epoch, taken once when the class loads; every timestamp these tests write
     * is in seconds and relative to it.
     */
    public static final long NOW = System.currentTimeMillis() / 1000;

    @Test
    public void conversationsListShowsNewestFirstFollowsChangesAndOpensChat() {
        // p2 gets the newer timestamp, so it is expected on top. p5 is stored with no lastSeen for
        // p1, which is what makes its row show the unread mark.
        storeConversation("p5", "Liam", NOW - 3600, "See you there", null);
        storeConversation("p2", "Mia", NOW - 60, "Hi Dana", NOW);
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        waitUntil("both conversations", () -> rows(list).size() == 2);
        assertEquals("Mia", rows(list).get(0).get(0));
        assertEquals("Hi Dana", rows(list).get(0).get(1));
        assertEquals("Liam", rows(list).get(1).get(0));
        assertFalse(unreadMarkShown(list, 0));
        assertTrue(unreadMarkShown(list, 1));

        // A newer message from p5 updates lastMessage and timestamp in both copies, so the list
        // must re-sort and move p5 above p2.
        otherWrites("p5", "Liam", "p5&p1", "Running late", NOW);
        waitUntil("Liam's conversation on top", () -> rows(list).get(0).contains("Running late"));
        assertEquals("Liam", rows(list).get(0).get(0));

        // The top row is now p5, so the chat that opens must be p5's.
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        assertEquals("Liam", chat.usernameView.getText().toString());
        waitUntil("the message", () -> messageTexts(chat).contains("Running late"));
    }

    @Test
    public void sendsFromTheMatchOverlayAndReceivesInTheOpenChat() {
        MainMenuActivity menu = openMainMenuAsDana();
        waitUntil("Liam among the matches", () -> MatchesManager.getInstance().getMatchedProfiles().containsKey("p5"));
        menu.showMatchOverlay(MatchesManager.getInstance().getMatchedProfiles().get("p5"));
        click(view(menu, R.id.chat));
        ChatFragment chat = openChat(menu);

        // A message of only whitespace must be ignored: nothing at all is written under messages
        // or conversations.
        chat.messageInputView.setText("   ");
        click(chat.sendButton);
        assertNull(read("messages"));
        assertNull(read("conversations"));

        chat.messageInputView.setText("Hello Liam");
        click(chat.sendButton);
        waitUntil("the sent message", () -> messageTexts(chat).equals(list("Hello Liam")));
        assertEquals("", chat.messageInputView.getText().toString());
        // No conversation existed before this send, and its id is expected as p1&p5, the reverse
        // of the other&p1 form that storeConversation writes; both copies must carry it.
        for (String path : new String[]{"conversations/p1/p5", "conversations/p5/p1"}) {
            assertEquals("Hello Liam", read(path + "/lastMessage"));
            assertEquals("p1&p5", read(path + "/id"));
            assertEquals("Liam", read(path + "/users/p5"));
        }
        // After the first send, messages/p1&p5 holds a single child under a generated key, so its
        // only value is taken without knowing that key.
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) read("messages/p1&p5")).values().iterator().next();
        assertEquals("p1", stored.get("sender"));

        otherWrites("p5", "Liam", "p1&p5", "Hi Dana", System.currentTimeMillis() / 1000);
        // messageTexts lists newest first, so the reply comes before the message sent earlier.
        waitUntil("Liam's answer", () -> messageTexts(chat).equals(list("Hi Dana", "Hello Liam")));

        chat.messageInputView.setText("Great");
        click(chat.sendButton);
        assertEquals("Great", read("conversations/p5/p1/lastMessage"));
        waitUntil("three messages", () -> messageTexts(chat).size() == 3);
        menu.onBackPressed();
        idle();
        ConversationsFragment list = menu.getConversationsFragment();
        waitUntil("the list", () -> list.isVisible() && rows(list).size() == 1);
        // Only the first two texts are compared, name and last message; the third is the time.
        assertEquals(list("Liam", "Great"), rows(list).get(0).subList(0, 2));
        assertFalse(unreadMarkShown(list, 0));

        // Liam writes later than Dana last looked.
        long seen = (Long) read("conversations/p1/p5/lastSeen/p1");
        // A timestamp one second after p1's lastSeen counts as unread, so both the row mark and
        // the tab's indicator must come back.
        otherWrites("p5", "Liam", "p1&p5", "Are you there?", seen + 1);
        waitUntil("the unread mark", () -> unreadMarkShown(list, 0) && rows(list).get(0).contains("Are you there?"));
        assertEquals(View.VISIBLE, menu.unreadMessagesIndicator.getVisibility());
    }

    @Test
    public void aMatchKeptForLaterIsListedAndMessagedFromTheChatTab() {
        MainMenuActivity menu = openMainMenuAsDana();
        // After the drag the tutorial is confirmed and keep_playing is clicked, which leaves p2
        // matched but not yet messaged.
        drag(deck(menu), 250); // Mia, who likes everyone
        confirmTutorial();
        click(view(menu, R.id.keep_playing));
        ConversationsFragment list = openChatTab(menu);
        waitUntil("Mia and Liam listed", () -> rows(list).size() == 2);
        // The order of two matches that have no messages is not asserted, so p2's row index is
        // looked up first; such rows show only a name.
        int mia = rows(list).get(0).get(0).equals("Mia") ? 0 : 1;
        assertEquals(list("Mia"), rows(list).get(mia));
        assertEquals(list("Liam"), rows(list).get(1 - mia));

        click(recycler(list).getChildAt(mia));
        ChatFragment chat = openChat(menu);
        assertEquals("Mia", chat.usernameView.getText().toString());
        chat.messageInputView.setText("Hi Mia");
        click(chat.sendButton);
        menu.onBackPressed();
        // After one message p2 must appear only once, as a conversation at the top, and no longer
        // as a bare match.
        waitUntil("Mia listed once, as a conversation", () -> list.isVisible() && rows(list).size() == 2
                && rows(list).get(0).contains("Hi Mia"));
        assertEquals(list("Liam"), rows(list).get(1));
    }

    @Test
    public void olderMessagesPageInAtTheTop() {
        // Writes 25 messages, m0 to m24, one second apart, with m24 the newest; the chat is
        // expected to load the newest 20 first.
        for (int i = 0; i < 25; i++) {
            storeMessage("p5&p1", "p5", "m" + i, NOW - 1000 + i);
        }
        storeConversation("p5", "Liam", NOW - 976, "m24", NOW);
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        waitUntil("the conversation", () -> rows(list).size() == 1);
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        waitUntil("the newest page", () -> chat.messagesRecyclerView.getAdapter().getItemCount() == 20);
        assertShownInOrder(chat, 25);

        // Position 19 is the oldest of the first page; scrolling there loads the remaining 5, for
        // 20 + 5 = 25.
        chat.messagesRecyclerView.scrollToPosition(19);
        waitUntil("the older page", () -> chat.messagesRecyclerView.getAdapter().getItemCount() == 25);
        chat.messagesRecyclerView.scrollToPosition(24);
        waitUntil("the oldest message", () -> messageTexts(chat).contains("m0"));
        assertShownInOrder(chat, 25);
    }

    @Test
    public void typingFlagsAndSeen() {
        storeConversation("p5", "Liam", NOW - 60, "Hey", null);
        MainMenuActivity menu = openMainMenuAsDana();
        waitUntil("the unread dot", () -> menu.unreadMessagesIndicator.getVisibility() == View.VISIBLE);
        ConversationsFragment list = openChatTab(menu);
        waitUntil("the conversation", () -> rows(list).size() == 1);
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        // Opening the chat marks it seen: the menu's dot hides and p1's lastSeen becomes at least
        // NOW.
        waitUntil("the dot cleared", () -> menu.unreadMessagesIndicator.getVisibility() == View.INVISIBLE);
        assertTrue((Long) read("conversations/p1/p5/lastSeen/p1") >= NOW);

        // One typed character sets p1's typing flag to true in both copies at once.
        chat.messageInputView.setText("H");
        assertEquals(true, read("conversations/p1/p5/usersTyping/p1"));
        assertEquals(true, read("conversations/p5/p1/usersTyping/p1"));
        // 2100 ms just passes the two seconds after which both flags must have been reset to
        // false.
        idleFor(2100);
        assertEquals(false, read("conversations/p1/p5/usersTyping/p1"));
        assertEquals(false, read("conversations/p5/p1/usersTyping/p1"));

        String tapForProfile = RuntimeEnvironment.getApplication().getString(R.string.tap_for_profile);
        assertEquals(tapForProfile, chat.isTypingView.getText().toString());
        // p5's flag is written in p5's copy; the chat header must switch between the typing text
        // and the tap-for-profile hint as it changes.
        db("conversations/p5/p1/usersTyping/p5").setValue(true);
        waitUntil("Liam typing", () -> chat.isTypingView.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.typing)));
        db("conversations/p5/p1/usersTyping/p5").setValue(false);
        waitUntil("Liam stopped", () -> chat.isTypingView.getText().toString().equals(tapForProfile));
    }

    @Test
    public void emojiPopupPutsAnEmojiIntoTheMessage() {
        storeConversation("p5", "Liam", NOW - 60, "Hey", NOW);
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        waitUntil("the conversation", () -> rows(list).size() == 1);
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        chat.messageInputView.setText("Hi ");
        // Puts the caret after "Hi ", so the emoji must be added after that text.
        chat.messageInputView.setSelection(3);
        InputMethodManager keyboard = (InputMethodManager) menu.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        click(chat.emojiButton);
        // The click asks for the keyboard. Robolectric has no soft keyboard. The popup opens on the
        // input method's answer and stays open only while it measures a keyboard: stand in for both.
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertFalse(chat.emojiPopup.isShowing());
        for (int i = 0; i < 2; i++) { // registered by the popup and again by toggle
            menu.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(
                    (ViewTreeObserver.OnGlobalLayoutListener) field(chat.emojiPopup, "onGlobalLayoutListener"));
        }
        idle();
        // RESULT_UNCHANGED_SHOWN is the input method's answer when the keyboard was already
        // showing; it is delivered here by hand.
        chat.emojiPopup.onReceiveResult(InputMethodManager.RESULT_UNCHANGED_SHOWN, null);
        waitUntil("the emoji popup", () -> chat.emojiPopup.isShowing());
        assertEquals(menu.getRootLayout().getRootView(), field(chat.emojiPopup, "rootView"));
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Gives the popup window the full screen width and 600 pixels of height, so its content
        // lays out and emoji views become shown.
        window.update(menu.getResources().getDisplayMetrics().widthPixels, 600);
        View popup = window.getContentView();
        waitUntil("the emojis", () -> firstEmoji(popup) != null);
        click(firstEmoji(popup));
        String text = chat.messageInputView.getText().toString();
        assertTrue(text, text.startsWith("Hi ") && text.length() > 3);
    }

    @Test
    public void reportAndBlockFromTheChat() {
        storeConversation("p5", "Liam", NOW - 60, "Hey", NOW);
        storeConversation("p2", "Mia", NOW - 120, "Hi Dana", NOW);
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        waitUntil("the conversations", () -> rows(list).size() == 2);
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        // The menu labels carry p5's name; waiting on them means the chat has loaded before the
        // report is made.
        waitUntil("the menu labels", () -> chat.reportView.getText().toString().equals("Report Liam"));

        click(chat.menuButton);
        click(chat.reportView);
        ListView reasons = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the first reason must send exactly one report for p5, with reason Report
        // messages and severity 1.
        reasons.performItemClick(reasons.getChildAt(0), 0, 0);
        waitUntil("the report", () -> server().reports().size() == 1);
        JsonObject report = server().reports().get(0);
        assertEquals("p5", report.get("profile").getAsString());
        assertEquals("Report messages", report.get("reason").getAsString());
        assertEquals(1, report.get("severity").getAsInt());

        click(chat.menuButton);
        click(chat.blockView);
        // Confirming the block must record it on the server, return to the list without p5's row,
        // and remove the users node of p1's copy.
        click(waitForDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        waitUntil("the block", () -> server().hasBlocked("p1", "p5"));
        waitUntil("the list without Liam", () -> menu.tabStacker.getCurrentTopFragment() == list && rows(list).size() == 1);
        assertEquals("Mia", rows(list).get(0).get(0));
        assertNull(read("conversations/p1/p5/users"));
    }

    @Test
    public void aChatLeftNoLongerFollowsTyping() {
        storeConversation("p5", "Liam", NOW - 60, "Hey", NOW);
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        waitUntil("the conversation", () -> rows(list).size() == 1);
        click(recycler(list).getChildAt(0));
        ChatFragment chat = openChat(menu);
        menu.onBackPressed();
        // A null activity means the chat was detached; p5's later typing flag must leave its
        // header unchanged.
        waitUntil("the list", () -> menu.tabStacker.getCurrentTopFragment() == list && chat.getActivity() == null);
        String tapForProfile = RuntimeEnvironment.getApplication().getString(R.string.tap_for_profile);
        assertEquals(tapForProfile, chat.isTypingView.getText().toString());
        db("conversations/p5/p1/usersTyping/p5").setValue(true);
        idle();
        assertEquals(tapForProfile, chat.isTypingView.getText().toString());
    }

    @Test
    public void aChatWithNoOneClosesAgain() {
        MainMenuActivity menu = openMainMenuAsDana();
        ConversationsFragment list = openChatTab(menu);
        // A ChatFragment with an empty arguments bundle has no one to chat with; once pushed, it
        // is expected to close and return to the list.
        ChatFragment chat = new ChatFragment();
        chat.setArguments(new android.os.Bundle());
        menu.pushFragment(chat);
        waitUntil("the list again", () -> menu.tabStacker.getCurrentTopFragment() == list && chat.getActivity() == null);
        assertTrue(list.isVisible());
    }

    // ---- helpers ----

    public static DatabaseReference db(String path) {
        // All paths are relative to the root of the default database; every helper builds its
        // references here.
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** A single read of the tree, as a plain value (nodes as maps), or null. */
    static Object read(String path) {
        // One-element arrays let the listener write the result and the lambda see it, because
        // locals they capture must be effectively final.
        final Object[] value = new Object[1];
        final boolean[] done = new boolean[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        waitUntil("a read of " + path, () -> done[0]);
        return value[0];
    }

    /** Stores both copies of a conversation between Dana and the other person, with id "other&p1". */
    public static void storeConversation(String otherId, String otherName, long timestamp, String lastMessage, Long danaSeen) {
        FirebaseConversation c = new FirebaseConversation();
        c.id = otherId + "&p1";
        c.users = new HashMap<>();
        c.users.put("p1", "Dana");
        c.users.put(otherId, otherName);
        c.timestamp = timestamp;
        c.lastMessage = lastMessage;
        c.usersTyping = new HashMap<>();
        c.usersTyping.put("p1", false);
        c.usersTyping.put(otherId, false);
        // p5's copy is written before lastSeen is set, so only p1's copy can carry lastSeen for
        // p1. With danaSeen null neither copy has it, and the row shows as unread.
        db("conversations/" + otherId + "/p1").setValue(c);
        if (danaSeen != null) {
            c.lastSeen = new HashMap<>();
            c.lastSeen.put("p1", danaSeen);
        }
        db("conversations/p1/" + otherId).setValue(c);
    }

    public static void storeMessage(String conversationId, String sender, String content, long timestamp) {
        FirebaseMessage m = new FirebaseMessage();
        m.sender = sender;
        m.content = content;
        m.timestamp = timestamp;
        // push() stores each message under a new generated key, so messages never overwrite one
        // another and their keys sort in creation order.
        db("messages/" + conversationId).push().setValue(m);
    }

    /** The other person sends a message, as their device's ChatHelper and ConversationHelper do. */
    static void otherWrites(String otherId, String otherName, String conversationId, String content, long timestamp) {
        // Only the message and each copy's lastMessage and timestamp are written; lastSeen is left
        // alone, so a timestamp past it makes the conversation unread.
        storeMessage(conversationId, otherId, content, timestamp);
        for (String path : new String[]{"conversations/p1/" + otherId, "conversations/" + otherId + "/p1"}) {
            db(path + "/lastMessage").setValue(content);
            db(path + "/timestamp").setValue(timestamp);
        }
    }

    static ConversationsFragment openChatTab(MainMenuActivity menu) {
        // Clicks the parent of the tab's custom view, the tab view that holds the custom view.
        click((View) menu.mainTabs.getTabAt(MainMenuActivity.CHAT_TAB_POSITION).getCustomView().getParent());
        // Rows can be read only once the fragment is on top and its view has been created, so the
        // wait needs both.
        waitUntil("the conversations list", () -> menu.tabStacker.getCurrentTopFragment() instanceof ConversationsFragment
                && menu.getConversationsFragment().getView() != null);
        return menu.getConversationsFragment();
    }

    static ChatFragment openChat(MainMenuActivity menu) {
        waitUntil("the chat", () -> menu.tabStacker.getCurrentTopFragment() instanceof ChatFragment
                && menu.tabStacker.getCurrentTopFragment().getView() != null);
        return (ChatFragment) menu.tabStacker.getCurrentTopFragment();
    }

    static RecyclerView recycler(ConversationsFragment list) {
        return list.getView().findViewById(R.id.conversations_recycler);
    }

    /** The shown texts of each conversation row, top to bottom: name, last message, time. */
    static List<List<String>> rows(ConversationsFragment list) {
        // Only laid-out children are read, in child order; rows scrolled out of view are not
        // included.
        List<List<String>> rows = new ArrayList<>();
        RecyclerView rv = recycler(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(shownTexts(rv.getChildAt(i)));
        }
        return rows;
    }

    static boolean unreadMarkShown(ConversationsFragment list, int row) {
        return recycler(list).getChildAt(row).findViewById(R.id.unread_indicator).getVisibility() == View.VISIBLE;
    }

    /** The texts of the message rows laid out, by adapter position: newest first. */
    static List<String> messageTexts(ChatFragment chat) {
        // Children are keyed by adapter position and sorted by the TreeMap, so the list follows
        // adapter order whatever the child order; position 0 is the newest.
        TreeMap<Integer, String> byPosition = new TreeMap<>();
        RecyclerView rv = chat.messagesRecyclerView;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            byPosition.put(rv.getChildAdapterPosition(row), ((TextView) row.findViewById(R.id.message)).getText().toString());
        }
        return new ArrayList<>(byPosition.values());
    }

    /** Each laid-out row of messages m0..m(count-1) shows the message of its position, newest first. */
    static void assertShownInOrder(ChatFragment chat, int count) {
        RecyclerView rv = chat.messagesRecyclerView;
        assertTrue(rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            int position = rv.getChildAdapterPosition(row);
            // With count 25, position 0 must show m24 and position 24 must show m0.
            assertEquals("m" + (count - 1 - position), ((TextView) row.findViewById(R.id.message)).getText().toString());
        }
    }

    static View firstEmoji(View v) {
        // Depth-first search that returns the first EmojiImageView that is shown, or null when
        // there is none.
        if (v instanceof EmojiImageView && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstEmoji(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared on the owner's own class; a missing field fails the
            // test with an AssertionError.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SafeVarargs
    static <T> List<T> list(T... items) {
        // Builds a mutable ArrayList, so equals compares it element by element with the lists that
        // the helpers return.
        List<T> out = new ArrayList<>();
        for (T item : items) out.add(item);
        return out;
    }
}
