package com.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obvara.MessagesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.syvitra.AppUserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The messages of one conversation, stored at messages/<conversationId>/<pushKey>. A lasting
 * listener holds all of them; the list handed out is the newest PAGE_SIZE messages plus one more
 * page for each fetchMessages(false), and it grows by the messages that arrive meanwhile, so the
 * oldest one shown stays. Each arrival, sent or received, is posted as NewMessageEvent.
 */
public class ChatHelper {

    static final int PAGE_SIZE = 20;

    private final String conversationId;
    private final DatabaseReference messagesRef;
    /**
     * All messages, newest first.
     */
    private ArrayList<FirebaseMessage> messages = new ArrayList<>();
    private int shownCount = PAGE_SIZE;
    private boolean loaded;
    private boolean fetching;

    public ChatHelper(Context context, FirebaseConversation conversation) {
        this(context, conversation.id, null);
    }

    /**
     * For a chat whose conversation does not exist yet: chatId is the id it will be created with.
     */
    public ChatHelper(Context context, String chatId, FirebaseHookupsUser otherUser) {
        conversationId = chatId;
        messagesRef = FirebaseDatabase.getInstance().getReference("messages").child(chatId);
        messagesRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onMessagesChanged(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Children come in push-key order, oldest first. They are sorted by time, oldest first (a
     * stable sort, so messages of the same second keep their order), then reversed.
     */
    private void onMessagesChanged(DataSnapshot dataSnapshot) {
        ArrayList<FirebaseMessage> all = new ArrayList<>();
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            all.add(child.getValue(FirebaseMessage.class));
        }
        Collections.sort(all, new Comparator<FirebaseMessage>() {
            @Override
            public int compare(FirebaseMessage m1, FirebaseMessage m2) {
                return Long.compare(m1.timestamp, m2.timestamp);
            }
        });
        Collections.reverse(all);
        int added = all.size() - messages.size();
        if (loaded && added > 0) {
            shownCount += added;
        }
        loaded = true;
        messages = all;
        if (added > 0) {
            EventBus.getDefault().post(new NewMessageEvent(conversationId));
        }
    }

    /**
     * The shown messages, newest first, in a new list on each call.
     */
    public ArrayList<FirebaseMessage> getMessagesAsSortedList() {
        return new ArrayList<>(messages.subList(0, Math.min(shownCount, messages.size())));
    }

    /**
     * newest true goes back to the newest page; false adds one older page, when older messages
     * are held. The answer is one MessagesFetchedEvent, posted on the main looper after the
     * caller returns (ChatFragment asks from its scroll callback). Asking again before the
     * answer, or with nothing older, does nothing.
     */
    public void fetchMessages(final boolean newest) {
        if (fetching || (!newest && shownCount >= messages.size())) {
            return;
        }
        fetching = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetching = false;
                shownCount = newest ? PAGE_SIZE : shownCount + PAGE_SIZE;
                EventBus.getDefault().post(new MessagesFetchedEvent());
            }
        });
    }

    /**
     * Stores the message from the logged-in user, now. It comes back through the listener as a
     * NewMessageEvent.
     */
    public void sendMessage(String content) {
        FirebaseMessage message = new FirebaseMessage();
        message.sender = AppUserManager.getInstance().getProfile().getId();
        message.timestamp = System.currentTimeMillis() / 1000;
        message.content = content;
        messagesRef.push().setValue(message);
    }
}
