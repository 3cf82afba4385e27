package com.chat;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.zenmenia.Profile;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the logged-in user's conversations. Each conversation is stored once per member, at
 * conversations/<me>/<other> and conversations/<other>/<me>; this side listens to its own copies
 * only. A new conversation is posted as ConversationsAddedEvent, a changed or removed one as
 * ConversationUpdatedEvent.
 */
public class ConversationHelper {

    private static ConversationHelper ourInstance;

    private String myId;
    private DatabaseReference myConversationsRef;
    private ValueEventListener conversationsListener;
    /**
     * Conversations by the other user's id.
     */
    private final HashMap<String, FirebaseConversation> conversations = new HashMap<>();
    /**
     * The stored value of each conversation, to tell a changed conversation from an unchanged one.
     */
    private final HashMap<String, Object> storedConversations = new HashMap<>();
    /**
     * Avatar urls by user id, read from users/<id>.
     */
    private final HashMap<String, String> profilePictures = new HashMap<>();
    /**
     * Users blocked since the last clearCache. Their conversation stays out of the list even when
     * their side, or a late typing flag, writes it again.
     */
    private final HashSet<String> blockedIds = new HashSet<>();

    public static synchronized ConversationHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new ConversationHelper();
        }
        return ourInstance;
    }

    private ConversationHelper() {
    }

    /**
     * Starts listening to the user's conversations. The first answer posts a
     * ConversationsAddedEvent for each stored conversation.
     */
    public void init(Context context, Profile me) {
        if (myConversationsRef != null) {
            myConversationsRef.removeEventListener(conversationsListener);
        }
        conversations.clear();
        storedConversations.clear();
        myId = me.getId();
        myConversationsRef = FirebaseDatabase.getInstance().getReference("conversations").child(myId);
        conversationsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                onConversationsChanged(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        myConversationsRef.addValueEventListener(conversationsListener);
    }

    /**
     * The map is brought up to date before any event is posted, so subscribers read the new list.
     */
    private void onConversationsChanged(DataSnapshot dataSnapshot) {
        List<Object> events = new ArrayList<>();
        HashSet<String> removedIds = new HashSet<>(conversations.keySet());
        for (DataSnapshot child : dataSnapshot.getChildren()) {
            String otherId = child.getKey();
            FirebaseConversation conversation = child.getValue(FirebaseConversation.class);
            // A node without members is not a conversation, e.g. a typing flag written after the
            // conversation was removed.
            if (blockedIds.contains(otherId) || conversation.users == null) {
                continue;
            }
            removedIds.remove(otherId);
            Object stored = child.getValue();
            if (!conversations.containsKey(otherId)) {
                events.add(new ConversationsAddedEvent(conversation));
            } else if (!stored.equals(storedConversations.get(otherId))) {
                events.add(new ConversationUpdatedEvent(conversation));
            } else {
                continue;
            }
            conversations.put(otherId, conversation);
            storedConversations.put(otherId, stored);
        }
        for (String otherId : removedIds) {
            storedConversations.remove(otherId);
            events.add(new ConversationUpdatedEvent(conversations.remove(otherId)));
        }
        for (Object event : events) {
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Null when there is no conversation with that user.
     */
    public FirebaseConversation getConversationWithUserId(String userId) {
        return conversations.get(userId);
    }

    /**
     * Newest first, by the time of the last message.
     */
    public List<FirebaseConversation> getConversationsAsList() {
        List<FirebaseConversation> list = new ArrayList<>(conversations.values());
        Collections.sort(list, new Comparator<FirebaseConversation>() {
            @Override
            public int compare(FirebaseConversation c1, FirebaseConversation c2) {
                return Long.compare(c2.timestamp, c1.timestamp);
            }
        });
        return list;
    }

    /**
     * The avatar url fetched by fetchProfilePicture, or null.
     */
    public String getChatUserProfilePicture(String userId) {
        return profilePictures.get(userId);
    }

    /**
     * Reads users/<userId> once. When it holds an avatar, the url is kept and posted as
     * ChatUserProfileUpdateEvent.
     */
    public void fetchProfilePicture(Context context, final String userId) {
        FirebaseDatabase.getInstance().getReference("users").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseHookupsUser user = dataSnapshot.getValue(FirebaseHookupsUser.class);
                if (user != null && user.avatar != null) {
                    profilePictures.put(userId, user.avatar);
                    EventBus.getDefault().post(new ChatUserProfileUpdateEvent(userId, user.avatar));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Stores the new conversation for both members.
     */
    public void createConversation(FirebaseConversation conversation) {
        String otherId = conversation.getOtherId();
        DatabaseReference conversationsRef = FirebaseDatabase.getInstance().getReference("conversations");
        conversationsRef.child(myId).child(otherId).setValue(conversation);
        conversationsRef.child(otherId).child(myId).setValue(conversation);
    }

    /**
     * Sets the last message and its time, now, on the conversation and on both stored copies.
     * Only those two fields are written, so each side's typing flags and lastSeen stay.
     */
    public void updateConversation(FirebaseConversation conversation, String lastMessage) {
        conversation.lastMessage = lastMessage;
        conversation.timestamp = System.currentTimeMillis() / 1000;
        String otherId = conversation.getOtherId();
        DatabaseReference conversationsRef = FirebaseDatabase.getInstance().getReference("conversations");
        for (DatabaseReference ref : new DatabaseReference[]{conversationsRef.child(myId).child(otherId), conversationsRef.child(otherId).child(myId)}) {
            ref.child("lastMessage").setValue(conversation.lastMessage);
            ref.child("timestamp").setValue(conversation.timestamp);
        }
    }

    /**
     * Records now, in seconds, as the time the user last saw the conversation, in the user's own
     * copy. A conversation is unread while its timestamp is later than that. After clearCache
     * (log-out) a chat screen still stopping writes nothing.
     */
    public void updateLastSeen(FirebaseConversation conversation) {
        if (myId == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference("conversations").child(myId).child(conversation.getOtherId())
                .child("lastSeen").child(myId).setValue(System.currentTimeMillis() / 1000);
    }

    /**
     * Removes the conversation with that user from the list and from the user's own stored copy;
     * the other user's copy is left to them.
     */
    public void blockUser(String profileId) {
        blockedIds.add(profileId);
        storedConversations.remove(profileId);
        FirebaseConversation removed = conversations.remove(profileId);
        FirebaseDatabase.getInstance().getReference("conversations").child(myId).child(profileId).setValue(null);
        if (removed != null) {
            EventBus.getDefault().post(new ConversationUpdatedEvent(removed));
        }
    }

    /**
     * Stops listening and forgets everything held for the logged-out user.
     */
    public void clearCache() {
        if (myConversationsRef != null) {
            myConversationsRef.removeEventListener(conversationsListener);
        }
        myConversationsRef = null;
        conversationsListener = null;
        myId = null;
        conversations.clear();
        storedConversations.clear();
        profilePictures.clear();
        blockedIds.clear();
    }
}
