/*
 * Builds the chat tab's list by merging two sources: the conversations from ConversationHelper,
 * and the matched profiles from MatchesManager that have no conversation yet.
 * setupConversationList gathers both lists and hands them to the inner adapter, which puts
 * conversations first and matches after them in one index range. The list is rebuilt on start,
 * when the tab returns to the top, and on each chat or match event received between onStart and
 * onStop. A tap on either kind of row pushes a ChatFragment onto MainMenuActivity's tab stack.
 */
package com.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.casualhookup.android.R;
import com.chat.ConversationHelper;
import com.chat.FirebaseConversation;
import com.obvara.BlockUserEvent;
import com.obvara.ChatUserProfileUpdateEvent;
import com.obvara.ConversationUpdatedEvent;
import com.obvara.ConversationsAddedEvent;
import com.obvara.MatchedProfilesFetchedEvent;
import com.obvara.NewMessageEvent;
import com.syvitra.AppUserManager;
import com.syvitra.MatchesManager;
import com.ui.activities.MainMenuActivity;
import com.utils.NetworkImageWrapper;
import com.utils.Utils;
import com.zenmenia.Profile;

import fr.arnaudguyon.tabstacker.TabStacker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Root of the chat tab: the user's conversations, newest first, each with the other user's name
 * and picture, the last message, its day and an unread mark; then each matched profile that has
 * no conversation yet, with its name and picture. A tap opens the ChatFragment.
 * MainMenuActivity keeps one instance, so the view may be built several times.
 */
public class ConversationsFragment extends BaseFragment implements TabStacker.TabStackInterface {

    RecyclerView conversationsRecyclerView;
    View noConversationsView;
    /**
     * Null until onCreateView first runs. setupConversationList checks it so that events arriving
     * earlier are ignored.
     */
    ConversationsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.conversations_fragment_layout, container, false);
        conversationsRecyclerView = v.findViewById(R.id.conversations_recycler);
        noConversationsView = v.findViewById(R.id.no_conversations);
        conversationsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new adapter is made each time the view is built, because the fragment instance
        // outlives its views. The list is filled just below.
        adapter = new ConversationsAdapter();
        conversationsRecyclerView.setAdapter(adapter);
        // The view can be built while a ChatFragment is pushed over this one, which hides the
        // action bar; it is shown only when this list is on top.
        if (((MainMenuActivity) getActivity()).tabStacker.getCurrentTopFragment() == this) {
            setupToolbar();
        }
        setupConversationList();
        return v;
    }

    private void setupToolbar() {
        ((MainMenuActivity) getActivity()).getToolbar().setTitle(R.string.conversations_title);
        ((MainMenuActivity) getActivity()).showActionBar();
    }

    /**
     * Rebuilds the list from ConversationHelper and MatchesManager, which both leave blocked users
     * out. Does nothing before the view exists.
     */
    public void setupConversationList() {
        if (adapter == null) {
            return;
        }
        List<FirebaseConversation> conversations = ConversationHelper.getInstance().getConversationsAsList();
        List<Profile> matches = new ArrayList<>();
        // A matched profile that already has a conversation is dropped, so each person appears
        // only once, as a conversation row. For example, 3 conversations and 5 matches, 2 of them
        // with a conversation, give 3 + 3 = 6 rows.
        for (Profile match : MatchesManager.getInstance().getMatchedProfilesList()) {
            if (ConversationHelper.getInstance().getConversationWithUserId(match.getId()) == null) {
                matches.add(match);
            }
        }
        adapter.setConversations(conversations, matches);
        // The empty view shows only when both lists are empty. A single match is enough to hide
        // it.
        noConversationsView.setVisibility(conversations.isEmpty() && matches.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void scrollToTop() {
        if (conversationsRecyclerView != null) {
            // Position 0 is the first conversation, or the first match when there are no
            // conversations.
            conversationsRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * MainMenuActivity's rule: unread when the user has no lastSeen entry or the last message is
     * later, both in seconds.
     */
    private boolean isUnread(FirebaseConversation conversation) {
        String myId = AppUserManager.getInstance().getProfile().getId();
        // The last message's timestamp must be strictly later than the user's lastSeen entry. For
        // example, a timestamp of 200 against a lastSeen of 150 is unread, while 200 against 200
        // is read.
        return conversation.lastSeen == null || !conversation.lastSeen.containsKey(myId)
                || conversation.timestamp > conversation.lastSeen.get(myId);
    }

    /**
     * Opens the ChatFragment with a conversation (".conversationExtra") or with a matched profile
     * that has none yet (".userProfileExtra").
     */
    private void openChat(String extra, Serializable value) {
        ChatFragment chatFragment = new ChatFragment();
        Bundle bundle = new Bundle();
        // The key tells ChatFragment which kind of value it receives. The conversation or profile
        // travels as a Serializable in the fragment's arguments.
        bundle.putSerializable(extra, value);
        chatFragment.setArguments(bundle);
        ((MainMenuActivity) getActivity()).pushFragment(chatFragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAddedEvent(ConversationsAddedEvent event) {
        // Each subscriber rebuilds the whole list on the main thread rather than patching one row,
        // whatever the event carries.
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationUpdatedEvent(ConversationUpdatedEvent event) {
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessageEvent(NewMessageEvent event) {
        // A new message changes a row's last message, time and unread mark.
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchedProfilesFetchedEvent(MatchedProfilesFetchedEvent event) {
        // New matches may add rows, and a match that now has a conversation moves into the
        // conversations part.
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBlocked(BlockUserEvent event) {
        // The rebuild drops the blocked user's row.
        setupConversationList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProfileUrlAddedEvent(ChatUserProfileUpdateEvent event) {
        // Rebuilding rebinds every row, so a picture fetched from bindPerson replaces the
        // placeholder.
        setupConversationList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered only while started, paired with the unregister in onStop. The
        // rebuild here covers any changes made while the fragment was stopped and missing its
        // events.
        EventBus.getDefault().register(this);
        setupConversationList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Without this, the bus would keep calling a stopped fragment, and registering again in
        // onStart would throw.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onTabFragmentPresented(TabStacker.PresentReason presentReason) {
        // This can be called while the fragment has no activity; the toolbar and list are then
        // left for onCreateView and onStart. When a ChatFragment is popped, it restores the title
        // and the action bar that the chat screen hid.
        if (getActivity() != null) {
            setupToolbar();
            setupConversationList();
        }
    }

    private class ConversationsAdapter extends RecyclerView.Adapter<ConversationViewHolder> {

        /**
         * Both lists start empty so that getItemCount works before the first setConversations.
         */
        private List<FirebaseConversation> conversations = new ArrayList<>();
        private List<Profile> matches = new ArrayList<>();

        public void setConversations(List<FirebaseConversation> conversations, List<Profile> matches) {
            // The lists are kept as given, not copied. notifyDataSetChanged then rebinds every
            // visible row.
            this.conversations = conversations;
            this.matches = matches;
            notifyDataSetChanged();
        }

        @Override
        public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.conversation_row_layout, parent, false);
            return new ConversationViewHolder(v);
        }

        /**
         * The conversations come first, then the matches without one, which show no message.
         */
        @Override
        public void onBindViewHolder(ConversationViewHolder holder, int position) {
            // Positions past the conversations index into matches. For example, with 3
            // conversations, position 4 is match 1.
            if (position >= conversations.size()) {
                final Profile match = matches.get(position - conversations.size());
                bindPerson(holder, match.getId(), match, match.getName());
                // A holder may be recycled from a conversation row, so its message, time and
                // unread mark are cleared here.
                holder.lastMessageView.setText(null);
                holder.timeView.setText(null);
                holder.unreadView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openChat(".userProfileExtra", match);
                    }
                });
                return;
            }
            final FirebaseConversation conversation = conversations.get(position);
            String otherId = conversation.getOtherId();
            Profile p = MatchesManager.getInstance().getMatchedProfiles().get(otherId);
            // When the other user is not a current match, the row shows the name stored in the
            // conversation's users map instead.
            bindPerson(holder, otherId, p, p != null ? p.getName() : conversation.users.get(otherId));
            holder.lastMessageView.setText(conversation.lastMessage);
            holder.timeView.setText(Utils.getConversationsTimeText(conversation.timestamp));
            // The unread mark is set both ways on every bind, for the same recycling reason as on
            // match rows.
            holder.unreadView.setVisibility(isUnread(conversation) ? View.VISIBLE : View.INVISIBLE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openChat(".conversationExtra", conversation);
                }
            });
        }

        /**
         * Name and picture as ChatFragment's toolbar takes them: the matched profile first, then
         * the conversation's name and the chat user's picture, else the placeholder while the
         * picture is fetched (ChatUserProfileUpdateEvent rebuilds the list).
         */
        private void bindPerson(ConversationViewHolder holder, String otherId, Profile p, String name) {
            holder.nameView.setText(name);
            // A matched profile's first image is used as its picture.
            if (p != null && p.getImages() != null && !p.getImages().isEmpty()) {
                NetworkImageWrapper.setRoundImage(getContext(), p.getImages().get(0).getUrl(), holder.pictureView);
            } else if (ConversationHelper.getInstance().getChatUserProfilePicture(otherId) != null) {
                NetworkImageWrapper.setRoundImage(getContext(), ConversationHelper.getInstance().getChatUserProfilePicture(otherId), holder.pictureView);
            } else {
                NetworkImageWrapper.setRoundImage(getContext(), R.drawable.placeholder_fullpic_avatar, holder.pictureView);
                ConversationHelper.getInstance().fetchProfilePicture(getContext(), otherId);
            }
        }

        @Override
        public int getItemCount() {
            // The two lists together, matching the index split in onBindViewHolder.
            return conversations.size() + matches.size();
        }
    }

    /**
     * Looks up the row's views once per inflated row, so binding does not search the layout again.
     */
    private class ConversationViewHolder extends RecyclerView.ViewHolder {
        ImageView pictureView;
        TextView nameView;
        TextView lastMessageView;
        TextView timeView;
        View unreadView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            pictureView = itemView.findViewById(R.id.profile_picture);
            nameView = itemView.findViewById(R.id.username);
            lastMessageView = itemView.findViewById(R.id.last_message);
            timeView = itemView.findViewById(R.id.time);
            unreadView = itemView.findViewById(R.id.unread_indicator);
        }
    }
}
